package com.inet.report;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Evaluates format properties: the property formula if there is one, else the value of the property. The
 * evaluation is done by {@link FormulaEvaluator}.
 */
@InternalApi
public class FormatPropertyEvaluator {

    /**
     * Evaluates an int property.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static int evalIntegerProperty( @Nullable FormulaField formula, int value, @Nullable Field field ) {
        // Forwards to FormulaEvaluator. This class adds no logic of its own, so what happens with
        // a null formula or null field is decided there. The same holds for the String and Object
        // variants below.
        return FormulaEvaluator.evalIntegerProperty( formula, value, field );
    }

    /**
     * Evaluates a String property.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static String evalStringProperty( @Nullable FormulaField formula, String value, @Nullable Field field ) {
        return FormulaEvaluator.evalStringProperty( formula, value, field );
    }

    /**
     * Evaluates a property of any type.
     * @param formula the property formula or null
     * @param value the value of the property
     * @param field the field that triggers the evaluation or null
     * @return the result of the formula or the value
     */
    public static Object evalObjectProperty( @Nullable FormulaField formula, Object value, @Nullable Field field ) {
        return FormulaEvaluator.evalObjectProperty( formula, value, field );
    }
}
