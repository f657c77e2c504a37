package com.inet.report.formula;

/**
 * Gives the formulas access to the variables of the report by scope.
 */
public class FormulaVariableStore {

    private final FormulaOptions options;

    /**
     * These belong to this store alone. The other getters read through the options on each call.
     */
    private final FormulaVariableMap scopeVariables = new FormulaVariableMap();

    /**
     * @param options the variables of the report
     */
    public FormulaVariableStore( FormulaOptions options ) {
        this.options = options;
    }

    /**
     * @return the global variables of the report
     */
    public FormulaVariableMap getGlobalVariables() {
        return options.getGlobalVariables();
    }

    /**
     * @return the variables shared with the subreports
     */
    public FormulaVariableMap getSharedVariables() {
        return options.getSharedVariables();
    }

    /**
     * @return the local variables of the formulas
     */
    public FormulaVariableMap getLocalVariables() {
        return options.getLocalVariables();
    }

    /**
     * @return the variables of the current evaluation scope, e.g. of a loop of a user function
     */
    public FormulaVariableMap getScopeVariables() {
        return scopeVariables;
    }
}
