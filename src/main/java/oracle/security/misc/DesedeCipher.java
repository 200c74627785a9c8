package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class DesedeCipher extends DesCipherBase {

  /**
   * Initializes the Key
   *
   * @param key   the key used for encryption
   * @param aspec the AlgorithmParameterSpec
   * @param flag  key schedule direction passed on to setKeys
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  protected void initKey(Key key, AlgorithmParameterSpec aspec, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (ivRequired) {
      if ((aspec != null) && !(aspec instanceof IvParamSpec)) {
        throw new InvalidAlgorithmParameterException("Invalid parameter. Expecting IvParameterSpec");
      }
      if (aspec != null) {
        paramSpec = aspec;
        iv = ((IvParamSpec) aspec).getIv();
      }
      if ((aspec == null) || (iv == null)) {
        generateIv();
      }
    }
    setKeys(key, flag);
  }

  /**
   * sets the keys
   *
   * @param key     key used in the encryption process
   * @param encrypt if true, set the keys for encryption. Otherwise set the keys for decryption
   * @exception java.security.InvalidKeyException
   *
   */
  private void setKeys(Key key, boolean encrypt)
          throws InvalidKeyException {
    byte[] arr = key.getEncoded();
    if (arr.length < 16) {
      throw new InvalidKeyException("Invalid key length. DESede requires 24 byte key");
    }
    threeKey = arr.length >= 24;
    int i = 8;
    key1 = super.expandKey(new DesKey(arr, 0, i), encrypt);
    key2 = super.expandKey(new DesKey(arr, i, i), !encrypt);
    if (threeKey) {
      key3 = super.expandKey(new DesKey(arr, 2 * i, i), encrypt);
    }
  }

  protected String getAlgorithmName() {
    return "DESede";
  }

  /**
   * initialize the key using the AlgorithmParameters
   * @param key key used in the encryption
   * @param algorithmparameters AlgorithmsParameters object
   * @param flag key schedule direction passed on to setKeys
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  @SuppressWarnings("unchecked")
  protected void initKeyWithParams(Key key, AlgorithmParameters algorithmparameters, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (ivRequired) {
      if ((algorithmparameters != null) && !algorithmparameters.getAlgorithm().equals("DESede")) {
        throw new InvalidAlgorithmParameterException("Invalid parameter. Expecting DESede AlgorithmParameters");
      }
      if (algorithmparameters != null) {
        try {
          paramSpec = algorithmparameters.getParameterSpec(
                  (Class<? extends AlgorithmParameterSpec>) Class.forName("javax.crypto.spec.IvParameterSpec"));
          iv = ((javax.crypto.spec.IvParameterSpec) paramSpec).getIV();
          paramSpec = new IvParamSpec(iv);
        } catch (Exception e) {
          throw new InvalidAlgorithmParameterException("IvParameterSpec not from the specified parameters");
        }
      }
      if ((algorithmparameters == null) || (iv == null)) {
        generateIv();
      }
    }
    setKeys(key, flag);
  }

  /**
   * applies the three DES passes in reverse key order (key3 or key1, key2, key1)
   * @param arr source block
   * @param arr1 destination block
   */
  protected void encryptBlock(byte[] arr, byte[] arr1) {
    System.arraycopy(arr, 0, arr1, 0, 8);
    if (threeKey) {
      desCrypt(arr1, key3);
    } else {
      desCrypt(arr1, key1);
    }
    desCrypt(arr1, key2);
    desCrypt(arr1, key1);
  }

  /**
   * applies the three DES passes in key order (key1, key2, key3 or key1)
   * @param arr source block
   * @param arr1 destination block
   */
  protected void decryptBlock(byte[] arr, byte[] arr1) {
    System.arraycopy(arr, 0, arr1, 0, 8);
    desCrypt(arr1, key1);
    desCrypt(arr1, key2);
    if (threeKey) {
      desCrypt(arr1, key3);
    } else {
      desCrypt(arr1, key1);
    }
  }

  public DesedeCipher() {
    threeKey = true;
  }

  private void generateIv() {
    iv = new byte[blockSize];
    random.nextBytes(iv);
    paramSpec = new IvParamSpec(iv);
  }

  private int key1[];
  private int key2[];
  private int key3[];
  private boolean threeKey;
}
