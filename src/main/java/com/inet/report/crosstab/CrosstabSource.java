package com.inet.report.crosstab;

import com.inet.report.ChartUtils;
import com.inet.report.CrossTab;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.rowsource.RowSource;

import javax.annotation.Nonnull;

/**
 * The rows of a cross tab: one row for each pair of a row group and a column group of the cross tab, the totals
 * included, with the summary values of the pair. Each row refers to a record of the report data that lies in the
 * pair, so the fields of the report give the values of that pair while the row is current.
 */
public class CrosstabSource implements RowSource {

    /**
     * The first and the last row of the report data that the cross tab summarizes, both inclusive.
     */
    private final int[] range;

    /**
     * The records of the report data, null until the cross tab has been computed.
     */
    private RowSource data;

    /**
     * The record of the report data for each row, -1 if the data has no record for it.
     */
    private int[] records = new int[0];

    /**
     * The summary values of each row, one for each summary field of the cross tab.
     */
    private Object[][] values = new Object[0][];

    /**
     * The change marks: 1 at the first row of a row group, 0 else.
     */
    private byte[] marks = new byte[0];

    /**
     * The current row, -1 before the first.
     */
    private int position = -1;

    /**
     * Creates the source for the cross tab of the state. The rows of the report data that the cross tab covers are
     * taken from the current position of the report: all rows, or the rows of the current group if the cross tab
     * lies in a group section.
     *
     * @param state the state of the cross tab
     */
    public CrosstabSource( @Nonnull CrossTabState state ) {
        CrossTab crossTab = state.getCrossTab();
        range = ChartUtils.getRowRange( crossTab );
    }

    /**
     * @return the first row of the report data that the cross tab covers, 0 based
     */
    int getFirstRow() {
        return range[0];
    }

    /**
     * @return the last row of the report data that the cross tab covers, inclusive
     */
    int getLastRow() {
        return range[1];
    }

    /**
     * Sets the rows of the cross tab.
     *
     * @param data the records of the report data
     * @param records the record for each row, -1 for none
     * @param values the summary values for each row
     * @param columnCount the count of column groups; each run of this many rows belongs to one row group
     */
    void setRows( @Nonnull RowSource data, int[] records, Object[][] values, int columnCount ) {
        this.data = data;
        this.records = records;
        this.values = values;
        marks = new byte[records.length];
        // columnCount must be at least 1: with 0 the loop never ends once there are rows. With 3
        // row groups of 4 column groups, the 12 rows are marked at 0, 4 and 8.
        for( int i = 0; i < marks.length; i += columnCount ) {
            marks[i] = 1;
        }
        position = -1;
    }

    /**
     * Returns a summary value of the current row.
     *
     * @param summaryIndex the index of the summary field in the cross tab
     * @return the value
     */
    Object getSummaryValue( int summaryIndex ) {
        if( position < 0 || position >= values.length ) {
            return null;
        }
        Object[] rowValues = values[position];
        // A summary index beyond the row's values gives null instead of failing.
        return summaryIndex < rowValues.length ? rowValues[summaryIndex] : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst() {
        return position < 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast() {
        // True only after next has moved past the last row, not while the last row is current.
        return position >= records.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() {
        setRowPosition( position + 1 );
        return position < records.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous() {
        setRowPosition( position - 1 );
        return position >= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void last() {
        // With no rows this sets the position to -1.
        setRowPosition( records.length - 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowPosition( int r ) {
        // Clamps to -1 (before the first row) through records.length (after the last row). With 5
        // rows, 9 gives 5 and -3 gives -1.
        position = Math.max( -1, Math.min( r, records.length ) );
        // A row without a record leaves the report data on its previous record. getObject returns
        // null for such a row, so the stale record is never read.
        if( position >= 0 && position < records.length && records[position] >= 0 ) {
            data.setRowPosition( records[position] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowPosition() {
        // Past the last row the position is reported as -1, as before the first row.
        return position < records.length ? position : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        return records.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength() {
        return data == null ? 0 : data.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int column ) {
        if( position < 0 || position >= records.length || records[position] < 0 ) {
            return null;
        }
        return data.getObject( column );
    }

    /**
     * The rows are in the order of the cross tab already; the position is set before the first row.
     *
     * @return true if the cross tab has no rows
     */
    @Override
    public boolean sort() {
        setRowPosition( -1 );
        return records.length == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] removedRecords ) {
        boolean[] removed = new boolean[records.length];
        int count = records.length;
        for( int r : removedRecords ) {
            // Indexes out of range and duplicates are ignored, so count matches the rows that are
            // really kept.
            if( r >= 0 && r < removed.length && !removed[r] ) {
                removed[r] = true;
                count--;
            }
        }
        int[] newRecords = new int[count];
        Object[][] newValues = new Object[count][];
        byte[] newMarks = new byte[count];
        int n = 0;
        byte mark = 0;
        for( int i = 0; i < records.length; i++ ) {
            // The mark of a removed row passes to the next kept row, so a row group keeps its
            // start. Marks 1,0,0,1 with row 0 removed become 1,0,1. A mark on removed trailing
            // rows is lost.
            mark |= marks[i];
            if( !removed[i] ) {
                newRecords[n] = records[i];
                newValues[n] = values[i];
                newMarks[n] = mark;
                mark = 0;
                n++;
            }
        }
        records = newRecords;
        values = newValues;
        marks = newMarks;
        // Row indexes have shifted, so the old position no longer points to the same row.
        setRowPosition( -1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getGroupChangeMarksElement( int index ) {
        return marks[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupChangeMarksLength() {
        return marks.length;
    }

    /**
     * The rows are grouped and sorted when the cross tab is computed; the position is set before the first row.
     */
    @Override
    public void handleSortedData() {
        setRowPosition( -1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getRequiredColumns() {
        return data == null ? null : data.getRequiredColumns();
    }

    /**
     * Drops the rows. The report data stays open, the report still reads it.
     */
    @Override
    public void close() {
        records = new int[0];
        values = new Object[0][];
        marks = new byte[0];
        // With no records, setRowPosition never reaches data, so the null data is not dereferenced
        // after close.
        data = null;
        position = -1;
    }
}
