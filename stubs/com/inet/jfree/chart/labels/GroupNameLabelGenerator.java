// Addition to JFreeChart 1.0.19 used by the charts: an XY item label generator whose x value
// argument ({1}) is the group name of the item when one is known.
package com.inet.jfree.chart.labels;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Labels XY items with the name of the group they stand for.
 */
public class GroupNameLabelGenerator extends StandardXYItemLabelGenerator {

    private GroupNameValuesContainer groupNameValues;

    /**
     * @param formatString the message format
     * @param xFormat the format of the x values
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator( String formatString, NumberFormat xFormat, NumberFormat yFormat ) {
        super( formatString, xFormat, yFormat );
    }

    /**
     * @param formatString the message format
     * @param xFormat the format of the x values (dates)
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator( String formatString, DateFormat xFormat, NumberFormat yFormat ) {
        super( formatString, xFormat, yFormat );
    }

    /**
     * Sets the group names.
     * @param groupNameValues the names, may be null
     */
    public void setGroupNameValues( GroupNameValuesContainer groupNameValues ) {
        this.groupNameValues = groupNameValues;
    }

    /**
     * Returns the group names.
     * @return the names, may be null
     */
    public GroupNameValuesContainer getGroupNameValues() {
        return groupNameValues;
    }

    @Override
    protected Object[] createItemArray( XYDataset dataset, int series, int item ) {
        Object[] result = super.createItemArray( dataset, series, item );
        if( groupNameValues != null ) {
            String name = groupNameValues.getName( series, item );
            if( name != null ) {
                result[1] = name;
            }
        }
        return result;
    }
}
