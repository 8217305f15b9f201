/*
 * Contract for a keyed byte-array transform: call init first, then transform.
 */
package unnamed;

import org.bouncycastle.crypto.InvalidCipherTextException;

public interface Transformer {
   void init(boolean forEncryption, CipherParameters params);

   int getOutputSize();

   int getInputSize();

   byte[] transform(byte[] in, int inOff, int len) throws InvalidCipherTextException;
}
