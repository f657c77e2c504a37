package com.inet.report.rowsource;

/**
 * Base of the objects that read the rows of a report through a row source they hold. Positions are 1 based: position
 * 1 is the first row of the row source.
 */
public abstract class RowSourceReader
{
    /**
     * Transient, so Java serialization does not write the row source with the reader.
     */
    private transient RowSource rowSource;

    /**
     * Returns the row source.
     *
     * @return the row source or null
     */
    public RowSource getRowSource()
    {
        return rowSource;
    }

    /**
     * Sets the row source.
     *
     * @param rowSource the row source
     */
    public void setRowSource( RowSource rowSource )
    {
        this.rowSource = rowSource;
    }

    /**
     * Returns the current position, 1 based; 0 if there is no row source or it is before the first row.
     *
     * @return the position
     */
    public int getRowPosition()
    {
        // The row source counts from 0, the reader from 1; e.g. row source position 0 reads as 1,
        // and -1 reads as 0.
        return rowSource == null ? 0 : rowSource.getRowPosition() + 1;
    }

    /**
     * Sets the current position.
     *
     * @param row the position, 1 based; 0 for before the first row
     */
    public void setRowPosition( int row )
    {
        if( rowSource != null ) {
            // The reverse conversion: position 1 sets the row source to 0. Without a row source
            // the call does nothing.
            rowSource.setRowPosition( row - 1 );
        }
    }

    /**
     * Returns the number of rows.
     *
     * @return the count
     */
    public int getRowCount()
    {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    /**
     * Returns a value of the current row.
     *
     * @param column the column, 0 based
     * @return the value
     */
    public Object getObject( int column )
    {
        return rowSource == null ? null : rowSource.getObject( column );
    }
}
