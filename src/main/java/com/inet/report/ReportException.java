package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;

/**
 * The exception of the reporting engine. Beside its message it carries an error code, the number of a
 * {@link com.inet.report.i18n.ReportErrorCode} or 0 if the error has no code.
 */
@PublicApi
public class ReportException extends Exception implements HasErrorCode {

    /**
     * Changing this number makes serialized exceptions unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /** the number of the error */
    private final int errorCode;

    /**
     * Creates a report exception.
     * @param msg the message of the error
     * @param errorCode the number of the error, 0 if the error has no code
     */
    public ReportException( String msg, int errorCode ) {
        super( msg );
        // The code is fixed at construction, and 0 means the error has no code.
        this.errorCode = errorCode;
    }

    /**
     * Returns the number of the error.
     * @return the error code, 0 if the error has no code
     */
    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
