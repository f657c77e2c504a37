package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.ReplacingFontFinder;

import javax.annotation.Nullable;

/**
 * The text chunk splitter of a writer that embeds the subsets of its fonts.
 */
@InternalApi
public class TextChunkSplitter extends DocumentSettings {

    /**
     * Creates the splitter.
     * @param embeddedFonts true if the document embeds the fonts
     * @param fontFinder the lookup of the installed fonts of the document
     */
    public TextChunkSplitter( boolean embeddedFonts, @Nullable ReplacingFontFinder fontFinder ) {
        super( embeddedFonts, fontFinder );
    }
}
