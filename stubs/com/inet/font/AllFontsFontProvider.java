// Small working replacement for the font library's AllFontsFontProvider: all installed font families, whether or not
// they may be embedded.
package com.inet.font;

import java.util.List;

/**
 * Provides all installed font families.
 */
public class AllFontsFontProvider extends FontProvider {

    private static final AllFontsFontProvider INSTANCE = new AllFontsFontProvider();

    private AllFontsFontProvider() {
    }

    /**
     * Returns the provider.
     * @return the instance
     */
    public static AllFontsFontProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns all installed families.
     * @return the families
     */
    @Override
    public List<FontFamily> getAvailableFonts() {
        return FontPool.getFontInstalled();
    }
}
