// Stand-in for the server platform's HttpFailedException: an error that carries the HTTP status to answer with.
package com.inet.http.error;

/**
 * An error that is answered with a given HTTP status.
 */
public class HttpFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int         status;

    /**
     * Creates the exception.
     * @param status the HTTP status
     * @param message the message
     */
    public HttpFailedException( int status, String message ) {
        super( message );
        this.status = status;
    }

    /**
     * Returns the HTTP status.
     * @return the status
     */
    public int getHttpStatusCode() {
        return status;
    }
}
