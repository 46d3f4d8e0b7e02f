/*
 * Stand-in for the host framework's class taiji.snappy.webcore.exception.UnknownRequestException.
 */
package taiji.snappy.webcore.exception;

public class UnknownRequestException extends Exception {

    public UnknownRequestException() {
        super("未知的请求");
    }
}
