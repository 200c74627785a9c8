/*
 * Runs single DES through the inherited triple-DES cipher by repeating the 8-byte key three times,
 * so all three stages use the same key.
 */
package oracle.security.misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Single DES as triple DES with one key (K K K)
 */
class DesCipher extends DesedeCipher {

  protected void initKey(Key key, AlgorithmParameterSpec spec, boolean encrypt)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] keyBytes = key.getEncoded();
    // Only the first 8 bytes are used; longer keys are accepted and their remaining bytes are
    // ignored.
    if (keyBytes.length < 8) {
      throw new InvalidKeyException("Invalid key length. DES requires 8 byte key");
    }
    byte[] tripleKey = new byte[24];
    // Copies key bytes 0..7 to offsets 0, 8 and 16 of the 24-byte buffer.
    for (int i = 0; i < 24; i += 8) {
      System.arraycopy(keyBytes, 0, tripleKey, i, 8);
    }
    super.initKey(new DesEdeKey(tripleKey), spec, encrypt);
  }

  protected String getAlgorithmName() {
    return "DES";
  }
}
