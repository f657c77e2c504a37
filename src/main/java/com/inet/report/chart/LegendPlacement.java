package com.inet.report.chart;

import com.inet.annotations.PublicApi;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The place of the legend of a chart.
 */
@PublicApi
public class LegendPlacement implements Serializable {

    /** The legend is below the plot. */
    public static final LegendPlacement BOTTOM = new LegendPlacement( "LegendPlacement.BOTTOM" );

    /** The legend is left of the plot. */
    public static final LegendPlacement LEFT = new LegendPlacement( "LegendPlacement.LEFT" );

    /** The legend is right of the plot. */
    public static final LegendPlacement RIGHT = new LegendPlacement( "LegendPlacement.RIGHT" );

    /** The chart has no legend. */
    public static final LegendPlacement NONE = new LegendPlacement( "LegendPlacement.NONE" );

    /**
     * forName and readResolve only find constants listed here. A new placement must be added to
     * this array, or it reads back as null.
     */
    private static final LegendPlacement[] ALL = { BOTTOM, LEFT, RIGHT, NONE };

    private final String name;

    /**
     * Instances are only created for the constants above. Deserialized copies are mapped back to
     * them by readResolve.
     */
    private LegendPlacement( String name ) {
        this.name = name;
    }

    /**
     * Returns the placement with the given name.
     *
     * @param name the name, e.g. "LegendPlacement.RIGHT"
     * @return the placement or null if unknown
     */
    public static LegendPlacement forName( String name ) {
        for( LegendPlacement p : ALL ) {
            if( p.name.equals( name ) ) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equality is by name, so a copy that did not go through readResolve still equals its
        // constant.
        return obj instanceof LegendPlacement && name.equals( obj.toString() );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * This swaps a deserialized instance for the shared constant so identity comparisons keep
     * working after serialization. An unknown name deserializes to null.
     */
    private Object readResolve() throws ObjectStreamException {
        return forName( name );
    }
}
