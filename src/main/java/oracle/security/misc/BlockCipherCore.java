package oracle.security.misc;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

/**
 * A default implementation of the Block cipher core
 * implements the padding and buffering operations
 */
abstract class BlockCipherCore extends CipherSpiBase {

  private int opMode;
  private static final int ENCRYPT_MODE = 1;
  private static final int DECRYPT_MODE = 2;
  private static final int DECRYPT_MODE_ALT = 2;
  protected boolean ivRequired = true;
  private int mode = 0;
  private static final int CBC_MODE = 0;
  private static final int ECB_MODE = 1;
  private static final int CFB_MODE = 2;
  private static final int NO_PADDING = 0;
  private static final int ZEROES_PADDING = 1;
  private static final int PKCS5_PADDING = 2;
  private static final int ORACLE_PADDING = 3;
  private int padding = ZEROES_PADDING;
  protected byte[] iv;
  protected int blockSize = 8;
  private int bufferedLength;
  private byte[] buffer;
  private byte[] feedback;
  private byte[] lastInput;
  protected Random random;
  protected AlgorithmParameterSpec paramSpec;

  /**
   * block transform used for CBC and ECB decryption
   * Provided by subclasses
   * @param arr input block
   * @param arr1 output block
   */
  protected abstract void encryptBlock(byte[] arr, byte[] arr1);

  /**
   * block transform used for encryption and for CFB mode
   * Provided by subclasses
   * @param arr input block
   * @param arr1 output block
   */
  protected abstract void decryptBlock(byte[] arr, byte[] arr1);

  protected abstract void initKey(Key key, AlgorithmParameterSpec algorithmparameterspec, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract void initKeyWithParams(Key key, AlgorithmParameters algorithmparameters, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract String getAlgorithmName();

  @Override
  protected byte[] getIV() {
    if (iv == null) {
      return null;
    } else {
      byte[] arr = new byte[iv.length];
      System.arraycopy(iv, 0, arr, 0, iv.length);
      return arr;
    }
  }

  public BlockCipherCore() {
    padding = ZEROES_PADDING;
    ivRequired = true;
  }

  private void checkAndSetMode(int opmode, Random random1, boolean flag)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode != ENCRYPT_MODE) && (opmode != DECRYPT_MODE)) {
      throw new InvalidKeyException("operation is not supported");
    }
    opMode = opmode;
    random = random1;
    if (ivRequired) {
      if (flag && (opmode == DECRYPT_MODE_ALT)) {
        throw new InvalidAlgorithmParameterException("Parameters is required for this mode");
      }
      if (random1 == null) {
        try {
          random = new SecureRandom();
        } catch (Exception e) {
          throw new InternalError("Cannot find Random");
        }
      }
    }
  }

  // Decrypts one block in the given mode
  private void processBlock(byte[] arr, int i, byte[] arr1, int j) {
    byte[] arr2 = new byte[blockSize];
    switch (i) {
      case 0: // '\0'
        encryptBlock(arr, arr2);
        xorBlock(feedback, arr2, arr1, j);
        System.arraycopy(arr, 0, feedback, 0, blockSize);
        break;

      case 1: // '\001'
        encryptBlock(arr, arr2);
        System.arraycopy(arr2, 0, arr1, j, blockSize);
        break;

      case 2: // '\002'
        decryptBlock(feedback, arr2);
        xorBlock(arr, arr2, arr1, j);
        System.arraycopy(arr, 0, feedback, 0, blockSize);
        break;

      default:
        encryptBlock(arr, arr2);
        System.arraycopy(arr2, 0, arr1, j, blockSize);
        break;
    }
  }

  // Encrypts one block in the given mode
  private void feedbackBlock(byte[] arr, int i, byte[] arr1, int j) {
    byte[] arr2 = new byte[blockSize];
    switch (i) {
      default:
        decryptBlock(arr, arr2);
        System.arraycopy(arr2, 0, arr1, j, blockSize);
        return;

      case 0: // '\0'
        xorBlock(arr, feedback, arr, 0);
        decryptBlock(arr, feedback);
        break;

      case 2: // '\002'
        decryptBlock(feedback, arr2);
        xorBlock(arr, arr2, feedback, 0);
        break;
    }
    System.arraycopy(feedback, 0, arr1, j, blockSize);
  }

  protected AlgorithmParameters getParameters() {
    if (paramSpec == null) {
      return null;
    }
    try {
      AlgorithmParameters algorithmparameters = AlgorithmParameters.getInstance(getAlgorithmName());
      if (paramSpec instanceof IvParamSpec) {
        algorithmparameters.init(new javax.crypto.spec.IvParameterSpec(((IvParamSpec) paramSpec).getIv()));
      } else {
        algorithmparameters.init(paramSpec);
      }
      return algorithmparameters;
    } catch (Exception e) {
      throw new InternalError("Unsupport AlgorithmParameters");
    }
  }

  protected int getOutputSize(int i) {
    int j = i + bufferedLength;
    if (opMode == ENCRYPT_MODE) {
      j += blockSize - (j % blockSize);
      if (padding == ORACLE_PADDING) {
        j++;
      }
    }
    return j;
  }

  protected void initWithParams(int i, Key key, AlgorithmParameters algorithmparameters, Random r)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkAndSetMode(i, r, algorithmparameters == null);
    initKeyWithParams(key, algorithmparameters, (mode == CFB_MODE) || (opMode == ENCRYPT_MODE));
    reset();
  }

  private void xorBlock(byte[] src1, byte[] src2, byte[] target, int offset) {
    for (int i = 0; i < blockSize; i++) {
      target[i + offset] = (byte) (src1[i] ^ src2[i]);
    }

  }

  /**
   * detect if call the update method with the same data twice
   * simple method is by comparing the data with the last
   * data processed.
   */
  private boolean matchesLastInput(byte[] arr, int i, int j) {
    if (lastInput == null) {
      return false;
    }
    int k = j <= lastInput.length ? j : lastInput.length;
    for (int l = 0; l < k; l++) {
      if (lastInput[l] != arr[i + l]) {
        return false;
      }
    }
    return true;
  }

  protected void setMode(String s) throws NoSuchAlgorithmException {
    if (s.equals("CBC")) {
      mode = CBC_MODE;
      ivRequired = true;
    } else if (s.equals("ECB")) {
      mode = ECB_MODE;
      ivRequired = false;
    } else if (s.equals("CFB")) {
      mode = CFB_MODE;
      ivRequired = true;
    } else {
      throw new NoSuchAlgorithmException(new StringBuffer().append("Mode ").append(s).append(" is unsupported").toString());
    }
  }

  protected byte[] update(byte[] arr, int i, int j) {
    byte[] arr1 = null;
    try {
      byte[] arr2 = new byte[getOutputSize(j)];
      int k = update(arr, i, j, arr2, 0);
      arr1 = new byte[k];
      System.arraycopy(arr2, 0, arr1, 0, k);
    } catch (CipherBufferException cpe) {
      throw new ProviderException(cpe.getMessage(), cpe);
    }
    return arr1;
  }

  protected int update(byte[] arr, int i, int j, byte[] arr1, int k)
          throws CipherBufferException {
    if ((j == 0) || (arr == null) || (arr1 == null)) {
      return 0;
    }
    if (((j + i) > arr.length) || (k > arr1.length)) {
      throw new CipherBufferException("Invalid input from the parameters");
    }
    if ((arr1.length - k) < getOutputSize(j)) {
      throw new CipherBufferException("Output buffer is too short for this operation");
    }
    if ((j > blockSize) && matchesLastInput(arr, i, j)) {
      throw new CipherBufferException("Illegal operation - double encryption detected");
    }
    int l = j + bufferedLength;
    int i1 = blockSize;
    if ((opMode == DECRYPT_MODE) && (padding != NO_PADDING) && (padding != ORACLE_PADDING)) {
      i1++;
    }
    if (l < i1) {
      System.arraycopy(arr, i, buffer, bufferedLength, j);
      bufferedLength += j;
      return 0;
    }
    byte[] arr2 = new byte[l];
    System.arraycopy(buffer, 0, arr2, 0, bufferedLength);
    System.arraycopy(arr, i, arr2, bufferedLength, j);
    int l1 = 0;
    do {
      if (l1 > (l - blockSize)) {
        break;
      }
      byte[] arr3 = new byte[blockSize];
      System.arraycopy(arr2, l1, arr3, 0, blockSize);
      bufferedLength = 0;
      if (opMode == ENCRYPT_MODE) {
        feedbackBlock(arr3, mode, arr1, k + l1);
      } else if ((padding == NO_PADDING) || (padding == ORACLE_PADDING) || (l != (l1 + blockSize))) {
        processBlock(arr3, mode, arr1, k + l1);
      } else {
        // keep the last block back so that finish can remove its padding
        System.arraycopy(arr2, l1, buffer, 0, blockSize);
        bufferedLength = blockSize;
        return l1;
      }
      l1 += blockSize;
    } while (true);
    lastInput = new byte[l1];
    System.arraycopy(arr1, k, lastInput, 0, l1);
    bufferedLength = l % blockSize;
    if (bufferedLength > 0) {
      System.arraycopy(arr2, l1, buffer, 0, bufferedLength);
    }
    return l1;
  }

  protected byte[] doFinal(byte[] arr, int i, int j)
          throws IllegalBlockSizeException, BadPaddingException {
    byte[] arr1 = null;
    try {
      byte[] arr2 = new byte[getOutputSize(j)];
      int k = finish(arr, i, j, arr2, 0);
      arr1 = new byte[k];
      System.arraycopy(arr2, 0, arr1, 0, k);
    } catch (CipherBufferException cpe) {
      throw new IllegalBlockSizeException(cpe.toString());
    }
    return arr1;
  }

  protected int finish(byte[] arr, int i, int j, byte[] arr1, int k)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    if ((j > 0) && ((i > arr.length) || ((i + j) > arr.length) || (k > arr1.length))) {
      throw new CipherBufferException("Invalid input from the parameters");
    }
    if ((arr1.length - k) < getOutputSize(j)) {
      throw new CipherBufferException("Output buffer is too short for this operation");
    }
    int l = 0;
    if (j > 0) {
      l = update(arr, i, j, arr1, k);
    }
    if ((padding == NO_PADDING) && (bufferedLength > 0) && (opMode == ENCRYPT_MODE)) {
      throw new IllegalBlockSizeException("Padding not required but the buffer still remains");
    }
    if ((bufferedLength == 0) && ((padding == ZEROES_PADDING) || (padding == NO_PADDING) || (padding == ORACLE_PADDING))) {
      if ((padding == ORACLE_PADDING) && (opMode == ENCRYPT_MODE)) {
        arr1[k + l++] = 1;
      }
      reset();
      return l;
    }
    if (opMode == ENCRYPT_MODE) {
      int i1 = padLastBlock(buffer);
      feedbackBlock(buffer, mode, arr1, k + l);
      if (padding == ORACLE_PADDING) {
        arr1[k + l++ + blockSize] = (byte) (i1 + 1);
      }
      reset();
      return l + blockSize;
    }
    byte byte0;
    if (padding == ORACLE_PADDING) {
      if (bufferedLength != 1) {
        throw new IllegalBlockSizeException("Decrypted data length is not 1+ multiple of 8");
      }
      byte0 = buffer[0];
      reset();
      return (l + 1) - (int) byte0;
    }
    if ((bufferedLength != 0) && (bufferedLength != blockSize)) {
      throw new BadPaddingException("Decrypted data length is not multiple of 8");
    }
    if (bufferedLength == 0) {
      return l;
    }
    processBlock(buffer, mode, arr1, k + l);
    int outLen = l + blockSize;
    if (outLen > 0) {
      int j1 = unpad(arr1, k + outLen);
      reset();
      return outLen - j1;
    } else {
      return 0;
    }
  }

  private void reset() {
    buffer = new byte[blockSize];
    bufferedLength = 0;
    if (ivRequired) {
      feedback = new byte[blockSize];
      if (iv == null) {
        throw new InternalError("IV is required but not initialized");
      }
      System.arraycopy(iv, 0, feedback, 0, blockSize);
    }
  }

  protected int getBlockSize() {
    return blockSize;
  }

  private int padLastBlock(byte[] arr) {
    int i = 0;
    switch (padding) {
      case 0: // '\0'
        break;

      case 2: // '\002'
        i = blockSize - bufferedLength;
        for (int j = 0; j < i; j++) {
          arr[bufferedLength + j] = (byte) i;
        }

        break;

      default:
        i = bufferedLength == 0 ? 0 : blockSize - bufferedLength;
        for (int k = 0; k < i; k++) {
          arr[bufferedLength + k] = 0;
        }

        break;
    }
    return i;
  }

  private int unpad(byte[] arr, int i)
          throws BadPaddingException {
    int j = 0;
    switch (padding) {
      case 0: // '\0'
        break;

      case 2: // '\002'
        j = arr[i - 1];
        if ((j < 1) || (j > blockSize)) {
          throw new BadPaddingException("Invalid padding - pad exceeds blocksize");
        }
        int l = i - j;
        for (int k = 0; k < j; k++) {
          if (arr[l + k] != j) {
            throw new BadPaddingException("Invalid pattern in PKCS5Padding");
          }
        }

        break;

      case 1: // '\001'
        j = arr[i - 1];
        if (j != 0) {
          return 0;
        }
        for (; i > 0; j++) {
          i--;
          if (arr[i] != 0) {
            break;
          }
        }

        if (j >= blockSize) {
          throw new BadPaddingException("Invalid padding pattern");
        }
        break;

      default:
        throw new BadPaddingException("Unsupported padding mode");
    }
    return j;
  }

  protected void setPadding(String s)
          throws UnsupportedPaddingException {
    if (s.equals("PKCS5Padding")) {
      padding = PKCS5_PADDING;
    } else if (s.equals("NoPadding")) {
      padding = NO_PADDING;
    } else if (s.equals("ZeroesPadding")) {
      padding = ZEROES_PADDING;
    } else if (s.equals("Zeroes")) {
      padding = ZEROES_PADDING;
    } else if (s.equals("OraclePadding")) {
      padding = ORACLE_PADDING;
    } else {
      throw new UnsupportedPaddingException(new StringBuffer().append("Padding ").append(s).append(" is unsupported").toString());
    }
  }

  protected void initWithSpec(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, Random r)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkAndSetMode(i, r, algorithmparameterspec == null);
    initKey(key, algorithmparameterspec, (mode == CFB_MODE) || (opMode == ENCRYPT_MODE));
    reset();
  }

  protected void init(int i, Key key, Random r)
          throws InvalidKeyException {
    try {
      paramSpec = null;
      initWithSpec(i, key, paramSpec, r);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new InvalidKeyException("Algorithm Parameter needed for this cipher");
    }
  }
}
