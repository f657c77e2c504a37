package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;

/**
 * Interface for a loop variable.
 *
 *
 */
public interface LoopVariable extends Node2
{
    /**
     * Binds this variable to a formula.
     *
     * @param formula to bind to
     * @throws ReportException if variables cant be initialized
     */
    public void bind( FormulaContext formula ) throws ReportException;

    /**
     * Set a new value for this variable.
     *
     * @param value the new value
     * @param context a Control for the current processing
     */
    public void assignValue( Object value, FormulaContext context );

    /**
     * Read the value of this variable.
     *
     * @param context a Control for the current processing
     * @return the value of the variable.
     */
    public Object getValue( FormulaContext context );

    /**
     * Sets the expression to compute the value of this variable.
     *
     * @param expression expression of the variable
     * @param context a Control for the current processing
     */
    public void assignExpression( Evaluable expression, FormulaContext context );

    /**
     * Return the value's expression.
     *
     * @param context a Control for the current processing
     * @return the value's expression
     */
    public Evaluable getExpression( FormulaContext context );

    /**
     * Returns the valueType of that variable.
     *
     * @param context a Control for the current processing
     * @return the valueType of that variable.
     */
    @Override
    public int getValueType( FormulaContext context );

    /**
     * Assigns the ValueType of this Variable.
     *
     * @param valuetype the valueType of this Variable
     * @param context a Control for the current processing
     */
    public void assignValueType( int valuetype, FormulaContext context );

    /**
     * Resets the value of this variable.
     *
     * @param context a Control for the current processing
     */
    public void reset( FormulaContext context );

    /**
     * returns the name of the Variable as a lower case String
     *
     * @return the name of the Variable as a lower case String
     */
    public String getName();
}
