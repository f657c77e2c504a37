package com.inet.report.rowsource;

import com.inet.report.BaseUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class reads the set of data from a database ResultSet to cache.
 * <p>
 * It does not read all data from the result set to cache. Instead, it uses several rounds and reads for each round a part of data.
 *
 */
public class ResultSetReader implements Runnable {

    /**
     * The count of rows which is read from the result set to cache at once.
     */
    private final int BATCH;

    /**
     * The row reader, used to read the data from the result set in cache objects.
     */
    private RowReader rowReader;

    /**
     * This cache stores the last read batch until the consumer takes it.
     */
    private Object[][] m_cache;

    /**
     * This boolean indicates, if the row-reader would stop his work
     */
    private boolean stop = false;

    /**
     * Kept so that shutdown() can cancel a running fetch and close the statement.
     */
    private final Statement m_stmt;

    private final ResultSet resultSet;

    /**
     * Creates an instance of ResultSetReader.
     */
    ResultSetReader( int batch, ReportRequest request, Statement stmt, ResultSet resultSet ) throws SQLException
    {
        // The maximum number of rows in one published array.
        BATCH = batch;
        m_stmt = stmt;
        this.resultSet = resultSet;
        rowReader = new RowReader( resultSet, request, null );
    }

    /**
     * @return a number of columns in the current result set.
     */
    final int getColumnCount()
    {
        return rowReader.getColumnCount();
    }

    @Override
    public void run()
    {
        try {
            // The loop ends only through shutdown(). Reaching the end of the data does not stop
            // it.
            while( !stop ) {
                //Read data from ResultSet.
                readBatch();
            }
        } catch( InterruptedException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * This boolean indicates, if rows are currently fetched from the result set
     */
    private boolean m_fetching;

    private void readBatch() throws InterruptedException
    {
        int rows = BATCH;
        Object[][] data = new Object[rows][];
        
        int rowCount = 0;
        boolean eof = false;
        ResultSet locRS = resultSet;
        
        // Tells shutdown() whether a cancel is needed to release a blocking next().
        m_fetching = true;
        try {
            // read data from the result set.
            for( int i = 0; i < rows; i++ ) {
                if( !locRS.next() ) {
                    //end of result set!
                    rowCount = i;
                    eof = true;
                    break;
                }
                data[i] = rowReader.readRow( locRS );
                rowCount = i + 1;
            }
        } catch( SQLException e ) {
            // After shutdown() the statement is closed, so a failure is expected and nothing is
            // published.
            if( stop ) {
                return;
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
            closeConnection();
            eof = true;
        } finally {
            m_fetching = false;
        }

        // The last batch is trimmed. For example, BATCH 100 with 37 remaining rows gives a 37-row
        // array, and no remaining rows give an empty array.
        if( eof ) {
            Object[][] copy = new Object[rowCount][];
            for( int i = 0; i < copy.length; i++ ) {
                copy[i] = data[i];
            }
            data = copy;
        }
        
        publish ( data );
    }

    /**
     * Stops the work.
     */
    void shutdown()
    {
        // stop is set first, so waits in publish() and takeBatch() exit within one 100 ms poll.
        stop = true;
        if( m_fetching ) {
            try {
                // A failed cancel is ignored, and closing proceeds.
                m_stmt.cancel();
            } catch( SQLException e ) {
            }
        }
        closeConnection();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "ResultSetReader deactivated" );
        }
    }

    private void closeConnection()
    {
        if( m_stmt != null ) {
            try {
                m_stmt.close();
            } catch( Throwable t ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( t );
                }
            }
        }

        try {
            resultSet.close();
        } catch( Throwable t ) {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid( t );
            }
        }
    }

    /**
     * Puts the given rowData to m_cache.
     * 
     * @param rowData the rowData, which have to be put in m_cache
     */
    private synchronized void publish( Object[][] rowData ) throws InterruptedException
    {
        // A single slot: the producer waits until the previous batch is taken. The timed wait lets
        // a stop be noticed without a notify.
        while( m_cache != null && !stop ) {
            //We get here if the consumer has not yet taken the last batch.
            this.wait( 100 );
        }
        // put data in the cache.
        m_cache = rowData;
        //Produce notification. All waiting consumers can use now the published data.
        this.notify();
    }

    /**
     * @return the firstly read data and removes them from the stack.
     */
    synchronized Object[][] takeBatch() throws InterruptedException
    {
        // Returns null when stopped with nothing cached, so callers must handle null.
        while( m_cache == null && !stop ) {
            //We get here if we are faster as the ResultSetReaderThread.
            this.wait( 100 );
        }
        // get data from cache.
        Object[][] result = m_cache;
        // Clearing the slot lets the producer publish the next batch.
        m_cache = null;
        //Notify the producer, that the work should be continued
        this.notify();
        return result;
    }
}
