package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.graphics.buffered.FontMetricsProvider;
import com.inet.report.ReportException;

import java.awt.Paint;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to provide information about a specific {@link DocumentWriter}
 */
@InternalApi
public interface WriterCapabilities extends FontMetricsProvider {

    /**
     * Returned by getReportNormalizeType to tell the engine how positions and sizes are adjusted
     * before they reach the writer. Code may compare against these constants, so a rename or
     * removal affects every writer that returns it.
     */
    @InternalApi
    public static enum NormalizeType
     {
        /**
         * No normalization; a writer with no special needs should return this rather than null.
         */
        None,
        Pixel, // normalize to pixel, e.g. <code>1</code> is the smallest value
        ResetGroupIndentation, // reset indent in groups and in crosstab/cb band
        Text,
        Image;
    }

    /**
     * <code>true</code> if a grid of a crosstab should be hidden if a special grid line size is set.
     */
    boolean ignoreCrosstabGridLineWidth();

    /**
     * <code>true</code> if the current document support mso format
     */
    boolean supportMSO();

    /**
     * Get the thickness of a border line not rounded to real pixels.
     *
     * @param thickness in logical points set
     * @param mirror add border in width or height
     * @return get the thickness
     */
    int getBorderThickness(int thickness, boolean mirror);

    /**
     * <code>true</code> if the document must contain exactly one page
     */
    boolean isSinglePage();

    /**
     * Get the font layout for the given font
     *
     * @param name the font name
     * @param properties font properties like bold or italic, a combination of one of the {@link SerializableFontLayout} FONT_WEIGHT_* and
     *            FONT_STYLE_* values
     * @param size the font size of the font. The size is in (logical point
     * @param encoding the encoding, required for PDF export
     * @return a font layout, must not return <code>null</code>
     */
    SerializableFontLayout getFontLayout(String name, int properties, int size, String encoding)
                                                                                                                                         throws ReportException;

    /**
     * Return whether row heights need to be calculated and passed to the layout or not
     *
     * @return <code>true</code> if the height or row bottoms need to be calculated by the report or not
     */
    boolean needRowHeights();

    /**
     * Check if the current writer needs column widths
     */
    boolean needsColumnWidths();

    /**
     * If <code>true</code> then border for tables with image will be draw in {@link WriterBuffer} actively.
     *
     * @return if <code>true</code> then border will be create.
     */
    boolean gridWithImages();

    /**
     * Signals whether the resulting file is intended for users, or for further processing.
     * <p>
     * Can be used to prevent certain operations that are not suitable for end-users.
     *
     * @return A boolean signaling whether the resulting file is intended for users, or for further processing
     */
    boolean isSupportsGroupTree();

    /**
     * Returns true if the license water mark should be written before the page was filled,
     * else the mark will be written at the end of page
     *
     * @return information whether the water mark should be written first
     */
    boolean writeLicenseWaterMarkBeforePage();

    /**
     * Allows to ask the printer implementation whether hyperlinks must be written in absolute size or not
     *
     * @return information whether the printer needs absolute hyperlinks
     */
    boolean needAbsoluteHyperlink();

    /**
     * Never null; return None when no normalization is wanted.
     */
    @Nonnull
    NormalizeType getReportNormalizeType();

    /**
     * Returns <code>true</code> if the fonts in HTML based export should use fractional metrics in size calculation
     *
     * @return <code>true</code> if fractional metrics are used or not
     */
    boolean usesFractionalMetricsForHTML();

    /**
     * Returns true if elements that are right aligned should be calculated and aligned from right to left e.g. within a
     * container and for containers within the band.
     *
     * @return <code>true</code> if any right aligned element should be calculated from right side
     */
    boolean processRightAlignedFromRight();

    /**
     * <code>true</code> if the document writer supports signature calls from layout. This is used only for subreports
     * atm, since they are only supported in PDF. But some Rendering modes, e.g. PadPrinting uses PDF too, but in this
     * case, the signature calls have to be ignored. Another reason for preparing permission, since for example normal
     * subreports shall be allowed to sign, but signature in drilldown is unwanted.
     * @return true if signature calls should be executed
     */
    boolean isSupportsSignature();

    /**
     * @see #isSupportsSignature()
     */
    boolean isSupportsFormField();

    /**
     *
     * @param fontSize font size
     * @param fontStyle font style
     * @param lines the lines
     * @param fontContext the font context
     * @return the height
     */
    int getHeight(int fontSize, int fontStyle, String[] lines, FontContext fontContext);

    /**
     * Create a text chunk splitter.
     *
     * @return never <code>null</code>. The splitter must be not thread save.
     */
    @Nonnull
    DocumentSettings createTextChunkSplitter();

    /**
     * All chunk values are void of any control characters per specification. Layouts that have their own chunking may
     * behave differently. For example setting a chunk font to IMG_SYMBOL will tell your {@link #getFontLayout} method to
     * return an {@link com.inet.report.layout.i} that can parse the char value as an image code. But if the font layout is later
     * used on its own (@see com.inet.report.layout.TearOutText#pointToChunkPos()) then the char value would be read as a single
     * char value. Controlled via com.inet.report.layout.StyleDefinition#prepareStyles().
     *
     * @return True if the font layout needs to receive the glyph id as char code
     */
    boolean useGlyphIdAsCharCode();

    /**
     * @return <code>true</code> if this writer supports AWT allocated Graphics objects
     */
    boolean supportsGraphics2D();

    /**
     * If the writer supports the special use of transparent colors for drawing and would like to have some hints how
     * to do this as the transparent colors would be typically expanded to opaque colors before they come the writer, a set of
     * supported Paint types can be returned. Based on the returned set the report engine can change the way how the drawing is
     * realized and decide better on some optimizations concerning the usage of transparency.
     *
     * @return the set of special supported Paint types which are supported and which are processed by the writer
     * itself or null if we should treat the writer as a writer
     * operating with opaque colors only as most of the writers does.
     * Attention: Even that some of the special Paint types are allowed
     * this does not mean that the writer will always provide fast rendering or
     * successful rendering. If the writer is able to draw some of the elements has to be checked.
     */
    @Nullable
    Set<Class<? extends Paint>> supportedPaints();

    /**
     * Returns true when the writer supports adding attachments to the exported document.
     *
     * @return true if the writer is able to write attachments to the exported document
     */
    boolean supportsAttachments();

    /**
     * Returns true if the writer supports the reading of fixed currency formats.
     * @return true if fixed currency is supported
     */
    boolean isFixedCurrencySupported();

    /**
     * Should the chunk images be rotated if the text direction is set to RTL. See writers of calc for more details.
     */
    boolean rotateImageChunks();

}
