/*
 * Produces the text label for one item of an XY dataset: the superclass builds the MessageFormat
 * argument array, slot 2 is replaced by the dataset's item label, and the array is formatted with
 * the superclass format string.
 */
package com.inet.report.chart.plot;

import com.inet.jfree.chart.labels.GroupNameLabelGenerator;
import com.inet.jfree.data.general.DatasetItemLabels;
import org.jfree.data.xy.XYDataset;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;

public class GroupNameItemLabelGenerator extends GroupNameLabelGenerator
{
    /**
     * The two constructors differ only in whether a NumberFormat or a DateFormat is handed to the
     * superclass.
     */
    public GroupNameItemLabelGenerator( String formatString, NumberFormat format, NumberFormat percentFormat )
    {
        super( formatString, format, percentFormat );
    }

    public GroupNameItemLabelGenerator( String formatString, DateFormat format, NumberFormat percentFormat )
    {
        super( formatString, format, percentFormat );
    }

    public String generateLabelString( XYDataset dataset, int series, int item )
    {
        if( dataset == null )
        {
            throw new IllegalArgumentException( "Null 'dataset' argument." );
        }
        Object result = null;
        // The superclass array must have at least three slots; its old value at index 2 is
        // discarded.
        Object[] items = super.createItemArray( dataset, series, item );
        // The label depends on the item index only, not on the series.
        items[2] = DatasetItemLabels.getItemLabel( dataset, item );
        result = MessageFormat.format( getFormatString(), items );
        return (String)result;
    }
}
