// Addition to JFreeChart 1.0.19 used by the charts: the group names of the data items, by
// series and item index, which the group-name label generators print.
package com.inet.jfree.chart.labels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group names of the items of each series.
 */
public class GroupNameValuesContainer {

    private final List<HashMap<Integer, String>> series = new ArrayList<HashMap<Integer, String>>();

    /**
     * Sets the group name of an item.
     * @param seriesIndex the series index
     * @param item the item index
     * @param name the group name
     */
    public void add( int seriesIndex, int item, String name ) {
        getSeries( seriesIndex ).put( Integer.valueOf( item ), name );
    }

    /**
     * Appends the group names of a further series.
     * @param names the names by item index
     */
    public void addSeries( HashMap<Integer, String> names ) {
        series.add( names == null ? new HashMap<Integer, String>() : names );
    }

    /**
     * Returns the names of a series, created if not present.
     * @param seriesIndex the series index
     * @return the names by item index
     */
    public HashMap<Integer, String> getSeries( int seriesIndex ) {
        while( series.size() <= seriesIndex ) {
            series.add( new HashMap<Integer, String>() );
        }
        return series.get( seriesIndex );
    }

    /**
     * Returns the group name of an item.
     * @param seriesIndex the series index
     * @param item the item index
     * @return the name or null
     */
    public String getName( int seriesIndex, int item ) {
        if( seriesIndex < 0 || seriesIndex >= series.size() ) {
            return null;
        }
        return series.get( seriesIndex ).get( Integer.valueOf( item ) );
    }

    /**
     * Returns the number of series.
     * @return the count
     */
    public int getSeriesCount() {
        return series.size();
    }
}
