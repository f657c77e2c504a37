package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * The Exception type that is thrown to handle a formula evaluation.
 * 
 * @see FormulaContext
 */
public class FormulaException extends ReportException {

    /** position where the Exception occurred. */
    private SourcePosition position;

    /** name of the formula which caused this exception. */
    private String causingFormulaName;

    /** kind of causingFormulaName: 0 for a formula field, 1 otherwise. */
    private int formulaKind;

    /**
     * Creates a formula exception.
     * 
     * @param msg the message
     * @param ec the error code
     */
    protected FormulaException( String msg, int ec ) {
        // Position stays null here, so all position getters return -1 until one is set.
        super( msg, ec );
    }

    /**
     * Creates a formula exception.
     *
     * @param msg the message
     * @param ec the error code
     * @param pos the position in the formula where the exception occurred
     */
    public FormulaException( String msg, int ec, SourcePosition pos ) {
        super( msg, ec );
        this.position = pos;
    }

    /**
     * creates a FormulaException from another ReportException.
     * 
     * @param e the exception.
     * @param pos the position of the formula which is in evaluation
     */
    public FormulaException( ReportException e, SourcePosition pos ) {
        super( e.getMessage(), e.getErrorCode() );
        // Message and error code are copied; the original exception is kept as cause.
        super.initCause( e );
        position = pos;
    }

    /**
     * create a FormulaException.
     * 
     * @param ec the ErrorCode.
     * @param pos the position which caused the Exception.
     * @param parameters list of parameter objects to embed in the message. These can be java primitives or any object
     *            with a toString().
     * @return a new FormulaException.
     */
    public static FormulaException create( ReportErrorCode ec, SourcePosition pos, Object... parameters ) {
        // The message key is the enum constant name, and the numeric code comes from the same
        // constant.
        String key = ec.name();
        int code = ec.getErrorCodeNumber();
        String msg = Msg.getMsg( key, parameters );
        FormulaException ex = new FormulaException( msg, code );
        // Assigned directly, so beforePositionChange() is not called here.
        ex.position = pos;
        return ex;
    }

    /**
     * returns the line (0-offset) where the error happened.
     * 
     * @return the line or -1 if not available.
     */
    public int getRow() {
        if( position != null ) {
            return position.getLine();
        } else {
            return -1;
        }
    }

    /**
     * returns the column (0-offset) where the error happened.
     * 
     * @return the column or -1 if not available.
     */
    public int getColumn() {
        if( position != null ) {
            return position.getColumn();
        } else {
            return -1;
        }
    }

    /**
     * returns the line (0-offset) where the error ended.
     * 
     * @return the line or -1 if not available.
     */
    public int getEndRow() {
        if( position != null ) {
            return position.getEndLine();
        } else {
            return -1;
        }
    }

    /**
     * returns the column (0-offset) where the error ended.
     * 
     * @return the column or -1 if not available.
     */
    public int getEndColumn() {
        if( position != null ) {
            return position.getEndColumn();
        } else {
            return -1;
        }
    }

    /**
     * returns the index of the char in the formula string where the error starts.
     * 
     * @return the index or -1 if not available.
     */
    public int getStartIndex() {
        if( position != null ) {
            return position.getStartIndex();
        } else {
            return -1;
        }
    }

    /**
     * returns the length of the text where the error happened. can be used for error mark.
     * 
     * @return length or -1 if not available.
     */
    public int getLength() {
        if( position != null ) {
            return position.getLength();
        } else {
            return -1;
        }
    }

    /**
     * Set the position.
     * 
     * @param pos the position to set
     */
    public void setPosition( SourcePosition pos ) {
        // Runs before the assignment, so an override still sees the old value through
        // getPosition().
        beforePositionChange();
        this.position = pos;
    }

    /**
     * Get the position.
     * 
     * @return the position
     */
    public SourcePosition getPosition() {
        return position;
    }

    /**
     * If {@link #setPosition(SourcePosition)} is called this method is called before the new position is set.
     */
    protected void beforePositionChange() {
        // sub classes may override this method
    }

    /**
     * {@inheritDoc}
     * 
     * @return Message.
     */
    @Override
    public String getMessage() {
        // The message is only decorated once a formula name is known; otherwise it is the base
        // message unchanged.
        if( causingFormulaName != null ) {
            StringBuilder msg = new StringBuilder();
            // Kind 0 (a FormulaField) selects "InFormula"; any other kind selects "InFunction".
            msg.append(
                       Msg.getMsg( formulaKind == 0 ? "InFormula" : "InFunction", super.getMessage(),
                                   causingFormulaName ) );
            if( position != null ) {
                msg.append( ", " );
                // Stored line and column are 0-based and shown 1-based. Example: line 0, column 4
                // is reported as 1, 5.
                msg.append( Msg.getMsg( "FormulaError.Position", position.getLine() + 1, position.getColumn() + 1 ) );
            }
            return msg.toString();
        } else {
            return super.getMessage();
        }
    }

    /**
     * Set the top level formula field in which this exception occurred. if causingFormula is null nothing happen.
     * 
     * @param causingFormula The formula
     */
    public void setFormulaField( FormulaContext causingFormula ) {
        if( causingFormula != null ) {
            setFormulaField( causingFormula.getCurrentFormula() );
        }
    }

    /**
     * Set the top level formula field in which this exception occurred. if causingFormula or causingFormula.getName()
     * is null nothing happen.
     * 
     * @param causingFormula The formula
     */
    public void setFormulaField( IFormulaData causingFormula ) {
        // Overwrites any name set earlier, unlike setFormulaName(), which keeps the first one.
        if( causingFormula != null && causingFormula.getName() != null ) {
            this.causingFormulaName = causingFormula.getName();
            formulaKind = causingFormula instanceof FormulaField ? 0 : 1;
        }
    }

    /**
     * Set the name of the formula in which this exception occurred, if no name was set before.
     * 
     * @param name The name
     */
    public void setFormulaName( String name ) {
        // The first name set wins; later calls are ignored.
        if( this.causingFormulaName == null ) {
            this.causingFormulaName = name;
        }
    }

    /**
     * Get the name of the formula which caused this exception.
     * 
     * @return the name of the formula
     */
    public String getCausingFormulaName() {
        return causingFormulaName;
    }
}
