package com.inet.report.formula;

import com.inet.report.formula.ast.LocalVariable;

/**
 * The variables of a formula or of one scope of the report.
 */
public class FormulaVariableMap extends VariableMap {

    /**
     * Reset the values of all variables, e.g. the local variables before a formula is evaluated.
     */
    public void resetValues() {
        for( Object var : values() ) {
            ((LocalVariable)var).reset( null );
        }
    }
}
