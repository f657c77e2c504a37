package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The position of an axis: at the minimum of the crossing axis (left or bottom), at its maximum
 * (right or top), or not shown.
 */
@PublicApi
public class AxisPosition implements Serializable {

    /** The axis is at the minimum of the crossing axis. */
    public static final AxisPosition ON_MIN = new AxisPosition( "AxisPosition.ON_MIN" );

    /** The axis is at the maximum of the crossing axis. */
    public static final AxisPosition ON_MAX = new AxisPosition( "AxisPosition.ON_MAX" );

    /** The axis is not shown. */
    public static final AxisPosition NONE = new AxisPosition( "AxisPosition.NONE" );

    /**
     * forName and readResolve search only this array. A new constant must be added here, or it can
     * neither be read back nor deserialized.
     */
    private static final AxisPosition[] ALL = { ON_MIN, ON_MAX, NONE };

    private final String name;

    private AxisPosition( String name ) {
        this.name = name;
    }

    /**
     * Returns the position with the given name.
     *
     * @param name the name, e.g. "AxisPosition.ON_MIN"
     * @return the position or null if unknown
     */
    public static AxisPosition forName( String name ) {
        for( AxisPosition p : ALL ) {
            if( p.name.equals( name ) ) {
                return p;
            }
        }
        // Also reached for a null name, because no name equals null.
        return null;
    }

    @Override
    public String toString() {
        // This name is the form written to chart files and accepted by forName.
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof AxisPosition && name.equals( obj.toString() );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Deserialization maps the copy back to the shared constant, so == comparisons with ON_MIN,
     * ON_MAX and NONE still hold.
     */
    private Object readResolve() throws ObjectStreamException {
        return forName( name );
    }
}
