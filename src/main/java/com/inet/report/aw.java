package com.inet.report;

import com.inet.annotations.InternalApi;

/**
 * Evaluates property formulas, under the short name that some callers use. The work is done by
 * {@link FormulaEvaluator}: without a formula the value of the property is returned.
 */
@InternalApi
public class aw {

    /**
     * Evaluates a boolean property.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static boolean a( FormulaField formula, boolean value, Field field ) {
        return FormulaEvaluator.evalBooleanProperty( formula, value, field );
    }

    /**
     * Evaluates an int property.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static int a( FormulaField formula, int value, Field field ) {
        return FormulaEvaluator.evalIntegerProperty( formula, value, field );
    }

    /**
     * Evaluates a String property.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static String a( FormulaField formula, String value, Field field ) {
        return FormulaEvaluator.evalStringProperty( formula, value, field );
    }

    /**
     * Evaluates a formula.
     * @param formula the formula
     * @param field the field that triggers the evaluation or null
     * @param value the value if the formula gives none
     * @return the result of the formula
     * @throws ReportException if the formula can not be evaluated
     */
    public static Object a( FormulaField formula, Field field, Object value ) throws ReportException {
        return FormulaEvaluator.evalField( formula, field, value );
    }
}
