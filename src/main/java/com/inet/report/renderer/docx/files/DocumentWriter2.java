/*
 * Streams the main body part of a Word document into an archive entry, writing the XML prologue
 * and opening w:document and w:body as soon as an instance is created. Each content method
 * delegates to a helper writer from the writers package; these are built fresh for every call
 * except tables, which share one TableWriter for the writer's lifetime. All helpers emit through
 * the shared contentSink. The element id counter in the render context is grouped by beginSection
 * and endSection and reset by nextPage, so the ids drawn for backgrounds and shapes depend on this
 * call order. finish must come last: it appends section properties from the page layout, closes
 * both open elements and closes the writer.
 */
package com.inet.report.renderer.docx.files;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.docx.PageLayout;
import com.inet.report.renderer.docx.models.Bounds;
import com.inet.report.renderer.docx.models.BoxModel;
import com.inet.report.renderer.docx.models.Element;
import com.inet.report.renderer.docx.models.Line;
import com.inet.report.renderer.docx.models.TextBox;
import com.inet.report.renderer.docx.writers.BoxWriter;
import com.inet.report.renderer.docx.writers.DocxRenderContext;
import com.inet.report.renderer.docx.writers.ElementWriter;
import com.inet.report.renderer.docx.writers.LineWriter;
import com.inet.report.renderer.docx.writers.TableWriter;
import com.inet.report.renderer.docx.writers.TextBoxWriter;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DocumentWriter2 {

    /**
     * Text writer over the archive entry; every text write goes through contentSink to this
     * object, and finish closes it.
     */
    private final UTF8StreamWriter writer;

    /**
     * Sink handed to every helper writer; besides text, it exposes the raw entry stream used by
     * writeRawBlocks and the entry's current size.
     */
    @Nonnull
    private final DocxRenderContext.XmlWriter contentSink;

    /**
     * Read only by writeSectionProperties when finish runs, so one page size and one set of
     * margins apply to the whole body.
     */
    private final PageLayout pageSetup;

    /**
     * Shared render state: supplies the element id counter and the border visibility test used by
     * writeBackground.
     */
    @Nonnull
    private final DocxRenderContext writerContext;

    /**
     * One instance for the writer's whole lifetime, so any table state it keeps carries across the
     * separate table calls below.
     */
    private final TableWriter tableWriter;

    /**
     * Create a new writer.
     *
     * @param archive the ZIP archive used for output
     * @param pageSetup the page setup
     * @param writerContext the writer context
     * @throws IOException there was an output error
     */
    private DocumentWriter2( @Nonnull ZipArchiveOutput archive, @Nonnull PageLayout pageSetup, @Nonnull DocxRenderContext writerContext ) throws IOException {
        // The entry is created here, and its stream stays open until finish closes the writer.
        DiskBufferedOutputStream output = archive.createEntry("word/document.xml");
        this.writer = new UTF8StreamWriter(output);

        // Text goes to the UTF-8 writer, while getOutputStream returns the entry stream beneath
        // it, so raw bytes and text end up in the same entry.
        contentSink = new DocxRenderContext.XmlWriter() {
            @Override
            public void write( String text ) throws IOException {
                DocumentWriter2.this.writer.write(text);
            }

            @Override
            public OutputStream getOutputStream() {
                return output;
            }

            @Override
            public int getSize() {
                return output.getSize();
            }
        };

        this.pageSetup = pageSetup;
        this.writerContext = writerContext;

        // Built only after contentSink is assigned, because the table writer is handed the sink.
        tableWriter = new TableWriter(writerContext, contentSink);

        // Opening the document and body here lets any content call follow creation directly;
        // finish writes the matching closing tags.
        contentSink.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        contentSink.write("<w:document ");
        contentSink.write("xmlns:wpc=\"http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas\" ");
        contentSink.write("xmlns:cx=\"http://schemas.microsoft.com/office/drawing/2014/chartex\" ");
        contentSink.write("xmlns:cx1=\"http://schemas.microsoft.com/office/drawing/2015/9/8/chartex\" ");
        contentSink.write("xmlns:cx2=\"http://schemas.microsoft.com/office/drawing/2015/10/21/chartex\" ");
        contentSink.write("xmlns:cx3=\"http://schemas.microsoft.com/office/drawing/2016/5/9/chartex\" ");
        contentSink.write("xmlns:cx4=\"http://schemas.microsoft.com/office/drawing/2016/5/10/chartex\" ");
        contentSink.write("xmlns:cx5=\"http://schemas.microsoft.com/office/drawing/2016/5/11/chartex\" ");
        contentSink.write("xmlns:cx6=\"http://schemas.microsoft.com/office/drawing/2016/5/12/chartex\" ");
        contentSink.write("xmlns:cx7=\"http://schemas.microsoft.com/office/drawing/2016/5/13/chartex\" ");
        contentSink.write("xmlns:cx8=\"http://schemas.microsoft.com/office/drawing/2016/5/14/chartex\" ");
        contentSink.write("xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" ");
        contentSink.write("xmlns:aink=\"http://schemas.microsoft.com/office/drawing/2016/ink\" ");
        contentSink.write("xmlns:am3d=\"http://schemas.microsoft.com/office/drawing/2017/model3d\" ");
        contentSink.write("xmlns:o=\"urn:schemas-microsoft-com:office:office\" ");
        contentSink.write("xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");
        contentSink.write("xmlns:m=\"http://schemas.openxmlformats.org/officeDocument/2006/math\" ");
        contentSink.write("xmlns:v=\"urn:schemas-microsoft-com:vml\" ");
        contentSink.write("xmlns:wp14=\"http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing\" ");
        contentSink.write("xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" ");
        contentSink.write("xmlns:w10=\"urn:schemas-microsoft-com:office:word\" ");
        contentSink.write("xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" ");
        contentSink.write("xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" ");
        contentSink.write("xmlns:w15=\"http://schemas.microsoft.com/office/word/2012/wordml\" ");
        contentSink.write("xmlns:w16cex=\"http://schemas.microsoft.com/office/word/2018/wordml/cex\" ");
        contentSink.write("xmlns:w16cid=\"http://schemas.microsoft.com/office/word/2016/wordml/cid\" ");
        contentSink.write("xmlns:w16=\"http://schemas.microsoft.com/office/word/2018/wordml\" ");
        contentSink.write("xmlns:w16sdtdh=\"http://schemas.microsoft.com/office/word/2020/wordml/sdtdatahash\" ");
        contentSink.write("xmlns:w16se=\"http://schemas.microsoft.com/office/word/2015/wordml/symex\" ");
        contentSink.write("xmlns:wpg=\"http://schemas.microsoft.com/office/word/2010/wordprocessingGroup\" ");
        contentSink.write("xmlns:wpi=\"http://schemas.microsoft.com/office/word/2010/wordprocessingInk\" ");
        contentSink.write("xmlns:wne=\"http://schemas.microsoft.com/office/word/2006/wordml\" ");
        contentSink.write("xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\" ");
        // Prefixes listed here are marked ignorable under markup compatibility, so consumers that
        // do not know them can still read the part.
        contentSink.write("mc:Ignorable=\"w14 w15 w16se w16cid w16 w16cex w16sdtdh wp14\"");
        contentSink.write(">");

        contentSink.write("<w:body>");
    }

    /**
     * Factory over the private constructor; the prologue is already written when it returns.
     */
    public static DocumentWriter2 create( @Nonnull ZipArchiveOutput archive, @Nonnull PageLayout pageSetup, @Nonnull DocxRenderContext writerContext ) throws IOException {
        return new DocumentWriter2( archive, pageSetup, writerContext );
    }

    /**
     * Opens an id group in the shared counter; each call is paired with endSection.
     */
    public void beginSection() {
        writerContext.getElementIdCounter().beginGroup();
    }

    /**
     * Closes the group that beginSection opened.
     */
    public void endSection() {
        writerContext.getElementIdCounter().endGroup();
    }

    /**
     * Writes the element with the paragraph flag false; writeParagraphElement passes true and adds
     * the w:p wrapper itself.
     */
    public void writeElement(@Nonnull Element element) throws IOException {
        new ElementWriter(writerContext).writeElement(element, false, contentSink);
    }

    public void writeParagraphElement(@Nonnull Element element) throws IOException {
        contentSink.write("<w:p>");

        new ElementWriter(writerContext).writeElement(element, true, contentSink);

        contentSink.write("</w:p>");
    }

    /**
     * Passes true like writeParagraphElement but adds no w:p, so the output lands inside whatever
     * paragraph the caller already has open.
     */
    public void writeInlineElement(@Nonnull Element element) throws IOException {
        new ElementWriter(writerContext).writeElement(element, true, contentSink);
    }

    /**
     * Uses ElementWriter.writeContent instead of writeElement, with the paragraph flag false;
     * writeParagraphContent is the wrapped variant that passes true.
     */
    public void writeElementContent(@Nonnull Element element) throws IOException {
        new ElementWriter(writerContext).writeContent(element, false, contentSink);
    }

    public void writeParagraphContent(@Nonnull Element element) throws IOException {
        contentSink.write("<w:p>");

        new ElementWriter(writerContext).writeContent(element, true, contentSink);

        contentSink.write("</w:p>");
    }

    /**
     * The two frame methods differ only in the boolean passed to LineWriter.writeLine: false here,
     * true in writeFrameWithFlag.
     */
    public void writeFrame(@Nonnull Line line) throws IOException {
        new LineWriter(writerContext).writeLine(line, false, contentSink);
    }

    public void writeFrameWithFlag(@Nonnull Line line) throws IOException {
        new LineWriter(writerContext).writeLine(line, true, contentSink);
    }

    /**
     * Passes false for both TextBoxWriter flags; writeBlocksWithFlag fixes the first flag at true
     * and forwards its own argument as the second.
     */
    public void writeBlocks(@Nonnull TextBox textBox) throws IOException {
        new TextBoxWriter(writerContext).writeTextBox(textBox, false, false, contentSink);
    }

    public void writeBlocksWithFlag(@Nonnull TextBox textBox, boolean flag) throws IOException {
        new TextBoxWriter(writerContext).writeTextBox(textBox, true, flag, contentSink);
    }

    public void writeRawBlocks(@Nonnull TextBox textBox, boolean flag) throws IOException {
        // An empty text box still yields an empty paragraph, so that position still holds a
        // paragraph; otherwise the box writes its own bytes straight to the entry stream,
        // bypassing the text writer.
        if( textBox.isEmpty() ) {
            contentSink.write("<w:p>");
            contentSink.write("</w:p>");
        } else {
            textBox.writeTo(contentSink.getOutputStream());
        }
    }

    /**
     * Skips the rectangle entirely when the back color is -1 and the border is not visible; only
     * the top style is passed to the visibility test.
     */
    public void writeBackground(@Nonnull Bounds bounds, @Nonnull Adornment adornment, boolean subreport) throws IOException {
        // Check if background is needed (if neither background or border is drawn, a background rectangle is not required)
        if(adornment.getBackColor() == -1 && ! writerContext.isBorderVisible(adornment.getBorderColor(), adornment.getTopStyle())) {
            return;
        }

        // Subreport backgrounds and section backgrounds draw ids from different kinds in the
        // counter.
        com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind elementKind = subreport ? com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind.SUBREPORT_BACKGROUND : com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind.SECTION_BACKGROUND;
        // The id is taken only after the visibility check, so a skipped background consumes no id.
        int id = writerContext.getElementIdCounter().getElementId(elementKind);

        // The box takes the bounds and adornment unchanged, with null as its final argument.
        BoxModel boxModel = new BoxModel(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), adornment, null);

        // false selects the non-floating placement; writeFloatingShape is the only path here that
        // passes true.
        new BoxWriter(writerContext).writeBox(boxModel, id, false, contentSink);
    }

    public void writeShape(@Nonnull BoxModel boxModel, boolean msoBox) throws IOException {
        // msoBox selects the MSO_BOX id kind; every other shape counts as OTHER_ELEMENT.
        com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind elementKind = msoBox ? com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind.MSO_BOX : com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind.OTHER_ELEMENT;
        int id = writerContext.getElementIdCounter().getElementId(elementKind);

        new BoxWriter(writerContext).writeBox(boxModel, id, false, contentSink);
    }

    /**
     * Uses the same OTHER_ELEMENT id kind as a non-MSO writeShape, but passes true to writeBox for
     * the floating variant.
     */
    public void writeFloatingShape(@Nonnull BoxModel boxModel) throws IOException {
        int id = writerContext.getElementIdCounter().getElementId(com.inet.report.renderer.docx.writers.ElementIdCounter.ElementKind.OTHER_ELEMENT);

        new BoxWriter(writerContext).writeBox(boxModel, id, true, contentSink);
    }

    /**
     * Each table method below forwards to exactly one TableWriter call: writeTableRow and
     * writeTableRowMerged go to writeTableStart with false or true, writeGridSpacing to
     * writeRowStart, writeCellWithInsets and its merged form to writeCellStart, and writeCell to
     * writeEmptyCell.
     */
    public void writeTableRow(int x, int y, int[] columnWidths, @Nonnull Adornment adornment) throws IOException {
        tableWriter.writeTableStart(x, y, columnWidths, adornment, false);
    }

    public void writeTableRowMerged(int x, int y, int[] columnWidths, @Nonnull Adornment adornment) throws IOException {
        tableWriter.writeTableStart(x, y, columnWidths, adornment, true);
    }

    public void writeGridSpacing(int spacing) throws IOException {
        tableWriter.writeRowStart(spacing);
    }

    public void writeCellWithInsets(int x, int y, @Nonnull CellAdornment adornment, @Nullable Insets insets) throws IOException {
        tableWriter.writeCellStart(x, y, adornment, insets, false);
    }

    public void writeCellWithInsetsMerged(int x, int y, @Nonnull CellAdornment adornment, @Nullable Insets insets) throws IOException {
        tableWriter.writeCellStart(x, y, adornment, insets, true);
    }

    public void writeCell(int index, @Nonnull CellAdornment adornment) throws IOException {
        tableWriter.writeEmptyCell(index, adornment);
    }

    /**
     * beginTable and endTable forward to writeCellEnd with false and true, flushTable to
     * writeRowEnd, and beginRow and endRow to writeTableEnd with false and true; calls must come
     * in the order TableWriter's start and end methods require.
     */
    public void beginTable() throws IOException {
        tableWriter.writeCellEnd(false);
    }

    public void endTable() throws IOException {
        tableWriter.writeCellEnd(true);
    }

    public void flushTable() throws IOException {
        tableWriter.writeRowEnd();
    }

    public void beginRow() throws IOException {
        tableWriter.writeTableEnd(false);
    }

    public void endRow() throws IOException {
        tableWriter.writeTableEnd(true);
    }

    /**
     * Exposes the same sink the helpers use, for callers that write markup directly into the body.
     */
    public DocxRenderContext.XmlWriter getContentSink() {
        return contentSink;
    }

    /**
     * Page width, height and margins are written exactly as PageLayout reports them, with no unit
     * conversion here; header, footer and gutter distances are fixed at 0.
     */
    private void writeSectionProperties() throws IOException {
        contentSink.write("<w:sectPr>");

        contentSink.write("<w:pgSz ");
        contentSink.write("w:w=\"");
        contentSink.write(String.valueOf(pageSetup.getWidth()));
        contentSink.write("\" ");
        contentSink.write("w:h=\"");
        contentSink.write(String.valueOf(pageSetup.getHeight()));
        contentSink.write("\" ");
        contentSink.write("w:orient=\"");
        // Only the orient attribute follows isLandscape; width and height are not swapped here.
        if(pageSetup.isLandscape()) {
            contentSink.write("landscape");
        } else {
            contentSink.write("portrait");
        }
        contentSink.write("\"/>");

        contentSink.write("<w:pgMar ");
        contentSink.write("w:top=\"");
        contentSink.write(String.valueOf(pageSetup.getMarginTop()));
        contentSink.write("\" ");
        contentSink.write("w:right=\"");
        contentSink.write(String.valueOf(pageSetup.getMarginRight()));
        contentSink.write("\" ");
        contentSink.write("w:bottom=\"");
        contentSink.write(String.valueOf(pageSetup.getMarginBottom()));
        contentSink.write("\" ");
        contentSink.write("w:left=\"");
        contentSink.write(String.valueOf(pageSetup.getMarginLeft()));
        contentSink.write("\" ");
        contentSink.write("w:header=\"0\" w:footer=\"0\" w:gutter=\"0\"/>");

        contentSink.write("</w:sectPr>");
    }

    /**
     * Requires an open paragraph: the page-break run goes into it and the closing tag ends it. The
     * fresh w:p left open afterwards must be closed by later calls, since finish does not close
     * it.
     */
    public void nextPage() throws IOException {
        // page break, then close the last paragraph
        contentSink.write("<w:r>");
        contentSink.write("<w:br w:type=\"page\"/>");
        contentSink.write("<w:lastRenderedPageBreak/>");
        contentSink.write("</w:r>");
        contentSink.write("</w:p>");

        // open new paragraph for subsequent content
        contentSink.write("<w:p>");

        // Reset element id counter
        writerContext.getElementIdCounter().reset();
    }

    /**
     * Must be the last call: the section properties go after all content as the body's final
     * child, then body and document are closed and the writer is closed, ending the entry.
     */
    public void finish() throws IOException {
        writeSectionProperties();

        contentSink.write("</w:body>");
        contentSink.write("</w:document>");

        writer.close();
    }
}
