package oracle.security.misc;

import java.security.spec.AlgorithmParameterSpec;

public class IvParamSpec implements AlgorithmParameterSpec {

  /**
   * Return the iv
   * @return iv bytes
   */
  public byte[] getIv() {
    return (byte[]) iv.clone();
  }

  /**
   * create an IV parameters with clone the specified array
   * @param arr iv bytes
   */
  public IvParamSpec(byte[] arr) {
    iv = (byte[]) arr.clone();
  }

  /**
   * create and IV parameters with specified array of bytes
   * @param arr source of bytes
   * @param i offset
   * @param j length of the IV
   */
  public IvParamSpec(byte[] arr, int i, int j) {
    iv = new byte[j];
    System.arraycopy(arr, i, iv, 0, j);
  }

  private final byte[] iv;
}
