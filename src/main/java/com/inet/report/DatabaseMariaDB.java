package com.inet.report;

import com.inet.annotations.InternalApi;

/**
 * MariaDB use the column name for computed values.
 */
@InternalApi
public class DatabaseMariaDB extends DatabaseMysql
{

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unused" )
    @Override
    protected String getColumnName( String name, String label, int jdbcVersion, TableSource ts, int columnIdx )
    {
        // The alias is always returned, even when it is null or empty; the JDBC name is ignored.
        return label; // must return this separate returned label, because JDBC does not return the calculation
    }

}
