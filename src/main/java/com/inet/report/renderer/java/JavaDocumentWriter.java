package com.inet.report.renderer.java;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.shared.utils.MemoryStream;

import java.awt.Point;

import javax.annotation.Nonnull;

/**
 * Writes the pages of a report in the binary format of the Java viewer. Every page is a document of its own: the
 * envelope header, the document header with the version, the page layout, the font contexts and adornments the page
 * uses, the drawing commands and the checksum. The group tree is written when the document ends.
 */
public class JavaDocumentWriter extends AbstractDocumentWriter
{
    /**
     * Tag of the document header record with the engine version and the protocol version.
     */
    private static final int TAG_DOCUMENT_HEADER = 0;

    /**
     * Tag of the page layout record: width, height, orientation and margins in twips.
     */
    private static final int TAG_PAGE_LAYOUT     = 2;

    /**
     * The protocol version of the records.
     */
    private static final String PROTOCOL_VERSION = "2.1";

    /**
     * Field initializers run in textual order and each of these four uses the one before it, so
     * reordering them would hand a null to a constructor.
     */
    private final JavaWriterCapabilities capabilities = new JavaWriterCapabilities();

    private final FontCacheWriter fontCache = new FontCacheWriter( capabilities );

    private final RenderTarget target = new RenderTarget( fontCache, new Point() );

    private final JavaLayoutPainter painter = new JavaLayoutPainter( target );

    private int pageWidth;

    private int pageHeight;

    private boolean landscape;

    private int topMargin;

    private int leftMargin;

    private int bottomMargin;

    private int rightMargin;

    /**
     * Counts the pages started so far; it is 0 until the first startPage.
     */
    private int pageNumber;

    @Override
    public @Nonnull Layout getLayout()
    {
        return painter;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
                    throws ReportException
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.pageWidth = width;
        this.pageHeight = height;
        this.landscape = landscape;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.bottomMargin = bottomMargin;
        this.rightMargin = rightMargin;
        // Drawing coordinates are made relative to the top left margin corner, so a new layout
        // moves everything drawn after it.
        painter.setOrigin( leftMargin, topMargin );
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // Incremented before use, so the first page gets group base 1.
        pageNumber++;
        painter.setGroupBase( pageNumber );
        painter.startPage();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        MemoryStream page = new MemoryStream();
        ReportEnvelopeWriter.writeHeader( page );

        page.writeUTF8Int( TAG_DOCUMENT_HEADER );
        // The body length is inserted at this position once the body is written, so it precedes
        // the body and does not count its own bytes.
        int idx = page.size();
        page.writeStringJava2( Engine.getVersion() );
        page.writeStringJava2( PROTOCOL_VERSION );
        page.insertUTF8Int( idx, page.size() - idx );

        page.writeUTF8Int( TAG_PAGE_LAYOUT );
        idx = page.size();
        page.writeUTF8Int( pageWidth );
        page.writeUTF8Int( pageHeight );
        // The flag is written as an integer, 1 for landscape and 0 otherwise.
        page.writeUTF8Int( landscape ? 1 : 0 );
        page.writeUTF8Int( topMargin );
        page.writeUTF8Int( leftMargin );
        page.writeUTF8Int( bottomMargin );
        page.writeUTF8Int( rightMargin );
        page.insertUTF8Int( idx, page.size() - idx );

        // the fonts and adornments come before the commands that refer to them by index
        MemoryStream commands = new MemoryStream();
        // The commands are produced before the font data is written, but are buffered so they can
        // still be appended after it.
        target.flushTo( commands );
        fontCache.writeFontData( page, getPages() );
        commands.writeTo( page );

        // The checksum covers everything written so far, so no record may be added to the page
        // after it.
        ReportEnvelopeWriter.writeChecksum( page );
        getPages().addPage( page.toByteArray() );
    }

    @Override
    public void endDocument() throws ReportException
    {
        // The groups of all pages are known only now, so the tree must be set before the base
        // class ends the document.
        getPages().setGroupTree( ReportEnvelopeWriter.groupsBytes( painter.getGroups() ) );
        super.endDocument();
    }
}
