// Small working replacement for the font library's FontCache: creates and caches the font layouts of Java fonts,
// of installed TrueType fonts and of the standard PDF fonts.
package com.inet.font.cache;

import java.awt.Font;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.layout.AdobeSymbolFontLayout;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;

/**
 * A cache of font layouts.
 */
public class FontCache {

    private static final String[] LOGICAL_FAMILIES = { Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED };

    private final Map<String, FontLayout> layouts = new ConcurrentHashMap<>();

    /** the installed fonts that layouts measure with when no document collects the glyphs */
    private final ReplacingFontFinder finder = new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<>(), null,
                                                                        ReplacingFontFinder.EMB_FONT_CONSUMER.PDF );

    /**
     * Returns a font layout.
     * @param name the font name
     * @param style the style; bold and italic select the face, other flags such as underline belong to the font
     *            context and are not part of the layout
     * @param sizeTwips the size in twips
     * @param useAwt true to measure with the Java font; false to measure an installed TrueType font with its own
     *            widths, the Java font is used if no such font is installed
     * @return the layout
     */
    public FontLayout getFontLayout( @Nonnull String name, int style, int sizeTwips, boolean useAwt ) {
        return getFontLayout( name, style, sizeTwips, useAwt, false );
    }

    /**
     * Returns a font layout.
     * @param name the font name
     * @param style the style
     * @param sizeTwips the size in twips
     * @param useAwt true to measure with the Java font; false to measure an installed TrueType font with its own
     *            widths, the Java font is used if no such font is installed
     * @param mapName true to map a font that is not available to its logical font first, unless native fonts are
     *            configured
     * @return the layout
     */
    public FontLayout getFontLayout( @Nonnull String name, int style, int sizeTwips, boolean useAwt, boolean mapName ) {
        if( mapName && !FontUtils.getSettings().isUseNativeFonts() ) {
            name = FontUtils.getFontMapping( name );
        }
        String fontName = name;
        int fontStyle = style & 3;
        String key = fontName + '\0' + fontStyle + '\0' + sizeTwips + '\0' + useAwt;
        return layouts.computeIfAbsent( key, k -> {
            if( !useAwt ) {
                InstalledFontTT font = finder.getInstalledFontByNameAndStyle( fontName, fontStyle );
                if( font != null ) {
                    return new TTFontLayout( fontName, fontStyle, sizeTwips, font );
                }
            }
            return new JavaFontLayout( FontPool.getFont( fontName, fontStyle, Math.max( 1, Math.round( sizeTwips / 20f ) ) ), fontName, sizeTwips );
        } );
    }

    /**
     * Returns the layout of an installed TrueType font whose glyphs the document of the font finder embeds.
     * @param name the font name
     * @param style the style
     * @param sizeTwips the size in twips
     * @param fontFinder the font finder of the document
     * @return the layout or null if no such font is installed
     */
    @Nullable
    public TTFontLayout getTTFontLayout( @Nonnull String name, int style, int sizeTwips, @Nonnull ReplacingFontFinder fontFinder ) {
        int fontStyle = style & 3;
        InstalledFontTT font = fontFinder.getInstalledFontByNameAndStyle( name, fontStyle );
        if( font == null ) {
            return null;
        }
        String key = name + '\0' + fontStyle + '\0' + sizeTwips;
        SoftFontLayoutMap map = fontFinder.getLayoutMap();
        FontLayout layout = map.get( key );
        if( !( layout instanceof TTFontLayout ) ) {
            layout = new TTFontLayout( name, fontStyle, sizeTwips, font );
            map.put( key, layout );
        }
        return (TTFontLayout)layout;
    }

    /**
     * Returns the layout of a standard PDF font. The fonts are not on the machine, they are measured with the Java
     * logical font of their family.
     * @param familyIndex the family: 0 serif, 1 sans serif, 2 courier
     * @param name the font name
     * @param style the style
     * @param sizeTwips the size in twips
     * @param fontId the font id, 1 is the Symbol font
     * @return the layout
     */
    public FontLayout getAdobeFontLayout( int familyIndex, @Nonnull String name, int style, int sizeTwips, long fontId ) {
        String key = "\0adobe\0" + familyIndex + '\0' + name + '\0' + style + '\0' + sizeTwips + '\0' + fontId;
        return layouts.computeIfAbsent( key, k -> {
            if( fontId == 1L ) {
                return new AdobeSymbolFontLayout( sizeTwips );
            }
            Font font = new Font( LOGICAL_FAMILIES[Math.max( 0, Math.min( 2, familyIndex ) )], style & 3, 12 );
            return new JavaFontLayout( font, name, sizeTwips );
        } );
    }

    /**
     * Drops all cached layouts.
     */
    public void clear() {
        layouts.clear();
    }
}
