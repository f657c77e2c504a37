package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.ReportDataHandler;
import com.inet.report.rowsource.RowSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stores the current content of a {@link RowSource} in memory.
 * 
 */
public class RowSourceSnapshot implements CachedRowSource
{

    private String[] columnNames;
    private Object[][] rows;
    private boolean filterLater;
    private boolean sortLocally;
    private boolean distinctRemotely;

    /**
     * Constructs the snapshot from the original {@link RowSource} of a {@link ReportDataHandler}.
     * 
     * @param rsd the {@link ReportDataHandler} whose data is captured
     */
    public void capture( ReportDataHandler rsd )
    {
        // copy column names
        List columns = rsd.getReport().getDatabaseColumns();
        // Column names come from the report's database columns, while the row width comes from the
        // row source, so the two lengths may differ.
        columnNames = new String[columns.size()];
        for( int i = 0; i < columnNames.length; i++ )
        {
            Field field = (Field)columns.get( i );
            columnNames[i] = field.getRefName();
        }

        RowSource rowsource = rsd.getOriginalRowSource();
        int rowCount = rowsource.getRowCount();
        int colCount = rowsource.getRowLength();

        // copy rows
        rows = new Object[rowCount][colCount];
        // deduplicate equal values
        HashMap<Object, Object> dedup = new HashMap<Object, Object>();
        for( int r = 0; r < rowCount; r++ )
        {
            // The row position must be set before reading columns, because getObject reads from
            // the current row.
            rowsource.setRowPosition( r );
            for( int c = 0; c < colCount; c++ )
            {
                Object value = rowsource.getObject( c );
                if( value != null )
                {
                    Object dup = dedup.get( value );
                    if( dup != null )
                    {
                        value = dup;
                    }
                    else
                    {
                        dedup.put( value, value );
                    }
                }
                rows[r][c] = value;
            }
        }

        // get flags
        filterLater = rsd.getFilterLater();
        // The flags are stored inverted, so they match the parameter order of setData in applyTo.
        sortLocally = !rsd.shouldSortOnRowSource();
        distinctRemotely = !rsd.isDistinctLocally();
    }

    /**
     * Modify a {@link ReportDataHandler} according to what was captured in this snapshot.
     * 
     * @param rsd the {@link ReportDataHandler} to modify
     * @see com.inet.report.rowsource.cache.CachedRowSource#applyTo(com.inet.report.ReportDataHandler)
     */
    @Override
    public void applyTo( ReportDataHandler rsd )
    {
        // The outer row array is copied so the handler can reorder rows without changing the
        // snapshot. The inner row arrays and column names are still shared.
        rsd.setData( columnNames, Arrays.copyOf( rows, rows.length ), sortLocally, filterLater, distinctRemotely );
    }

}
