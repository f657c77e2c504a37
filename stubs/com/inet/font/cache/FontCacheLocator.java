// Small working replacement for the font library's FontCacheLocator: gives the font cache of the current render
// session or the one shared by all.
package com.inet.font.cache;

import com.inet.font.truetype.SessionFontFactoryCache;

/**
 * Locates the font cache.
 */
public class FontCacheLocator {

    private static final FontCacheLocator INSTANCE = new FontCacheLocator();

    private final FontCache shared = new FontCache();

    private FontCacheLocator() {
    }

    /**
     * Returns the locator.
     * @return the instance
     */
    public static FontCacheLocator get() {
        return INSTANCE;
    }

    /**
     * Returns the font cache of the current session, else the shared one.
     * @return the cache
     */
    public FontCache getFontCache() {
        FontCache session = SessionFontFactoryCache.getCurrent();
        return session != null ? session : shared;
    }
}
