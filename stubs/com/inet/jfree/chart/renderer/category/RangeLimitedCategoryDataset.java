// Addition to JFreeChart 1.0.19 used by the charts: a view of a category dataset whose values
// outside a range are either moved onto the range bounds or left out, as the line and area
// renderers of the charts draw values out of scale.
package com.inet.jfree.chart.renderer.category;

import java.util.List;

import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * Read-only view of a category dataset limited to a range.
 */
public class RangeLimitedCategoryDataset extends AbstractDataset implements CategoryDataset {

    private final CategoryDataset data;

    private final Range range;

    private final boolean clamp;

    /**
     * @param data the dataset
     * @param range the visible range
     * @param clamp true to move values onto the bounds, false to leave them out
     */
    public RangeLimitedCategoryDataset( CategoryDataset data, Range range, boolean clamp ) {
        this.data = data;
        this.range = range;
        this.clamp = clamp;
    }

    /**
     * Limits a value to a range.
     * @param value the value, may be null
     * @param range the range
     * @param clamp true to move the value onto the bounds, false to return null
     * @return the limited value
     */
    public static Number limit( Number value, Range range, boolean clamp ) {
        if( value == null || range.contains( value.doubleValue() ) ) {
            return value;
        }
        return clamp ? Double.valueOf( range.constrain( value.doubleValue() ) ) : null;
    }

    @Override
    public Number getValue( int row, int column ) {
        return limit( data.getValue( row, column ), range, clamp );
    }

    @Override
    public Number getValue( Comparable rowKey, Comparable columnKey ) {
        return limit( data.getValue( rowKey, columnKey ), range, clamp );
    }

    @Override
    public Comparable getRowKey( int row ) {
        return data.getRowKey( row );
    }

    @Override
    public int getRowIndex( Comparable key ) {
        return data.getRowIndex( key );
    }

    @Override
    public List getRowKeys() {
        return data.getRowKeys();
    }

    @Override
    public Comparable getColumnKey( int column ) {
        return data.getColumnKey( column );
    }

    @Override
    public int getColumnIndex( Comparable key ) {
        return data.getColumnIndex( key );
    }

    @Override
    public List getColumnKeys() {
        return data.getColumnKeys();
    }

    @Override
    public int getRowCount() {
        return data.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return data.getColumnCount();
    }
}
