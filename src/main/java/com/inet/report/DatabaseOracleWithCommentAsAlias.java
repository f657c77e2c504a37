/*
 * For table sources only, reads Oracle's ALL_COL_COMMENTS rows for the table name and stores each
 * comment as the column label of the matching field. The owner is taken from the text before the
 * first dot of the source identifier, or else from the datasource user name. Only rows of that
 * owner are applied, and any failure is swallowed and shown only in the debug log.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Support field-comments as column label.
 */

public class DatabaseOracleWithCommentAsAlias extends DatabaseOracle
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource ts )
    {
        // The connection is opened before the type check, so non-table sources also open a
        // connection, which try-with-resources closes again.
        try (Connection conn = ts.getDatasource().getConnection();)
        {
            // only tables
            if( ts.getType() != 1 )
            {
                return;
            }
            String tableName = ts.getDatabaseIdentifier();
            String owner = "";
            if( tableName.indexOf( '.' ) != -1 )
            {
                // For "HR.EMP" the owner is "HR" and the table "EMP"; for "A.B.C" the owner is "A"
                // and the table "C", so the middle part is dropped.
                owner = tableName.substring( 0, tableName.indexOf( '.' ) );
                tableName = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
            }
            if( owner.length() == 0 )
            {
                owner = ts.getDatasource().getUsername();
            }
            Statement stmt = conn.createStatement();
            // Single quotes are doubled so the name stays one SQL literal, e.g. O'X becomes
            // 'O''X'. The query filters by table name only, so same-named tables of other owners
            // are returned and skipped below.
            ResultSet rs = DatabaseUtils.executeQuery( stmt,
                                                       "SELECT OWNER, COLUMN_NAME, COMMENTS "
                                                           + "from ALL_COL_COMMENTS where TABLE_NAME = '" + tableName.replace( "'", "''" )
                                                           + "'", null );
            SimpleResultSet res = new SimpleResultSet( rs );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "search column labels OWNER" + "\t\t" + "COLUMN_NAME" + "\t\t" + "COMMENTS" );
            }
            while( res.next() )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( res.getString( 1 ) + "\t\t" + res.getString( 2 ) + "\t\t" + res.getString( 3 ) );
                }
                // Owners are compared without regard to case, so an identifier written in lower
                // case still matches Oracle's upper-case OWNER.
                if( res.getString( 1 ).equalsIgnoreCase( owner ) )
                {
                    DatabaseField field = ts.getDatabaseField( res.getString( 2 ) );
                    if( field != null )
                    {
                        field.setColumnLabel( res.getString( 3 ) );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Labels set before a failure stay set; the rest are left unchanged.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
        }
    }

}
