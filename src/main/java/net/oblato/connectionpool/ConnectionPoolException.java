package net.oblato.connectionpool;

/**
 * Thrown when a pool cannot be initialized or hand out a connection.
 */
public class ConnectionPoolException extends Exception {

    /**
     * Kept fixed so serialized forms of the exception stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public ConnectionPoolException(String message) {
        super(message);
    }

    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Message is taken from the cause's toString.
     */
    public ConnectionPoolException(Throwable cause) {
        super(cause);
    }
}
