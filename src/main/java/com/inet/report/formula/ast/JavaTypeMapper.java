package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.number.NumberConverter;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Currency;
import java.util.Date;

/**
 * Maps Java classes to the value types of the formula language.
 */
public class JavaTypeMapper {

    private JavaTypeMapper() {
        // static only
    }

    /**
     * Returns the value type of a Java class, e.g. for the result of a Java function.
     *
     * @param type the class
     * @return the value type; arrays are marked with the array flag
     */
    public static int getValueType( Class<?> type ) {
        if( type == null || type == Void.TYPE ) {
            return Evaluable.CONSTANT_NULL;
        }
        // byte[] is excluded here so it maps to BINARY below rather than an array of numbers. An
        // Object element gives plain ARRAY, any other element keeps its type with the ARRAY flag
        // set, e.g. int[] gives NUMBER | ARRAY; nested arrays such as String[][] collapse to
        // STRING | ARRAY.
        if( type.isArray() && type != byte[].class ) {
            int element = getValueType( type.getComponentType() );
            return element == Evaluable.OBJECT ? Evaluable.ARRAY : element | Evaluable.ARRAY;
        }
        if( type == byte[].class ) {
            return Evaluable.BINARY;
        }
        if( type == Boolean.class || type == Boolean.TYPE ) {
            return Evaluable.BOOLEAN;
        }
        if( type == Currency.class ) {
            return Evaluable.CURRENCY;
        }
        // char is excluded so that it maps to STRING with Character below.
        if( Number.class.isAssignableFrom( type ) || (type.isPrimitive() && type != Character.TYPE) || type == NumberConverter.class ) {
            return Evaluable.NUMBER;
        }
        if( CharSequence.class.isAssignableFrom( type ) || type == Character.class || type == Character.TYPE ) {
            return Evaluable.STRING;
        }
        // Timestamp and Time extend java.util.Date, so both must be checked before the Date check
        // or they would map to DATE.
        if( type == Timestamp.class ) {
            return Evaluable.DATETIME;
        }
        if( type == Time.class ) {
            return Evaluable.TIME;
        }
        if( Date.class.isAssignableFrom( type ) ) {
            return Evaluable.DATE;
        }
        if( FormulaRange.class.isAssignableFrom( type ) ) {
            return Evaluable.RANGE;
        }
        return Evaluable.OBJECT;
    }
}
