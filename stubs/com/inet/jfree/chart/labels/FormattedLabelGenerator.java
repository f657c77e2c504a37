// Addition to JFreeChart 1.0.19 used by the charts: category item labels whose value ({2}) is
// the plain value, the running sum over the series of a category, or either as a share of the
// category total.
package com.inet.jfree.chart.labels;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * Item label generator with plain, cumulative and percent values.
 */
public class FormattedLabelGenerator extends StandardCategoryItemLabelGenerator {

    private final boolean cumulative;

    private final boolean percent;

    private FormattedLabelGenerator( String format, NumberFormat numberFormat, boolean cumulative, boolean percent ) {
        super( format, numberFormat );
        this.cumulative = cumulative;
        this.percent = percent;
    }

    /**
     * @param format the message format
     * @param numberFormat the value format
     * @return a generator for plain values
     */
    public static FormattedLabelGenerator getInstance( String format, NumberFormat numberFormat ) {
        return new FormattedLabelGenerator( format, numberFormat, false, false );
    }

    /**
     * @param format the message format
     * @param numberFormat the value format
     * @return a generator for the value as a share of the category total
     */
    public static FormattedLabelGenerator getPercentInstance( String format, NumberFormat numberFormat ) {
        return new FormattedLabelGenerator( format, numberFormat, false, true );
    }

    /**
     * @param format the message format
     * @param numberFormat the value format
     * @return a generator for the running sum over the series
     */
    public static FormattedLabelGenerator getCumulativeInstance( String format, NumberFormat numberFormat ) {
        return new FormattedLabelGenerator( format, numberFormat, true, false );
    }

    /**
     * @param format the message format
     * @param numberFormat the value format
     * @return a generator for the running sum as a share of the category total
     */
    public static FormattedLabelGenerator getPercentCumulativeInstance( String format, NumberFormat numberFormat ) {
        return new FormattedLabelGenerator( format, numberFormat, true, true );
    }

    @Override
    protected Object[] createItemArray( CategoryDataset dataset, int row, int column ) {
        Object[] result = super.createItemArray( dataset, row, column );
        Number value = dataset.getValue( row, column );
        if( value == null || ( !cumulative && !percent ) ) {
            return result;
        }
        double v = 0;
        double total = 0;
        for( int r = 0; r < dataset.getRowCount(); r++ ) {
            Number n = dataset.getValue( r, column );
            if( n != null ) {
                total += n.doubleValue();
                if( r <= row ) {
                    v += n.doubleValue();
                }
            }
        }
        if( !cumulative ) {
            v = value.doubleValue();
        }
        if( percent ) {
            v = total == 0 ? 0 : v / total;
        }
        result[2] = getNumberFormat().format( v );
        return result;
    }
}
