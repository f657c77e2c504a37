package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.controller.DocumentReportRenderer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits text chunks into pieces of one font each: characters that the font of a chunk can not display are taken
 * from the font that its layout names for them. The pieces go to the page or to a callback with their positions.
 * Not thread safe.
 */
@InternalApi
public class DocumentSettings {

    /**
     * Gives the document settings of a renderer.
     */
    public interface Provider {

        /**
         * @return the document settings of the current document, or null
         */
        @Nullable
        DocumentSettings getDocumentRenderer();
    }

    /**
     * Receives the pieces of a split text chunk.
     */
    public interface ChunkConsumer {

        /**
         * @param chunk a piece of the text in one font
         * @param x the left position of the piece
         * @param y the baseline of the piece
         * @param lineGap the line gap of the text
         */
        void accept( @Nonnull TextChunk chunk, int x, int y, int lineGap );
    }

    private final boolean embeddedFonts;

    @Nullable
    private final ReplacingFontFinder fontFinder;

    private int rotation;

    /**
     * Creates the settings.
     * @param embeddedFonts true if the document embeds the fonts, so that every piece is drawn in its own font
     * @param fontFinder the lookup of the installed fonts of the document, or null if the writer draws with the fonts
     *            of the chunks only
     */
    public DocumentSettings( boolean embeddedFonts, @Nullable ReplacingFontFinder fontFinder ) {
        this.embeddedFonts = embeddedFonts;
        this.fontFinder = fontFinder;
    }

    /**
     * Returns whether the rich text layout shall measure and draw its text with these settings: only a document that
     * embeds its fonts and knows the installed fonts draws each piece in the font that has its glyphs.
     * @return true if the settings lay out the text
     */
    public boolean isPageClipping() {
        // Both are needed: without embedded fonts the pieces can't use their own fonts, and
        // without the font finder the installed fonts are unknown.
        return embeddedFonts && fontFinder != null;
    }

    /**
     * @param layout a font layout
     * @return true if text in this font is laid out with these settings
     */
    public boolean supportsFont( @Nullable FontLayout layout ) {
        // A null layout is always false, whatever the settings.
        return layout != null && isPageClipping();
    }

    /**
     * Sets the rotation of the following text; text rotated by 180 degrees runs from right to left.
     * @param rotation the rotation in degrees
     */
    public void setRotation( int rotation ) {
        // The rotation stays in force for every later call until it is set again. Only 180
        // reverses the direction; every other value runs left to right.
        this.rotation = rotation;
    }

    /**
     * Measures a chunk: the consumer receives its pieces with their positions.
     * @param chunk the chunk
     * @param x the left position
     * @param y the baseline
     * @param lineGap the line gap
     * @param consumer the receiver of the pieces
     */
    public void layoutText( @Nonnull TextChunk chunk, int x, int y, int lineGap, @Nonnull ChunkConsumer consumer ) {
        // Measuring and drawing split the chunk the same way; the consumer decides what happens to
        // the pieces.
        split( chunk, x, y, lineGap, consumer );
    }

    /**
     * Draws a chunk: the consumer receives its pieces with their positions.
     * @param chunk the chunk
     * @param x the left position
     * @param y the baseline
     * @param lineGap the line gap
     * @param consumer the receiver of the pieces
     */
    public void drawText( @Nonnull TextChunk chunk, int x, int y, int lineGap, @Nonnull ChunkConsumer consumer ) {
        split( chunk, x, y, lineGap, consumer );
    }

    /**
     * Adds the pieces of a chunk to the items of the current page.
     * @param chunk the chunk
     * @param x the left position
     * @param y the baseline
     * @param alignment the alignment of the line
     * @param renderer the renderer of the page
     */
    public void addTextChunk( @Nonnull TextChunk chunk, int x, int y, int alignment, @Nonnull DocumentReportRenderer renderer ) {
        // The alignment travels in the line-gap slot of the split and reaches handleTextChunk
        // unchanged.
        split( chunk, x, y, alignment, ( piece, px, py, align ) -> renderer.handleTextChunk( piece, px, py, align ) );
    }

    /**
     * Splits the chunk at the characters whose font changes and hands the pieces on.
     */
    private void split( @Nonnull TextChunk chunk, int x, int y, int extra, @Nonnull ChunkConsumer consumer ) {
        String text = chunk.getText();
        FontLayout layout = chunk.getFontLayout();
        // Empty text, no font layout or no embedded fonts: the whole chunk goes out once at x.
        // This test checks embeddedFonts only, not the font finder.
        if( text == null || text.isEmpty() || layout == null || !embeddedFonts ) {
            consumer.accept( chunk, x, y, extra );
            return;
        }
        FontContext context = chunk.getFontContext();
        int start = 0;
        // layoutFor never returns null, so current always has a layout.
        FontLayout current = layoutFor( layout, text.charAt( 0 ) );
        int pos = x;
        // The loop runs to text.length() inclusive. There next is null and so differs from
        // current, which flushes the last piece.
        for( int i = 1; i <= text.length(); i++ ) {
            FontLayout next = i < text.length() ? layoutFor( layout, text.charAt( i ) ) : null;
            // This compares references: a piece ends wherever the layout object of the next
            // character is a different one.
            if( next != current ) {
                String part = text.substring( start, i );
                // When the whole text stays in the chunk's own font, the original chunk goes out
                // unchanged. Any other piece gets a new chunk with the color and style of the
                // original.
                TextChunk piece = current == layout && start == 0 && i == text.length() ? chunk
                                : new TextChunk( part, new FontContext( current, context.getColor(), context.getCcStyle() ) );
                // The width is measured in the piece's own font, so each piece starts where the
                // previous one ends.
                int width = current.stringWidth( part );
                // Rotated by 180, pos moves left before a piece goes out, so x is still its left
                // edge. For example x 1000 with widths 200 and 300 gives 800 and 500; unrotated it
                // gives 1000 and 1200.
                if( rotation == 180 ) {
                    pos -= width;
                    consumer.accept( piece, pos, y, extra );
                } else {
                    consumer.accept( piece, pos, y, extra );
                    pos += width;
                }
                start = i;
                current = next;
            }
        }
    }

    /**
     * The layout that draws a character: the chunk font, or the font that the chunk layout names for it.
     */
    @Nonnull
    private static FontLayout layoutFor( @Nonnull FontLayout layout, char c ) {
        if( layout.canDisplay( c ) ) {
            return layout;
        }
        // A character that the layout can't display and that has no entry in the map stays in the
        // chunk font.
        FontLayout replacement = layout.getCharToFontLayoutMap().get( Character.valueOf( c ) );
        return replacement != null ? replacement : layout;
    }
}
