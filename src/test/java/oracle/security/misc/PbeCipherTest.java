/*
 * Checks the password-based ciphers PbeCipher and PbeCipher2. PbeCipher is compared with the JDK's
 * PBEWithMD5AndDES. PbeCipher2 is compared with DESede/CBC under a key and IV derived by hand
 * through iterated HMAC-SHA1. A cipher given no parameter spec makes its own salt, which a
 * decrypting cipher must recover from getParameters.
 */
package oracle.security.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class PbeCipherTest {
  private final byte[] pw = "password".getBytes();
  private final byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
  private final byte[] p = "Password-based encryption test".getBytes();

  @Test
  void pbeCipherMatchesJdk() throws Exception {
    PbeCipher c = new PbeCipher();
    // The password's 8 bytes go in as a DES key, with an 8-byte salt and 12 iterations.
    c.initWithSpec(1, new DesKey(pw), new PbeParamSpec(salt, 12), null);
    byte[] ct = c.doFinal(p, 0, p.length);
    Cipher j = Cipher.getInstance("PBEWithMD5AndDES");
    j.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
            .generateSecret(new PBEKeySpec("password".toCharArray())), new PBEParameterSpec(salt, 12));
    assertArrayEquals(j.doFinal(p), ct);
    AlgorithmParameters ap = AlgorithmParameters.getInstance("PBE");
    ap.init(new PBEParameterSpec(salt, 12));
    PbeCipher d = new PbeCipher();
    d.initWithParams(2, new DesKey(pw), ap, null);
    byte[] out = new byte[ct.length];
    // out is sized to the ciphertext, which is never shorter than the plaintext; n sums the bytes
    // written by update and finish.
    int n = d.update(ct, 0, 20, out, 0);
    n += d.finish(ct, 20, ct.length - 20, out, n);
    assertArrayEquals(p, Arrays.copyOf(out, n));
  }

  @Test
  void pbeCipher2MatchesReference() throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(pw, "HmacSHA1"));
    byte[] dk = new byte[40];
    // Two 20-byte HMAC blocks make 40 derived bytes, of which 32 are used.
    for (int t = 0; t < 2; t++) {
      // The HMAC input is the 8-byte salt then the block index as a 4-byte big-endian int, 12
      // bytes in all, with the index starting at 0 here.
      byte[] u = mac.doFinal(ByteBuffer.allocate(12).put(salt).putInt(t).array()), x = u.clone();
      // Eleven more rounds, each HMAC of the previous output XORed into x, give 12 iterations per
      // block.
      for (int i = 1; i < 12; i++) {
        u = mac.doFinal(u);
        for (int b = 0; b < 20; b++) {
          x[b] ^= u[b];
        }
      }
      System.arraycopy(x, 0, dk, 20 * t, 20);
    }
    Cipher j = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    // Bytes 0 to 23 are the triple-DES key and bytes 24 to 31 the IV.
    j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dk, 0, 24, "DESede"), new IvParameterSpec(dk, 24, 8));
    PbeCipher2 c = new PbeCipher2();
    c.initWithSpec(1, new DesKey(pw), new PbeParamSpec(salt, 12), null);
    assertArrayEquals(j.doFinal(p), c.doFinal(p, 0, p.length));
    // A 100-byte key is longer than the 64-byte HMAC-SHA1 block, so HMAC must hash it first;
    // hmacSha1 must match Mac in that case.
    byte[] longKey = new byte[100];
    Arrays.fill(longKey, (byte) 3);
    mac.init(new SecretKeySpec(longKey, "HmacSHA1"));
    assertArrayEquals(mac.doFinal(salt), PbeCipher2.hmacSha1(longKey, salt));
  }

  @Test
  void generatedSaltRecoveredFromParameters() throws Exception {
    PbeCipher e = new PbeCipher();
    PbeCipher2 e2 = new PbeCipher2();
    for (int round = 0; round < 2; round++) { // the second round re-initialises e and e2: a new salt
      // A null spec makes the cipher choose a salt, which must come back through getParameters.
      e.initWithSpec(1, new DesKey(pw), null, null);
      byte[] ct = e.doFinal(p, 0, p.length);
      PbeCipher d = new PbeCipher();
      d.initWithParams(2, new DesKey(pw), e.getParameters(), null);
      assertArrayEquals(p, d.doFinal(ct, 0, ct.length));

      // PbeCipher2 is also set up through the three-argument init, with no parameters.
      e2.init(1, new DesKey(pw), null);
      ct = e2.doFinal(p, 0, p.length);
      PbeCipher2 d2 = new PbeCipher2();
      d2.initWithParams(2, new DesKey(pw), e2.getParameters(), null);
      assertArrayEquals(p, d2.doFinal(ct, 0, ct.length));
    }
  }
}
