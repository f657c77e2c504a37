// Addition to JFreeChart 1.0.19 used by the charts: an interval category dataset with the low
// (start) and high (end) values of a stock chart and, optionally, the open and close values.
package com.inet.jfree.data.category;

import org.jfree.data.DataUtilities;
import org.jfree.data.category.DefaultIntervalCategoryDataset;

/**
 * Low/high values per series and category, and open/close values for the
 * high-low-open-close style.
 */
public class StockCategoryDataset extends DefaultIntervalCategoryDataset {

    private final Number[][] opens;

    private final Number[][] closes;

    /**
     * Creates a high-low dataset.
     * @param lows the low values [series][category]
     * @param highs the high values [series][category]
     */
    public StockCategoryDataset( Number[][] lows, Number[][] highs ) {
        this( lows, highs, null, null );
    }

    /**
     * Creates a high-low-open-close dataset.
     * @param lows the low values [series][category]
     * @param highs the high values [series][category]
     * @param opens the open values, or null
     * @param closes the close values, or null
     */
    public StockCategoryDataset( Number[][] lows, Number[][] highs, Number[][] opens, Number[][] closes ) {
        super( lows, highs );
        this.opens = opens;
        this.closes = closes;
    }

    /**
     * Creates a high-low-open-close dataset with keys.
     * @param seriesKeys the series keys
     * @param categoryKeys the category keys
     * @param lows the low values [series][category]
     * @param highs the high values [series][category]
     * @param closes the close values [series][category]
     * @param opens the open values [series][category]
     */
    public StockCategoryDataset( Comparable[] seriesKeys, Comparable[] categoryKeys, double[][] lows, double[][] highs, double[][] closes,
                                 double[][] opens ) {
        super( seriesKeys, categoryKeys, DataUtilities.createNumberArray2D( lows ), DataUtilities.createNumberArray2D( highs ) );
        this.opens = DataUtilities.createNumberArray2D( opens );
        this.closes = DataUtilities.createNumberArray2D( closes );
    }

    /**
     * Returns whether the dataset holds open and close values.
     * @return true if open and close values are present
     */
    public boolean hasOpenClose() {
        return opens != null && closes != null;
    }

    /**
     * Returns the open value.
     * @param series the series index
     * @param category the category index
     * @return the value or null
     */
    public Number getOpenValue( int series, int category ) {
        return value( opens, series, category );
    }

    /**
     * Returns the close value.
     * @param series the series index
     * @param category the category index
     * @return the value or null
     */
    public Number getCloseValue( int series, int category ) {
        return value( closes, series, category );
    }

    private static Number value( Number[][] data, int series, int category ) {
        if( data == null || series >= data.length || data[series] == null || category >= data[series].length ) {
            return null;
        }
        return data[series][category];
    }
}
