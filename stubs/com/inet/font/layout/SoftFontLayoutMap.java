// Small working replacement for the font library's SoftFontLayoutMap: a document's cache of font layouts whose
// entries the garbage collector may drop.
package com.inet.font.layout;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache of font layouts held by soft references.
 */
public class SoftFontLayoutMap {

    private final Map<String, SoftReference<FontLayout>> map = new HashMap<>();

    /**
     * Returns a cached layout.
     * @param key the key
     * @return the layout or null if it is not cached or was collected
     */
    @Nullable
    public synchronized FontLayout get( @Nonnull String key ) {
        SoftReference<FontLayout> ref = map.get( key );
        FontLayout layout = ref != null ? ref.get() : null;
        if( ref != null && layout == null ) {
            map.remove( key );
        }
        return layout;
    }

    /**
     * Caches a layout.
     * @param key the key
     * @param layout the layout
     */
    public synchronized void put( @Nonnull String key, @Nonnull FontLayout layout ) {
        map.put( key, new SoftReference<>( layout ) );
    }

    /**
     * Drops all entries.
     */
    public synchronized void clear() {
        map.clear();
    }
}
