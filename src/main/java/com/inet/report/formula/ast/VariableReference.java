package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression for variables.
 *
 * <p><b>Note:</b> The data class of this data type is <code>String</code>. It
 * describes the name of a formula-local helping variable.</p>
 *
 * <p>    ...(x + y)*(x + 2)...    (local variables)</p>
 *
 */
public class VariableReference extends Expression
{
    /** The inner expression of the variable. */
    private Evaluable expression;

    /** The expected value type. Integer.MIN_VALUE if not yet known. */
    private int valueType = Integer.MIN_VALUE;

    /** Is this node optimized. */
    private boolean optimized = false;

    /** The optimized variable. */
    private LocalVariable localVariable;

    /** The temporary name of the variable. */
    private final String name;

    /**
     * Constructs an instance of this class. Sets the data type and the name of
     * the formula-local helping variable.
     *
     * @param position the position of this expression in the source code
     * @param name The name of the helping variable.
     */
    public VariableReference( SourcePosition position, String name )
    {
        super( position );
        // The name is lower-cased once here so that lookups in the local variable map are
        // case-insensitive.
        this.name = name!=null ? name.toLowerCase() : null;
    }

    /**
     * Set the expression for this variable.
     *
     * @param expression expression for this variable
     */
    public void setExpression( Evaluable expression )
    {
        this.expression = expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext context, int valuetype ) throws ReportException
    {
        if( expression != null )
        {
            expression.checkContext( context, valuetype );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        Object result = null;
        if( expression != null )
        {
            // The context state is saved before evaluating the inner expression and restored in
            // finally, so any state change made while evaluating it does not leak out, even on an
            // exception.
            Object state = context.saveState( true );
            try
            {
                result = EvalHelper.evaluate( expression, getPosition(), valueType, context );
            }
            catch( NullAbortException ae )
            {
                BaseUtils.info( Msg.getMsg( ReportErrorCode.WarningOnNullAbort.name(),
                        (context.getFormula() != null ? context.getFormula().getName() : "(unnamed formula)") ) );
            }
            catch( UserFunctionException u )
            {
                //a user exception will stop the evaluation
            }
            finally
            {
                context.restoreState( state );
            }
        }
        else if( valueType != Integer.MIN_VALUE )
        {
            if( context.isSuppressed() )
            {
                return null;
            }
            result = EvalHelper.defaultValue( valueType, getPosition(), true, context );
        }
        // A set local variable of this name overrides any value computed above; the cached
        // localVariable is used first, then the context's map.
        if( name != null )
        {
            LocalVariable localVar = localVariable != null ? localVariable
                    : context.getLocalVariables().get( name );
            if( localVar != null && localVar.isSet() )
            {
                result = localVar.getValue( context );
            }
            else if( context.isStrict() )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.MissingFormulaAssignment );
            }
        }
        // Internal markers for "no value" and the null constant are turned into plain null before
        // returning.
        if( result == Node2.NO_VALUE || result == Constant.NULL_VALUE )
        {
            result = null;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        if( expression != null )
        {
            return expression.getEvaluateTime( context );
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // The cached type is reused only outside strict mode; strict mode always recomputes it so
        // that the checks below run again.
        if( valueType != Integer.MIN_VALUE && !context.isStrict() )
        {
            return valueType;
        }
        if( expression != null )
        {
            valueType = expression.getValueType( context );
        }
        else
        {
            valueType = 11;
        }

        // in Basic syntax the type comes from the "formula" variable
        if( context.isBasicSyntax() )
        {
            LocalVariable localVar = localVariable != null ? localVariable
                    : context.getLocalVariables().get( "formula" );
            if( localVar != null && localVar.hasValueType() )
            {
                valueType = localVar.getValueType( context );
            }
            else if( context.isStrict() )
            {
                valueType = Integer.MIN_VALUE;
                throw FormulaException.create( ReportErrorCode.MissingFormulaAssignment, new SourcePosition( 0, 0, 1, 0 ) );
            }
        }
        return valueType;
    }

    /**
     * Sets the datatype for this variable. If the datatype was set before, it
     * will be overwritten.
     *
     * @param valueType The new datatype to set.
     */
    public void setValueType( int valueType )
    {
        this.valueType = valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeNode( FormulaContext context ) throws ReportException
    {
        if( !optimized )
        {
            // The type is resolved before optimizing, but only when it is still unknown and the
            // context's null behavior is not 0.
            if( valueType == Integer.MIN_VALUE && context.getNullBehavior() != 0 )
            {
                // make a context check for the data type and optimize.
                getValueType( context ); // optimize the value type.
            }
            if( expression != null )
            {
                expression = expression.optimize( context );
            }
            // The flag makes the optimization run at most once per node; copies take it over.
            optimized = true;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Expression copyNode()
    {
        VariableReference result = new VariableReference( getPosition(), name );
        result.localVariable = localVariable;
        result.optimized = optimized;
        result.expression = expression;
        result.valueType = valueType;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        if( expression != null )
        {
            expression.setReferencing( context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean namesColumn, boolean isResult )
            throws ReportException
    {
        String result = null;
        if( expression != null )
        {
            result = expression.toSql( context, syntax, namesColumn, isResult );
        }
        if( result == null && isResult )
        {
            return syntax.convertToBoolean( false );
        }
        return result;
    }

    /**
     * Converts the AND-connected parts of the expression to SQL. Parts that can't be converted remain in the
     * expression.
     *
     * @param context the formula context
     * @param syntax the SQL syntax
     * @param namesColumn passed to the parts' toSql
     * @param isResult passed to the parts' toSql
     * @return the SQL result with the part exceptions
     * @throws ReportException if a part fails with another error than an SQL conversion error
     */
    public ToSQLResult toSqlParts( FormulaContext context, SqlSyntax syntax, boolean namesColumn, boolean isResult )
            throws ReportException
    {
        // The part is a copy without a name, so its eval does no local variable lookup. It shares
        // the expression as it is before this method replaces expression below.
        VariableReference part = new VariableReference( getPosition(), null );
        part.localVariable = localVariable;
        part.optimized = optimized;
        part.expression = expression;
        part.valueType = valueType;
        ToSQLResult result = new ToSQLResult( syntax, part );
        if( expression != null )
        {
            List<Evaluable> operands = new ArrayList<Evaluable>();
            // The expression is split into its AND operands; the split is only used when there are
            // two or more operands.
            collectOperands( expression, operands );
            if( operands.size() > 1 )
            {
                StringBuilder builder = new StringBuilder( "(" );
                List<Evaluable> list = new ArrayList<Evaluable>();
                for( Evaluable op : operands )
                {
                    try
                    {
                        String sql = op.toSql( context, syntax, namesColumn, isResult );
                        // Operands are joined as "(a) AND (b) AND (c)"; a null SQL result is
                        // written as SQL false.
                        if( builder.length() > 1 )
                        {
                            builder.append( ") AND (" );
                        }
                        builder.append( sql != null ? sql : syntax.convertToBoolean( false ) );
                    }
                    catch( ReportException sqlError )
                    {
                        // Only SQL conversion failures are collected; any other error aborts the
                        // whole conversion.
                        if( sqlError.getErrorCode() != -150 )
                        {
                            throw sqlError;
                        }
                        result.addPartExceptions( sqlError );
                        list.add( op );
                    }
                }
                builder.append( ')' );
                // If no operand could be converted, nothing is returned as SQL and this node's
                // expression is left as it was.
                if( list.size() == operands.size() )
                {
                    return result; // all operations have SQL problems
                }
                // Only the operands that could not be converted stay in this node's expression.
                // None left: constant TRUE. One left: that operand. Several left: they are rebuilt
                // as a right-nested AND chain, for example a, b, c gives a AND (b AND c).
                switch( list.size() )
                {
                    case 0:
                        expression = new Constant( Boolean.TRUE, 8, new SourcePosition( 0, 0, 0, 0 ) );
                        break;
                    case 1:
                        expression = list.get( 0 );
                        break;
                    default:
                        Evaluable form = list.get( list.size() - 1 );
                        for( int i = list.size() - 2; i >= 0; i-- )
                        {
                            form = new BinaryOperation( 112, list.get( i ), form, new SourcePosition(
                                    0, 0, 0, 0 ) );
                        }
                        expression = form;
                }
                result.setSqlResult( builder.toString() );
            }
            else
            {
                try
                {
                    // With a single operand the whole expression goes through toSql; a failure is
                    // recorded as a part exception instead of being thrown.
                    result.setSqlResult( toSql( context, syntax, namesColumn, isResult ) );
                }
                catch( ReportException ex )
                {
                    result.addPartExceptions( ex );
                }
            }
        }
        return result;
    }

    // splits nested AND operations (operator 112) into their operands
    private void collectOperands( Evaluable op, List<Evaluable> operands )
    {
        // Operator 112 is AND. Nested ANDs are flattened depth-first from left to right, for
        // example (a AND b) AND c gives [a, b, c].
        if( op instanceof BinaryOperation && ((BinaryOperation)op).getOperator() == 112 )
        {
            BinaryOperation binaryOp = (BinaryOperation)op;
            collectOperands( binaryOp.getLeft(), operands );
            collectOperands( binaryOp.getRight(), operands );
        }
        else
        {
            operands.add( op );
        }
    }

    /**
     * Returns the expression of this variable.
     *
     * @return The expression of this variable.
     */
    public Evaluable getExpression()
    {
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return expression != null ? expression.toString() : "null";
    }

    /**
     * Optimizes this node with a reference to a {@link LocalVariable}.
     *
     * @param localVariable The {@link LocalVariable}.
     */
    public void setLocalVariable( LocalVariable localVariable )
    {
        this.localVariable = localVariable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node2[] getChildren()
    {
        List<Node2> children = new ArrayList<Node2>();
        addChild( expression, children );
        if( children.size() > 0 )
        {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }
}
