package oracle.security.misc;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Keeps a private copy of the IV. Both the constructor and getIv clone, so outside changes never
 * reach it.
 */
public class IvParamSpec implements AlgorithmParameterSpec {

  /**
   * Return the iv
   * @return iv bytes
   */
  public byte[] getIv() {
    return iv.clone();
  }

  /**
   * create an IV parameters with clone the specified array
   * @param bytes iv bytes
   */
  public IvParamSpec(byte[] bytes) {
    iv = bytes.clone();
  }

  /**
   * create and IV parameters with specified array of bytes
   * @param bytes source of bytes
   * @param offset offset
   * @param len length of the IV
   */
  public IvParamSpec(byte[] bytes, int offset, int len) {
    // Copies only bytes offset to offset + len - 1.
    iv = new byte[len];
    System.arraycopy(bytes, offset, iv, 0, len);
  }

  private final byte[] iv;
}
