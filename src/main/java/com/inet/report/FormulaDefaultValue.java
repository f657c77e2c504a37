package com.inet.report;

/**
 * A default value of a prompt that is computed by a formula field each time it is asked for.
 */
public class FormulaDefaultValue extends DefaultValue {

    private final FormulaField formula;

    /**
     * Creates the default value.
     *
     * @param formula the formula field that computes the value
     * @param description the description
     * @param type the value type of the prompt
     */
    public FormulaDefaultValue( FormulaField formula, String description, int type ) {
        super( description, type );
        this.formula = formula;
    }

    /**
     * @return the formula field that computes the value
     */
    public FormulaField getUnderlyingFormulaField() {
        return formula;
    }

    /**
     * {@inheritDoc} The value is the result of the formula, null if the formula fails.
     */
    @Override
    public Object getValue() {
        try {
            // Evaluated on every call and not cached, so the value can differ between calls.
            return formula.evaluateField( null, null );
        } catch( ReportException e ) {
            // A failed evaluation is logged and returns null, so null can also mean the formula
            // failed.
            BaseUtils.warning( e );
            return null;
        }
    }
}
