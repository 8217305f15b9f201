/*
 * Checks CryptoHelper against the JDK's AES/CBC under the shared KEY: a message is a 16-byte IV
 * followed by PKCS#5-padded ciphertext, readable in both directions, and decrypt returns null for
 * malformed input. ByteTransformer is compared with the JDK's MD5, and FoodRecordStore's
 * non-public password helpers, reached by reflection, must give lowercase hex MD5.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The sync's rules without the emulator: CryptoHelper's message form and the password MD5. */
public class CryptoTest {
    /** The key the sync server replacement (stubs/SyncServer.java) shares with the app. */
    static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {0x1f, 0x2e, 0x3d, 0x4c, 0x5b, 0x6a, 0x79, (byte) 0x88,
            (byte) 0x97, (byte) 0xa6, (byte) 0xb5, (byte) 0xc4, (byte) 0xd3, (byte) 0xe2, (byte) 0xf1, 0x00}, "AES");

    /**
     * Runs JDK AES/CBC under KEY with the given padding and IV; the tests use it to play the other
     * end of the exchange.
     */
    static byte[] jce(int mode, String padding, byte[] iv, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/" + padding);
        c.init(mode, KEY, new IvParameterSpec(iv));
        return c.doFinal(in);
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // A repeatable, varied byte pattern; the cast keeps the low 8 bits.
            b[i] = (byte) (i * 37 + 5);
        }
        return b;
    }

    @Test
    public void encryptGivesIvAndPaddedCiphertextThatTheServerSideReadsAndBack() throws Exception {
        CryptoHelper crypto = new CryptoHelper();
        // Lengths around the 16-byte block size, including empty input and an exact multiple.
        int[] lengths = {0, 1, 15, 16, 17, 100};
        for (int i = 0; i < lengths.length; i++) {
            byte[] plain = bytes(lengths[i]);
            byte[] message = crypto.encrypt(plain);
            // PKCS#5 always adds 1 to 16 bytes, so 16 plain bytes take 32 bytes of ciphertext plus
            // the 16-byte IV, 48 in all, and 0 bytes give 32.
            assertEquals(16 + (lengths[i] / 16 + 1) * 16, message.length);
            assertArrayEquals(plain, crypto.decrypt(message));
            byte[] iv = Arrays.copyOf(message, 16);
            // The IV is the first 16 bytes, so the JDK can decrypt the rest with it.
            assertArrayEquals(plain, jce(Cipher.DECRYPT_MODE, "PKCS5Padding", iv, Arrays.copyOfRange(message, 16, message.length)));
            // A reply built in the JDK with the same IV and layout must decrypt in CryptoHelper
            // too.
            byte[] reply = jce(Cipher.ENCRYPT_MODE, "PKCS5Padding", iv, plain);
            byte[] replyMessage = Arrays.copyOf(iv, 16 + reply.length);
            System.arraycopy(reply, 0, replyMessage, 16, reply.length);
            assertArrayEquals(plain, crypto.decrypt(replyMessage));
        }
    }

    @Test
    public void decryptGivesNullForABadLengthOrBadPadding() throws Exception {
        CryptoHelper crypto = new CryptoHelper();
        assertNull(crypto.decrypt(null));
        // None of these lengths is an IV plus at least one whole block: 16 has no block, while 33
        // and 47 end part-way through one.
        assertNull(crypto.decrypt(new byte[16]));   // the IV alone
        assertNull(crypto.decrypt(new byte[33]));
        assertNull(crypto.decrypt(new byte[47]));
        byte[] iv = bytes(16);
        byte[][] lastBlocks = {
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0},     // pad 0
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17},    // pad above 16
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 3, 2},      // pad bytes differ
        };
        for (int i = 0; i < lastBlocks.length; i++) {
            // NoPadding leaves each chosen block as the decrypted last block, so its final bytes
            // are what decrypt reads as padding.
            byte[] ct = jce(Cipher.ENCRYPT_MODE, "NoPadding", iv, lastBlocks[i]);
            byte[] message = Arrays.copyOf(iv, 32);
            System.arraycopy(ct, 0, message, 16, 16);
            assertNull(crypto.decrypt(message));
        }
    }

    @Test
    public void byteTransformerIsMd5AndResetsAfterEachDigest() throws Exception {
        ByteTransformer md5 = new ByteTransformer();
        // Lengths up to 130 cross MD5's 64-byte blocks and the 56-byte point where padding needs
        // an extra block; reusing one instance checks that it resets after each doFinal.
        for (int n = 0; n <= 130; n++) {
            byte[] in = bytes(n);
            md5.transform(in, 0, n);
            byte[] out = new byte[16];
            assertEquals(16, md5.doFinal(out, 0));
            assertArrayEquals("length " + n, MessageDigest.getInstance("MD5").digest(in), out);
        }
    }

    @Test
    public void passwordIsStoredAsLowercaseHexMd5() throws Exception {
        // The helpers are not public, so reflection with setAccessible reaches them; invoke(null)
        // works because they are static.
        Method transform = FoodRecordStore.class.getDeclaredMethod("transformBytes", byte[].class);
        Method hex = FoodRecordStore.class.getDeclaredMethod("bytesToHex", byte[].class);
        transform.setAccessible(true);
        hex.setAccessible(true);
        String[] passwords = {"secret", "", "a", "pass word 1234567890"};
        for (int i = 0; i < passwords.length; i++) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(passwords[i].getBytes());
            StringBuffer expected = new StringBuffer();
            for (int j = 0; j < digest.length; j++) {
                // Masking with 255 and %02x give two lowercase digits per byte, keeping leading
                // zeros.
                expected.append(String.format("%02x", digest[j] & 255));
            }
            assertEquals(expected.toString(), hex.invoke(null, transform.invoke(null, passwords[i].getBytes())));
        }
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", hex.invoke(null, transform.invoke(null, "secret".getBytes())));
    }
}
