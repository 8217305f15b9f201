/*
 * Wraps a block cipher in cipher block chaining mode. Encryption XORs each plaintext block into
 * cbcV, encrypts the result and keeps the ciphertext as the next chaining block. Decryption
 * decrypts, XORs the output with cbcV and then takes the saved ciphertext as cbcV. init and reset
 * reload cbcV from the stored IV, so each message must start after one of them.
 */
package unnamed;

public final class CbcBlockCipher implements BlockCipher {
   private byte[] iv;
   private byte[] cbcV;
   private byte[] cbcNext;
   private int blockSize;
   private BlockCipher cipher = null;
   private boolean encrypting;

   public CbcBlockCipher(BlockCipher cipher) {
      this.cipher = cipher;
      this.blockSize = cipher.getBlockSize();
      this.iv = new byte[this.blockSize];
      this.cbcV = new byte[this.blockSize];
      this.cbcNext = new byte[this.blockSize];
   }

   public final void init(boolean encrypting, CipherParameters params) throws IllegalArgumentException {
      this.encrypting = encrypting;
      if (params instanceof ParametersWithIV) {
         ParametersWithIV ivParams;
         byte[] ivBytes;
         // The IV must be exactly one block long. The inner cipher receives only the wrapped
         // parameters.
         if ((ivBytes = (ivParams = (ParametersWithIV)params).iv).length != this.blockSize) {
            throw new IllegalArgumentException("initialisation vector must be the same length as block size");
         }

         System.arraycopy(ivBytes, 0, this.iv, 0, ivBytes.length);
         this.reset();
         this.cipher.init(encrypting, ivParams.parameters);
      } else {
         // Without an IV, iv keeps whatever it last held, which is all zeros for a new instance.
         this.reset();
         this.cipher.init(encrypting, params);
      }
   }

   public final int getBlockSize() {
      return this.cipher.getBlockSize();
   }

   public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
      return this.encrypting ? this.encryptBlock(in, inOff, out, outOff) : this.decryptBlock(in, inOff, out, outOff);
   }

   public final void reset() {
      System.arraycopy(this.iv, 0, this.cbcV, 0, this.iv.length);
      this.cipher.reset();
   }

   private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
      if (inOff + this.blockSize > in.length) {
         throw new DataLengthException("input buffer too short");
      } else {
         for(int i = 0; i < this.blockSize; ++i) {
            this.cbcV[i] ^= in[inOff + i];
         }

         int length = this.cipher.processBlock(this.cbcV, 0, out, outOff);
         // The ciphertext just written becomes the chaining block for the next call.
         System.arraycopy(out, outOff, this.cbcV, 0, this.cbcV.length);
         return length;
      }
   }

   private int decryptBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
      if (inOff + this.blockSize > in.length) {
         throw new DataLengthException("input buffer too short");
      } else {
         // Copying the ciphertext before decrypting keeps it available even when in and out are
         // the same buffer.
         System.arraycopy(in, inOff, this.cbcNext, 0, this.blockSize);
         int length = this.cipher.processBlock(in, inOff, out, outOff);

         for(int i = 0; i < this.blockSize; ++i) {
            out[outOff + i] ^= this.cbcV[i];
         }

         // Swapping the two arrays makes this ciphertext the next chaining block without another
         // copy.
         byte[] previous = this.cbcV;
         this.cbcV = this.cbcNext;
         this.cbcNext = previous;
         return length;
      }
   }
}
