package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Triple DES over 8-byte blocks. Keys of 16 to 23 bytes run in two-key form, where key1 also
 * serves as the third key.
 */
class DesedeCipher extends DesCipherBase {

  /**
   * Initializes the Key
   *
   * @param key   the key used for encryption
   * @param spec the AlgorithmParameterSpec
   * @param encrypt  key schedule direction passed on to setKeys
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  protected void initKey(Key key, AlgorithmParameterSpec spec, boolean encrypt)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (ivRequired) {
      if ((spec != null) && !(spec instanceof IvParamSpec)) {
        throw new InvalidAlgorithmParameterException("Invalid parameter. Expecting IvParameterSpec");
      }
      if (spec != null) {
        paramSpec = spec;
        iv = ((IvParamSpec) spec).getIv();
      }
      // Without a spec, a fresh random IV is generated, and paramSpec must then be read back so a
      // decrypting side can get it.
      if ((spec == null) || (iv == null)) {
        generateIv();
      }
    }
    setKeys(key, encrypt);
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
    byte[] keyBytes = key.getEncoded();
    // Only the first 24 bytes are used. Keys of 16 to 23 bytes use key1 for the third pass.
    if (keyBytes.length < 16) {
      throw new InvalidKeyException("Invalid key length. DESede requires 24 byte key");
    }
    threeKey = keyBytes.length >= 24;
    int keyLength = 8;
    key1 = super.expandKey(new DesKey(keyBytes, 0, keyLength), encrypt);
    // The middle key gets the opposite schedule, giving E-D-E on encryption and D-E-D on
    // decryption.
    key2 = super.expandKey(new DesKey(keyBytes, keyLength, keyLength), !encrypt);
    if (threeKey) {
      key3 = super.expandKey(new DesKey(keyBytes, 2 * keyLength, keyLength), encrypt);
    }
  }

  protected String getAlgorithmName() {
    return "DESede";
  }

  /**
   * initialize the key using the AlgorithmParameters
   * @param key key used in the encryption
   * @param params AlgorithmsParameters object
   * @param encrypt key schedule direction passed on to setKeys
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  @SuppressWarnings("unchecked")
  protected void initKeyWithParams(Key key, AlgorithmParameters params, boolean encrypt)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (ivRequired) {
      if ((params != null) && !params.getAlgorithm().equals("DESede")) {
        throw new InvalidAlgorithmParameterException("Invalid parameter. Expecting DESede AlgorithmParameters");
      }
      if (params != null) {
        try {
          paramSpec = params.getParameterSpec(
                  (Class<? extends AlgorithmParameterSpec>) Class.forName("javax.crypto.spec.IvParameterSpec"));
          iv = ((javax.crypto.spec.IvParameterSpec) paramSpec).getIV();
          // Stored as the package IvParamSpec so getParameters can convert it back.
          paramSpec = new IvParamSpec(iv);
        } catch (Exception e) {
          throw new InvalidAlgorithmParameterException("IvParameterSpec not from the specified parameters");
        }
      }
      if ((params == null) || (iv == null)) {
        generateIv();
      }
    }
    setKeys(key, encrypt);
  }

  /**
   * applies the three DES passes in reverse key order (key3 or key1, key2, key1)
   * @param input source block
   * @param output destination block
   */
  protected void decryptBlock(byte[] input, byte[] output) {
    // desCrypt works in place on output, so input is copied first and left unchanged.
    System.arraycopy(input, 0, output, 0, 8);
    if (threeKey) {
      desCrypt(output, key3);
    } else {
      desCrypt(output, key1);
    }
    desCrypt(output, key2);
    desCrypt(output, key1);
  }

  /**
   * applies the three DES passes in key order (key1, key2, key3 or key1)
   * @param input source block
   * @param output destination block
   */
  protected void encryptBlock(byte[] input, byte[] output) {
    System.arraycopy(input, 0, output, 0, 8);
    desCrypt(output, key1);
    desCrypt(output, key2);
    if (threeKey) {
      desCrypt(output, key3);
    } else {
      desCrypt(output, key1);
    }
  }

  public DesedeCipher() {
    threeKey = true;
  }

  private void generateIv() {
    iv = new byte[blockSize];
    // random is non-null here because checkAndSetMode fills it whenever an IV is required.
    random.nextBytes(iv);
    paramSpec = new IvParamSpec(iv);
  }

  private int key1[];
  private int key2[];
  private int key3[];
  private boolean threeKey;
}
