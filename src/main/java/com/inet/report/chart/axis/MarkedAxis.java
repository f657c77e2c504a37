package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;

/**
 * An axis with markers: lines or intervals drawn across the plot at given values.
 */
@PublicApi
public interface MarkedAxis {

    /**
     * Adds a marker.
     *
     * @param marker the marker
     */
    void addMarker( AbstractMarker marker );

    /**
     * Returns a marker.
     *
     * @param index the index
     * @return the marker
     */
    AbstractMarker getMarker( int index );

    /**
     * Removes a marker.
     *
     * @param index the index
     */
    void removeMarker( int index );

    /**
     * @return the number of markers
     */
    int getMarkersCount();
}
