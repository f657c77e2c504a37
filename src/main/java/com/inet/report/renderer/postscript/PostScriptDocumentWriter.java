/*
 * Buffers PostScript for each page in memory streams and hands each finished page to a
 * DocumentOutput as a byte array. The constructor builds the helpers and passes them this writer,
 * so they can reach the shared streams through the package-private getters. startPage clears the
 * page and document streams. endPage joins the page header, header stream, trailer stream,
 * document stream, font stream and page trailer into one page. For level 2 and higher, endDocument
 * prepends the document header to page 1 and adds the trailer as an extra last page. setOutput and
 * startDocument must run before endPage or endDocument, because those use output and prologWriter.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.shared.utils.MemoryStream;

import java.util.Properties;

import javax.annotation.Nonnull;

public class PostScriptDocumentWriter extends AbstractDocumentWriter {

    /**
     * PostScript language level given by the caller. endDocument writes the document header and
     * trailer only for level 2 or higher, and the image encoder reads this value through getLevel
     * and skips images below level 3.
     */
    private int level;

    private final BoxMetrics layout;

    private WriterCapabilities capabilities;

    private PsPrologWriter prologWriter;

    private final PostscriptFontWriter resourceWriter;

    private final PostScriptPainter pageContentWriter;

    private final PostScriptColor fontWriter;

    private final PostScriptImageWriter imageWriter;

    private DocumentOutput output;

    private transient MemoryStream currentStream;

    private final MemoryStream pageStream;

    /**
     * Holds the page body between startPage and endPage. endDocument reuses it as scratch space
     * for the document header and trailer.
     */
    private final MemoryStream documentStream;


    /**
     * Target of the PostScriptColor helper. endPage appends its content through
     * PsStreamUtils.writeCharts only when it is non-empty, then clears it.
     */
    private final MemoryStream fontStream;

    /**
     * Drained into the page and reset in each endPage, so content written here lands only in the
     * next finished page; the same holds for trailerStream.
     */
    private MemoryStream headerStream;

    private MemoryStream trailerStream;

    private int pageWidth;
    private int pageHeight;

    private int topMargin;
    private int leftMargin;

    private int bottomMargin;
    private int rightMargin;

    private boolean landscape;

    private DocumentMetaData metaData;



    public PostScriptDocumentWriter(int level) {
        this.level = level;
        pageStream = new MemoryStream();
        documentStream = new MemoryStream();
        fontStream = new MemoryStream();

        headerStream = new MemoryStream();
        trailerStream = new MemoryStream();

        layout = new BoxMetrics(this);
        fontWriter = new PostScriptColor(fontStream);
        resourceWriter = new PostscriptFontWriter(this.level);
        pageContentWriter = new PostScriptPainter(this);
        imageWriter = new PostScriptImageWriter(this);
        capabilities = new PostScriptWriterCapabilities();
    }


    @Override
    public @Nonnull Layout getLayout() {
        return layout;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void setOutput( DocumentOutput outputDestination ) throws ReportException {
        super.setOutput( outputDestination );
        this.output = outputDestination;
    }

    @Override
    public void setMetaData( DocumentMetaData metaData ) {
        super.setMetaData( metaData );
        this.metaData = metaData;
    }

    @Override
    public void setUserProperties( Properties properties ) {
        super.setUserProperties( properties );

    }


    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean isLandscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin ) throws ReportException {
        super.setPageLayout( pageWidth, pageHeight, isLandscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = isLandscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
    }


    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.startDocument");
        }
        // prologWriter exists only from this point on. endPage and endDocument call it without a
        // null check, so they fail if startDocument was not called first.
        prologWriter = new PsPrologWriter( this);
    }


    @Override
    public void endDocument() throws ReportException {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("PSDocumentWriter.endDocument");
        }
        // At level 1 no document header or trailer is written; only the pages already added
        // remain.
        if (level >= 2) {
            try {
                documentStream.reset();

                // the document header is prepended to the first page
                prologWriter.writeDocumentHeader( documentStream, metaData);
                // Page numbers passed to the output start at 1. With no pages, the header written
                // above is dropped by the reset below.
                if (output.getPageCount() > 0) {
                    if (output.getPageData( 1) != null) {
                        byte[] firstPage = output.getPageData( 1);
                        documentStream.write( firstPage);
                        // The buffer now holds the header followed by the first page's bytes, and
                        // this combined array replaces page 1.
                        output.setPageData( documentStream.toByteArray(), 1);
                    }
                }
            } catch (Exception exception) {
                // A failure while prepending the header is only logged; the trailer is still
                // written afterwards.
                BaseUtils.error( exception.getMessage());
            }
            documentStream.reset();
            // The trailer is added as its own final page. This call is outside the try block, so
            // anything it throws goes to the caller.
            prologWriter.writeDocumentTrailer( documentStream);
            byte[] firstPage = documentStream.toByteArray();
            output.addPage( firstPage);
        }
        super.endDocument();
    }


    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // Both buffers start empty for each page, which also drops whatever endDocument or an
        // earlier page left in documentStream.
        pageStream.reset();
        documentStream.reset();
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
        // Order of the finished page: page header, header stream, trailer stream, page body, font
        // stream content, page trailer.
        prologWriter.writePageHeader( metaData, pageStream);

        if (headerStream.size() > 0) {
            headerStream.writeTo( pageStream);
            headerStream.reset();
        }

        if (trailerStream.size() > 0) {
            trailerStream.writeTo( pageStream);
            trailerStream.reset();
        }

        // documentStream is copied but not reset here; the next startPage clears it.
        documentStream.writeTo( pageStream);

        if (fontStream.size() > 0) {
            PsStreamUtils.writeCharts( pageStream, fontStream);
            fontStream.reset();
        }
        PsStreamUtils.writePageTrailer( pageStream);

        byte[] pageData = pageStream.toByteArray();
        // pageStream keeps these bytes until the next startPage resets it.
        output.addPage( pageData);
    }


    int getLevel() {
        return level;
    }


    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public boolean isLandscape() {
        return landscape;
    }


    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }


    MemoryStream getHeaderStream() {
        return headerStream;
    }


    MemoryStream getTrailerStream() {
        return trailerStream;
    }

    MemoryStream getDocumentStream() {
        return documentStream;
    }


    MemoryStream getFontStream() {
        return fontStream;
    }

    PostscriptFontWriter getResourceWriter() {
        return resourceWriter;
    }

    PostScriptPainter getPageContentWriter() {
        return pageContentWriter;
    }

    PostScriptColor getFontWriter() {
        return fontWriter;
    }

    PostScriptImageWriter getImageWriter() {
        return imageWriter;
    }

    protected final void setCurrentStream( MemoryStream stream ) {
        this.currentStream = stream;
    }

    protected MemoryStream getCurrentStream() {
        return currentStream;
    }
}
