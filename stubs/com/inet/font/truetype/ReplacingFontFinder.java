// Small working replacement for the font library's ReplacingFontFinder: a document's lookup of installed fonts by
// name and style (one instance per face, which collects the used glyphs) and of families that replace a font for
// characters it lacks.
package com.inet.font.truetype;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.unicode.UnicodeCharBlock;

/**
 * Finds the installed fonts of a document.
 */
public class ReplacingFontFinder {

    /**
     * The writer that embeds the fonts. PostScript (Type 42) and the Java viewer need TrueType outlines; PDF also
     * embeds CFF outlines.
     */
    public enum EMB_FONT_CONSUMER {
        /** the PDF writer */
        PDF,
        /** the viewer format */
        JAVA,
        /** the PostScript writer */
        PS
    }

    private final SoftFontLayoutMap layoutMap;

    private final Map<String, InstalledFontTT> fontMap;

    private final Set<String> missing = new HashSet<>();

    private final IRendererPostscript renderer;

    private final EMB_FONT_CONSUMER consumer;

    /**
     * Creates a font finder.
     * @param layoutMap the cache of the document's layouts
     * @param fontMap the map that holds the document's instances of installed fonts
     * @param renderer the PostScript renderer that embeds the fonts, or null
     * @param consumer the writer that embeds the fonts
     */
    public ReplacingFontFinder( @Nonnull SoftFontLayoutMap layoutMap, @Nonnull Map<String, InstalledFontTT> fontMap, @Nullable IRendererPostscript renderer,
                                @Nonnull EMB_FONT_CONSUMER consumer ) {
        this.layoutMap = layoutMap;
        this.fontMap = fontMap;
        this.renderer = renderer;
        this.consumer = consumer;
    }

    /**
     * Returns the cache of the document's layouts.
     * @return the layout map
     */
    public SoftFontLayoutMap getLayoutMap() {
        return layoutMap;
    }

    /**
     * Returns the writer that embeds the fonts.
     * @return the consumer
     */
    public EMB_FONT_CONSUMER getConsumer() {
        return consumer;
    }

    /**
     * Returns the PostScript renderer that embeds the fonts.
     * @return the renderer or null
     */
    @Nullable
    public IRendererPostscript getRenderer() {
        return renderer;
    }

    /**
     * Returns the document's instance of the installed face for a name and style. All names and styles that lead to
     * the same face share one instance.
     * @param name the font name
     * @param style the style
     * @return the font or null if no usable face is installed
     */
    @Nullable
    public synchronized InstalledFontTT getInstalledFontByNameAndStyle( @Nonnull String name, int style ) {
        String key = FontNameProcessor.getCompositeName( name, style );
        InstalledFontTT font = fontMap.get( key );
        if( font != null || missing.contains( key ) ) {
            return font;
        }
        TTFont face = FontPool.findFace( name, style & 3 );
        if( face == null || ( consumer != EMB_FONT_CONSUMER.PDF && face.getFontCollection().isType1() ) ) {
            missing.add( key );
            return null;
        }
        String faceKey = "\0" + face.f_name + '#' + face.getFullName();
        font = fontMap.get( faceKey );
        if( font == null ) {
            font = new InstalledFontTT( face );
            fontMap.put( faceKey, font );
        }
        fontMap.put( key, font );
        return font;
    }

    /**
     * Searches an installed family that can display a character, families of the given logical type first.
     * @param block the block of the character, it limits the search to families that cover the block unless it
     *            is the block of the character itself
     * @param logicalType the logical font type, one of FontConstants.LOGICAL_FONT_NAMES
     * @param style the style
     * @param ch the character
     * @return the family or null if no installed font has the character
     */
    @Nullable
    public FontFamily getReplacingFontFamily( @Nullable UnicodeCharBlock block, String logicalType, int style, int ch ) {
        boolean ownBlock = block == null || block == UnicodeCharBlock.getUnicodeBlock( ch );
        for( int pass = 0; pass < 2; pass++ ) {
            for( FontFamily family : FontPool.getFontInstalled() ) {
                if( ( pass == 0 ) != logicalType.equals( family.getFontType() ) ) {
                    continue;
                }
                if( !ownBlock && !family.getUnicodeCharBlocks().contains( block ) ) {
                    continue;
                }
                InstalledFontTT font = getInstalledFontByNameAndStyle( family.getName(), style );
                if( font != null && font.canDisplay( ch ) ) {
                    return family;
                }
            }
        }
        return null;
    }
}
