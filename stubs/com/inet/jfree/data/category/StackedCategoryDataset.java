// Addition to JFreeChart 1.0.19 used by the charts: a category dataset that presents the values
// of each column stacked (running sums over the rows), optionally as part of the column total.
package com.inet.jfree.data.category;

/**
 * Stacked view of a category dataset, used by stacked and percent line charts.
 */
public class StackedCategoryDataset extends InetCategoryDataset {

    private final boolean percent;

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

    @Override
    protected Number getRawValue( int row, int column ) {
        if( super.getRawValue( row, column ) == null ) {
            return null;
        }
        double sum = 0;
        for( int r = 0; r <= row; r++ ) {
            Number n = super.getRawValue( r, column );
            if( n != null ) {
                sum += n.doubleValue();
            }
        }
        if( percent ) {
            double total = 0;
            for( int r = 0; r < getRowCount(); r++ ) {
                Number n = super.getRawValue( r, column );
                if( n != null ) {
                    total += n.doubleValue();
                }
            }
            return Double.valueOf( total == 0 ? 0 : sum / total );
        }
        return Double.valueOf( sum );
    }
}
