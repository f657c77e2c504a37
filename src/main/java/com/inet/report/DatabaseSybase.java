/*
 * Sybase dialect. getSqlIdentifier never quotes, though needQuote always reports "message" as
 * needing quotes. Procedure parameters reported with an unknown mode are treated as return values
 * when named RETURN_VALUE and as inputs otherwise, both when a single parameter is scanned and
 * when procedure columns are listed. Tables are listed by catalog, and column labels come from the
 * remarks in SYS.SYSCOLUMN.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The Database class for Sybase
 */
public class DatabaseSybase extends Database
{

    /**
     * Constructor
     */
    public DatabaseSybase()
    {
        super();
    }

    /**
     * Sybase dont allow Identifier Quoting for database table objekts
     * 
     * @return the identifier unchanged
     */
    @Override
    protected String getSqlIdentifier( Datasource datasource, String identifier, boolean firstPart )
    {
        return identifier;
    }


    @Override
    protected void scanSourceTypeParameterSingle( ResultSet rs, ParameterList plist ) throws SQLException
    {
        // The positions follow JDBC getProcedureColumns: 4 is the column name, 5 its mode, 6 the
        // SQL data type and 10 the scale.
        String paramName = rs.getString( 4 );
        int mode = rs.getInt( 5 );
        int dataType = rs.getInt( 6 );
        int decimalDigits = rs.getInt( 10 );
        if( mode == DatabaseMetaData.procedureColumnUnknown )
        {
            // This name match is case-sensitive, unlike the one in getProcedureColumns.
            if( paramName.equals( "RETURN_VALUE" ) )
            {
                mode = DatabaseMetaData.procedureColumnReturn;
            }
            else
            {
                mode = DatabaseMetaData.procedureColumnIn;
            }
        }
        plist.addParameter( paramName, mode, dataType, decimalDigits, isCursor( dataType ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource datasource, String schema ) throws SQLException, ReportException
    {
        try ( Connection connection = datasource.getConnection() )
        {
            // schema is passed as the catalog with a null schema pattern, so tables of every
            // schema in it are listed; the result goes through copy before the connection closes.
            return copy( connection.getMetaData().getTables( schema, null, "%", null ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumns( Datasource datasource, String catalog, String schema, String procedure )
                    throws SQLException, ReportException
    {
        ResultSet rs = super.getProcedureColumns( datasource, catalog, schema, procedure );
        if( rs == null )
        {
            return null;
        }
        // Rows are changed in place; index 4 is the mode column, so an unknown mode becomes return
        // or input as in scanSourceTypeParameterSingle. A null mode counts as 0, which is
        // procedureColumnUnknown.
        SimpleResultSet srs = new SimpleResultSet( rs );
        List<Object[]> list = srs.getAllRows();
        for( int i = 0; i < list.size(); i++ )
        {
            Object[] objects = list.get( i );
            Object at = objects[4];
            int prevalue = at != null ? Integer.parseInt( at.toString() ) : 0;
            if( prevalue == DatabaseMetaData.procedureColumnUnknown )
            {
                String paramName = (String)objects[3];
                if( paramName != null && paramName.equalsIgnoreCase( "RETURN_VALUE" ) )
                {
                    objects[4] = DatabaseMetaData.procedureColumnReturn;
                }
                else
                {
                    objects[4] = DatabaseMetaData.procedureColumnIn;
                }
            }
        }
        return srs;
    }


    @Override
    protected boolean needQuote( String idPart )
    {
        // "message" is always quoted, whatever the base rule says.
        if( "message".equals( idPart ) )
        {
            return true;
        }
        return super.needQuote( idPart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource tableSource )
    {
        // search comments for table fields
        try
        {
            try ( Connection conn = tableSource.getDatasource().getConnection() )
            {
                // Only table sources of type 1 are searched.
                if( tableSource.getType() != 1 )
                {
                    return;
                }

                String tableName = tableSource.getDatabaseIdentifier();
                if( tableName.indexOf( '.' ) != -1 )
                {
                    // The qualifier before the last dot is dropped to match table_name.
                    tableName = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
                }

                // Only columns that have remarks are returned; single quotes in the table name are
                // doubled.
                String sql =
                           "SELECT column_name,table_name, C.remarks FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T WHERE C.table_id=t.table_id AND NOT c.remarks is null and table_name ='"
                                                       + tableName.replace( "'", "''" ) + "'";
                Statement stmt = conn.createStatement();
                ResultSet rs = DatabaseUtils.executeQuery( stmt, sql, null );

                //get comments
                SimpleResultSet srs = new SimpleResultSet( rs );

                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
                }
                while( srs.next() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( srs.getString( 1 ) + "\t\t" + srs.getString( 2 ) + "\t\t" + srs.getString( 3 ) );
                    }

                    DatabaseField dbField = tableSource.getDatabaseField( srs.getString( 1 ) );
                    if( dbField != null )
                    {
                        dbField.setColumnLabel( srs.getString( 3 ) );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Failures are swallowed and logged only in debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

}
