/*
 * Contract for a block cipher: init, then processBlock once per block; reset restarts.
 */
package unnamed;

public interface BlockCipher {
   void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

   int getBlockSize();

   int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException;

   void reset();
}
