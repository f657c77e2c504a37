package com.inet.report.chart.plot;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.category.CategoryDataset;
import com.inet.jfree.data.general.DatasetItemLabels;

import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * Label generator for category charts whose third format argument is the dataset's item label for
 * the category, not a formatted value.
 */
public class CategoryItemLabelFormatter extends StandardCategoryItemLabelGenerator
{
    public CategoryItemLabelFormatter( String formatString, NumberFormat numberFormat, NumberFormat percentFormat )
    {
        super( formatString, numberFormat, percentFormat );
    }

    protected String generateLabelString( CategoryDataset dataset, int series, int category )
    {
        if( dataset == null )
        {
            throw new IllegalArgumentException( "Null 'dataset' argument." );
        }
        Object result = null;
        // Slot 0 holds the series key and slot 1 the category key, so the label format can use
        // {0}, {1} and {2}.
        Object[] items = createItemArray( dataset, series, category );
        // The result of MessageFormat.format is always a String, so the cast below cannot fail.
        result = MessageFormat.format( getLabelFormat(), items );
        return (String)result;
    }

    /**
     * Creates the array of items that can be passed to the <code>MessageFormat</code> class for creating labels.
     *
     * @param dataset the dataset (<code>null</code> not permitted).
     * @param series the series (zero-based index).
     * @param category the category (zero-based index).
     * @return The items (never <code>null</code>).
     */
    protected Object[] createItemArray( CategoryDataset dataset, int series, int category )
    {
        // Four slots are allocated but slot 3 is never filled, so a {3} in the format prints
        // "null".
        Object[] result = new Object[4];
        result[0] = dataset.getRowKey( series ).toString();
        result[1] = dataset.getColumnKey( category ).toString();
        // The label is looked up by category only, so every series shares it.
        result[2] = DatasetItemLabels.getItemLabel( dataset, category );
        return result;
    }
}
