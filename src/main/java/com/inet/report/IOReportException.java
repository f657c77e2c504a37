package com.inet.report;

import java.io.IOException;

/**
 * Exception that works the same as {@link ReportException}, but it has a cause.
 */
@SuppressWarnings("serial")
public class IOReportException extends ReportException {

    /**
     * @param cause the IOException that caused this exception
     */
    public IOReportException( IOException cause ) {
        // Severity 0 is used, and the message is taken from the IOException.
        super( cause.getMessage(), 0 );
        super.initCause( cause );
    }

    /**
     * Creates a new {@link IOReportException}.
     * @param message the message
     * @param severity the severity
     * @param cause the cause
     */
    public IOReportException( String message, int severity, Throwable cause ) {
        super( message, severity );
        super.initCause( cause );
    }

}
