/*
 * Tells the document renderer what PostScript output supports and supplies font layouts for it.
 * One ReplacingFontFinder, built over fontMap and fontLayoutMap, is shared by the text chunk
 * splitter and getFontLayout.
 */
package com.inet.report.renderer.postscript;

import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.SerializableFontLayout;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class PostScriptWriterCapabilities extends AbstractWriterCapabilities {


    private Map fontMap = new HashMap();

    private SoftFontLayoutMap fontLayoutMap = new SoftFontLayoutMap();

    /**
     * The renderer passed to the finder reports no used characters and ignores TrueType tables.
     */
    private ReplacingFontFinder fontFinder = new ReplacingFontFinder( fontLayoutMap, fontMap, new IRendererPostscript() {

        @Override
        public Object[] getUsedChars() {
            return null;
        }

        @Override
        public void setTTTables( String string ) {
        }
    }, ReplacingFontFinder.EMB_FONT_CONSUMER.PS );

    @Override
    public boolean isSupportsGroupTree()
    {
        return false;
    }

    @Override
    public @Nonnull DocumentSettings createTextChunkSplitter() {
        return new DocumentSettings( true, fontFinder );
    }

    @Override
    public boolean useGlyphIdAsCharCode() {
        return true;
    }

    @Override
    public SerializableFontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, String text ) {
        // A TrueType layout resolved through the shared finder is tried first; the general font
        // cache lookup runs only when that yields null.
        FontLayout layout = FontCacheLocator.get().getFontCache().getTTFontLayout( fontName, ccFontStyle, sizeTwips, fontFinder );
        if( layout == null )
        {
            layout = FontCacheLocator.get().getFontCache().getFontLayout( fontName, ccFontStyle, sizeTwips, false, true );
        }
        return SerializableFontLayout.get( layout );
    }

}
