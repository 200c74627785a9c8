package oracle.security.misc;

import java.security.MessageDigest;

/**
 * Message digests over the non-null parts, in order
 */
class Digests {

  /**
   * @return MD5 of a and b
   */
  static byte[] digest(byte[] a, byte[] b) throws Exception {
    return run(MessageDigest.getInstance("MD5"), a, b, null);
  }

  /**
   * @return SHA-1 of a, b and c
   */
  static byte[] hash(byte[] a, byte[] b, byte[] c) throws Exception {
    // "SHA" is the standard JCA name for SHA-1.
    return run(MessageDigest.getInstance("SHA"), a, b, c);
  }

  private static byte[] run(MessageDigest md, byte[] a, byte[] b, byte[] c) {
    // Null parts are skipped, so digest(a, null) is the MD5 of a alone.
    for (byte[] part : new byte[][] {a, b, c}) {
      if (part != null) {
        md.update(part);
      }
    }
    return md.digest();
  }
}
