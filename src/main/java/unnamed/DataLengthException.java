/*
 * Thrown by a block cipher when a buffer is too short for a whole block.
 */
package unnamed;

public class DataLengthException extends RuntimeException {
   public DataLengthException(String message) {
      super(message);
   }
}
