package com.inet.report;

import com.inet.report.formula.FormulaContext3;

/**
 * Evaluates a formula field on other rows than the rows of the report, e.g. on the rows of a chart, a cross tab or a
 * group sort: the field values come from the given row source.
 */
public class FormulaEvaluator2 extends FormulaContext3 {

    private final GroupedRowSource rows;

    /**
     * Creates the evaluator.
     *
     * @param rows the rows with the values of the fields
     * @param renderer the report
     * @param formula the formula field
     */
    public FormulaEvaluator2( GroupedRowSource rows, ReportRenderer<?> renderer, FormulaField formula ) {
        // Unlike setFormula, this only sets the formula data; the null behavior of the formula is
        // not taken over.
        this( rows, renderer, null, null );
        setFormulaData( formula );
    }

    /**
     * Creates the evaluator for a property formula.
     *
     * @param rows the rows with the values of the fields
     * @param renderer the report
     * @param currentField the field of the element of the property
     * @param defaultValue the default value of the property
     */
    public FormulaEvaluator2( GroupedRowSource rows, ReportRenderer<?> renderer, Field currentField, Object defaultValue ) {
        super( renderer.getFormulaContext(), null, FormulaField.SYNTAX_CRYSTAL );
        this.rows = rows;
        setDefaults( defaultValue, currentField );
    }

    /**
     * Set the formula to evaluate.
     *
     * @param formula the formula field
     */
    public void setFormula( FormulaField formula ) {
        setFormulaData( formula );
        setNullBehavior( formula.getNullBehavior() );
    }

    /**
     * Set the formula to evaluate.
     *
     * @param formula the formula field
     */
    public void setFormulaField( FormulaField formula ) {
        setFormula( formula );
    }

    /**
     * Parse the formula if it is not parsed yet.
     *
     * @throws ReportException if the formula has a syntax error
     */
    public void initialize() throws ReportException {
        compile();
    }

    /**
     * Parse the formula if it is not parsed yet.
     *
     * @throws ReportException if the formula has a syntax error
     */
    public void prepare() throws ReportException {
        compile();
    }

    @Override
    public Object getFieldValueByField( boolean throwError, Field field ) throws ReportException {
        // Without a row source the field values come from the report rows, as in the base context.
        if( rows == null ) {
            return super.getFieldValueByField( throwError, field );
        }
        return rows.getFieldValueByField( throwError, field );
    }

    @Override
    public GroupedRowSource getGroupedRowSource() {
        // Same fallback as getFieldValueByField, so the row source and the field values always
        // come from one place.
        return rows != null ? rows : super.getGroupedRowSource();
    }
}
