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
    // Null until an init method has run.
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
  protected void init(int opmode, Key key, Random random)
          throws InvalidKeyException {
    // Init without parameters is refused. initWithSpec with a null spec generates a random salt
    // instead.
    throw new InvalidKeyException("AlgorithmParameter is required.");
  }

  /**
   * Create a DESKey from a generated key
   * @param keyBytes generated key
   * @return  DESKey
   */
  private DesKey makeDesKey(byte[] keyBytes) {
    // The first 8 bytes of the derived data become the DES key.
    byte[] desKey = new byte[SALT_LENGTH];
    System.arraycopy(keyBytes, 0, desKey, 0, SALT_LENGTH);
    return new DesKey(desKey);
  }

  /**
   * Encrypt/decrypt a buffer.
   * @param input the buffer to be encrypted/decrypted
   * @param inputOffset offset to plain/encrypted buffer
   * @param inputLen length of the input
   * @param output the buffer to store the result
   * @param outputOffset offset to the result buffer
   * @return size of the result buffer
   */
  protected int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
          throws CipherBufferException {
    return core.update(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * Encrypt/decrypt a buffer
   * @param input the buffer to be encrypted/decrypted
   * @param inputOffset offset to plain/encrypted buffer
   * @param inputLen length of the input
   * @return the result
   */
  protected byte[] update(byte[] input, int inputOffset, int inputLen) {
    return core.update(input, inputOffset, inputLen);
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
    byte[] password = key.getEncoded();
    byte[] salt = pbeparamspec.getSalt();
    int iterations = pbeparamspec.getIterationCount();
    int digestLength = digest.getDigestLength();
    // The buffer is max(digest length, password + salt). With MD5, a 5-byte password and 8-byte
    // salt give 16 bytes, the last 3 left zero.
    int length = digestLength <= password.length + salt.length ? (password.length + salt.length) : digestLength;
    byte[] data = new byte[length];
    System.arraycopy(password, 0, data, 0, password.length);
    System.arraycopy(salt, 0, data, password.length, salt.length);
    digest.reset();
    int round = 0;
    // Each round hashes the previous result. Zero iterations return the unhashed buffer.
    while (round < iterations) {
      data = digest.digest(data);
      round++;
    }
    return data;
  }

  /**
   * Create IV vector from byte array using last 8 bytes as the IV
   * @param keyBytes key to be used
   * @return IvParamSpec
   */
  private IvParamSpec makeIv(byte[] keyBytes) {
    // The last 8 bytes become the IV. With a 16-byte MD5 result, key and IV do not overlap.
    return new IvParamSpec(keyBytes, keyBytes.length - SALT_LENGTH, SALT_LENGTH);
  }

  protected void setMode(String s) {
  }

  /**
   * Encrypt/decrypt a buffer
   * @param input the buffer to be encrypted/decrypted
   * @param inputOffset offset to plain/encrypted buffer
   * @param inputLen length of the input
   * @return the result
   */
  protected byte[] doFinal(byte[] input, int inputOffset, int inputLen)
          throws IllegalBlockSizeException, BadPaddingException {
    return core.doFinal(input, inputOffset, inputLen);
  }

  /**
   * Finish a multi-part encryption/decryption
   * @param input the buffer to be encrypted/decrypted
   * @param inputOffset offset to plain/encrypted buffer
   * @param inputLen length of the input
   * @param output the buffer to store the result
   * @param outputOffset offset to the result buffer
   * @return size of the result buffer
   */
  protected int finish(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    return core.doFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * Init the PbeCipher with specific initialized parameters
   * @param opmode encryption/decryption mode
   * @param key key used in the encryption/decryption
   * @param algorithmparameters AlgorithmParameters for the Cipher specification
   * @param random random object
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  @SuppressWarnings("unchecked")
  protected void initWithParams(int opmode, Key key, AlgorithmParameters algorithmparameters, Random random)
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
        // Converted because initWithSpec accepts only PbeParamSpec.
        pbeparameterspec = new PbeParamSpec(spec.getSalt(), spec.getIterationCount());
      }
      initWithSpec(opmode, key, pbeparameterspec, random);
    } catch (InvalidParameterSpecException ipe) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    } catch (ClassNotFoundException cnfe) {
      throw new InternalError("PBEParameterSpec is not found");
    }
  }

  /**
   * Init the PbeCipher with specific initialized parameters
   * @param opmode encryption/decryption mode
   * @param key key used in the encryption/decryption
   * @param algorithmparameterspec PbeAlgorithmParameterSpec for the Cipher specification
   * @param random theRandom
   * @exception java.security.InvalidKeyException
   *   @throws java.security.InvalidAlgorithmParameterException
   */
  protected void initWithSpec(int opmode, Key key, AlgorithmParameterSpec algorithmparameterspec, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    DesKey deskey = null;
    IvParamSpec ivparamspec = null;
    // The key must be a DesKey, and its encoded bytes act as the password.
    if (key == null || !(key instanceof DesKey)) {
      throw new InvalidKeyException("Missing password");
    }
    if (algorithmparameterspec != null && !(algorithmparameterspec instanceof PbeParamSpec)) {
      throw new InvalidAlgorithmParameterException("parameter is not PBEParameterSpec");
    }
    try {
      digest = MessageDigest.getInstance("MD5");
      // A new digest and core are created on each init, so no state carries over from a previous
      // use.
      core = CipherCore.getInstance("DES/CBC/PKCS5Padding");
      if (algorithmparameterspec == null) {
        if (random == null) {
          random = new SecureRandom();
        }
        // The generated salt is one cipher block long and uses DEFAULT_ITERATIONS.
        byte[] salt = new byte[core.getBlockSize()];
        random.nextBytes(salt);
        algorithmparameterspec = new PbeParamSpec(salt, PbeParamSpec.DEFAULT_ITERATIONS);
      }
      PbeParamSpec pbe = (PbeParamSpec) algorithmparameterspec;
      // Rebuilt from the spec actually used, so getParameters also reports a generated salt.
      params = AlgorithmParameters.getInstance("PBE");
      params.init(new javax.crypto.spec.PBEParameterSpec(pbe.getSalt(), pbe.getIterationCount()));
      byte[] keyBytes = deriveKey(key, pbe);
      ivparamspec = makeIv(keyBytes);
      deskey = makeDesKey(keyBytes);
      core.init(opmode, deskey, ivparamspec, random);
    } catch (Exception e) {
      throw new InvalidAlgorithmParameterException("cannot initialize PBE");
    }
  }

  private AlgorithmParameters params;
  private MessageDigest digest;
  private CipherCore core;
  /**
   * Also fixes the DES key length and the IV length at 8 bytes.
   */
  private static int SALT_LENGTH = 8;

}
