package com.inet.report.rowsource;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads single values of a result set for lists of default values.
 */
public class k
{
    /**
     * No instances.
     */
    private k()
    {
    }

    /**
     * Reads the value of a column of the current row, converted as the rows of a report are.
     *
     * @param type the SQL type of the column
     * @param rs the result set
     * @param column the column, 1 based
     * @return the value
     * @throws SQLException if reading fails
     */
    public static Object a( int type, ResultSet rs, int column ) throws SQLException
    {
        return RowReader.readValue( type, rs, column );
    }
}
