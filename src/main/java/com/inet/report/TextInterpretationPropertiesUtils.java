package com.inet.report;

import com.inet.annotations.InternalApi;

/**
 * Evaluates the text interpretation properties of an element for the current record.
 */
@InternalApi
public class TextInterpretationPropertiesUtils {

    /**
     * Returns the evaluated text interpretation.
     * @param element the element
     * @param renderer the renderer
     * @return the interpretation, for example {@link TextInterpretationProperties#HTML_TEXT}
     */
    public static int evalTextInterpretation( FieldElement element, ReportRenderer<?> renderer ) {
        // The formula is evaluated with the element's field, so the result can differ from record
        // to record.
        return FormulaEvaluator.evalIntegerProperty( element.getTextInterpretationFormula(), element.getTextInterpretation(), element.getField() );
    }

    /**
     * Returns the evaluated base URL of an interpreted text.
     * @param element the element
     * @return the base URL or null
     */
    public static String evalBaseUrl( FieldElement element ) {
        // Evaluated the same way as the interpretation; the result may be null.
        return FormulaEvaluator.evalStringProperty( element.getBaseUrlFormula(), element.getBaseUrl(), element.getField() );
    }
}
