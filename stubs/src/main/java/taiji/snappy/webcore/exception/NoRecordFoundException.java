/*
 * Stand-in for the host framework's class taiji.snappy.webcore.exception.NoRecordFoundException.
 */
package taiji.snappy.webcore.exception;

public class NoRecordFoundException extends Exception {

    public NoRecordFoundException(String message) {
        super(message);
    }
}
