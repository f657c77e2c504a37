package com.inet.report.renderer.pdf;

import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.doc.DocumentSettings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the font layouts and the text chunk splitter for the capabilities of the PDF writer, from the fonts that
 * the PDF document embeds.
 */
public interface FormulaUtils
{
    /**
     * Creates the layout of a font for measuring text.
     *
     * @param name the font name
     * @param style the style of {@link java.awt.Font}
     * @param sizeInTwips the size in twips
     * @param text the text that will be written, which decides the embedded font
     * @param fontOptions the font settings of the document, can be null
     * @return the layout
     */
    FontLayout createFontLayout( @Nonnull String name, int style, int sizeInTwips, @Nonnull String text, @Nullable DocumentSettings fontOptions );

    /**
     * Creates the splitter that splits text chunks by the fonts that can write them.
     *
     * @param splitTextChunks whether chunks are split by font
     * @return the splitter
     */
    @Nonnull
    DocumentSettings createTextChunkSplitter( boolean splitTextChunks );
}
