package com.inet.report.rowsource;

import com.inet.lib.list.ObjectArrayBuffer;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The BufferRowSource holds a temporary buffer with the data for the report. The rows are read in batches
 * from the ResultSet by a ResultSetReader and are added to the buffer when they are needed.
 * If the record selection is executed locally, the rows are filtered before they are added to the buffer.
 */
public class BufferRowSource implements RowSource
{

    /**
     * The rowLength is the number of columns in the sql statement.
     */
    private final int rowLength;

    /**
     * The current row position for this row source.
     */
    private int currentRow = -1;

    /**
     * The buffer of sql data.
     */
    private ObjectArrayBuffer buffer;

    /**
     * Reads the rows of the ResultSet in batches.
     */
    private ResultSetReader fetcher;

    private ReportRequest report;

    private final boolean localFilter;

    private int discardedRows = 0;

    private int fetchedRows = 0;

    /**
     * Create a new row source for a complete dataset by a sql statement.
     * 
     * @param resultSet resultSet
     * @param statement statement
     * @param report report
     * @throws SQLException SQLException
     */
    public BufferRowSource( ResultSet resultSet, Statement statement, ReportRequest report ) throws SQLException
    {
        this.report = report;
        localFilter = report.getExecuteLocalFilter();
        int rowCount = 0;
        try
        {
            // A failure reading the configured size is ignored. rowCount then stays 0 and is
            // raised to the minimum below.
            rowCount = report.getEngine().getReportProperties().getRowBufferSize();
        }
        catch( ReportException e )
        {//ignore
        }
        // The reader batch size is a third of the buffer, so a minimum of 3 keeps each batch at
        // one row or more. For example, a buffer of 300 rows is filled in batches of 100.
        if( rowCount < 3 )
        {
            rowCount = 3;
        }
        //prepare data fetcher
        fetcher = new ResultSetReader( rowCount / 3, report, statement, resultSet );
        rowLength = fetcher.getColumnCount();
        report.getReport().registerResultSetReader( fetcher );
        //prepare buffer
        buffer = new ObjectArrayBuffer( rowCount );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "BufferRowSource size: " + rowCount );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst()
    {
        return currentRow == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return currentRow == buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        // For example, with first row 0 and size 300, a fetch starts once currentRow passes 200.
        // Reaching the last buffered row also forces a fetch.
        if( currentRow > buffer.getFirstRow() + 2 * buffer.size() / 3 || currentRow == buffer.getLastRow() )
        {
            //if more than two thirds of the buffer have been read, then it is time to load new data.
            fetchBufferedRows();
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Fetch data. Current row: " + currentRow );
            }
        }
        // The old position is compared and then advanced, so a false result still leaves
        // currentRow one past the last row.
        return currentRow++ < buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        if( currentRow - 1 < buffer.getFirstRow() )
        {
            BaseUtils.warning( "This row is not in buffer" );
        }
        // The position moves back even when the result is false. The warning above only logs and
        // does not prevent the step.
        return buffer.getFirstRow() < currentRow--;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void last()
    {
        currentRow = buffer.getLastRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowPosition( int rowPosition )
    {
        // -1 is the position before the first row and is accepted without a warning.
        if( ( rowPosition < buffer.getFirstRow() || rowPosition > buffer.getLastRow() ) && rowPosition != -1 )
        {
            BaseUtils.warning( "Row: " + rowPosition + " is not in buffer. Buffer first row: "
                + buffer.getFirstRow() + ", last row: " + buffer.getLastRow() );
        }
        currentRow = rowPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowPosition()
    {
        return currentRow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        // Counts the rows buffered so far. The value grows as next() pulls more batches.
        return buffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength()
    {
        return rowLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int index )
    {
        // Positions outside the buffered window and column indexes outside 0..rowLength-1 yield
        // null instead of an exception.
        if( buffer.size() != -1 && currentRow >= buffer.getFirstRow() && currentRow <= buffer.getLastRow() )
        {
            //we need the row only from 0 to rowLength
            if( index < 0 || index >= rowLength )
            {
                return null;
            }
            return buffer.elementAt( currentRow )[index];
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort() throws ReportException
    {
        //The buffer row source can never sort
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] changeMarks )
    {
    //not supported
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getGroupChangeMarksElement( int index )
    {
        // There is no grouping here: all rows form one group, so only the first row carries a
        // change mark.
        if( index == 0 )
        {
            return 1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupChangeMarksLength()
    {
        return buffer.getLastRow() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSortedData() throws ReportException
    {
    //nothing to sort
    }

    //############################################################
    //
    // Private methods
    //
    //############################################################

    /**
     * Fill the buffer with data. This method is invoked by next() when the end of the buffered rows
     * is near or reached.
     */
    private void fetchBufferedRows()
    {
        // After close() the reader is gone and no more rows are added.
        if( fetcher == null )
        {
            return;
        }
        int lastRow = buffer.getLastRow();
        // Repeats until at least one row was added, because the local filter can discard a whole
        // batch.
        while( lastRow == buffer.getLastRow() )
        {
            Object[][] rows = null;
            try
            {
                // An interruption leaves rows null, which is then handled like the end of the
                // data.
                rows = fetcher.takeBatch();
            }
            catch( InterruptedException e )
            {
                BaseUtils.printStackTrace( e );
            }
            // An empty batch ends the data. close() clears fetcher, so later calls return at once.
            if( rows == null || rows.length == 0 )
            {
                BaseUtils.info( "Data fetched with BufferRowSource. Records:" + fetchedRows + " Discarded:"
                    + discardedRows );
                close();
                return;
            }
            fetchedRows += rows.length;
            //place the new record batch into the report
            report.setRowSource( new ArrayRowSource( rows, report ) );
            for( int i = 0; i < rows.length; i++ )
            {
                //filter the records now
                if( localFilter )
                {
                    report.setRowPosition( i + 1 );

                    // true means the record fails the selection and is discarded.
                    if( !report.filterRecordSelection() )
                    {
                        buffer.addElement( rows[i] );
                    }
                    else
                    {
                        discardedRows++;
                    }
                }
                else
                {
                    buffer.addElement( rows[i] );
                }
            }
            //reset the row source of the report
            report.setRowSource( this );
        }
    }

    /**
     * Shuts down the reader of the ResultSet.
     */
    @Override
    public void close()
    {
        // Repeated calls do nothing once fetcher is null.
        if( fetcher != null )
        {
            fetcher.shutdown();
        }
        fetcher = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        return null;
    }
}
