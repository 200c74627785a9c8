package oracle.security.misc;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Salt and iteration count for PbeCipher. The salt array is kept and returned without copying, so
 * changes to it show through.
 */
public class PbeParamSpec implements AlgorithmParameterSpec {

  /**
   * Returns the salt.
   *
   * @return the salt - a byte array.
   */
  public byte[] getSalt() {
    return salt;
  }

  /**
   * Constructs a parameter set for password-based encryption.
   *
   * @param salt           the salt
   * @param iterationCount the iteration count
   */
  public PbeParamSpec(byte[] salt, int iterationCount) {
    this.iterationCount = iterationCount;
    this.salt = salt;
  }

  /**
   * Returns the iterations.
   *
   * @return the iterations
   */
  public int getIterationCount() {
    return iterationCount;
  }

  /**
   * Used by PbeCipher when no parameter spec is supplied.
   */
  protected static final int DEFAULT_ITERATIONS = 12;
  private byte[] salt;
  private int iterationCount;
}
