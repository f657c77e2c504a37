package com.inet.report.chart.plot;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import com.inet.jfree.data.general.DatasetItemLabels;
import org.jfree.data.xy.XYDataset;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * A StandardXYItemLabelGenerator that puts the item label of the dataset in place of the third format argument.
 */
public class XYItemLabelGenerator2 extends StandardXYItemLabelGenerator
{
    /**
     * The no-argument constructor leaves the format choice entirely to the
     * StandardXYItemLabelGenerator defaults.
     */
    public XYItemLabelGenerator2()
    {

    }

    /**
     * Creates a new item label generator.
     *
     * @param formatString the format string (<code>null</code> not permitted).
     * @param xFormat the format object for the x values (<code>null</code> not permitted).
     * @param yFormat the format object for the y values (<code>null</code> not permitted).
     */
    public XYItemLabelGenerator2( String formatString, NumberFormat xFormat, NumberFormat yFormat )
    {
        super( formatString, xFormat, yFormat );
    }

    /**
     * Creates a new item label generator.
     *
     * @param formatString the format string (<code>null</code> not permitted).
     * @param xFormat the format object for the x values (<code>null</code> not permitted).
     * @param yFormat the format object for the y values (<code>null</code> not permitted).
     */
    public XYItemLabelGenerator2( String formatString, DateFormat xFormat, NumberFormat yFormat )
    {
        super( formatString, xFormat, yFormat );
    }

    /**
     * Generates an item label for the specified item, with the item label of the dataset as third format argument.
     *
     * @param dataset the dataset (<code>null</code> not permitted).
     * @param series the series (zero-based index).
     * @param item the item (zero-based index).
     * @return The label.
     */
    public String generateLabelString( XYDataset dataset, int series, int item )
    {
        if( dataset == null )
        {
            throw new IllegalArgumentException( "Null 'dataset' argument." );
        }
        Object result = null;
        // The parent fills the series name and the formatted x and y values. Only the y value in
        // slot 2 is replaced, so {0} and {1} keep their standard meaning.
        Object[] items = super.createItemArray( dataset, series, item );
        // The same item label is used for every series at that index.
        items[2] = DatasetItemLabels.getItemLabel( dataset, item );
        // The format string from the constructor decides which of the arguments appear in the
        // label.
        result = MessageFormat.format( getFormatString(), items );
        return (String)result;
    }
}
