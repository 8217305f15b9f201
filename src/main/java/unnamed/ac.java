/*
 * Checked failure of Transformer.transform.
 */
package unnamed;

public class ac extends Exception {
}
