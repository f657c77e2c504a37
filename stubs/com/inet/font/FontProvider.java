// Small working replacement for the font library's FontProvider: the installed font families that documents may
// embed.
package com.inet.font;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the font families that text can be set in.
 */
public class FontProvider {

    private static final FontProvider INSTANCE = new FontProvider();

    /**
     * Creates a provider.
     */
    protected FontProvider() {
    }

    /**
     * Returns the provider.
     * @return the instance
     */
    public static FontProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the installed families whose licence allows embedding.
     * @return the families
     */
    public List<FontFamily> getAvailableFonts() {
        List<FontFamily> list = new ArrayList<>();
        for( FontFamily family : FontPool.getFontInstalled() ) {
            if( isEmbeddedFont( family ) ) {
                list.add( family );
            }
        }
        return list;
    }

    /**
     * Returns whether the licence of a family allows embedding.
     * @param family the family
     * @return true if it may be embedded
     */
    public boolean isEmbeddedFont( FontFamily family ) {
        return family.getTTFont().isEmbeddable();
    }
}
