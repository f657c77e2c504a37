package com.inet.report;

import com.inet.error.ErrorCode;

/**
 * Ends the rendering of a report when the limit of pages is reached or the rendering was cancelled.
 */
public class PageLimitException extends ReportException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message
     * @param errorCode the number of the error
     */
    public PageLimitException( String message, int errorCode ) {
        super( message, errorCode );
    }

    /**
     * Creates the exception with the message of an error code.
     * @param code the error code
     * @param parameters the parameters of the message
     */
    public PageLimitException( ErrorCode code, Object... parameters ) {
        // The message is built from the code with the parameters filled in. The number is the
        // code's own error number.
        super( code.getMsg( parameters ), code.getErrorCodeNumber() );
    }
}
