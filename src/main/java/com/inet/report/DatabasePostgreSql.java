package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A database specific override for PostgreSQL of the Database class.
 *
 * @see Database
 */
public class DatabasePostgreSql extends Database
{

    /**
     * Creates the PostgreSQL database and sets the alias token.
     */
    public DatabasePostgreSql( )
    {
        // Column aliases are written with the AS keyword.
        getConfiguration().setAliasToken( "AS", false );
    }

    /**
     * Checks if java.sql.Types of a column is one of the cursor types.
     * 
     * @param type one of the types defined within {@link java.sql.Types} class
     * @return true if its a cursor
     */
    @Override
    public boolean isCursor( int type )
    {
        return type == 2012; // java.sql.Types.REF_CURSOR
    }

    /**
     * Ignore curly braces from JDBC escape sequence
     */
    @Nonnull
    @Override
    protected String patchSQL( @Nonnull String sql )
    {
        // Braces are removed only when the text both starts and ends with one. For example, {call
        // f(1)} becomes call f(1). Anything else passes through unchanged.
        if( sql.startsWith( "{" ) && sql.endsWith( "}" ) )
        {
            return sql.substring( 1, sql.length()-1 );
        }
        return sql;
    }
    
    /**
     * Will execute the super version in a transaction.
     * 
     * @param ts TableSource
     * @return datasources columns
     * @throws ReportException if the columns can't be read
     */
    @Override
    public List<ColumnInfo> getColumns( TableSource ts ) throws ReportException
    {
        try(Connection con = ts.getDatasource().getConnection())
        {
            try
            {
                // PostgreSQL closes a returned refcursor when its transaction ends, so autocommit
                // must be off while the cursor is read.
                if( ts.getType() == 2 )
                {
                    // workaround for reading a cursor
                    con.setAutoCommit( false );
                }
                return super.getColumns( ts );
            }
            finally
            {
                // Autocommit is restored for every source type, even when the read fails.
                con.setAutoCommit( true );
            }
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

    }

    /**
     * Reads the data of SQL table sources without auto commit so that a cursor can be read.
     *
     * @param ts the TableSource
     * @return the TableData
     */
    @Override
    @Nonnull
    public TableData getTableSourceData( TableSource ts ) throws ReportException
    {
        switch( ts.getType() )
        {
            case 2:
                // On success, this connection is not closed here. Ownership passes to the returned
                // TableData, whose close restores autocommit and then closes the connection.
                final Connection con = ts.getDatasource().getConnection();
                try
                {
                    // workaround for reading a cursor
                    con.setAutoCommit( false );
                    return new TableData( ts.getResultSet() )
                    {
                        @Override
                        public void close()
                        {
                            super.close();
                            try
                            {
                                con.setAutoCommit( true );
                                con.close();
                            }
                            catch( SQLException e )
                            {
                                // ignore
                            }
                        }
                    };
                }
                catch( SQLException e )
                {
                    // If setup fails, the connection is closed before the error is rethrown as a
                    // ReportException. An exception from the close itself is discarded.
                    try
                    {
                        con.close();
                    }
                    catch( SQLException ignored )
                    {
                    }
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
        }
        return super.getTableSourceData( ts );
    }

    /**
     * @see com.inet.report.Database#getMaxAliasNameLength()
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
    public String getAddOp()
    {
        return "||";
    }

    /**
     * Concatenates two fields.
     * 
     * @param f1 the left operand
     * @param f2 the right operand
     * @return the SQL representation.
     */
    @Override
    public String sqlConcat( Object f1, Object f2 )
    {
        if( f1 instanceof String || f2 instanceof String )
        {
            return f1 + "||" + f2;
        }
        return super.sqlConcat( f1, f2 );
    }

    /** {@inheritDoc} */
    @Override
    public String convertToDate( String year, String month, String day )
    {
        return "date '" + year + "||'/'||" + month + "||'/'||" + day + "' ";
    }


    /** {@inheritDoc} */
    @Override
    public String convertToTime( String hour, String minute, String sec )
    {
        return "time '" + hour + "||':'||" + minute + "||':'||" + sec + "' ";
    }


    /** {@inheritDoc} */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String sec )
    {
        return "to_timestamp(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minute
            + "||'/'||" + sec + ",'YYYY/mm/dd HH24/MI/SS')";
    }


    /** {@inheritDoc} */
    @Override
    public String convertToString( String paraField ) throws ReportException
    {
        return "convert(" + paraField + " using iso_8859_1_to_utf_8)";
    }


    /** {@inheritDoc} */
    @Override
    public String convertToInt( String paraField ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }


    /** {@inheritDoc} */
    @Override
    public String convertToDouble( String paraField ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }


    /** {@inheritDoc} */
    @Override
    public String convertToBoolean( boolean b )
    {
        return b ? "true" : "false";
    }


    /** {@inheritDoc} */
    @Override
    public String convertToBoolean( String expr, boolean doNegate )
    {
        // The parentheses make the negation cover the whole expression, so a OR b becomes NOT (a
        // OR b).
        return doNegate ? "NOT (" + expr + ")" : expr;
    }

}
