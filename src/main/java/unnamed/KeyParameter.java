/*
 * A secret key for BlockCipher.init.
 */
package unnamed;

public final class KeyParameter implements CipherParameters {
   private byte[] key;

   public KeyParameter(byte[] key) {
      // The array is stored by reference, so later changes to it show through getKey.
      this.key = key;
   }

   public final byte[] getKey() {
      return this.key;
   }
}
