package com.inet.report.renderer.od.odt;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.lib.objects.MutableInteger;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.od.ColorBlend;
import com.inet.report.renderer.od.base.ManifestFile;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SequencedCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base layout that writes the body content of an ODT document.
 */
@InternalApi
public abstract class OdtLayout implements Layout, LayoutSink {

    /**
     * The zip output stream.
     */
    @Nonnull
    protected final ZipArchiveOutput zipOutputStream;

    /**
     * The document writer.
     */
    @Nonnull
    final OdtDocumentWriter documentWriter;

    /**
     * The document body writer.
     */
    @Nonnull
    final FastXmlUtf8Writer bodyWriter;

    /**
     * The manifest file.
     */
    @Nonnull
    final ManifestFile manifestFile;

    /**
     * {@code true} if we are currently in a paragraph.
     */
    boolean inParagraph;

    /**
     * The URL of the hyperlink that encloses the text currently being written.
     */
    @Nullable
    String hyperlinkUrl;

    /**
     * The color of the currently active hyperlink chunk.
     */
    int hyperlinkColor = -1;

    /**
     * Stack of list item counters, one counter for each open list.
     */
    SequencedCollection<MutableInteger> listStack;

    /**
     * {@code true} if a list item is open, {@code false} if a list is open but no list item, {@code null} if no list
     * is open.
     */
    Boolean listState;

    /**
     * {@code true} if the current list item (only relevant if {@link #listState} == {@code true}) has already had text
     * or another chunk.
     */
    boolean itemHasContent;

    /**
     * The line break chunk that still needs to be applied when the next paragraph is opened.
     */
    @Nullable
    private LineBreakChunk pendingLineBreak;

    /**
     * The paragraph setting that comes with the pending line break; 0 is replaced by 1.
     */
    private int pendingLineBreakIndent;

    /**
     * The font context of the last written text.
     */
    private FontContext currentFontContext;

    /**
     * The tab stops applied to newly opened paragraphs.
     */
    @Nonnull
    List<? extends @Nonnull TabInfo> tabStops = Collections.emptyList();

    /**
     * The styles of all table rows in the current table.
     */
    int @Nullable [] rowStyles;

    /**
     * The currently written row.
     */
    int rowIndex;

    protected OdtLayout(@Nonnull ZipArchiveOutput zipOutputStream,
                        @Nonnull OdtDocumentWriter documentWriter,
                        @Nonnull FastXmlUtf8Writer bodyWriter,
                        @Nonnull ManifestFile manifestFile) {
        this.zipOutputStream = zipOutputStream;
        this.documentWriter = documentWriter;
        this.bodyWriter = bodyWriter;
        this.manifestFile = manifestFile;
    }

    /**
     * Creates a graphics source for a specific section of the document.
     * 
     * @param x The x coordinate of the left edge of the section.
     * @param y The y coordinate of the top edge of the section.
     * @param width The width of the section.
     * @param height The height of the section.
     * @param adornment The border decoration surrounding the area.
     * @param url The initial hyperlink target
     * @param toolTip The initial tool tip
     * @return A new graphics route which will output the graphics to this layout or {@code null} if the region of the
     *         graphics is not supported.
     * @throws ReportException if the graphics could not be created
     */
    @Override
    public Graphics2D createGraphics(int x, int y, int width, int height, @Nonnull Adornment adornment, String url,
                                     String toolTip) throws ReportException {
        // The creation of graphics sources is not supported by the ODT renderer.
        return null;
    }

    /**
     * Graphics sources are not supported by this layout, so nothing is done here.
     * 
     * @param g The graphics source used in this layout.
     * @param e The exception that was thrown instead of a call to {@link Graphics2D#dispose()}, or {@code null}.
     */
    @Override
    public void removeGraphics(Graphics2D g, Exception e) {
    }

    /**
     * Starts a new page in the ODT document.
     */
    abstract void startPage();

    /**
     * Starts a table.
     * 
     * @param originalColumns The number of columns in the table layout
     * @param rows the number of row
     * @param widths the column widths
     * @param heights the row heights
     * @param adornment Border decoration for the table
     * @param url The initial hyperlink target
     * @param toolTip The initial tool tip
     * @param insets The padding of the section.
     * @throws ReportException if the report could not be built
     */
    @Override
    public abstract void startTable(int originalColumns, int rows, int @Nonnull [] widths, int @Nonnull [] heights,
                                    @Nonnull Adornment adornment, String url, String toolTip,
                                    @Nonnull Insets insets) throws ReportException;

    /**
     * ends a table.
     *
     * @throws ReportException if the report could not be built
     */
    @Override
    public abstract void endTable() throws ReportException;

    /**
     * Starts a table row. An XML start tag is written.
     * 
     * @throws ReportException if the report could not be built
     */
    @Override
    public void startRow() throws ReportException {
        // rowStyles must be set by startTable before any row starts. Each call consumes the next
        // entry, so the number of rows must not exceed the array length.
        int rowStyleId = rowStyles[rowIndex];
        try {
            String styleName = documentWriter.getRowStyleName(rowStyleId);
            bodyWriter.writeStartElement("table:table-row");
            bodyWriter.writeAttribute("table:style-name", styleName);
            // The row index advances only after the start tag has been written successfully.
            rowIndex++;
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Starts a table cell.
     * 
     * @param col the column
     * @param row the row
     * @param colSpan the colSpan
     * @param rowSpan 1 for a single line row, 2 or more if it should span multiple rows
     * @param cellAdornment The border decoration surrounding the area. Cannot be null.
     * @param textboxAdornment a text box border decoration, can be null.
     * @param insets padding for the cell
     * @param vAlign vertical alginment
     * @param rotation the rotation
     * @param glyphOrientation the glyph orientation
     * @param url The initial hyperlink target
     * @param toolTip The initial tool tip
     * @throws ReportException if the report could not be built
     */
    @Override
    public void startCell(int col, int row, int colSpan, int rowSpan, @Nonnull CellAdornment cellAdornment,
                          @Nullable Adornment textboxAdornment, Insets insets, int vAlign, int rotation,
                          int glyphOrientation, String url, String toolTip) throws ReportException {
        int topStyle = cellAdornment.getTopStyle();
        int leftStyle = cellAdornment.getLeftStyle();
        int bottomStyle = cellAdornment.getBottomStyle();
        int rightStyle = cellAdornment.getRightStyle();
        int topBorderColor = cellAdornment.getTopBorderColor();
        int leftBorderColor = cellAdornment.getLeftBorderColor();
        int bottomBorderColor = cellAdornment.getBottomBorderColor();
        int rightBorderColor = cellAdornment.getRightBorderColor();
        int topLineWidth = cellAdornment.getTopLineWidth();
        int leftLineWidth = cellAdornment.getLeftLineWidth();
        int bottomLineWidth = cellAdornment.getBottomLineWidth();
        int rightLineWidth = cellAdornment.getRightLineWidth();
        int backColor = cellAdornment.getBackColor();
        // combine the background color of the text box with the cell background
        if (textboxAdornment != null) {
            // The text box background is blended on top of the cell background, so a text box
            // color is not lost within the cell.
            backColor = ColorBlend.blendColors(backColor, textboxAdornment.getBackColor());
        }
        int paddingTop = 0;
        int paddingBottom = 0;
        int paddingLeft = 0;
        int paddingRight = 0;
        if (insets != null) {
            // Cells spanning several rows get no vertical padding.
            if (rowSpan > 1) {
                // no vertical padding for cells spanning several rows
                paddingTop = 0;
                paddingBottom = 0;
            } else {
                // The border width is subtracted from the inset so the border lies inside the
                // padding. For example, an inset of 100 with a border width of 20 gives a padding
                // of 80. The result can be negative when the border is wider than the inset.
                paddingTop = insets.top - topLineWidth;
                paddingBottom = insets.bottom - bottomLineWidth;
            }
            paddingLeft = insets.left;
            paddingRight = insets.right;
        }
        try {
            String styleName = documentWriter.getCellStyleName(new TableCellStyle(topStyle, leftStyle, bottomStyle,
                    rightStyle, topBorderColor, leftBorderColor, bottomBorderColor, rightBorderColor, topLineWidth,
                    leftLineWidth, bottomLineWidth, rightLineWidth, backColor, paddingTop, paddingLeft, paddingBottom,
                    paddingRight, vAlign));
            bodyWriter.writeStartElement("table:table-cell");
            bodyWriter.writeAttribute("table:style-name", styleName);
            // Span attributes are written only for spans greater than 1, because 1 is the default.
            if (colSpan > 1) {
                bodyWriter.writeAttribute("table:number-columns-spanned", Integer.toString(colSpan));
            }
            if (rowSpan > 1) {
                bodyWriter.writeAttribute("table:number-rows-spanned", Integer.toString(rowSpan));
            }
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Ends a table cell.
     * 
     * @throws ReportException if the report could not be built
     */
    @Override
    public void endCell() throws ReportException {
        try {
            // A cell always ends with at least one paragraph. An open paragraph is closed, and an
            // empty cell gets an empty one.
            if (inParagraph) {
                closeParagraph();
            } else {
                // an empty cell still gets an empty paragraph
                bodyWriter.writeEmptyElement("text:p");
            }
            // Ends the table:table-cell element opened in startCell.
            bodyWriter.writeEndElement();
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Ends a table row.
     * 
     * @throws ReportException if the report could not be built
     */
    @Override
    public void endRow() throws ReportException {
        try {
            bodyWriter.writeEndElement();
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Writes text to the document.
     * 
     * @param text The text to write.
     * @param fontContext The font context to use.
     * @param textEncoding passed on to the text style, -1 if none
     * @throws IOException if the report writer throws an exception
     */
    void writeText(@Nonnull String text, @Nonnull FontContext fontContext, int textEncoding) throws IOException {
        // The font context is recorded even for empty text, so a following line break sizes its
        // empty paragraph with the latest font.
        currentFontContext = fontContext;
        if (text.isEmpty()) {
            return;
        }
        String url = hyperlinkUrl;
        // The hyperlink is written as its own text:a element around each span, closed after that
        // span, rather than kept open across several chunks.
        if (url != null) {
            bodyWriter.writeStartElement("text:a");
            bodyWriter.writeAttribute("xlink:type", "simple");
            bodyWriter.writeAttribute("xlink:href", url);
        }
        String textStyle = documentWriter.getTextStyleName(fontContext, textEncoding);
        bodyWriter.writeStartElement("text:span");
        bodyWriter.writeAttribute("text:style-name", textStyle);
        bodyWriter.writeCharacters(text);
        bodyWriter.writeEndElement();
        // Only non-empty text marks the list item as having content.
        flagItemContent();
        if (url != null) {
            bodyWriter.writeEndElement();
        }
    }

    /**
     * Marks the open list item, if any, as having content.
     */
    void flagItemContent() {
        if (Boolean.TRUE == listState) {
            itemHasContent = true;
        }
    }

    /**
     * Closes the current list item, if one is open.
     * 
     * @throws IOException if the report writer throws an exception
     */
    void closeListItem() throws IOException {
        // listState is compared by identity with the Boolean constants, so it must only ever hold
        // Boolean.TRUE, Boolean.FALSE or null, never a new Boolean instance.
        if (Boolean.TRUE != listState) {
            return;
        }
        if (inParagraph) {
            closeParagraph();
        } else if (!itemHasContent) {
            // an empty list item still gets an empty paragraph
            bodyWriter.writeEmptyElement("text:p");
        }
        bodyWriter.writeEndElement();
        listState = Boolean.FALSE;
        // This is set to true after closing so that a later closeListItem does not add an empty
        // paragraph to an item that is already closed.
        itemHasContent = true;
    }

    /**
     * Closes a paragraph, an XML end tag is written.
     * 
     * @throws IOException if the report writer throws an exception
     */
    void closeParagraph() throws IOException {
        bodyWriter.writeEndElement();
        inParagraph = false;
    }

    /**
     * Open a paragraph, an XML start tag is written.
     * 
     * @param paragraphStyle name of the style to apply
     * @throws IOException if the report writer throws an exception
     */
    void openParagraph(@Nonnull String paragraphStyle) throws IOException {
        bodyWriter.writeStartElement("text:p");
        bodyWriter.writeAttribute("text:style-name", paragraphStyle);
        this.inParagraph = true;
    }

    /**
     * Opens a paragraph if needed, applying a pending line break.
     * 
     * @param fontContext the font context of the following content, can be null
     * @throws IOException if the report writer throws an exception
     */
    void beginParagraph(@Nullable FontContext fontContext) throws IOException {
        // A list that is open but has no open item gets an implicit item first, so content never
        // lands directly inside text:list.
        if (listState == Boolean.FALSE) {
            // The implicit bullet uses value 1, and writeBullet leaves listState at TRUE. This
            // call therefore runs at most once per item.
            writeBullet(new BulletChunk(1, 0, 1, fontContext));
        }
        // The pending break is read into a local and cleared before the paragraph is opened, so
        // each break shapes exactly one following paragraph.
        final LineBreakChunk pendingLineBreak1 = this.pendingLineBreak;
        FontLayout fontLayout = fontContext != null ? fontContext.getFontLayout() : null;
        if (pendingLineBreak1 != null) {
            this.pendingLineBreak = null;
            int max = pendingLineBreakIndent;
            String paragraphStyle1 = documentWriter.getParagraphStyleName(max, pendingLineBreak1.getFirstLineIndent(), pendingLineBreak1.getLeftIndent(), pendingLineBreak1.getRightIndent(), pendingLineBreak1.getLineSpacingAbsolute(), pendingLineBreak1.getLineSpacingRelative(), fontLayout, tabStops);
            openParagraph(paragraphStyle1);
        } else if (!inParagraph) {
            String paragraphStyle1 = documentWriter.getParagraphStyleName(1, 0, 0, 0, 0, 1.0, fontLayout, tabStops);
            openParagraph(paragraphStyle1);
        }
    }

    /**
     * Writes one text chunk of a paragraph of text to the document.
     * 
     * @param textChunk the text to write.
     * @param textEncoding passed on to the text style, -1 if none
     */
    void writeTextChunk(@Nonnull TextChunk textChunk, int textEncoding) {
        try {
            beginParagraph(textChunk.getFontContext());
            // Inside a hyperlink, the chunk is converted to the hyperlink color before writing.
            final TextChunk textChunk1 = hyperlinkUrl != null ? textChunk.convertToTextChunkWithHyperlinkStyle(hyperlinkColor) : textChunk;
            writeText(textChunk1.getText(), textChunk1.getFontContext(), textEncoding);
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Breaks a line; a new paragraph is started.
     * 
     * @param lineBreakChunk new line parameters.
     * @param indent paragraph setting of the line break, 0 is used as 1
     */
    void writeLineBreak(@Nonnull LineBreakChunk lineBreakChunk, int indent) {
        try {
            // A word-wrap break only continues the current paragraph while one is open. Outside a
            // paragraph it is treated like a hard break and deferred as a pending line break.
            if (inParagraph && lineBreakChunk.isWordWrapLineBreak()) {
                // a word wrap inside a paragraph only writes the text difference, if any
                String wordWrapDiff = lineBreakChunk.getWordWrapDiff();
                FontContext wordWrapDiffFontContext = lineBreakChunk.getWordWrapDiffFontContext();
                // A diff is written only when it has text and a font context, so a wrap break
                // carrying either as null produces no output.
                if (wordWrapDiff != null && !wordWrapDiff.isEmpty() && wordWrapDiffFontContext != null && inParagraph) {
                    writeText(wordWrapDiff, wordWrapDiffFontContext, -1);
                }
            } else {
                // the line break is applied when the next paragraph is opened
                pendingLineBreak = lineBreakChunk;
                // An indent of 0 is stored as 1, so the paragraph style for the next paragraph
                // always receives a value of at least 1.
                pendingLineBreakIndent = indent != 0 ? indent : 1;
                if (inParagraph) {
                    closeParagraph();
                    // A line break that is not only a line break still leaves a visible empty
                    // line. An empty paragraph with the break's indents and spacing is written and
                    // closed immediately, while the break itself stays pending for the next
                    // paragraph.
                    if (!lineBreakChunk.isOnlyLineBreak()) {
                        // write an empty paragraph that uses the current font
                        FontLayout fontLayout = currentFontContext != null ? currentFontContext.getFontLayout() : null;
                        int lineHeight = lineBreakChunk.getHeight();
                        if (lineHeight > 0) {
                            // use a font layout sized for the line height
                            String fontName = fontLayout != null ? fontLayout.getName() : "Arial";
                            // Twenty units are subtracted from the line height to get the font
                            // size, so a line height of 240 requests a size of 220. When no font
                            // layout is known, the name "Arial" is used.
                            fontLayout = documentWriter.getCapabilities().getFontLayout(fontName, Font.PLAIN, lineHeight - 20, "");
                        }
                        String style = documentWriter.getParagraphStyleName(pendingLineBreakIndent, lineBreakChunk.getFirstLineIndent(), lineBreakChunk.getLeftIndent(), lineBreakChunk.getRightIndent(), lineBreakChunk.getLineSpacingAbsolute(), lineBreakChunk.getLineSpacingRelative(), fontLayout, null);
                        openParagraph(style);
                        closeParagraph();
                    }
                }
            }
        } catch (IOException | ReportException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Mark the start/end of a list.
     * 
     * @param listChunk start or end of the list
     */
    void writeList(@Nonnull ListChunk listChunk) {
        try {
            if (listChunk.isBeginningTag()) {
                // close an open paragraph first
                if (inParagraph) {
                    closeParagraph();
                }
                if (listStack == null) {
                    listStack = new ArrayList<>();
                }
                // A nested list that starts directly in a list without an open item is wrapped in
                // an implicit item first.
                if (listState == Boolean.FALSE) {
                    writeBullet(new BulletChunk(1, 0, 1, null));
                }
                int listType = listChunk.getListType();
                // The current stack size is the nesting depth, so the outermost list gets level 0.
                String nestedStyle = documentWriter.getListStyleName(listType, listStack.size());
                bodyWriter.writeStartElement("text:list");
                bodyWriter.writeAttribute("text:style-name", nestedStyle);
                // Each new list starts its counter at 0, so the first bullet with value 1 writes
                // no start value.
                listStack.add(new MutableInteger(0));
                listState = Boolean.FALSE;
            } else {
                endList();
            }
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Ends the current list.
     * 
     * @throws IOException if the report writer throws an exception
     */
    void endList() throws IOException {
        // An end tag without a matching begin is ignored. listStack must already be created here,
        // otherwise this throws; writeList and writeBullet are the only places that create it.
        if (listStack.size() > 0) {
            // The open item is closed before the list's end element so the XML nesting stays
            // balanced.
            closeListItem();
            // the end of the list
            bodyWriter.writeEndElement();
            listStack.removeLast();
        }
        // After a nested list ends, the enclosing list's item is still open, so the state returns
        // to TRUE. Only when no list remains open does it become null.
        listState = listStack.size() > 0 ? Boolean.TRUE : null;
    }

    /**
     * Writes a bullet. The bullet chunk can change the bullet.
     * 
     * @param bulletChunk describes the bullet to write.
     */
    void writeBullet(@Nonnull BulletChunk bulletChunk) {
        try {
            if (listStack == null) {
                listStack = new ArrayList<>();
            }
            // A bullet outside any list opens an implicit top-level list. That list is closed
            // later by endList like any other.
            if (listStack.size() <= 0) {
                // no list is open, so open an implicit one
                if (inParagraph) {
                    closeParagraph();
                }
                int listType = bulletChunk.getBulletType();
                String nestedStyle = documentWriter.getListStyleName(listType, 0);
                bodyWriter.writeStartElement("text:list");
                bodyWriter.writeAttribute("text:style-name", nestedStyle);
                listStack.add(new MutableInteger(0));
            }
            // closes the previous list item, if any
            closeListItem();

            // start a new list item
            bodyWriter.writeStartElement("text:list-item");
            MutableInteger number = listStack.getLast();
            // Negative bullet values are clamped to 0 before the comparison and before any start
            // value is written.
            int value = Math.max(0, bulletChunk.getValue());
            // The counter is incremented first and then compared, so consecutive bullets that step
            // by one write no attribute. For example, with the counter at 2 and a bullet value of
            // 3, nothing is written. With a bullet value of 7, text:start-value="7" is written and
            // the counter jumps to 7, so the next bullet with value 8 again writes no attribute.
            if (number.increase() != value) {
                bodyWriter.writeAttribute("text:start-value", Integer.toString(value));
                number.value = value;
            }
            listState = Boolean.TRUE;
            // The new item has no content yet. If it stays empty, closeListItem writes an empty
            // paragraph for it.
            itemHasContent = false;
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Writes a tab.
     * 
     * @param indentChunk the tab and other indents
     */
    void writeIndent(@Nonnull IndentChunk indentChunk) {
        // Indent chunks other than tabs produce no output.
        if (!indentChunk.isTab()) {
            return;
        }
        try {
            beginParagraph(null);
            bodyWriter.writeEmptyElement("text:tab");
            flagItemContent();
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Sets the hyperlink for the text.
     * 
     * @param hyperlinkChunk the beginning or ending chunk of a hyperlink.
     */
    void setHyperlink(@Nonnull HyperlinkChunk hyperlinkChunk) {
        if (hyperlinkChunk.isBeginningTag()) {
            hyperlinkUrl = hyperlinkChunk.getURL();
            hyperlinkColor = hyperlinkChunk.getColor();
        } else {
            hyperlinkUrl = null;
            hyperlinkColor = -1;
        }
    }

    /**
     * Draws an image.
     * 
     * @param imageChunk describes the image.
     */
    void writeImage(@Nonnull ImageChunk imageChunk) {
        try {
            beginParagraph(null);
            BufferedImage image = imageChunk.getImage();
            // use a minimum of 1 pixel
            int width = Math.max(1, imageChunk.getWidth());
            int height = Math.max(1, imageChunk.getHeight());
            // The image is registered in the manifest, and the returned reference is used as its
            // link target.
            String imageUrl = manifestFile.addImage(null, image);
            // "text:anchor-type"="as-char" makes the image to be "one character"
            bodyWriter.writeStartElement("draw:frame");
            bodyWriter.writeAttribute("draw:style-name", documentWriter.getFrameStyleName(Adornment.BLANK_ADORNMENT, 0, 0));
            // The anchor type "as-char" makes the image flow inline like a single character within
            // the paragraph.
            bodyWriter.writeAttribute("text:anchor-type", "as-char");
            bodyWriter.writeAttribute("svg:width", ColorBlend.twipsToString(width * 15));
            bodyWriter.writeAttribute("svg:height", ColorBlend.twipsToString(height * 15));
            bodyWriter.writeStartElement("draw:image");
            bodyWriter.writeAttribute("xlink:href", imageUrl);
            bodyWriter.writeAttribute("xlink:type", "simple");
            bodyWriter.writeEndElement();
            bodyWriter.writeEndElement();
            flagItemContent();
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Writes highlighted number or amount.
     * 
     * @param currencyChunk the number or cash chunk to write.
     * @param textEncoding passed on to the text style, -1 if none
     */
    void writeCurrency(@Nonnull CurrencyChunk currencyChunk, int textEncoding) {
        try {
            beginParagraph(currencyChunk.getFontContext());
            FontContext fontContext = currencyChunk.getFontContext();
            // prefix
            String prefix = currencyChunk.getPrefix();
            if (!prefix.isEmpty()) {
                writeText(prefix, fontContext, textEncoding);
            }
            // number / currency
            String value = currencyChunk.getValue();
            if (!value.isEmpty()) {
                // The tab is written only when both a prefix and a value exist, so an empty prefix
                // adds no leading tab.
                if (!prefix.isEmpty()) {
                    // tab between prefix and value
                    bodyWriter.writeEmptyElement("text:tab");
                    flagItemContent();
                }
                writeText(value, fontContext, textEncoding);
            }
            // suffix
            String suffix = currencyChunk.getSuffix();
            // The suffix always gets a tab before it, even when the value is empty.
            if (!suffix.isEmpty()) {
                // tab before the suffix
                bodyWriter.writeEmptyElement("text:tab");
                flagItemContent();
                writeText(suffix, fontContext, textEncoding);
            }
        } catch (IOException e) {
            throw ErrorCode.throwAny(e);
        }
    }

}
