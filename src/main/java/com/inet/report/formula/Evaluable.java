package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

/**
 * A node of a formula syntax tree that can be evaluated.
 *
 */
public interface Evaluable {

    /**
     * The type of the value is not known. This is the default value type to check the real evaluable type.
     */
    int NO_RETURN_VALUE = 0x0000;

    /**
     * The type is a simple plain field type.
     */
    int FIELD = 0x0014;

    /**
     * the type is an object that has no subtype.
     */
    int OBJECT = 0x0400;

    /**
     * a constant null value.
     */
    int CONSTANT_NULL = 0x0800;

    /**
     * An undefined value type.
     */
    int UNDEFINED_TYPE = 0x4000;

    /**
     * Marker for an illegal value type.
     */
    int ILLEGAL_VALUE_TYPE = -0x0001;

    /**
     * The number type of the value.
     */
    int NUMBER = 0x0006;

    /**
     * The currency type of the value.
     */
    int CURRENCY = 0x0007;

    /**
     * A boolean (object) value type.
     */
    int BOOLEAN = 0x0008;

    /**
     * A date field. This means that time is undefined.
     */
    int DATE = 0x0009;

    /**
     * A time field. This means that date is undefined.
     */
    int TIME = 0x000A;

    /**
     * A String field.
     */
    int STRING = 0x000B;

    /**
     * A date and time field. This means that the date and the time are defined.
     */
    int DATETIME = 0x000F;

    /**
     * A binary value.
     */
    int BINARY = 0x000E;

    /**
     * The data type is a range.
     */
    int RANGE = 0x0080;

    /**
     * The type of the value. This is numeric range.
     */
    int NUMBER_RANGE = NUMBER | RANGE;

    /**
     * The type of the value. This is currency range.
     */
    int CURRENCY_RANGE = CURRENCY | RANGE;

    /**
     * A date range.
     */
    int DATE_RANGE = DATE | RANGE;

    /**
     * A time range.
     */
    int TIME_RANGE = TIME | RANGE;

    /**
     * A String range.
     */
    int STRING_RANGE = STRING | RANGE;

    /**
     * A date and time range.
     */
    int DATETIME_RANGE = DATETIME | RANGE;

    /**
     * The type of the value. This is any array.
     */
    int ARRAY = 0x0100;

    /**
     * The type of the value. This is a number array.
     */
    int NUMBER_ARRAY = NUMBER | ARRAY;

    /**
     * The type of the value. This is a currency array.
     */
    int CURRENCY_ARRAY = CURRENCY | ARRAY;

    /**
     * A boolean (object) value type array.
     */
    int BOOLEAN_ARRAY = BOOLEAN | ARRAY;

    /**
     * A date field array. This means that time is undefined.
     */
    int DATE_ARRAY = DATE | ARRAY;

    /**
     * A time field array. This means that date is undefined.
     */
    int TIME_ARRAY = TIME | ARRAY;

    /**
     * A String field array.
     */
    int STRING_ARRAY = STRING | ARRAY;

    /**
     * A date and time field array. This means that the date and the time are defined.
     */
    int DATETIME_ARRAY = DATETIME | ARRAY;

    /**
     * The data type is a range and a array.
     */
    int RANGE_ARRAY = RANGE | ARRAY;

    /**
     * The type of the value. This is an array of numeric range.
     */
    int NUMBER_RANGE_ARRAY = NUMBER_RANGE | ARRAY;

    /**
     * The type of the value. This is an array of currency range.
     */
    int CURRENCY_RANGE_ARRAY = CURRENCY_RANGE | ARRAY;

    /**
     * An array of date range.
     */
    int DATE_RANGE_ARRAY = DATE_RANGE | ARRAY;

    /**
     * An array of time range.
     */
    int TIME_RANGE_ARRAY = TIME_RANGE | ARRAY;

    /**
     * An array of String range.
     */
    int STRING_RANGE_ARRAY = STRING_RANGE | ARRAY;

    /**
     * An array of date and time range.
     */
    int DATETIME_RANGE_ARRAY = DATETIME_RANGE | ARRAY;

    /**
     * Evaluate the formula or a part of it.
     *
     * @param evaluater to help to evaluate subexpressions
     * @return a object of the data type given by
     *         {@link #getValueType(com.inet.report.formula.FormulaContext)}
     * @throws ReportException
     * @see FormulaContext
     */
    public Object eval( FormulaContext evaluater ) throws ReportException;

    /**
     * Return the type of the eval value if is known at check time.
     *
     * @param evaluater to help to evaluate subexpressions
     * @return the type of the value to NO_RETURN_VALUE if unknown.
     * @throws ReportException
     */
    public int getValueType( FormulaContext evaluater ) throws ReportException;

    /**
     * Check the evaluation tree and throws ReportException in case of unexpected types.
     * 
     * @param evaluater to help to evaluate subexpressions
     * @param expected the expected return formulaType
     * @throws ReportException the expected value was not given
     */
    public void checkContext( FormulaContext evaluater, int expected ) throws ReportException;

    /**
     * Returns the evaluate time for the field
     *
     * @param evaluater to help to evaluate subexpressions
     * @return the earliest point in time for this field
     */
    public int getEvaluateTime( FormulaContext evaluater ) throws ReportException;

    /**
     * Optimize calculation of the formula if there are some parameters which are always the same value.
     *
     * @param evaluater to help to evaluate subexpressions
     * @return returns this object if there is no simpler evaluation expected
     */
    public Evaluable optimize( FormulaContext evaluater ) throws ReportException;

    /**
     * Returns the field as SQL code
     *
     * @param evaluater to help to evaluate subexpressions
     * @param syntax to use
     * @param allowTransit true if it is allowed to extract the values like date, time and numbers (out of function)
     * @param fieldTransit true if it is allowed to extract the database fields
     * @return sql string or null
     */
    public String toSql( FormulaContext evaluater, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit )
                                                                                                    throws ReportException;

    /**
     * Sets the referencing of this node.
     *
     * @param evaluater to help to evaluate subexpressions
     * @throws ReportException
     */
    public void setReferencing( FormulaContext evaluater ) throws ReportException;
}
