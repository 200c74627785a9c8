/*
 * Wraps one cipher implementation that getInstance picks from an "algorithm/mode/padding" string,
 * and passes every other call on to it. getInstance splits the string and chooses DesCipher or
 * DesedeCipher by the first part. It then sets the mode and the padding on that cipher. The key,
 * direction and parameters come in later through init or initWithSpec. These two methods make the
 * same call, and so do the five-argument doFinal and finish.
 */
package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

/**
 * Public entry to the DES and triple-DES block ciphers,
 * built from a transformation "algorithm/mode/padding"
 */
public class CipherCore {

  /**
   * Same numbers as javax.crypto.Cipher's ENCRYPT_MODE and DECRYPT_MODE.
   */
  public static final int ENCRYPT_MODE = 1;
  public static final int DECRYPT_MODE = 2;

  private final CipherSpiBase spi;

  private CipherCore(CipherSpiBase spi) {
    this.spi = spi;
  }

  /**
   * @param transformation "DES", "3DES" or "DESede" / "CBC", "ECB" or "CFB" / padding name
   * @return a new cipher
   * @exception java.security.NoSuchAlgorithmException
   *   @throws UnsupportedPaddingException
   */
  public static CipherCore getInstance(String transformation)
          throws NoSuchAlgorithmException, UnsupportedPaddingException {
    String[] parts = transformation.split("/");
    // Exactly three parts are needed. "DES/CBC" gives 2, and so does "DES/CBC/", because split
    // drops trailing empty strings; both are rejected.
    if (parts.length != 3) {
      throw new NoSuchAlgorithmException("Invalid transformation " + transformation);
    }
    CipherSpiBase spi;
    // Names match case-sensitively, so "des" is refused as unsupported.
    if (parts[0].equals("DES")) {
      spi = new DesCipher();
    } else if (parts[0].equals("3DES") || parts[0].equals("DESede")) {
      spi = new DesedeCipher();
    } else {
      throw new NoSuchAlgorithmException("Algorithm " + parts[0] + " is unsupported");
    }
    spi.setMode(parts[1]);
    spi.setPadding(parts[2]);
    return new CipherCore(spi);
  }

  public void init(int mode, Key key, AlgorithmParameterSpec spec, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Calls the same method as initWithSpec; the two entry points behave the same.
    spi.initWithSpec(mode, key, spec, random);
  }

  public void initWithSpec(int mode, Key key, AlgorithmParameterSpec spec, Random random)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    spi.initWithSpec(mode, key, spec, random);
  }

  public byte[] update(byte[] in, int off, int len) {
    return spi.update(in, off, len);
  }

  public int update(byte[] in, int off, int len, byte[] out, int outOff)
          throws CipherBufferException {
    return spi.update(in, off, len, out, outOff);
  }

  public byte[] doFinal(byte[] in, int off, int len)
          throws IllegalBlockSizeException, BadPaddingException {
    return spi.doFinal(in, off, len);
  }

  public int doFinal(byte[] in, int off, int len, byte[] out, int outOff)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    // Goes to finish, not doFinal, so this overload and finish below give the same result.
    return spi.finish(in, off, len, out, outOff);
  }

  public int finish(byte[] in, int off, int len, byte[] out, int outOff)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    return spi.finish(in, off, len, out, outOff);
  }

  public int getBlockSize() {
    return spi.getBlockSize();
  }

  public int getOutputSize(int len) {
    return spi.getOutputSize(len);
  }

  public byte[] getIV() {
    return spi.getIV();
  }

  public AlgorithmParameters getParameters() {
    return spi.getParameters();
  }
}
