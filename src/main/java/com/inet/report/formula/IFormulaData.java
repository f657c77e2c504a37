package com.inet.report.formula;

import java.io.Serializable;

/**
 * Common interface for variable and formula data.
 *
 * @see FormulaVariableMap
 *
 */
public interface IFormulaData extends Serializable {

    /**
     * Set the syntax tree.
     *
     * @param formula the syntax tree
     */
    public void setFormulaTree( Evaluable formula );

    /**
     * Get the syntax tree.
     *
     * @return the syntax tree, or null if not set
     */
    public Evaluable getFormulaTree();

    /**
     * Return the syntax to use.
     *
     * @return the syntax
     */
    public int getSyntax();

    /**
     * Set the required syntax to use this formula
     * 
     * @param required syntax
     */
    public void setSyntax( int required );

    /**
     * Return true if this formula is already optimized and do not have to be optimized again.
     * 
     * @return true if the formula is already optimized
     */
    public boolean isOptimized();

    /**
     * Set the formula already optimized and do not have to be optimized again.
     */
    public void setOptimized();

    /**
     * Set the formula data.
     *
     * @param formula the formula to set
     */
    public void setFormula( String formula );

    /**
     * Get the name of the formula.
     * 
     * @return the name
     */
    public String getName();

    /**
     * Get the formula data.
     *
     * @return the formula
     */
    public String getFormula();

    /**
     * Get the local variables.
     * 
     * @return the variables
     */
    public FormulaVariableMap getLocalVariables();

    /**
     * Clears the local variables.
     */
    public void clearLocalVariables();
}
