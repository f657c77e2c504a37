/*
 * Adapts SQL generation to SQL Server. Identifiers with a ";1" suffix count as procedures and are
 * quoted without the suffix, while parts already in brackets are left alone. Type conversions are
 * built from convert() calls over zero-padded string pieces. Column labels come from the
 * MS_Description properties in the system tables, and string literals outside function parameters
 * get an N prefix.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Database class for SqlServer.
 */
public class DatabaseSqlServer extends Database
{

    /**
     * Constructor
     */
    public DatabaseSqlServer()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceType( TableSource tsource, ParameterList plist, boolean rs )
                    throws SQLException, ReportException
    {
        // Besides the base check, any identifier ending in ";1" yields true.
        return super.scanSourceType( tsource, plist, rs ) || tsource.getDatabaseIdentifier().endsWith( ";1" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier( Datasource datasource, String identifier, boolean metaData )
    {
        // E.g. "dbo.report;1" loses its last two characters, "dbo.report" goes through the base
        // quoting, and ";1" is appended unquoted.
        if( identifier.endsWith( ";1" ) )
        {
            // quote the version without ";1" and append it again
            return super.getSqlIdentifier( datasource, identifier.substring( 0, identifier.length() - 2 ), metaData ) + ";1";
        }
        // default behaviour
        return super.getSqlIdentifier( datasource, identifier, metaData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean needQuote( String idPart )
    {
        if( idPart.startsWith( "[" ) )
        {
            // already quoted with brackets, e.g. "[Northwind].[dbo].[Customers]"
            return false;
        }
        return super.needQuote( idPart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String expr ) throws ReportException
    {
        // Converts to varchar; convertToInt below does the same with int.
        return "convert(varchar," + expr + ")";
    }

    @Override
    public String convertToInt( String expr ) throws ReportException
    {
        return "convert(int," + expr + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String curTimeMillis ) throws ReportException
    {
        // Splits the expression into hour, minute and second with ODBC escape functions and passes
        // them to the three-argument convertToTime.
        return convertToTime( "{fn HOUR(" + curTimeMillis + ")}", "{fn MINUTE(" + curTimeMillis + ")}", "{fn SECOND("
                                                                                                        + curTimeMillis
                                                                                                        + ")}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String curTimeMillis ) throws ReportException
    {
        return convertToDate( "{fn YEAR(" + curTimeMillis + ")}",
                              "{fn MONTH(" + curTimeMillis + ")}",
                              "{fn DAYOFMONTH(" + curTimeMillis + ")}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String y, String m, String d ) throws ReportException
    {
        // Builds an eight-digit yyyymmdd text by padding each part and keeping its rightmost
        // digits, e.g. y=12, m=3, d=5 give '0012'+'03'+'05' = '00120305', which convert then reads
        // as datetime.
        return "convert(datetime, right( '0000' + convert(varchar," + y
                        + "),4) + right( '00' + convert(varchar," + m + "), 2) + right( '00' + convert(varchar," + d
                        + "), 2))";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String h, String min, String sec ) throws ReportException
    {
        // Builds hh:mi:ss from two-digit parts, e.g. 7, 5, 9 become '07:05:09', converted with
        // style 8.
        return "convert(datetime, right( '00' + convert(varchar," + h
                        + "),2)+ ':'+ right( '00' + convert(varchar," + min + "), 2) +':'+ right( '00' + convert(varchar," + sec
                        + "),2),8)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp( String y, String mon, String d, String h, String min, String sec )
                    throws ReportException
    {
        // Uses the same padding as convertToDate, joins the parts as yyyy-mm-dd hh:mi:ss and
        // converts with style 20.
        return "convert(datetime, right( '0000' + convert(varchar," + y
                        + "),4) + '-' + right( '00' + convert(varchar," + mon
                        + "), 2) + '-' +right( '00' + convert(varchar," + d
                        + "),2)+' '+right( '00' + convert(varchar," + h
                        + "),2)+ ':'+ right( '00' + convert(varchar," + min + "), 2) +':'+ right( '00' + convert("
                        + "varchar," + sec + "),2),20)";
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
                // Only table sources of type 1 are looked up; any other type returns before a
                // query is sent, though the connection is already open.
                if( tableSource.getType() != 1 )
                {
                    return;
                }

                String tableName = tableSource.getDatabaseIdentifier();
                // sysobjects holds the bare object name, so any qualifier before the last dot is
                // dropped, e.g. "dbo.Customers" becomes "Customers".
                if( tableName.indexOf( '.' ) != -1 )
                {
                    tableName = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
                }

                // Each comment is matched to its column by colorder against smallid; single quotes
                // in the table name are doubled so the literal stays intact.
                String sql =
                           "select syscolumns.name ,sysobjects.name , sysproperties.value from syscolumns, sysobjects,sysproperties where syscolumns.id = sysobjects.id and sysobjects.id=sysproperties.id and syscolumns.colorder=sysproperties.smallid and sysproperties.name = 'MS_Description' and sysobjects.name = '"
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

                    // Columns the table source does not know are skipped.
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
            // Any failure leaves the labels unset and is only logged in debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "unable to fetch column labels: " + e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertStringToSQLSyntax( String string, boolean functionParameter )
    {
        // string literals outside of function parameters are marked as unicode
        if( !functionParameter )
        {
            // The literal built by the base class gets N in front of it.
            return 'N' + super.convertStringToSQLSyntax( string, functionParameter );
        }
        return super.convertStringToSQLSyntax( string, functionParameter );
    }
}
