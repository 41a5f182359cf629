package net.quaritor.comm;

/**
 * A message could not be decoded, handled or answered.
 */
public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }

    public CommException(Throwable cause) {
        super(cause);
    }
}
