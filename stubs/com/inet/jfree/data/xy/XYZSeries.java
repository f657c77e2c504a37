// Addition to JFreeChart 1.0.19 used by the charts: an XY series whose items carry a z value
// (the bubble size).
package com.inet.jfree.data.xy;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A series of (x, y, z) items. The items keep the order in which they are added.
 */
public class XYZSeries extends XYSeries {

    private final List<Number> zValues = new ArrayList<Number>();

    /**
     * @param key the series key
     */
    public XYZSeries( Comparable key ) {
        super( key, false, true );
    }

    /**
     * Adds an item.
     * @param x the x value
     * @param y the y value
     * @param z the z value
     */
    public void add( double x, double y, double z ) {
        add( Double.valueOf( x ), Double.valueOf( y ), Double.valueOf( z ) );
    }

    /**
     * Adds an item.
     * @param x the x value
     * @param y the y value
     * @param z the z value
     */
    public void add( Number x, Number y, Number z ) {
        zValues.add( z );
        super.add( new XYDataItem( x, y ), true );
    }

    @Override
    public void add( XYDataItem item, boolean notify ) {
        if( zValues.size() < getItemCount() + 1 ) {
            zValues.add( null );
        }
        super.add( item, notify );
    }

    /**
     * Returns the z value of an item.
     * @param item the item index
     * @return the z value, may be null
     */
    public Number getZValue( int item ) {
        return item < zValues.size() ? zValues.get( item ) : null;
    }
}
