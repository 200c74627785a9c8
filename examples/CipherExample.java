/*
 * Encrypts a fixed UTF-8 text with triple DES in CBC mode with PKCS5 padding. A second CipherCore,
 * set up with the same key and IV, decrypts the ciphertext. The program then prints the ciphertext
 * in hex, the recovered text and a SHA checksum of the ciphertext.
 */
import java.nio.charset.StandardCharsets;
import oracle.security.misc.*;

/** Encrypts and decrypts a text with triple DES, then prints a SHA checksum of the ciphertext. */
public class CipherExample {
  public static void main(String[] args) throws Exception {
    byte[] key = "0123456789abcdefFEDCBA98".getBytes(StandardCharsets.US_ASCII); // demo key: 24 bytes, 3-key
    // The IV is 8 bytes, one DES block, as CBC mode requires.
    byte[] iv = "12345678".getBytes(StandardCharsets.US_ASCII);
    byte[] plain = "Hello, CipherCore!".getBytes(StandardCharsets.UTF_8);
    CipherCore enc = CipherCore.getInstance("3DES/CBC/PKCS5Padding");
    enc.init(CipherCore.ENCRYPT_MODE, new DesEdeKey(key), new IvParamSpec(iv), null);
    // With padding the output is a whole number of 8-byte blocks, so the 18-byte text gives 24
    // bytes of ciphertext.
    byte[] ct = enc.doFinal(plain, 0, plain.length);
    // Decryption needs its own instance in DECRYPT_MODE with the same key and IV, or the text is
    // not recovered.
    CipherCore dec = CipherCore.getInstance("3DES/CBC/PKCS5Padding");
    dec.init(CipherCore.DECRYPT_MODE, new DesEdeKey(key), new IvParamSpec(iv), null);
    byte[] back = dec.doFinal(ct, 0, ct.length);
    System.out.println("ciphertext: " + hex(ct));
    System.out.println("decrypted:  " + new String(back, StandardCharsets.UTF_8));
    System.out.println("SHA checksum of ciphertext: " + hex(Checksum.SHA(ct, null)));
  }

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) {
      // Java's formatter treats a negative byte as unsigned, so -1 prints as "ff"; every byte
      // gives exactly two digits.
      s.append(String.format("%02x", x));
    }
    return s.toString();
  }
}
