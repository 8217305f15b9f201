/*
 * Encrypts the sync request and decrypts the server's answer: AES in CBC mode with PKCS#7
 * padding under a key shared with the sync server. A message is the random 16-byte IV followed
 * by the ciphertext.
 */
package unnamed;

import java.util.Random;

public final class CryptoHelper {
   private static final byte[] KEY = new byte[]{31, 46, 61, 76, 91, 106, 121, -120, -105, -90, -75, -60, -45, -30, -15, 0};
   private static final int BLOCK = 16;
   private CbcBlockCipher cipher = new CbcBlockCipher(new AesBlockCipher());
   private Random random = new Random();

   public final byte[] encrypt(byte[] plain) {
      // pad is always 1 to 16, so a full block is added to aligned input. A 32-byte input gets 16
      // and a 20-byte input gets 12.
      int pad = BLOCK - plain.length % BLOCK;
      byte[] out = new byte[BLOCK + plain.length + pad];
      for(int i = 0; i < BLOCK; ++i) {
         // The first 16 output bytes are random and become the IV, which is sent unencrypted ahead
         // of the ciphertext.
         out[i] = (byte)this.random.nextInt(256);
      }

      byte[] iv = new byte[BLOCK];
      System.arraycopy(out, 0, iv, 0, BLOCK);
      System.arraycopy(plain, 0, out, BLOCK, plain.length);
      for(int i = BLOCK + plain.length; i < out.length; ++i) {
         // Each padding byte holds the pad count, which decrypt checks.
         out[i] = (byte)pad;
      }

      this.cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), iv));
      for(int off = BLOCK; off < out.length; off += BLOCK) {
         // Encrypts in place from offset 16 onward, so the IV block itself stays plain.
         this.cipher.processBlock(out, off, out, off);
      }

      return out;
   }

   public final byte[] decrypt(byte[] message) {
      // Rejects input shorter than the IV plus one block, or input that is not block-aligned.
      if (message == null || message.length < 2 * BLOCK || message.length % BLOCK != 0) {
         return null;
      }

      byte[] iv = new byte[BLOCK];
      System.arraycopy(message, 0, iv, 0, BLOCK);
      byte[] plain = new byte[message.length - BLOCK];
      this.cipher.init(false, new ParametersWithIV(new KeyParameter(KEY), iv));
      for(int off = 0; off < plain.length; off += BLOCK) {
         this.cipher.processBlock(message, BLOCK + off, plain, off);
      }

      int pad = plain[plain.length - 1] & 255;
      // A count outside 1 to 16, or any mismatching padding byte below, means invalid padding, and
      // null is returned instead of an exception.
      if (pad < 1 || pad > BLOCK) {
         return null;
      }

      for(int i = plain.length - pad; i < plain.length; ++i) {
         if ((plain[i] & 255) != pad) {
            return null;
         }
      }

      byte[] result = new byte[plain.length - pad];
      System.arraycopy(plain, 0, result, 0, result.length);
      return result;
   }
}
