/*
 * Turns a subclass's single-block encryptBlock/decryptBlock transforms into a streaming cipher
 * with CBC, ECB or CFB chaining and zero, PKCS5, Oracle-style or no padding. setMode and
 * setPadding choose the behaviour. Then init, initWithSpec or initWithParams check the operation,
 * let the subclass build its key schedule and IV, and reset the chaining state from the IV. update
 * splits buffered plus new bytes into whole blocks and keeps the remainder in buffer. finish pads
 * or unpads the tail and resets, so the object can be reused with the same key and IV.
 */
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

  /**
   * 1 for encryption, 2 for decryption, as checked by checkAndSetMode; it selects the encrypt or
   * decrypt path in update, finish and getOutputSize.
   */
  private int opMode;
  private static final int ENCRYPT_MODE = 1;
  private static final int DECRYPT_MODE = 2;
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
  /**
   * Count of bytes held in buffer between update calls; below blockSize, except that padded
   * decryption holds a whole final block back for finish.
   */
  private int bufferedLength;
  private byte[] buffer;
  /**
   * Chaining register for CBC and CFB: the previous ciphertext block, seeded from iv by reset.
   */
  private byte[] feedback;
  /**
   * Copy of the bytes the last update wrote, compared by matchesLastInput.
   */
  private byte[] lastInput;
  protected Random random;
  protected AlgorithmParameterSpec paramSpec;

  /**
   * block transform used for CBC and ECB decryption
   * Provided by subclasses
   * @param input input block
   * @param output output block
   */
  protected abstract void decryptBlock(byte[] input, byte[] output);

  /**
   * block transform used for encryption and for CFB mode
   * Provided by subclasses
   * @param input input block
   * @param output output block
   */
  protected abstract void encryptBlock(byte[] input, byte[] output);

  protected abstract void initKey(Key key, AlgorithmParameterSpec spec, boolean encryptSchedule)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract void initKeyWithParams(Key key, AlgorithmParameters params, boolean encryptSchedule)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract String getAlgorithmName();

  @Override
  protected byte[] getIV() {
    // Returns a copy so callers cannot alter the bytes reset uses to seed feedback.
    if (iv == null) {
      return null;
    } else {
      byte[] copy = new byte[iv.length];
      System.arraycopy(iv, 0, copy, 0, iv.length);
      return copy;
    }
  }

  public BlockCipherCore() {
    padding = ZEROES_PADDING;
    ivRequired = true;
  }

  private void checkAndSetMode(int opmode, Random rnd, boolean noParams)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode != ENCRYPT_MODE) && (opmode != DECRYPT_MODE)) {
      throw new InvalidKeyException("operation is not supported");
    }
    opMode = opmode;
    random = rnd;
    if (ivRequired) {
      // Decryption in an IV mode cannot invent the IV, so parameters are required; encryption may
      // continue and have an IV drawn from random.
      if (noParams && (opmode == DECRYPT_MODE)) {
        throw new InvalidAlgorithmParameterException("Parameters is required for this mode");
      }
      if (rnd == null) {
        try {
          random = new SecureRandom();
        } catch (Exception e) {
          throw new InternalError("Cannot find Random");
        }
      }
    }
  }

  // Decrypts one block in the given mode
  private void processBlock(byte[] block, int blockMode, byte[] output, int outputOffset) {
    byte[] transformed = new byte[blockSize];
    switch (blockMode) {
      // CBC: plaintext = D(C) xor feedback, then the ciphertext C becomes the next feedback.
      case CBC_MODE:
        decryptBlock(block, transformed);
        xorBlock(feedback, transformed, output, outputOffset);
        System.arraycopy(block, 0, feedback, 0, blockSize);
        break;

      case ECB_MODE:
        decryptBlock(block, transformed);
        System.arraycopy(transformed, 0, output, outputOffset, blockSize);
        break;

      // CFB uses the forward transform even when decrypting: plaintext = C xor E(feedback), then C
      // becomes feedback.
      case CFB_MODE:
        encryptBlock(feedback, transformed);
        xorBlock(block, transformed, output, outputOffset);
        System.arraycopy(block, 0, feedback, 0, blockSize);
        break;

      // Any other mode value is handled like ECB.
      default:
        decryptBlock(block, transformed);
        System.arraycopy(transformed, 0, output, outputOffset, blockSize);
        break;
    }
  }

  // Encrypts one block in the given mode
  private void feedbackBlock(byte[] block, int blockMode, byte[] output, int outputOffset) {
    byte[] transformed = new byte[blockSize];
    switch (blockMode) {
      // ECB and unknown modes encrypt directly and return, skipping the copy from feedback at the
      // end.
      default:
        encryptBlock(block, transformed);
        System.arraycopy(transformed, 0, output, outputOffset, blockSize);
        return;

      case CBC_MODE:
        // CBC: the caller's block is overwritten with block xor feedback, then E(block) becomes
        // both feedback and output.
        xorBlock(block, feedback, block, 0);
        encryptBlock(block, feedback);
        break;

      case CFB_MODE:
        // CFB: ciphertext = block xor E(feedback), kept in feedback so it chains into the next
        // block.
        encryptBlock(feedback, transformed);
        xorBlock(block, transformed, feedback, 0);
        break;
    }
    System.arraycopy(feedback, 0, output, outputOffset, blockSize);
  }

  protected AlgorithmParameters getParameters() {
    if (paramSpec == null) {
      return null;
    }
    try {
      // The standard AlgorithmParameters is initialised with javax.crypto IvParameterSpec, so the
      // package's IvParamSpec is converted first; any failure becomes an InternalError.
      AlgorithmParameters params = AlgorithmParameters.getInstance(getAlgorithmName());
      if (paramSpec instanceof IvParamSpec) {
        params.init(new javax.crypto.spec.IvParameterSpec(((IvParamSpec) paramSpec).getIv()));
      } else {
        params.init(paramSpec);
      }
      return params;
    } catch (Exception e) {
      throw new InternalError("Unsupport AlgorithmParameters");
    }
  }

  protected int getOutputSize(int inputLen) {
    // Counts bytes already buffered. Encryption rounds up to the next block boundary and always
    // adds at least one byte: with blockSize 8, 5 bytes give 8 and 8 bytes give 16; Oracle padding
    // adds one for its trailer. Decryption returns the plain sum.
    int outputLen = inputLen + bufferedLength;
    if (opMode == ENCRYPT_MODE) {
      outputLen += blockSize - (outputLen % blockSize);
      if (padding == ORACLE_PADDING) {
        outputLen++;
      }
    }
    return outputLen;
  }

  protected void initWithParams(int opmode, Key key, AlgorithmParameters params, Random rnd)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    // checkAndSetMode must run first so opMode and random are set before the subclass may generate
    // an IV, and reset needs that IV afterwards.
    checkAndSetMode(opmode, rnd, params == null);
    // An encrypt schedule is needed for encryption and for CFB, which calls encryptBlock in both
    // directions.
    initKeyWithParams(key, params, (mode == CFB_MODE) || (opMode == ENCRYPT_MODE));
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
  private boolean matchesLastInput(byte[] input, int inputOffset, int inputLen) {
    if (lastInput == null) {
      return false;
    }
    // Compares only the first min(inputLen, lastInput.length) bytes; true means the input starts
    // with the previous update's output.
    int n = inputLen <= lastInput.length ? inputLen : lastInput.length;
    for (int l = 0; l < n; l++) {
      if (lastInput[l] != input[inputOffset + l]) {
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
      throw new NoSuchAlgorithmException("Mode " + s + " is unsupported");
    }
  }

  /**
   * Allocates the worst case from getOutputSize, then trims to the bytes produced; buffer errors
   * surface as ProviderException.
   */
  protected byte[] update(byte[] input, int inputOffset, int inputLen) {
    byte[] result = null;
    try {
      byte[] output = new byte[getOutputSize(inputLen)];
      int n = update(input, inputOffset, inputLen, output, 0);
      result = new byte[n];
      System.arraycopy(output, 0, result, 0, n);
    } catch (CipherBufferException cpe) {
      throw new ProviderException(cpe.getMessage(), cpe);
    }
    return result;
  }

  protected int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
          throws CipherBufferException {
    // Empty or null input produces nothing and leaves the buffered state unchanged.
    if ((inputLen == 0) || (input == null) || (output == null)) {
      return 0;
    }
    if (((inputLen + inputOffset) > input.length) || (outputOffset > output.length)) {
      throw new CipherBufferException("Invalid input from the parameters");
    }
    if ((output.length - outputOffset) < getOutputSize(inputLen)) {
      throw new CipherBufferException("Output buffer is too short for this operation");
    }
    if ((inputLen > blockSize) && matchesLastInput(input, inputOffset, inputLen)) {
      throw new CipherBufferException("Illegal operation - double encryption detected");
    }
    int total = inputLen + bufferedLength;
    int minimum = blockSize;
    // PKCS5 and zero-padded decryption need more than one block before writing anything, because
    // the final block must stay buffered for finish to strip.
    if ((opMode == DECRYPT_MODE) && (padding != NO_PADDING) && (padding != ORACLE_PADDING)) {
      minimum++;
    }
    if (total < minimum) {
      System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
      bufferedLength += inputLen;
      return 0;
    }
    // Buffered bytes followed by the new input, consumed in whole blocks.
    byte[] data = new byte[total];
    System.arraycopy(buffer, 0, data, 0, bufferedLength);
    System.arraycopy(input, inputOffset, data, bufferedLength, inputLen);
    int done = 0;
    do {
      if (done > (total - blockSize)) {
        break;
      }
      byte[] block = new byte[blockSize];
      System.arraycopy(data, done, block, 0, blockSize);
      bufferedLength = 0;
      if (opMode == ENCRYPT_MODE) {
        feedbackBlock(block, mode, output, outputOffset + done);
      } else if ((padding == NO_PADDING) || (padding == ORACLE_PADDING) || (total != (done + blockSize))) {
        processBlock(block, mode, output, outputOffset + done);
      } else {
        // keep the last block back so that finish can remove its padding
        System.arraycopy(data, done, buffer, 0, blockSize);
        bufferedLength = blockSize;
        return done;
      }
      done += blockSize;
    } while (true);
    lastInput = new byte[done];
    System.arraycopy(output, outputOffset, lastInput, 0, done);
    // Leftover partial block: 13 bytes with blockSize 8 leave 5 buffered.
    bufferedLength = total % blockSize;
    if (bufferedLength > 0) {
      System.arraycopy(data, done, buffer, 0, bufferedLength);
    }
    return done;
  }

  protected byte[] doFinal(byte[] input, int inputOffset, int inputLen)
          throws IllegalBlockSizeException, BadPaddingException {
    byte[] result = null;
    try {
      byte[] output = new byte[getOutputSize(inputLen)];
      int n = finish(input, inputOffset, inputLen, output, 0);
      result = new byte[n];
      System.arraycopy(output, 0, result, 0, n);
    } catch (CipherBufferException cpe) {
      throw new IllegalBlockSizeException(cpe.toString());
    }
    return result;
  }

  protected int finish(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
          throws CipherBufferException, IllegalBlockSizeException, BadPaddingException {
    if ((inputLen > 0) && ((inputOffset > input.length) || ((inputOffset + inputLen) > input.length) || (outputOffset > output.length))) {
      throw new CipherBufferException("Invalid input from the parameters");
    }
    // Checked before update consumes any input, so a short output array leaves the buffered state
    // untouched.
    if ((output.length - outputOffset) < getOutputSize(inputLen)) {
      throw new CipherBufferException("Output buffer is too short for this operation");
    }
    int written = 0;
    if (inputLen > 0) {
      written = update(input, inputOffset, inputLen, output, outputOffset);
    }
    if ((padding == NO_PADDING) && (bufferedLength > 0) && (opMode == ENCRYPT_MODE)) {
      throw new IllegalBlockSizeException("Padding not required but the buffer still remains");
    }
    // With nothing left over under zero, no or Oracle padding, no extra block is written; Oracle
    // encryption still appends trailer 1, meaning zero pad bytes.
    if ((bufferedLength == 0) && ((padding == ZEROES_PADDING) || (padding == NO_PADDING) || (padding == ORACLE_PADDING))) {
      if ((padding == ORACLE_PADDING) && (opMode == ENCRYPT_MODE)) {
        output[outputOffset + written++] = 1;
      }
      reset();
      return written;
    }
    if (opMode == ENCRYPT_MODE) {
      // Pads the leftover to a full block and encrypts it; with PKCS5 and an empty buffer this is
      // a whole block of value blockSize.
      int padLen = padLastBlock(buffer);
      feedbackBlock(buffer, mode, output, outputOffset + written);
      // The Oracle trailer padLen + 1 follows the encrypted block: 5 leftover bytes give 3 zero
      // pads and trailer 4, 9 bytes in all.
      if (padding == ORACLE_PADDING) {
        output[outputOffset + written++ + blockSize] = (byte) (padLen + 1);
      }
      reset();
      return written + blockSize;
    }
    byte trailer;
    // update decrypts every whole block under Oracle padding, so exactly the trailer must remain;
    // trailer - 1 bytes are dropped, e.g. written 8 and trailer 4 give 5.
    if (padding == ORACLE_PADDING) {
      if (bufferedLength != 1) {
        throw new IllegalBlockSizeException("Decrypted data length is not 1+ multiple of 8");
      }
      trailer = buffer[0];
      reset();
      return (written + 1) - trailer;
    }
    // For PKCS5 and zero padding, update leaves either nothing or exactly one held-back block.
    if ((bufferedLength != 0) && (bufferedLength != blockSize)) {
      throw new BadPaddingException("Decrypted data length is not multiple of 8");
    }
    if (bufferedLength == 0) {
      return written;
    }
    processBlock(buffer, mode, output, outputOffset + written);
    int outLen = written + blockSize;
    if (outLen > 0) {
      int padLen = unpad(output, outputOffset + outLen);
      reset();
      return outLen - padLen;
    } else {
      return 0;
    }
  }

  private void reset() {
    // Called after every init and finish, so each message starts from iv; ECB skips the feedback
    // setup.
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

  /**
   * Fills block from bufferedLength to blockSize and returns the pad count: PKCS5 with 3 leftover
   * bytes and blockSize 8 writes five bytes of value 5; zero and Oracle padding write zeros, and
   * nothing when the buffer is empty.
   */
  private int padLastBlock(byte[] block) {
    int padLen = 0;
    switch (padding) {
      case NO_PADDING:
        break;

      case PKCS5_PADDING:
        padLen = blockSize - bufferedLength;
        for (int j = 0; j < padLen; j++) {
          block[bufferedLength + j] = (byte) padLen;
        }

        break;

      default:
        padLen = bufferedLength == 0 ? 0 : blockSize - bufferedLength;
        for (int k = 0; k < padLen; k++) {
          block[bufferedLength + k] = 0;
        }

        break;
    }
    return padLen;
  }

  private int unpad(byte[] data, int end)
          throws BadPaddingException {
    int padLen = 0;
    switch (padding) {
      case NO_PADDING:
        break;

      case PKCS5_PADDING:
        // PKCS5: the last byte gives the length, which must be 1..blockSize and match every pad
        // byte.
        padLen = data[end - 1];
        if ((padLen < 1) || (padLen > blockSize)) {
          throw new BadPaddingException("Invalid padding - pad exceeds blocksize");
        }
        int start = end - padLen;
        for (int k = 0; k < padLen; k++) {
          if (data[start + k] != padLen) {
            throw new BadPaddingException("Invalid pattern in PKCS5Padding");
          }
        }

        break;

      case ZEROES_PADDING:
        // Zeroes: a non-zero last byte means no padding; otherwise trailing zero bytes are counted
        // and a run of blockSize or more is rejected.
        padLen = data[end - 1];
        if (padLen != 0) {
          return 0;
        }
        for (; end > 0; padLen++) {
          end--;
          if (data[end] != 0) {
            break;
          }
        }

        if (padLen >= blockSize) {
          throw new BadPaddingException("Invalid padding pattern");
        }
        break;

      default:
        throw new BadPaddingException("Unsupported padding mode");
    }
    return padLen;
  }

  protected void setPadding(String s)
          throws UnsupportedPaddingException {
    // Names are matched case-sensitively; ZeroesPadding and Zeroes select the same padding.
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
      throw new UnsupportedPaddingException("Padding " + s + " is unsupported");
    }
  }

  protected void initWithSpec(int opmode, Key key, AlgorithmParameterSpec spec, Random rnd)
          throws InvalidKeyException, InvalidAlgorithmParameterException {
    checkAndSetMode(opmode, rnd, spec == null);
    initKey(key, spec, (mode == CFB_MODE) || (opMode == ENCRYPT_MODE));
    reset();
  }

  protected void init(int opmode, Key key, Random rnd)
          throws InvalidKeyException {
    try {
      // With no parameters, IV-mode decryption fails in checkAndSetMode and is reported as
      // InvalidKeyException.
      paramSpec = null;
      initWithSpec(opmode, key, paramSpec, rnd);
    } catch (InvalidAlgorithmParameterException iape) {
      throw new InvalidKeyException("Algorithm Parameter needed for this cipher");
    }
  }
}
