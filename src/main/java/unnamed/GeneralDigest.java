/*
 * Base of a digest that takes its input as 32-bit words. transform collects bytes into a 4-byte
 * word buffer and hands each full word to processWord. finish appends the 0x80 marker, pads the
 * word with zeros, passes the message length in bits to processLength and compresses the last
 * block with processBlock.
 */
package unnamed;

public abstract class GeneralDigest {
   private byte[] xBuf = new byte[4];
   private int xBufOff;
   private long byteCount;

   public void transform(byte[] in, int inOff, int len) {
      for(int i = 0; i < len; ++i) {
         this.update(in[inOff + i]);
      }
   }

   private void update(byte in) {
      this.xBuf[this.xBufOff++] = in;
      if (this.xBufOff == this.xBuf.length) {
         this.processWord(this.xBuf, 0);
         this.xBufOff = 0;
      }

      ++this.byteCount;
   }

   public void finish() {
      long bitLength = this.byteCount << 3;
      this.update((byte)-128);
      while(this.xBufOff != 0) {
         this.update((byte)0);
      }

      this.processLength(bitLength);
      this.processBlock();
   }

   public void reset() {
      this.byteCount = 0L;
      this.xBufOff = 0;
      for(int i = 0; i < this.xBuf.length; ++i) {
         this.xBuf[i] = 0;
      }
   }

   protected abstract void processWord(byte[] in, int inOff);

   protected abstract void processLength(long bitLength);

   protected abstract void processBlock();
}
