package com.inet.report.database.sql;

import com.inet.lib.util.SqlFunctions;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.ReportException;

/**
 * Class to generate SQL statements of the known formulas.
 *
 */
public interface SqlSyntax
{
    /**
     * The convertTo methods take SQL source text and return SQL source text. They can throw
     * ReportException when the conversion cannot be expressed.
     */
    String convertToString( String toString ) throws ReportException;

    String convertToInt( String toInt ) throws ReportException;

    String convertToDouble( String toDouble ) throws ReportException;

    String convertToTime( String toTime ) throws ReportException;

    String convertToDate( String toDate ) throws ReportException;

    /**
     * The overloads with several parameters build a value from separately given parts, each passed
     * as SQL source text.
     */
    String convertToDate( String y, String m, String d ) throws ReportException;

    String convertToTime( String hour, String min, String sec ) throws ReportException;

    String convertToTimeStamp( String year, String mon, String day, String hour, String min, String sec ) throws ReportException;

    /**
     * modify the a MOD operator, i.e. turn "A MOD B" into MOD(A, B)
     * @param parameter1 SQL formula for parameter before the MOD
     * @param parameter2 SQL formula for parameter after the MOD
     * @return SQL formula
     */
    String convertModOperation(String parameter1, String parameter2) throws ReportException;
    
    /**
     * convert a String value into a sql string value.<br>
     * Can be empty or null and is quoted only is the quote is true.
     *
     * @param string the string value, can be null or empty string.
     * @param quote if true the string is quoted.
     * @return the string is a String literal
     */
    String convertStringToSQLSyntax( String string, boolean quote );

    /**
     * Convert a boolean into a string representation.
     *
     * @param closed the boolean value
     * @return the SQL representation of the value
     */
    String convertToBoolean(boolean closed);

    /**
     * Convert String to boolean sql syntax.
     *
     * @param value to analyze
     * @param optionalexpected the expected boolean value
     * @return the SQL boolean expression
     */
    String convertToBoolean(String value, boolean optionalexpected);

    /**
     * Returns a concatenation of the given expressions in SQL-92 standard syntax.
     *
     * @param expr1 The first expression. Must have a {@code toString()} method that makes the given SQL source usable,
     *            e.g. quoted String, prefixed column, calculated field, etc.
     * @param expr2 The second expression, of same requirements as {@param expr1}.
     * @return The concatenated SQL expression.
     */
    String sqlConcat( Object expr1, Object expr2 );

    /**
     * Convert an identifier (table or field) to database syntax.
     * @param ds the datasource (to get the configuration)
     * @param identifier the name to convert
     * @return the identifier converted to the engine syntax
     */
    String convertIdentifier(Datasource ds, String identifier);

    /**
     * Convert RTF to SQL92 compatible
     * @param rtf the to convert
     * @param field the field for the SQL creation
     * @return the converted SQL
     * @throws ReportException if the conversion fails
     */
    String toSQL92(String rtf, Field field) throws ReportException;

    /**
     * Check the validity of the input string.
     *
     * @param sql - the statement for checking.
     * @return null if SQL statement is valid, otherwise the detailed information.
     */
    default String getValidateMessage(String sql){
        // Rejects every statement that SqlFunctions.isRedFlagSQL flags and accepts all others.
        // Implementations that need other checks override this default.
        return SqlFunctions.isRedFlagSQL( sql ) ? "SQL Statement is not a safe SELECT, CALL, or EXEC Statement!" : null;
    }
}
