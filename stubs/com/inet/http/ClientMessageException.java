// Stand-in for the server platform's ClientMessageException: an error whose message is meant for the user.
package com.inet.http;

/**
 * An error with a message that is shown to the user as is, without a stack trace.
 */
public class ClientMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message for the user
     */
    public ClientMessageException( String message ) {
        super( message );
    }
}
