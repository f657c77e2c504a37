package com.inet.report;

/**
 * Supports the database HSQL.
 */
public class DatabaseHSQL extends Database
{
    /**
     * Returns the name of a column
     *
     * @param name the original name returned by JDBC
     * @param label the SQL alias for the column or null
     * @param jdbcVersion the JDBC version
     * @param ts the uses TableSource
     * @param columnIdx the column index inside the ResultSet
     *
     * @return the name of the column
     */
    @Override
    protected String getColumnName( String name, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        // When getTypeValue() is 3, a non-blank alias wins over the column name. Otherwise the Database
        // default applies.
        if( ts.getTypeValue() == 3 )
        {
            if( label != null && label.trim().length() > 0 )
                return label;
        }
        return super.getColumnName( name, label, jdbcVersion, ts, columnIdx );
    }
}
