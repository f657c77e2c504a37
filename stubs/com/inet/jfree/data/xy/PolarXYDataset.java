// Addition to JFreeChart 1.0.19 used by the charts: the dataset of a polar chart. Each series
// holds (angle, radius) items; the categories name the angles. The stacked form presents each
// radius as the running sum over the series.
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Polar data with category names for the angles.
 */
public class PolarXYDataset extends XYSeriesCollection {

    private final boolean stacked;

    private Object[] categories = new Object[0];

    /**
     * @param stacked true if the radius values are stacked over the series
     */
    public PolarXYDataset( boolean stacked ) {
        this.stacked = stacked;
    }

    /**
     * Returns whether the values are stacked.
     * @return true if stacked
     */
    public boolean isStacked() {
        return stacked;
    }

    /**
     * Sets the names of the angles.
     * @param categories the names, one per item
     */
    public void setCategories( Object[] categories ) {
        this.categories = categories == null ? new Object[0] : categories.clone();
        fireDatasetChanged();
    }

    /**
     * Returns the names of the angles.
     * @return the names
     */
    public Object[] getCategories() {
        return categories.clone();
    }

    @Override
    public double getYValue( int series, int item ) {
        if( !stacked ) {
            return super.getYValue( series, item );
        }
        double x = super.getXValue( series, item );
        double sum = 0;
        for( int s = 0; s <= series; s++ ) {
            XYSeries xy = getSeries( s );
            int i = s == series ? item : xy.indexOf( Double.valueOf( x ) );
            if( i >= 0 ) {
                Number y = xy.getY( i );
                if( y != null ) {
                    sum += y.doubleValue();
                }
            }
        }
        return sum;
    }

    @Override
    public Number getY( int series, int item ) {
        return stacked ? Double.valueOf( getYValue( series, item ) ) : super.getY( series, item );
    }
}
