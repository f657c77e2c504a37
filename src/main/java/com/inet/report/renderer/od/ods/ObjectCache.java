package com.inet.report.renderer.od.ods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Interns equal styles to one shared instance, so that every distinct style is written only once. Every new style
 * gets a running index, starting at the start index of the cache.
 */
class ObjectCache
{

    private final HashMap<AbstractStyle, AbstractStyle> map = new HashMap<>();

    private final List<AbstractStyle> list = new ArrayList<>();

    private final int startIndex;

    /**
     * Creates a new cache.
     *
     * @param startIndex the index of the first style
     */
    ObjectCache( int startIndex )
    {
        this.startIndex = startIndex;
    }

    /**
     * Returns the shared instance which equals the given style. If there is none then the given style is added and
     * named.
     *
     * @param style the style
     * @return the shared instance
     */
    AbstractStyle intern( AbstractStyle style )
    {
        AbstractStyle shared = map.get( style );
        if( shared == null )
        {
            // Only a new style gets an index, so indices follow the list order without gaps. For
            // example, with startIndex 1 the third distinct style gets index 3.
            style.applyIndex( startIndex + list.size() );
            list.add( style );
            // The style is its own key. Changing properties that equals or hashCode use after
            // interning would break later lookups.
            map.put( style, style );
            shared = style;
        }
        return shared;
    }

    /**
     * Returns all styles in the order in which they were added.
     *
     * @return the styles
     */
    List getAll()
    {
        // Returns a copy, so styles interned later do not appear in a list already returned.
        return new ArrayList<>( list );
    }

    /**
     * Copies a collection into a list.
     *
     * @param values the values
     * @return a new list
     */
    static List toList( Collection<?> values )
    {
        return new ArrayList<>( values );
    }
}
