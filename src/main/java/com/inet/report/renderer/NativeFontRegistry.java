package com.inet.report.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the names of the fonts that a document takes from the system instead of embedding them.
 */
public class NativeFontRegistry {

    /**
     * Keeps the order of first registration, and a name registered twice is stored once.
     */
    private final Set<String> fontNames = new LinkedHashSet<>();

    /**
     * Registers a font that the document uses from the system.
     * @param name the font name
     */
    public synchronized void registerFont( String name ) {
        // A null name is ignored; the lock keeps parallel registrations from corrupting the set.
        if( name != null ) {
            fontNames.add( name );
        }
    }

    /**
     * Registers a native font that was requested for a font layout.
     * @param name the font name
     */
    public void addNativeFont( String name ) {
        registerFont( name );
    }
}
