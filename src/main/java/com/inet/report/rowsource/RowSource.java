package com.inet.report.rowsource;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

/**
 * Sorted and grouped data.
 *
 */
@InternalApi
public interface RowSource {

    /**
     * Tests if this row is before the first.
     *
     * @return true if the row position has been moved to a position before the
     *         first row in the ResultSet.
     */
    public boolean isFirst();

    /**
     * Tests if this row is after the last.
     *
     * @return true if the row position has been moved to a position after the
     *         last row in the ResultSet.
     */
    public boolean isLast();

    /**
     * Moves the cursor down one row from its current position. A
     * RowSet cursor is initially positioned before the first row:
     * the first call to the method next makes the first row the
     * current row; the second call makes the second row the
     * current row, and so on.
     *
     *
     * <I>Note</I>: Moves the cursor forward one row. Returns true
     * if the cursor is now positioned on a row and false if the
     * cursor is positioned after the last row.</p>
     */
    public boolean next();

    /**
     * Moves the cursor back one row. Returns true if the cursor is now positioned on a row
     * and false if the cursor is positioned before the first row.
     */
    public boolean previous();

    /** Move to the last entry. */
    public void last();

    /**
     * Moves the cursor to the given row position of the ResultSet object.
     * <p>
     * If the row number is positive, the cursor moves to the given row
     * number with respect to the beginning of the ResultSet object. The
     * first row is row 0, the second is row 1, and so on.
     */
    public void setRowPosition( int r );

    /**
     * Retrieves the current row as the record number. It can either returns a 0
     * for {@link DelegatingRowSource} or a value >=0 for {@link GroupedRowSource}.
     *
     * @return Returns <ul>
     * <li>0 for {@link DelegatingRowSource}
     * <li>> 0 for the row pointer for {@link GroupedRowSource}
     * <li>-1 if both the cursor is positioned before the first row or after the last row.
     * </ul>
     */
    public int getRowPosition();

    /**
     * Return the number of elements at this ResultSet (DelegatingRowSource)
     * or after filtering, grouping and sorting (ArrayRowSource)
     */
    public int getRowCount();

    /**
     * Returns the element count for a record in the interface
     */
    public int getRowLength();

    /**
     * @return the data of a cell
     * @param column index starting with 0 ({@link ReportRequest#getRequiredColumns()})
     */
    public Object getObject( int column );

    /**
     * <p>Method to refresh JDBC ResultSet.</p>
     * <p>The current process is not thread safe - see the implementation
     *  <p>Procedure:
     * <ul>
     * <li> filtering the data</li>
     * <li> creating group tree </li>
     * <li> sort the data
     * <li> groupMarks the data
     * </ul>
     *
     * @return If data is empty
     * @throws ReportException
     */
    public boolean sort() throws ReportException;

    /**
     * Remove the `removedRecords` from the `data`
     *
     * @param removedRecords the removed rows
     */
    public void removeRows( int[] removedRecords );

    /**
     * Return the change mark for this operator to group-break detection
     *
     * @param index
     *            The mark index
     * @return The mark value
     */
    public byte getGroupChangeMarksElement( int index );

    /**
     * Return the length of the groupChangeMarks Means the data size
     *
     * @return The mark value
     */
    public int getGroupChangeMarksLength();

    /**
     * Computes the datas (sorting and grouping).
     *
     * @throws ReportException
     * @throws EngineStoppedException if engine was stopped
     */
    public void handleSortedData() throws ReportException;

    /**
     * @return the required columns
     */
    public DatabaseFieldList getRequiredColumns();

    /**
     * Calling this method frees all resources.
     */
    public void close();
}
