/*
 * Wraps the parameters of the inner cipher together with the IV that CbcBlockCipher chains from.
 */
package unnamed;

public final class ParametersWithIV implements CipherParameters {
   public byte[] iv;
   public CipherParameters parameters;

   public ParametersWithIV(CipherParameters parameters, byte[] iv) {
      this.parameters = parameters;
      this.iv = iv;
   }
}
