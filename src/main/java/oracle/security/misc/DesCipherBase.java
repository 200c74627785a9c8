package oracle.security.misc;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES key schedule and single-block transform, taken from the Bouncy Castle DES engine
 */
abstract class DesCipherBase extends BlockCipherCore {

  private static final class Engine extends DESEngine {
    /**
     * Makes the inherited generateWorkingKey and desFunc callable from this package.
     */
    int[] schedule(boolean encrypt, byte[] key) {
      return generateWorkingKey(encrypt, key);
    }

    void crypt(int[] schedule, byte[] arr) {
      // Input and output are the same array at offset 0, so the block is overwritten.
      desFunc(schedule, arr, 0, arr, 0);
    }
  }

  // generateWorkingKey and desFunc keep no state, so one engine serves all
  private static final Engine ENGINE = new Engine();

  /**
   * @param key DES key (its first 8 bytes are used)
   * @param encrypt schedule in encryption order if true, else in decryption order
   * @return the 16-round key schedule
   */
  protected int[] expandKey(DesKey key, boolean encrypt) {
    // The schedule depends on the direction, so an encrypting schedule cannot be reused to
    // decrypt.
    return ENGINE.schedule(encrypt, key.getEncoded());
  }

  /**
   * transforms arr[0..7] in place
   * @param arr the block
   * @param schedule key schedule from expandKey
   */
  protected void desCrypt(byte[] arr, int[] schedule) {
    ENGINE.crypt(schedule, arr);
  }
}
