/*
 * Declares the operations the package's ciphers provide: key initialisation with an optional spec
 * or parameters, mode and padding selection, incremental update, finish and doFinal, and size and
 * IV queries. Key wrapping, unwrapping and key-size queries have default bodies that always throw,
 * so a subclass supports them only by overriding.
 */
package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

public abstract class CipherSpiBase {

  protected abstract byte[] getIV();

  /**
   * Writes into a caller array and returns the count written; the array-returning update allocates
   * its result instead.
   */
  protected abstract int update(byte[] input, int offset, int len, byte[] output, int outOffset)
          throws CipherBufferException;

  protected abstract byte[] doFinal(byte[] input, int offset, int len)
          throws IllegalBlockSizeException, BadPaddingException;

  protected abstract void initWithParams(int mode, Key key, AlgorithmParameters algorithmparameters, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract int getBlockSize();

  protected abstract void setPadding(String padding)
          throws UnsupportedPaddingException;

  /**
   * Neither BlockCipherCore nor PbeCipher overrides this, so wrapping always fails for them.
   */
  protected byte[] wrap(Key key)
          throws IllegalBlockSizeException, InvalidKeyException {
    throw new InvalidKeyException("KeyWrap is not supported");
  }

  protected abstract void setMode(String mode)
          throws NoSuchAlgorithmException;

  protected abstract int finish(byte[] input, int offset, int len, byte[] output, int outOffset)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException;

  protected abstract void initWithSpec(int mode, Key key, AlgorithmParameterSpec algorithmparameterspec, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected int getKeySize(Key key)
          throws InvalidKeyException {
    throw new InvalidKeyException("GetKeySize is not supported");
  }

  /**
   * Unlike wrap, failure is reported as NoSuchAlgorithmException.
   */
  protected Key unwrap(byte[] wrappedKey, String algorithm, int keyType)
          throws InvalidKeyException, NoSuchAlgorithmException {
    throw new NoSuchAlgorithmException("KeyUnwrap is not supported");
  }

  protected abstract byte[] update(byte[] input, int offset, int len);

  protected abstract void init(int mode, Key key, Random random)
          throws InvalidKeyException;

  protected abstract AlgorithmParameters getParameters();

  protected abstract int getOutputSize(int len);
}
