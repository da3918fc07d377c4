package com.galvitor.client.exceptions;

/**
 * MapRClientException is the base exception for the exceptions thrown from tables client.
 */
public class MapRClientException extends RuntimeException {

    /**
     * This is an unchecked exception, so throws clauses naming it are optional for callers.
     */
    private static final long serialVersionUID = 967696494929755037L;

    public MapRClientException() {
    }

    public MapRClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public MapRClientException(String message) {
        super(message);
    }

    public MapRClientException(Throwable cause) {
        super(cause);
    }
}
