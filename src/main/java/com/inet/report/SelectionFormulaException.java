package com.inet.report;

/**
 * Thrown if a record or group selection formula can not be evaluated or does not give a boolean. It is unchecked,
 * because the row filters that evaluate the selection formulas declare no exceptions.
 */
public class SelectionFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param formula the text of the selection formula
     * @param message the message
     */
    public SelectionFormulaException( String formula, String message ) {
        // The text reads "message: formula", for example "not a boolean: x > 1".
        super( message + ": " + formula );
    }

    /**
     * Creates the exception.
     * @param formula the text of the selection formula
     * @param cause the cause
     */
    public SelectionFormulaException( String formula, Throwable cause ) {
        // A cause without a message is described by its toString, so the text does not show
        // "null". The cause must not be null.
        this( formula, cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause );
    }

    /**
     * Creates the exception.
     * @param formula the text of the selection formula
     * @param message the message
     * @param cause the cause
     */
    public SelectionFormulaException( String formula, String message, Throwable cause ) {
        this( formula, message );
        // The cause is set here because the message constructor takes none. initCause may only be
        // called once per exception.
        initCause( cause );
    }
}
