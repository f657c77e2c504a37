package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Writes the pages of a report as plain text. Each page is a grid of monospaced characters; texts are placed in the
 * cells and lines and borders are drawn with box drawing characters if the encoding holds them.
 * <p>
 * Report properties: "encoding" (default the platform encoding), "newline" (default the line separator of the
 * platform) and "pagebreak", a text that is written between the pages, for example a form feed.
 */
public class TxtDocumentWriter extends AbstractDocumentWriter
{
    private final TxtWriterCapabilities capabilities = new TxtWriterCapabilities();

    private final TextDocumentLayout layout = new TextDocumentLayout( this );

    private LayoutGrid layoutGrid;

    private int printableWidth;

    private int printableHeight;

    private Charset charset;

    private String newline;

    private String pageBreak;

    private BoxDrawingChars boxChars;

    /**
     * The text of the last finished page, written when the next page starts or the document ends, so that no page
     * break follows the last page.
     */
    private byte[] pendingPage;

    @Override
    public @Nonnull Layout getLayout()
    {
        return layout;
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
        // Margins wider than the page give an empty grid instead of a negative size, for example
        // width 100 with margins 60 and 60 gives 0.
        printableWidth = Math.max( 0, width - leftMargin - rightMargin );
        printableHeight = Math.max( 0, height - topMargin - bottomMargin );
    }

    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        Properties properties = getProperties();
        if( properties == null )
        {
            properties = new Properties();
        }
        // The encoding comes from the report property, else from the JVM's file.encoding, else
        // ISO-8859-1.
        String encoding = properties.getProperty( "encoding", System.getProperty( "file.encoding", StandardCharsets.ISO_8859_1.name() ) );
        try
        {
            // Both an illegal and an unknown charset name raise an IllegalArgumentException, which
            // is reported as a ReportException.
            charset = Charset.forName( encoding );
        }
        catch( IllegalArgumentException e )
        {
            throw new ReportException( "Unsupported encoding for the text export: " + encoding, 0 );
        }
        newline = properties.getProperty( "newline", System.lineSeparator() );
        pageBreak = properties.getProperty( "pagebreak" );
        // The box drawing characters depend on the charset, so they are chosen once per document,
        // after the charset is known.
        boxChars = new BoxDrawingChars( new CharEncoding( charset ) );
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // The previous page is written only now, when it is certain that another page follows, so
        // it gets the page break.
        flushPendingPage( true );
        // Each page gets a new grid of the printable size.
        layoutGrid = new LayoutGrid( printableWidth, printableHeight, capabilities.getFontLayout( "MONOSPACED", 0, 45, "" ) );
        layout.initGrid();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        // without a page break text the pages keep their height, so the page structure stays visible
        String text = layoutGrid.render( boxChars, newline, pageBreak == null );
        // String.getBytes replaces characters the charset can't encode with the charset's
        // replacement bytes.
        pendingPage = text.getBytes( charset );
    }

    @Override
    public void endDocument() throws ReportException
    {
        // The last page is added without a page break, and before super.endDocument, so it is
        // among the pages when the document ends.
        flushPendingPage( false );
        super.endDocument();
    }

    /**
     * Writes the last finished page.
     *
     * @param followed true if another page follows, then the page break is written after the page
     */
    private void flushPendingPage( boolean followed )
    {
        if( pendingPage == null )
        {
            return;
        }
        byte[] page = pendingPage;
        // An empty page break adds nothing here, but since it isn't null the pages are still
        // rendered without keeping their height.
        if( followed && pageBreak != null && !pageBreak.isEmpty() )
        {
            byte[] separator = pageBreak.getBytes( charset );
            byte[] joined = new byte[page.length + separator.length];
            System.arraycopy( page, 0, joined, 0, page.length );
            System.arraycopy( separator, 0, joined, page.length, separator.length );
            page = joined;
        }
        getPages().addPage( page );
        // Cleared so the same page is never added twice.
        pendingPage = null;
    }

    /**
     * @return the grid of the current page
     */
    LayoutGrid getLayoutGrid()
    {
        return layoutGrid;
    }
}
