package com.inet.report.formula;

import java.io.Serializable;

/**
 * The variables of a report that live longer than one formula evaluation: the global variables of the report, the
 * shared variables and the local variables that belong to the formulas.
 */
public class FormulaOptions implements Serializable {

    private final FormulaVariableMap globalVariables;

    private final FormulaVariableMap sharedVariables;

    /**
     * Every instance has its own local variables, also the options of a subreport.
     */
    private final FormulaVariableMap localVariables = new FormulaVariableMap();

    /**
     * Creates the options of a main report.
     */
    public FormulaOptions() {
        globalVariables = new FormulaVariableMap();
        sharedVariables = new FormulaVariableMap();
    }

    /**
     * Creates the options of a subreport: the shared variables are the same as in the parent report, the global
     * variables are its own.
     *
     * @param parent the options of the parent report
     */
    public FormulaOptions( FormulaOptions parent ) {
        globalVariables = new FormulaVariableMap();
        // This is the same map instance as in the parent. Writes in the subreport are seen by the
        // parent and the other way round.
        sharedVariables = parent.sharedVariables;
    }

    /**
     * @return the global variables of the report
     */
    public FormulaVariableMap getGlobalVariables() {
        return globalVariables;
    }

    /**
     * @return the variables shared with the subreports
     */
    public FormulaVariableMap getSharedVariables() {
        return sharedVariables;
    }

    /**
     * @return the local variables of the formulas of the report
     */
    public FormulaVariableMap getLocalVariables() {
        return localVariables;
    }
}
