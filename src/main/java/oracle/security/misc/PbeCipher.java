package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Random;

/**
 * Password-based cipher implementation
 */
class PbeCipher extends CipherSpiBase {

  /**
   * Get the output size
   * @param inputLen input length
   * @return output length
   */
  protected int getOutputSize(int inputLen) {
    return core.getOutputSize(inputLen);
  }

  protected void setPadding(String paddingName) {
  }

  /**
   * Get the parameters
   * @return AlgorithmParameters
   */
  protected AlgorithmParameters getParameters() {
    return params;
  }

  /**
   * @return initial vector
   */
  @Override
  protected byte[] getIV() {
    return core.getIV();
  }

  @Override
  protected void init(int i, Key key, Random random)
          throws InvalidKeyException {
    throw new InvalidKeyException("AlgorithmParameter is required.");
  }

  /**
   * Create a DESKey from a generated key
   * @param arr generated key
   * @return  DESKey
   */
  private DesKey makeDesKey(byte[] arr) {
    byte[] arr1 = new byte[SALT_LENGTH];
    System.arraycopy(arr, 0, arr1, 0, SALT_LENGTH);
    return new DesKey(arr1);
  }

  /**
   * Encrypt/decrypt a buffer.
   * @param arr the buffer to be encrypted/decrypted
   * @param i offset to plain/encrypted buffer
   * @param j length of the input
   * @param arr1 the buffer to store the result
   * @param k offset to the result buffer
   * @return size of the result buffer
   */
  protected int update(byte[] arr, int i, int j, byte[] arr1, int k)
          throws CipherBufferException {
    return core.update(arr, i, j, arr1, k);
  }

  /**
   * Encrypt/decrypt a buffer
   * @param arr the buffer to be encrypted/decrypted
   * @param i offset to plain/encrypted buffer
   * @param j length of the input
   * @return the result
   */
  protected byte[] update(byte[] arr, int i, int j) {
    return core.update(arr, i, j);
  }

  @Override
  protected int getBlockSize() {
    return core.getBlockSize();
  }

  /**
   * Derive key by repeatedly hashing the password and salt
   * @param key key to be used
   * @param pbeparamspec Pbe parameters
   * @return key in bytes
   */
  private byte[] deriveKey(Key key, PbeParamSpec pbeparamspec) {
    byte[] arr = key.getEncoded();
    byte[] arr1 = pbeparamspec.getSalt();
    int i = pbeparamspec.getIterationCount();
    int j = digest.getDigestLength();
    int k = j <= arr.length + arr1.length ? (arr.length + arr1.length) : j;
    byte[] arr2 = new byte[k];
    System.arraycopy(arr, 0, arr2, 0, arr.length);
    System.arraycopy(arr1, 0, arr2, arr.length, arr1.length);
    digest.reset();
    int l = 0;
    while (l < i) {
      arr2 = digest.digest(arr2);
      l++;
    }
    return arr2;
  }

  /**
   * Create IV vector from byte array using last 8 bytes as the IV
   * @param arr key to be used
   * @return IvParamSpec
   */
  private IvParamSpec makeIv(byte[] arr) {
    return new IvParamSpec(arr, arr.length - SALT_LENGTH, SALT_LENGTH);
  }

  protected void setMode(String s) {
  }

  /**
   * Encrypt/decrypt a buffer
   * @param arr the buffer to be encrypted/decrypted
   * @param i offset to plain/encrypted buffer
   * @param j length of the input
   * @return the result
   */
  protected byte[] doFinal(byte[] arr, int i, int j)
          throws IllegalBlockSizeException, BadPaddingException {
    return core.doFinal(arr, i, j);
  }

  /**
   * Finish a multi-part encryption/decryption
   * @param arr the buffer to be encrypted/decrypted
   * @param i offset to plain/encrypted buffer
   * @param j length of the input
   * @param arr1 the buffer to store the result
   * @param k offset to the result buffer
   * @return size of the result buffer
   */
  protected int finish(byte[] arr, int i, int j, byte[] arr1, int k)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    return core.doFinal(arr, i, j, arr1, k);
  }

  /**
   * Init the PbeCipher with specific initialized parameters
   * @param i encryption/decryption mode
   * @param key key used in the encryption/decryption
   * @param algorithmparameters AlgorithmParameters for the Cipher specification
   * @param random random object
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  @SuppressWarnings("unchecked")
  protected void initWithParams(int i, Key key, AlgorithmParameters algorithmparameters, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (algorithmparameters != null && !algorithmparameters.getAlgorithm().equals("PBE")) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    }
    try {
      params = algorithmparameters;
      AlgorithmParameterSpec pbeparameterspec = null;
      if (algorithmparameters != null) {
        pbeparameterspec = algorithmparameters.getParameterSpec(
                (Class<? extends AlgorithmParameterSpec>) Class.forName("javax.crypto.spec.PBEParameterSpec"));
        javax.crypto.spec.PBEParameterSpec spec = (javax.crypto.spec.PBEParameterSpec) pbeparameterspec;
        pbeparameterspec = new PbeParamSpec(spec.getSalt(), spec.getIterationCount());
      }
      initWithSpec(i, key, pbeparameterspec, random);
    } catch (InvalidParameterSpecException ipe) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    } catch (ClassNotFoundException cnfe) {
      throw new InternalError("PBEParameterSpec is not found");
    }
  }

  /**
   * Init the PbeCipher with specific initialized parameters
   * @param i encryption/decryption mode
   * @param key key used in the encryption/decryption
   * @param algorithmparameterspec PbeAlgorithmParameterSpec for the Cipher specification
   * @param random theRandom
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  protected void initWithSpec(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    DesKey deskey = null;
    IvParamSpec ivparamspec = null;
    if (key == null || !(key instanceof DesKey)) {
      throw new InvalidKeyException("Missing password");
    }
    if (algorithmparameterspec != null && !(algorithmparameterspec instanceof PbeParamSpec)) {
      throw new InvalidAlgorithmParameterException("parameter is not PBEParameterSpec");
    }
    try {
      digest = MessageDigest.getInstance("MD5");
      core = CipherCore.getInstance("DES/CBC/PKCS5Padding");
      if (algorithmparameterspec == null) {
        if (random == null) {
          random = new SecureRandom();
        }
        byte[] arr = new byte[core.getBlockSize()];
        random.nextBytes(arr);
        algorithmparameterspec = new PbeParamSpec(arr, PbeParamSpec.DEFAULT_ITERATIONS);
      }
      PbeParamSpec pbe = (PbeParamSpec) algorithmparameterspec;
      params = AlgorithmParameters.getInstance("PBE");
      params.init(new javax.crypto.spec.PBEParameterSpec(pbe.getSalt(), pbe.getIterationCount()));
      byte[] keyBytes = deriveKey(key, (PbeParamSpec) algorithmparameterspec);
      ivparamspec = makeIv(keyBytes);
      deskey = makeDesKey(keyBytes);
      core.init(i, deskey, ivparamspec, random);
    } catch (Exception e) {
      throw new InvalidAlgorithmParameterException("cannot initialize PBE");
    }
  }

  private AlgorithmParameters params;
  private MessageDigest digest;
  private CipherCore core;
  private static int SALT_LENGTH = 8;

}
