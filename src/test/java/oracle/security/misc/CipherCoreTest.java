/*
 * Tests CipherCore and DesedeCipher from the same package against fixed vectors and against the
 * JDK's DES and DESede ciphers. init picks a single-DES key for 8-byte keys and a triple-DES key
 * otherwise. Mode 1 encrypts and mode 2 decrypts. The tests cover one-shot and multi-part calls,
 * the package's own paddings, and how the IV travels through AlgorithmParameters.
 */
package oracle.security.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CipherCoreTest {
  /**
   * A fixed seed makes the random keys, IVs and data the same on every run.
   */
  private final Random r = new Random(7);

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private byte[] bytes(int n) {
    byte[] b = new byte[n];
    r.nextBytes(b);
    return b;
  }

  static CipherCore init(String t, int mode, byte[] key, byte[] iv) throws Exception {
    CipherCore c = CipherCore.getInstance(t);
    // A null IV passes a null parameter spec, as for ECB or when the cipher is meant to generate
    // its own IV.
    c.init(mode, key.length == 8 ? new DesKey(key) : new DesEdeKey(key), iv == null ? null : new IvParamSpec(iv), null);
    return c;
  }

  static byte[] run(String t, int mode, byte[] key, byte[] iv, byte[] in) throws Exception {
    return init(t, mode, key, iv).doFinal(in, 0, in.length);
  }

  static byte[] jdk(String t, byte[] key, byte[] iv, byte[] in) throws Exception {
    Cipher c = Cipher.getInstance(t);
    // The JDK key algorithm is the text before the first '/', for example "DESede" from
    // "DESede/CBC/PKCS5Padding".
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, t.substring(0, t.indexOf('/'))), iv == null ? null : new IvParameterSpec(iv));
    return c.doFinal(in);
  }

  /**
   * Feeds in through update in slices that end at each cut offset, then doFinal with the rest;
   * cuts must rise and stay within in.length.
   */
  static byte[] parts(CipherCore c, byte[] in, int... cuts) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    int from = 0;
    for (int cut : cuts) {
      o.write(c.update(in, from, cut - from));
      from = cut;
    }
    o.write(c.doFinal(in, from, in.length - from));
    return o.toByteArray();
  }

  @Test
  void singleDes() throws Exception {
    byte[] k = hex("0123456789abcdef"), p = "Now is the time for all ".getBytes("US-ASCII");
    // Fixed known answers for ECB and for CBC with a given IV over 24 bytes, three whole blocks,
    // so NoPadding is enough.
    assertArrayEquals(hex("3fa40e8a984d48156a271787ab8883f9893d51ec4b563b53"), run("DES/ECB/NoPadding", 1, k, null, p));
    assertArrayEquals(hex("e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6"),
            run("DES/CBC/NoPadding", 1, k, hex("1234567890abcdef"), p));
    // After the fixed vectors, 200 random single-block cases must match the JDK's DES.
    for (int i = 0; i < 200; i++) {
      k = bytes(8);
      p = bytes(8);
      assertArrayEquals(jdk("DES/ECB/NoPadding", k, null, p), run("DES/ECB/NoPadding", 1, k, null, p));
    }
    byte[] iv = bytes(8), ct = run("DES/CBC/PKCS5Padding", 1, k, iv, p);
    assertArrayEquals(p, run("DES/CBC/PKCS5Padding", 2, k, iv, ct));
  }

  @Test
  void tripleDesMatchesJdk() throws Exception {
    for (int kl : new int[] {16, 24}) {
      byte[] k = bytes(kl), iv = bytes(8), jk = Arrays.copyOf(k, 24);
      // The JDK wants 24 bytes, so a 16-byte key becomes K1 K2 K1 by copying its first 8 bytes to
      // positions 16 to 23.
      if (kl == 16) {
        System.arraycopy(k, 0, jk, 16, 8);
      }
      // Lengths 0 to 39 cover every remainder mod 8, including the full extra block PKCS5 adds
      // when the length is a multiple of 8.
      for (int n = 0; n < 40; n++) {
        byte[] p = bytes(n), ct = run("3DES/CBC/PKCS5Padding", 1, k, iv, p);
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", jk, iv, p), ct);
        assertArrayEquals(p, run("3DES/CBC/PKCS5Padding", 2, k, iv, ct));
      }
      byte[] p = bytes(24);
      for (String m : new String[] {"ECB", "CFB"}) {
        byte[] v = m.equals("ECB") ? null : iv, ct = run("3DES/" + m + "/NoPadding", 1, k, v, p);
        assertArrayEquals(jdk("DESede/" + m + "/NoPadding", jk, v, p), ct);
        // Decrypting under the name "DESede" checks that CipherCore accepts it as well as "3DES".
        assertArrayEquals(p, run("DESede/" + m + "/NoPadding", 2, k, v, ct));
      }
    }
  }

  @Test
  void multiPartEqualsOneShot() throws Exception {
    byte[] k = bytes(24), iv = bytes(8), p = bytes(40), ct = run("3DES/CBC/PKCS5Padding", 1, k, iv, p);
    CipherCore e = init("3DES/CBC/PKCS5Padding", 1, k, iv);
    assertArrayEquals(ct, parts(e, p, 13, 26));
    // The second identical run checks that doFinal resets the cipher to its starting IV, so it can
    // be reused.
    assertArrayEquals(ct, parts(e, p, 13, 26));
    CipherCore d = init("3DES/CBC/PKCS5Padding", 2, k, iv);
    // 40 plain bytes give 48 cipher bytes; cuts on and off the 8-byte block edges must all decrypt
    // to the same data.
    for (int[] cuts : new int[][] {{16}, {12}, {20}, {8}, {24}, {4}, {16, 32}}) {
      assertArrayEquals(p, parts(d, ct, cuts), Arrays.toString(cuts));
    }
  }

  @Test
  void paddings() throws Exception {
    byte[] k = bytes(16), iv = bytes(8);
    // zeroes is the expected ZeroesPadding length: rounded up to a multiple of 8, with no extra
    // block, for example 13 gives 16 and 8 stays 8; OraclePadding adds one byte, giving 17 and 9.
    int[] lens = {0, 5, 8, 13, 16}, zeroes = {0, 8, 8, 16, 16};
    for (int i = 0; i < lens.length; i++) {
      byte[] p = new byte[lens[i]];
      Arrays.fill(p, (byte) 'x');
      for (String pad : new String[] {"ZeroesPadding", "OraclePadding"}) {
        byte[] ct = run("3DES/CBC/" + pad, 1, k, iv, p);
        assertEquals(pad.equals("OraclePadding") ? zeroes[i] + 1 : zeroes[i], ct.length);
        assertArrayEquals(p, run("3DES/CBC/" + pad, 2, k, iv, ct));
      }
    }
    // NoPadding with 5 bytes, not a whole block, throws the package's IllegalBlockSizeException.
    assertThrows(IllegalBlockSizeException.class, () -> run("3DES/CBC/NoPadding", 1, k, iv, new byte[5]));
  }

  @Test
  void parametersRoundTrip() throws Exception {
    byte[] k = bytes(24), p = bytes(20);
    // No IV is given, so the cipher makes its own and reports it through getIV and getParameters.
    CipherCore e = init("3DES/CBC/PKCS5Padding", 1, k, null);
    byte[] ct = e.doFinal(p, 0, p.length);
    AlgorithmParameters ap = e.getParameters();
    assertArrayEquals(e.getIV(), ap.getParameterSpec(IvParameterSpec.class).getIV());
    // A second cipher class, set up with setMode and setPadding, must take the IV from the
    // parameters alone.
    DesedeCipher d = new DesedeCipher();
    d.setMode("CBC");
    d.setPadding("PKCS5Padding");
    d.initWithParams(2, new DesEdeKey(k), ap, null);
    assertArrayEquals(p, d.doFinal(ct, 0, ct.length));
  }
}
