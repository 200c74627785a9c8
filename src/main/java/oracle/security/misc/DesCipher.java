package oracle.security.misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Single DES as triple DES with one key (K K K)
 */
class DesCipher extends DesedeCipher {

  protected void initKey(Key key, AlgorithmParameterSpec aspec, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] arr = key.getEncoded();
    if (arr.length < 8) {
      throw new InvalidKeyException("Invalid key length. DES requires 8 byte key");
    }
    byte[] arr1 = new byte[24];
    for (int i = 0; i < 24; i += 8) {
      System.arraycopy(arr, 0, arr1, i, 8);
    }
    super.initKey(new DesEdeKey(arr1), aspec, flag);
  }

  protected String getAlgorithmName() {
    return "DES";
  }
}
