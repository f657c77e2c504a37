package com.inet.report.formula.parser;

import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * A syntax error of a formula.
 */
public class FormulaParserException extends FormulaException {

    /** true if the error can be ignored, e.g. a warning */
    private final boolean warning;

    /**
     * Private so that every instance comes from create, which builds the message from an error
     * code and its parameters.
     */
    private FormulaParserException( String msg, int code, boolean warning ) {
        super( msg, code );
        this.warning = warning;
    }

    /**
     * Create a syntax error at a token.
     *
     * @param code the error code
     * @param warning true if the error is only a warning
     * @param token the token of the error, can be null
     * @param params message parameters
     * @return the exception
     */
    public static FormulaParserException create( ReportErrorCode code, boolean warning, Token token, Object[] params ) {
        String msg = Msg.getMsg( code.name(), params );
        FormulaParserException e = new FormulaParserException( msg, code.getErrorCodeNumber(), warning );
        // With a null token no position is set on the exception.
        if( token != null ) {
            e.setPosition( token.getPosition() );
        }
        return e;
    }

    /**
     * @return true if the error is only a warning
     */
    public boolean isWarning() {
        return warning;
    }
}
