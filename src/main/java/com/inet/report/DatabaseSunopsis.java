/*
 * Sunopsis dialect: the constructor turns off ORDER BY, WHERE clauses and SQL92 syntax in the
 * configuration, and getTables lists tables through JDBC metadata.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Database class for DatabaseSunopsis.
 */
public class DatabaseSunopsis extends Database
{

    /**
     * Constructor
     */
    public DatabaseSunopsis() 
    {
        super();
        getConfiguration().setUseOrderBy( false, false );
        getConfiguration().setUseWhereClause( false, false );
        getConfiguration().setUseSQL92syntax( false, false, false );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource datasource, String schema ) throws SQLException, ReportException
    {
        try ( Connection connection = datasource.getConnection() )
        {
            // schema is passed as the catalog, with "%" patterns, and the result goes through copy
            // before the try block closes the connection.
            return copy( connection.getMetaData().getTables( schema, "%", "%", null ) );
        }
    }
  
}
