/*
 * Unchecked exception carrying a numeric status code with its message.
 */
package api;

public class ServerException extends RuntimeException {

    public final int code;

    public ServerException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

}
