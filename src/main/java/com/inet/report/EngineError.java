package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * An error that occurred while a report was rendered, with the position of the record where it occurred.
 */
@PublicApi
public class EngineError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Throwable cause;

    private final int position;

    private final String message;

    /**
     * Creates an error.
     * @param cause the exception
     * @param position the index of the record that was rendered
     * @param message the message of the error
     */
    public EngineError( Throwable cause, int position, String message ) {
        // The cause may hold any Throwable; it is written with the error when the error is
        // serialized.
        this.cause = cause;
        this.position = position;
        // The message is kept apart from the cause's message and may differ from it.
        this.message = message;
    }

    /**
     * Returns the exception.
     * @return the cause
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Returns the index of the record that was rendered when the error occurred.
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns the message of the error.
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
