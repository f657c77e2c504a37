// Addition to JFreeChart 1.0.19 used by the charts: a category dataset whose values the line
// renderer of the charts draws stacked (running sums over the rows), optionally as part of the
// column total.
package com.inet.jfree.data.category;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

import com.inet.jfree.data.general.DatasetItemLabels;

/**
 * Category dataset of stacked and percent line charts: it holds the values of the rows, read as they are, and
 * gives their stacked view for drawing.
 */
public class StackedCategoryDataset extends InetCategoryDataset {

    private final boolean percent;

    /**
     * The stacked values, computed when needed.
     */
    private transient DefaultCategoryDataset stacked;

    /**
     * @param percent true to present each stacked value as a fraction of the column total
     */
    public StackedCategoryDataset( boolean percent ) {
        this.percent = percent;
    }

    /**
     * Returns whether the values are fractions of the column total.
     * @return true for percent stacking
     */
    public boolean isPercent() {
        return percent;
    }

    /**
     * Returns the stacked values: for each row the sum of the values of this row and the rows presented before it, for
     * percent stacking as a fraction of the column total; null where the row has no value.
     * @return the stacked values in the presented row and column order
     */
    public CategoryDataset getStackedValues() {
        if( stacked == null ) {
            DefaultCategoryDataset values = new DefaultCategoryDataset();
            for( int c = 0; c < getColumnCount(); c++ ) {
                double total = 0;
                for( int r = 0; r < getRowCount(); r++ ) {
                    Number n = getValue( r, c );
                    total += n != null ? n.doubleValue() : 0;
                }
                double sum = 0;
                for( int r = 0; r < getRowCount(); r++ ) {
                    Number n = getValue( r, c );
                    sum += n != null ? n.doubleValue() : 0;
                    Number value = n == null ? null : Double.valueOf( !percent ? sum : total == 0 ? 0 : sum / total );
                    values.addValue( value, getRowKey( r ), getColumnKey( c ) );
                }
                DatasetItemLabels.addItemLabel( values, getItemLabel( c ), c );
            }
            stacked = values;
        }
        return stacked;
    }

    @Override
    protected void fireDatasetChanged() {
        stacked = null;
        super.fireDatasetChanged();
    }
}
