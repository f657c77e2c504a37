package com.inet.report;

/**
 * Evaluates the size of an element for the current record of a report.
 */
public class ElementValueEvaluator {

    private final ReportRenderer<?> report;

    private final int heightOffset;

    /**
     * Creates the evaluator.
     * @param report the renderer of the report
     * @param element the element that is evaluated
     * @param heightOffset the height that is added to the height of the element, in twips
     */
    public ElementValueEvaluator( ReportRenderer<?> report, Element element, int heightOffset ) {
        this.report = report;
        this.heightOffset = heightOffset;
    }

    /**
     * Returns the height of an element. An element that is suppressed on the current record has no height.
     * @param element the element
     * @return the height in twips
     */
    public int evalHeight( Element element ) {
        // Without a report the suppress formula is not evaluated, so the element always counts.
        if( report != null && FormulaEvaluator.evalBooleanProperty( element.suppressFormula, element.suppress, element.getField() ) ) {
            return 0;
        }
        // A suppressed element gets 0, not the offset; otherwise e.g. height 240 plus offset 60
        // gives 300.
        return element.getHeight() + heightOffset;
    }
}
