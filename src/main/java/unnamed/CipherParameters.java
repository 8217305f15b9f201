/*
 * Marker for the parameters that BlockCipher.init takes: a key, or a key wrapped with an IV.
 */
package unnamed;

public interface CipherParameters {
}
