package com.inet.report.database;

import com.inet.annotations.PublicApi;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Result set for table sources.
 * <p>
 * This can be a {@link SimpleResultSet} or a {@link java.sql.ResultSet}.
 */
@PublicApi
public class TableData implements Closeable
{

    @Nonnull
    private final ResultSet resultSet;

    /**
     * Captured at construction so close() can still reach the statement after the result set is
     * closed.
     */
    private Statement privateStatement;

    /**
     * Creates a table data using a String array for the column header and an array of Object arrays for the row cells.
     * <p>
     * Use getData of this class to get the data.
     *
     * @param header the column header
     * @param rows the rows
     */
    public TableData( String[] header, Object[][] rows )
    {
        // The header fixes the column count; rows are added in array order.
        final SimpleResultSet simpleResultSet = new SimpleResultSet( header );
        for( int i = 0; i < rows.length; i++ )
        {
            Object[] object = rows[i];
            simpleResultSet.addRow( object );
        }
        resultSet = simpleResultSet;
    }

    /**
     * Creates a table data using a String array for the column header and a List of Object arrays for the row cells.
     * <p>
     * Use getData of this class to get the data.
     *
     * @param header the column header
     * @param rows the rows
     */
    public TableData( String[] header, List<Object[]> rows )
    {
        resultSet = new SimpleResultSet( header, rows );
    }

    /**
     * Creates a table data using two List object for the column header (List&lt;String&gt;) and the row cells.
     * <p>
     * Use getData of this class to get the data.
     *
     * @param header the column header
     * @param rows the rows
     */
    public TableData( List<String> header, List<Object[]> rows )
    {
        resultSet = new SimpleResultSet( header, rows );
    }

    /**
     * Creates a table data using a regular {@link java.sql.ResultSet}
     *
     * @param rs the source result set
     */
    public TableData( @Nonnull ResultSet rs )
    {
        resultSet = rs;
        try
        {
            // A failure here is ignored; close() asks the result set again.
            privateStatement = rs.getStatement();
        }
        catch( Throwable e )
        {
            // ignore
        }
    }

    /**
     * Gets the data as ResultSet
     *
     * @return the resultSet
     */
    @Nonnull
    public ResultSet getData()
    {
        return resultSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // The statement is closed before the result set, and all errors are swallowed. close()
        // never throws, and the result set close is always attempted.
        try
        {
            Statement st = privateStatement;
            if( st == null )
            {
                st = resultSet.getStatement();
            }
            if( st != null )
            {
                st.close();
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
        try
        {
            resultSet.close();
        }
        catch( Throwable e )
        {
            // ignore
        }
    }
}
