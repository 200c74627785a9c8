/*
 * Checks each Checksum method against a JDK MessageDigest, fixing which algorithm, which arguments
 * and in what order each one is expected to digest.
 */
package oracle.security.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class ChecksumTest {
  private static byte[] md(String alg, byte[]... parts) throws Exception {
    MessageDigest m = MessageDigest.getInstance(alg);
    for (byte[] b : parts) {
      m.update(b);
    }
    return m.digest();
  }

  @Test
  void checksums() throws Exception {
    byte[] a = "abc".getBytes(), b = "de".getBytes(), c = "fgh".getBytes();
    assertArrayEquals(md("MD5", a, b), Checksum.MD5(a, b));
    // The 20-byte result is read as unsigned and zero-padded to 40 hex digits; a null second part
    // is allowed.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", String.format("%040x", new BigInteger(1, Checksum.SHA(a, null))));
    assertArrayEquals(md("SHA-1", a, c, b), Checksum.MD2(a, b, c));
    assertArrayEquals(md("MD5", a, c), Checksum.MD4(a, b, c));
  }
}
