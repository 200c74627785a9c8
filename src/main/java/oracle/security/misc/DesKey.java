package oracle.security.misc;

import java.security.Key;

/**
 * Raw DES key bytes (also carries the password for PbeCipher)
 */
public class DesKey implements Key {

  /**
   * create a key holding a copy of all the given bytes
   * @param k key bytes
   */
  public DesKey(byte[] k) {
    this(k, 0, k.length);
  }

  /**
   * create a key holding a copy of len bytes of k from offset off
   * @param k source of bytes
   * @param off offset
   * @param len number of bytes
   */
  public DesKey(byte[] k, int off, int len) {
    // A negative len, or an off and len that reach past the end of k, throws; a len of 0 gives an
    // empty key.
    key = new byte[len];
    System.arraycopy(k, off, key, 0, len);
  }

  public byte[] getEncoded() {
    // Each call returns a fresh copy, so changing the result leaves the key as it was.
    return key.clone();
  }

  public String getAlgorithm() {
    return "DES";
  }

  public String getFormat() {
    return "RAW";
  }

  private final byte[] key;
}
