package com.inet.report.formula;

/**
 * The state of the formulas with which a renderer starts: the variables of a report that are handed over, e.g. to
 * render the same report in another format with the values of its shared variables.
 */
public class FormulaState extends FormulaOptions {

    /**
     * Creates the state with the shared variables of the given options and new global variables.
     *
     * @param options the options whose shared variables are taken over
     */
    public FormulaState( FormulaOptions options ) {
        // Uses the subreport constructor: the shared variables are the same instance, while global
        // and local variables start empty.
        super( options );
    }
}
