package com.inet.report.rowsource;

/**
 * Delegating the data from the next ReportRequest.
 *
 */
public abstract class DelegatingRowSource implements ReportRequest {

    /** The row source to delegate to. */
    private transient RowSource rowSource;

    /**
     * Delegates to the rowSource.
     */
    public Object getObject( int columnIndex ) {
        return rowSource.getObject( columnIndex );
    }

    /**
     * To start with the correct position in the rowSource, this method increase the rowNumber by 1,<br>
     * e.g. the rowSource starts with 0, but the returned first row has the index 1
     *
     * @return And returns the row position of the rowSource
     */
    @Override
    public int getRowPosition() {
        if( rowSource == null ) {
            return 0;
        }
        // Shifts the 0-based position of the wrapped source to 1-based, e.g. 0 becomes 1; an
        // unpositioned source (-1) gives 0.
        int i = rowSource.getRowPosition() + 1;
        // When the wrapped source reports -1 but is past its end, 1 is returned instead of 0 so
        // callers still see a valid row.
        if( i < 1 && rowSource.isLast() ) {
            return 1;
        }
        return i;
    }

    /**
     * Delegates to the rowSource.
     */
    @Override
    public int getRowCount() {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    /**
     * Set the next {@link ReportRequest} to pass the data further.
     */
    @Override
    public void setRowSource( RowSource rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * @return the row source
     */
    @Override
    public RowSource getRowSource() {
        return rowSource;
    }

    /**
     * Delegates to the rowSource.<br>
     * To start with the correct position in the rowSource, this method decrease the param, because in the rowSource the
     * index starts at 0.<br>
     */
    @Override
    public void setRowPosition( int rowPosition ) {
        if( rowSource != null ) {
            // Inverse of getRowPosition: the 1-based value passed in becomes 0-based, e.g. 1
            // becomes 0.
            rowSource.setRowPosition( rowPosition - 1 );
        }
    }
}
