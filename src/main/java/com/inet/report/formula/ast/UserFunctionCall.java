package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * The call of a user function of the report.
 */
public class UserFunctionCall extends Expression {

    private final UserFunction function;

    private final Evaluable[] arguments;

    /**
     * @param function the user function
     * @param arguments the arguments
     * @param position the position
     */
    public UserFunctionCall( UserFunction function, Evaluable[] arguments, SourcePosition position ) {
        super( position );
        this.function = function;
        // Null arguments are treated as a call without arguments.
        this.arguments = arguments != null ? arguments : new Evaluable[0];
    }

    /**
     * The function must be compiled before its parameter list is read. A wrong argument count is a
     * formula error naming the function.
     */
    private List<LocalVariable> prepare( FormulaContext context ) throws ReportException {
        function.compile( context );
        List<LocalVariable> params = function.getParameters();
        if( params.size() != arguments.length ) {
            throw FormulaException.create( ReportErrorCode.IncorrectNumberOfParameters, getPosition(), function.getName() );
        }
        return params;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        List<LocalVariable> params = prepare( context );
        // Evaluate all arguments before any parameter is touched. An argument that calls this
        // function again resets and assigns the same parameter variables.
        Object[] values = new Object[arguments.length];
        for( int i = 0; i < arguments.length; i++ ) {
            values[i] = FormulaUtils.evaluateOperand( arguments[i], getPosition(), params.get( i ).getValueType( context ), context );
        }
        // The function's variables are shared by all calls. Reset them so no value from an earlier
        // call remains.
        for( Object v : function.getLocalVariables().values() ) {
            ((LocalVariable)v).reset( context );
        }
        for( int i = 0; i < values.length; i++ ) {
            params.get( i ).assignValue( values[i], context );
        }
        try {
            return EvalHelper.evaluate( function.getFormulaTree(), getPosition(), 0, context );
        } catch( UserFunctionException e ) {
            return null;
        } catch( FormulaException e ) {
            // Attribute the error to the user function, not to the calling formula.
            e.setFormulaField( function );
            throw e;
        }
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        // A positive declared return type is used without compiling. Otherwise the type comes from
        // the compiled tree, or 0 if there is none.
        if( function.getValueType() > 0 ) {
            return function.getValueType();
        }
        prepare( context );
        return function.getFormulaTree() != null ? function.getFormulaTree().getValueType( context ) : 0;
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        for( Evaluable a : arguments ) {
            a.checkContext( context, expected );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        // Only the arguments decide the time. The function body is not taken into account.
        int time = 0;
        for( Evaluable a : arguments ) {
            time = Math.max( time, a.getEvaluateTime( context ) );
        }
        return time;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        for( int i = 0; i < arguments.length; i++ ) {
            // The arguments are replaced in place in the array owned by this node.
            arguments[i] = arguments[i].optimize( context );
        }
        return this;
    }

    @Override
    Expression copyNode() {
        return new UserFunctionCall( function, arguments.clone(), getPosition() );
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        for( Evaluable a : arguments ) {
            a.setReferencing( context );
        }
    }

    @Override
    public Node2[] getDependencies() {
        return toChildren( (Object[])arguments );
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder( function.getName() ).append( '(' );
        for( int i = 0; i < arguments.length; i++ ) {
            b.append( i > 0 ? ", " : "" ).append( arguments[i] );
        }
        return b.append( ')' ).toString();
    }
}
