// Addition to JFreeChart 1.0.19 used by the charts: a copy of a time series in which every
// regular period between the first and the last item is present; a missing period gets the
// value 0, so an additive summary draws as a histogram over time.
package com.inet.jfree.data.time;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * A time series without gaps.
 */
public class HistogramTimeSeries extends TimeSeries {

    /**
     * Copies the series and fills the missing periods with zero. The group names of the items
     * move with their items, so the map keeps naming the same values.
     * @param series the original series
     * @param groupNames the group names of the items by item index; updated in place, may be null
     */
    public HistogramTimeSeries( TimeSeries series, HashMap<Integer, String> groupNames ) {
        super( series.getKey() );
        setDescription( series.getDescription() );
        setDomainDescription( series.getDomainDescription() );
        setRangeDescription( series.getRangeDescription() );
        Map<Integer, String> moved = new HashMap<Integer, String>();
        RegularTimePeriod expected = null;
        for( int i = 0; i < series.getItemCount(); i++ ) {
            TimeSeriesDataItem item = series.getDataItem( i );
            RegularTimePeriod period = item.getPeriod();
            if( expected != null ) {
                while( expected != null && expected.compareTo( period ) < 0 ) {
                    add( expected, Double.valueOf( 0 ), false );
                    expected = expected.next();
                }
            }
            if( groupNames != null && groupNames.containsKey( Integer.valueOf( i ) ) ) {
                moved.put( Integer.valueOf( getItemCount() ), groupNames.get( Integer.valueOf( i ) ) );
            }
            addOrUpdate( period, item.getValue() );
            expected = period.next();
        }
        if( groupNames != null ) {
            groupNames.clear();
            groupNames.putAll( moved );
        }
    }
}
