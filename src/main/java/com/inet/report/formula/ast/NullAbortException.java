package com.inet.report.formula.ast;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Formula exception created from a {@link ReportErrorCode}.
 */
public class NullAbortException extends FormulaException {

    /**
     * @param message The Exception message.
     * @param code The error code.
     */
    private NullAbortException( String message, int code ) {
        // Private, so instances come only from newError, which always sets a position.
        super( message, code );
    }

    /**
     * Creates a new exception with the localized message of the error code.
     * @param code the {@link ReportErrorCode} to use for this exception
     * @param position the {@link SourcePosition} of the error
     * @param messageParameters message parameters for the {@link ReportErrorCode}
     * @return a new {@link NullAbortException}
     */
    public static NullAbortException newError( ReportErrorCode code, SourcePosition position, Object... messageParameters ) {
        // The enum constant name is the message key. The numeric code is stored separately on the
        // exception.
        String name = code.name();
        int errorCode = code.getErrorCodeNumber();
        String message = Msg.getMsg( name, messageParameters );
        NullAbortException fe = new NullAbortException( message, errorCode );
        // The position is set afterwards because the constructor takes none.
        fe.setPosition( position );
        return fe;
    }
}
