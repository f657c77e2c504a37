// Addition to JFreeChart 1.0.19 used by the charts: a category dataset that can present its
// rows and columns in reverse order and holds item labels.
package com.inet.jfree.data.category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

import com.inet.jfree.data.general.DatasetItemLabels;

/**
 * A {@link DefaultCategoryDataset} whose row and column order can be inverted for display.
 */
public class InetCategoryDataset extends DefaultCategoryDataset {

    private boolean invertedRows;

    private boolean invertedColumns;

    private Comparator<Object> rowComparator;

    /**
     * The stored row of each sorted row, computed when needed.
     */
    private transient int[] rowOrder;

    /**
     * Sets whether the rows are presented in reverse order.
     * @param inverted true for reverse order
     */
    public void setInvertedRows( boolean inverted ) {
        if( invertedRows != inverted ) {
            invertedRows = inverted;
            fireDatasetChanged();
        }
    }

    /**
     * Sets whether the columns are presented in reverse order.
     * @param inverted true for reverse order
     */
    public void setInvertedColumns( boolean inverted ) {
        if( invertedColumns != inverted ) {
            invertedColumns = inverted;
            fireDatasetChanged();
        }
    }

    /**
     * Sets the order in which the rows are presented.
     * @param comparator compares the row keys, null for the order of adding
     */
    public void setRowComparator( Comparator<Object> comparator ) {
        rowComparator = comparator;
        fireDatasetChanged();
    }

    /**
     * Maps a presented row index to the stored one.
     * @param row the presented row
     * @return the stored row
     */
    protected int row( int row ) {
        int r = invertedRows ? super.getRowCount() - 1 - row : row;
        if( rowComparator == null ) {
            return r;
        }
        if( rowOrder == null || rowOrder.length != super.getRowCount() ) {
            List<Comparable> keys = new ArrayList<Comparable>( super.getRowKeys() );
            List<Comparable> sorted = new ArrayList<Comparable>( keys );
            sorted.sort( rowComparator );
            int[] order = new int[sorted.size()];
            for( int i = 0; i < order.length; i++ ) {
                order[i] = keys.indexOf( sorted.get( i ) );
            }
            rowOrder = order;
        }
        return rowOrder[r];
    }

    @Override
    protected void fireDatasetChanged() {
        rowOrder = null;
        super.fireDatasetChanged();
    }

    /**
     * Maps a stored row index to the presented one.
     * @param row the stored row
     * @return the presented row
     */
    private int presentedRow( int row ) {
        for( int i = 0; i < super.getRowCount(); i++ ) {
            if( row( i ) == row ) {
                return i;
            }
        }
        return row;
    }

    /**
     * Maps a presented column index to the stored one.
     * @param column the presented column
     * @return the stored column
     */
    protected int column( int column ) {
        return invertedColumns ? super.getColumnCount() - 1 - column : column;
    }

    /**
     * Returns the stored value.
     * @param row the stored row
     * @param column the stored column
     * @return the value
     */
    protected Number getRawValue( int row, int column ) {
        return super.getValue( row, column );
    }

    @Override
    public Number getValue( int row, int column ) {
        return getRawValue( row( row ), column( column ) );
    }

    @Override
    public Number getValue( Comparable rowKey, Comparable columnKey ) {
        int r = super.getRowIndex( rowKey );
        int c = super.getColumnIndex( columnKey );
        if( r < 0 || c < 0 ) {
            return super.getValue( rowKey, columnKey );
        }
        return getRawValue( r, c );
    }

    @Override
    public Comparable getRowKey( int row ) {
        return super.getRowKey( row( row ) );
    }

    @Override
    public Comparable getColumnKey( int column ) {
        return super.getColumnKey( column( column ) );
    }

    @Override
    public int getRowIndex( Comparable key ) {
        int r = super.getRowIndex( key );
        return r < 0 ? r : presentedRow( r );
    }

    @Override
    public int getColumnIndex( Comparable key ) {
        int c = super.getColumnIndex( key );
        return c < 0 ? c : column( c );
    }

    @Override
    public List getRowKeys() {
        List keys = new ArrayList();
        for( int i = 0; i < super.getRowCount(); i++ ) {
            keys.add( super.getRowKey( row( i ) ) );
        }
        return keys;
    }

    @Override
    public List getColumnKeys() {
        List keys = new ArrayList( super.getColumnKeys() );
        if( invertedColumns ) {
            Collections.reverse( keys );
        }
        return keys;
    }

    /**
     * Appends the label of the next category.
     * @param label the label
     */
    public void addItemLabel( String label ) {
        DatasetItemLabels.addItemLabel( this, label );
    }

    /**
     * Returns the label of a category as presented.
     * @param column the presented column
     * @return the label
     */
    public String getItemLabel( int column ) {
        return DatasetItemLabels.getStoredItemLabel( this, column( column ) );
    }
}
