/*
 * Computes an MD5-style 16-byte digest on top of GeneralDigest. Input arrives as little-endian
 * 32-bit words through processWord, which fills a 16-word buffer and compresses it into the four
 * chaining words each time it is full. processLength puts the 64-bit bit count in the last two
 * buffer slots. doFinal calls finish, writes the four chaining words out little-endian and then
 * resets. reset clears the superclass state, restores the initial chaining values and empties the
 * buffer, so the object can hash a new message after every doFinal.
 */
package unnamed;

public final class ByteTransformer extends GeneralDigest {
   /**
    * The four 32-bit chaining words: processBlock adds its round results into them, and doFinal
    * emits them in A, B, C, D order.
    */
   private int stateA;
   private int stateB;
   private int stateC;
   private int stateD;
   /**
    * Holds one 64-byte block as 16 words. Slots not yet written must be zero, because
    * processLength fills only slots 14 and 15.
    */
   private int[] xBuffer = new int[16];
   /**
    * Index of the next free word, from 0 to 16. Reaching 16 triggers compression, which sets it
    * back to 0.
    */
   private int xOff;

   public ByteTransformer() {
      // Without this call the chaining words would start at zero instead of the initial values
      // that reset assigns.
      this.reset();
   }

   public static int getByteLength() {
      return 16;
   }

   public final void processWord(byte[] in, int inOff) {
      // Assembles four bytes low byte first, so bytes 01 02 03 04 give 0x04030201. in must hold at
      // least four bytes from inOff.
      this.xBuffer[this.xOff++] = in[inOff] & 255 | (in[inOff + 1] & 255) << 8 | (in[inOff + 2] & 255) << 16 | (in[inOff + 3] & 255) << 24;
      if (this.xOff == 16) {
         this.processBlock();
      }

   }

   public final void processLength(long bitLength) {
      // Slots 14 and 15 must be free for the length. When xOff is 15, the current block is
      // compressed first, and the length goes into the freshly zeroed next block.
      if (this.xOff > 14) {
         this.processBlock();
      }

      // The low half of the bit count goes to slot 14 and the high half to slot 15. No compression
      // happens here; the block is processed only when processBlock is next called.
      this.xBuffer[14] = (int)(bitLength & 4294967295L);
      this.xBuffer[15] = (int)(bitLength >>> 32);
   }

   private static void writeLittleEndian(int word, byte[] out, int outOff) {
      // Writes the least significant byte first, so 0x12345678 becomes 78 56 34 12.
      out[outOff] = (byte)word;
      out[outOff + 1] = (byte)(word >>> 8);
      out[outOff + 2] = (byte)(word >>> 16);
      out[outOff + 3] = (byte)(word >>> 24);
   }

   public final int doFinal(byte[] out, int outOff) {
      // finish runs before the chaining words are read. The reset afterwards discards this
      // message's state. out needs 16 bytes from outOff.
      this.finish();
      writeLittleEndian(this.stateA, out, outOff);
      writeLittleEndian(this.stateB, out, outOff + 4);
      writeLittleEndian(this.stateC, out, outOff + 8);
      writeLittleEndian(this.stateD, out, outOff + 12);
      this.reset();
      return 16;
   }

   public final void reset() {
      super.reset();
      // These are the standard MD5 initial chaining values.
      this.stateA = 1732584193;
      this.stateB = -271733879;
      this.stateC = -1732584194;
      this.stateD = 271733878;
      this.xOff = 0;

      // Zeroing the buffer keeps words from an earlier message out of the next block.
      for(int i = 0; i != this.xBuffer.length; ++i) {
         this.xBuffer[i] = 0;
      }

   }

   private static int rotateLeft(int x, int n) {
      // Rotates x left by n bits; n ranges from 4 to 23 in this class. For example,
      // rotateLeft(0x80000001, 1) gives 0x00000003.
      return x << n | x >>> 32 - n;
   }

   private static int roundF(int u, int v, int w) {
      // Bitwise choose: each bit comes from v where u is 1, and from w where u is 0.
      return u & v | ~u & w;
   }

   private static int roundG(int u, int v, int w) {
      // Bitwise choose with w as the selector: bits of u where w is 1, bits of v where w is 0.
      return u & w | v & ~w;
   }

   private static int roundH(int u, int v, int w) {
      // Returns the bitwise parity of the three words.
      return u ^ v ^ w;
   }

   private static int roundI(int u, int v, int w) {
      // Combines v with u OR the complement of w, giving the last round its nonlinear step.
      return v ^ (u | ~w);
   }

   // MD5 compression of the buffered 16-word block
   public final void processBlock() {
      // Works on local copies so that the chaining words change only once, by addition after all
      // 64 steps.
      int a = this.stateA;
      int b = this.stateB;
      int c = this.stateC;
      int d = this.stateD;
      // First round: roundF with shifts 7/12/17/22, reading words 0 to 15 in order. Each step
      // updates a, d, c, b in turn and then adds the neighbouring word.
      a = rotateLeft(a + roundF(b, c, d) + this.xBuffer[0] - 680876936, 7) + b;
      d = rotateLeft(d + roundF(a, b, c) + this.xBuffer[1] - 389564586, 12) + a;
      c = rotateLeft(c + roundF(d, a, b) + this.xBuffer[2] + 606105819, 17) + d;
      b = rotateLeft(b + roundF(c, d, a) + this.xBuffer[3] - 1044525330, 22) + c;
      a = rotateLeft(a + roundF(b, c, d) + this.xBuffer[4] - 176418897, 7) + b;
      d = rotateLeft(d + roundF(a, b, c) + this.xBuffer[5] + 1200080426, 12) + a;
      c = rotateLeft(c + roundF(d, a, b) + this.xBuffer[6] - 1473231341, 17) + d;
      b = rotateLeft(b + roundF(c, d, a) + this.xBuffer[7] - 45705983, 22) + c;
      a = rotateLeft(a + roundF(b, c, d) + this.xBuffer[8] + 1770035416, 7) + b;
      d = rotateLeft(d + roundF(a, b, c) + this.xBuffer[9] - 1958414417, 12) + a;
      c = rotateLeft(c + roundF(d, a, b) + this.xBuffer[10] - 42063, 17) + d;
      b = rotateLeft(b + roundF(c, d, a) + this.xBuffer[11] - 1990404162, 22) + c;
      a = rotateLeft(a + roundF(b, c, d) + this.xBuffer[12] + 1804603682, 7) + b;
      d = rotateLeft(d + roundF(a, b, c) + this.xBuffer[13] - 40341101, 12) + a;
      c = rotateLeft(c + roundF(d, a, b) + this.xBuffer[14] - 1502002290, 17) + d;
      b = rotateLeft(b + roundF(c, d, a) + this.xBuffer[15] + 1236535329, 22) + c;
      // Second round: roundG with shifts 5/9/14/20, reading the words in a new order that starts
      // at word 1.
      a = rotateLeft(a + roundG(b, c, d) + this.xBuffer[1] - 165796510, 5) + b;
      d = rotateLeft(d + roundG(a, b, c) + this.xBuffer[6] - 1069501632, 9) + a;
      c = rotateLeft(c + roundG(d, a, b) + this.xBuffer[11] + 643717713, 14) + d;
      b = rotateLeft(b + roundG(c, d, a) + this.xBuffer[0] - 373897302, 20) + c;
      a = rotateLeft(a + roundG(b, c, d) + this.xBuffer[5] - 701558691, 5) + b;
      d = rotateLeft(d + roundG(a, b, c) + this.xBuffer[10] + 38016083, 9) + a;
      c = rotateLeft(c + roundG(d, a, b) + this.xBuffer[15] - 660478335, 14) + d;
      b = rotateLeft(b + roundG(c, d, a) + this.xBuffer[4] - 405537848, 20) + c;
      a = rotateLeft(a + roundG(b, c, d) + this.xBuffer[9] + 568446438, 5) + b;
      d = rotateLeft(d + roundG(a, b, c) + this.xBuffer[14] - 1019803690, 9) + a;
      c = rotateLeft(c + roundG(d, a, b) + this.xBuffer[3] - 187363961, 14) + d;
      b = rotateLeft(b + roundG(c, d, a) + this.xBuffer[8] + 1163531501, 20) + c;
      a = rotateLeft(a + roundG(b, c, d) + this.xBuffer[13] - 1444681467, 5) + b;
      d = rotateLeft(d + roundG(a, b, c) + this.xBuffer[2] - 51403784, 9) + a;
      c = rotateLeft(c + roundG(d, a, b) + this.xBuffer[7] + 1735328473, 14) + d;
      b = rotateLeft(b + roundG(c, d, a) + this.xBuffer[12] - 1926607734, 20) + c;
      // Third round: parity with shifts 4/11/16/23.
      a = rotateLeft(a + roundH(b, c, d) + this.xBuffer[5] - 378558, 4) + b;
      d = rotateLeft(d + roundH(a, b, c) + this.xBuffer[8] - 2022574463, 11) + a;
      c = rotateLeft(c + roundH(d, a, b) + this.xBuffer[11] + 1839030562, 16) + d;
      b = rotateLeft(b + roundH(c, d, a) + this.xBuffer[14] - 35309556, 23) + c;
      a = rotateLeft(a + roundH(b, c, d) + this.xBuffer[1] - 1530992060, 4) + b;
      d = rotateLeft(d + roundH(a, b, c) + this.xBuffer[4] + 1272893353, 11) + a;
      c = rotateLeft(c + roundH(d, a, b) + this.xBuffer[7] - 155497632, 16) + d;
      b = rotateLeft(b + roundH(c, d, a) + this.xBuffer[10] - 1094730640, 23) + c;
      a = rotateLeft(a + roundH(b, c, d) + this.xBuffer[13] + 681279174, 4) + b;
      d = rotateLeft(d + roundH(a, b, c) + this.xBuffer[0] - 358537222, 11) + a;
      c = rotateLeft(c + roundH(d, a, b) + this.xBuffer[3] - 722521979, 16) + d;
      b = rotateLeft(b + roundH(c, d, a) + this.xBuffer[6] + 76029189, 23) + c;
      a = rotateLeft(a + roundH(b, c, d) + this.xBuffer[9] - 640364487, 4) + b;
      d = rotateLeft(d + roundH(a, b, c) + this.xBuffer[12] - 421815835, 11) + a;
      c = rotateLeft(c + roundH(d, a, b) + this.xBuffer[15] + 530742520, 16) + d;
      b = rotateLeft(b + roundH(c, d, a) + this.xBuffer[2] - 995338651, 23) + c;
      // Fourth round: roundI with shifts 6/10/15/21.
      a = rotateLeft(a + roundI(b, c, d) + this.xBuffer[0] - 198630844, 6) + b;
      d = rotateLeft(d + roundI(a, b, c) + this.xBuffer[7] + 1126891415, 10) + a;
      c = rotateLeft(c + roundI(d, a, b) + this.xBuffer[14] - 1416354905, 15) + d;
      b = rotateLeft(b + roundI(c, d, a) + this.xBuffer[5] - 57434055, 21) + c;
      a = rotateLeft(a + roundI(b, c, d) + this.xBuffer[12] + 1700485571, 6) + b;
      d = rotateLeft(d + roundI(a, b, c) + this.xBuffer[3] - 1894986606, 10) + a;
      c = rotateLeft(c + roundI(d, a, b) + this.xBuffer[10] - 1051523, 15) + d;
      b = rotateLeft(b + roundI(c, d, a) + this.xBuffer[1] - 2054922799, 21) + c;
      a = rotateLeft(a + roundI(b, c, d) + this.xBuffer[8] + 1873313359, 6) + b;
      d = rotateLeft(d + roundI(a, b, c) + this.xBuffer[15] - 30611744, 10) + a;
      c = rotateLeft(c + roundI(d, a, b) + this.xBuffer[6] - 1560198380, 15) + d;
      b = rotateLeft(b + roundI(c, d, a) + this.xBuffer[13] + 1309151649, 21) + c;
      a = rotateLeft(a + roundI(b, c, d) + this.xBuffer[4] - 145523070, 6) + b;
      d = rotateLeft(d + roundI(a, b, c) + this.xBuffer[11] - 1120210379, 10) + a;
      c = rotateLeft(c + roundI(d, a, b) + this.xBuffer[2] + 718787259, 15) + d;
      b = rotateLeft(b + roundI(c, d, a) + this.xBuffer[9] - 343485551, 21) + c;
      // Adding the round output to the previous chaining value carries all earlier blocks into the
      // result.
      this.stateA += a;
      this.stateB += b;
      this.stateC += c;
      this.stateD += d;
      // Emptying the buffer lets processWord and processLength start the next block at slot 0,
      // with zeros in every unwritten slot.
      this.xOff = 0;

      for(int i = 0; i != this.xBuffer.length; ++i) {
         this.xBuffer[i] = 0;
      }

   }
}
