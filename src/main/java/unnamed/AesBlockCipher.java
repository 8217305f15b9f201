/*
 * Adapts Bouncy Castle's AES engine to the project's BlockCipher, so that CbcBlockCipher can chain it.
 */
package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;

public final class AesBlockCipher implements BlockCipher {
   private org.bouncycastle.crypto.BlockCipher engine = AESEngine.newInstance();

   public final void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
      // The cast assumes init gets a bare KeyParameter, and any other type throws
      // ClassCastException. Only its key bytes are passed on, wrapped in Bouncy Castle's own
      // KeyParameter.
      this.engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter)params).getKey()));
   }

   public final int getBlockSize() {
      // AES always uses 16-byte blocks, whatever the key length.
      return 16;
   }

   public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
      return this.engine.processBlock(in, inOff, out, outOff);
   }

   public final void reset() {
      this.engine.reset();
   }
}
