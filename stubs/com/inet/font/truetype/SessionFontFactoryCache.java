// Small working replacement for the font library's SessionFontFactoryCache: a font cache of its own for a render
// job, bound to the thread that starts the job and the threads it creates.
package com.inet.font.truetype;

import javax.annotation.Nullable;

import com.inet.font.cache.FontCache;

/**
 * Holds the font cache of the current session.
 */
public class SessionFontFactoryCache {

    private static final InheritableThreadLocal<FontCache> CURRENT = new InheritableThreadLocal<>();

    private SessionFontFactoryCache() {
    }

    /**
     * Starts a new font cache for the session of the current thread. Layouts created before, e.g. with an older font
     * path, are not used by it.
     */
    public static void startForCurrentSession() {
        CURRENT.set( new FontCache() );
    }

    /**
     * Returns the font cache of the current session.
     * @return the cache or null if no session cache was started on this thread
     */
    @Nullable
    public static FontCache getCurrent() {
        return CURRENT.get();
    }
}
