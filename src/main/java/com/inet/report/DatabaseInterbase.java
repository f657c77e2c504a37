/*
 * Reads procedure metadata for Interbase by opening a connection from the datasource on each call
 * and asking the driver's DatabaseMetaData. The driver's result goes through copy before
 * try-with-resources closes that connection. With no datasource or a closed connection, an empty
 * result is built instead.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is a patched driver handler for interbase, because getProcedures and getProcedureColumns need a correct database connection.
 *
 */
public class DatabaseInterbase extends Database
{

    @Override
    public ResultSet getProcedures( Datasource ds, String catalogPattern ) throws SQLException, ReportException
    {
        // A null resource is allowed here, because try-with-resources skips close() when the
        // resource is null.
        try( Connection connection = ds == null ? null : ds.getConnection() )
        {
            if( connection == null || connection.isClosed() )
            {
                return DatabaseMetaDataFactory.createProcedures( new String[0], catalogPattern );
            }
            // The null schema pattern and the "%" name pattern leave only the catalog pattern to
            // narrow the list.
            return copy( connection.getMetaData().getProcedures( catalogPattern, null, "%" ) );
        }
    }

    @Override
    public ResultSet getProcedureColumns( Datasource ds, String catalogPattern, String schemaPattern, String procedureNamePattern ) throws SQLException, ReportException
    {
        try( Connection connection = ds == null ? null : ds.getConnection() )
        {
            if( connection == null || connection.isClosed() )
            {
                return DatabaseMetaDataFactory.createProcedureColumns( null, new String[0], new int[0], new int[0] );
            }
            // The "%" column pattern requests every column of each matching procedure.
            return copy( connection.getMetaData().getProcedureColumns( catalogPattern, schemaPattern, procedureNamePattern, "%" ) );
        }
    }
}
