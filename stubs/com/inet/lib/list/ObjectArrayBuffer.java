// Small working replacement for the utility library's ObjectArrayBuffer: a ring buffer of rows numbered from 1.
package com.inet.lib.list;

/**
 * A ring buffer of a fixed capacity that holds the last added rows. The rows are numbered from 1 in
 * the order they were added; when the buffer is full the oldest row is dropped.
 */
public class ObjectArrayBuffer {

    private final Object[][] rows;

    private int              lastRow;

    /**
     * Creates the buffer.
     * @param capacity the count of rows it holds
     */
    public ObjectArrayBuffer( int capacity ) {
        rows = new Object[Math.max( capacity, 1 )][];
    }

    /**
     * Appends a row; if the buffer is full the oldest row is dropped.
     * @param row the row
     */
    public void addElement( Object[] row ) {
        lastRow++;
        rows[lastRow % rows.length] = row;
    }

    /**
     * Returns a row by its number.
     * @param rowNumber the number of the row, from {@link #getFirstRow()} to {@link #getLastRow()}
     * @return the row
     */
    public Object[] elementAt( int rowNumber ) {
        if( rowNumber < getFirstRow() || rowNumber > lastRow ) {
            throw new ArrayIndexOutOfBoundsException( "Row " + rowNumber + " is not in the buffer (" + getFirstRow() + ".." + lastRow + ")" );
        }
        return rows[rowNumber % rows.length];
    }

    /**
     * Returns the number of the oldest row still in the buffer.
     * @return the first row number, 1 at the start
     */
    public int getFirstRow() {
        return Math.max( 1, lastRow - rows.length + 1 );
    }

    /**
     * Returns the number of the last added row.
     * @return the last row number, 0 if nothing was added
     */
    public int getLastRow() {
        return lastRow;
    }

    /**
     * Returns the capacity of the buffer.
     * @return the count of rows it holds
     */
    public int size() {
        return rows.length;
    }
}
