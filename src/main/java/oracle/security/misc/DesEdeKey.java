package oracle.security.misc;

import java.security.Key;

/**
 * Raw triple-DES key bytes: 16 bytes (two keys) or 24 bytes (three keys)
 */
public class DesEdeKey implements Key {

  /**
   * create a key holding a copy of the given bytes
   * @param k key bytes
   */
  public DesEdeKey(byte[] k) {
    // The bytes are copied in and out again, so the caller's array and this key stay independent.
    key = k.clone();
  }

  public byte[] getEncoded() {
    return key.clone();
  }

  public String getAlgorithm() {
    return "DESede";
  }

  public String getFormat() {
    return "RAW";
  }

  private final byte[] key;
}
