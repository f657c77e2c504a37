package com.inet.report.renderer.txt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * The text export driven through its document writer and layout as the document renderer calls them.
 */
public class TxtDocumentWriterTest {

    /**
     * Zero margins put grid cell 0,0 at the page corner. An unknown encoding makes this throw
     * ReportException.
     */
    private static TxtDocumentWriter start( Properties props, MemoryOutput pages ) throws ReportException {
        TxtDocumentWriter writer = new TxtDocumentWriter();
        writer.setOutput( pages );
        writer.setUserProperties( props );
        writer.setPageLayout( 12000, 6000, false, 0, 0, 0, 0 );
        writer.startDocument();
        return writer;
    }

    /** Draws a text with its top-left corner in the given cell of the character grid. */
    private static void text( TxtDocumentWriter writer, String text, int column, int row ) throws ReportException {
        // drawChunk takes the baseline, so a row's y is its top plus the grid's baseline offset.
        LayoutGrid grid = writer.getLayoutGrid();
        FontContext font = new FontContext( writer.getCapabilities().getFontLayout( "MONOSPACED", 0, 45, "" ), 0, 0 );
        ((StyledLayout)writer.getLayout()).drawChunk( new TextChunk( text, font ), column * grid.getCharWidth(),
                                      row * grid.getCharHeight() + grid.getBaselineOffset(), 1 );
    }

    /**
     * Newline and page break are fixed so the tests can split pages and lines on "\n" and "\f".
     */
    private static Properties props( String encoding ) {
        Properties props = new Properties();
        props.setProperty( "encoding", encoding );
        props.setProperty( "newline", "\n" );
        props.setProperty( "pagebreak", "\f" );
        return props;
    }

    @Test
    public void textsOnTwoPages() throws Exception {
        MemoryOutput pages = new MemoryOutput();
        TxtDocumentWriter writer = start( props( "UTF-8" ), pages );
        writer.startPage();
        text( writer, "Hello", 0, 0 );
        text( writer, "World", 6, 2 );
        writer.endPage();
        writer.startPage();
        text( writer, "Page 2", 3, 1 );
        writer.endPage();
        writer.endDocument();

        assertEquals( 2, pages.getPageCount() );
        String first = new String( pages.getPageData( 1 ), StandardCharsets.UTF_8 );
        String[] lines = first.split( "\n" );
        // Lines may be padded with spaces, so trailing blanks are stripped before comparing.
        assertEquals( "Hello", lines[0].stripTrailing() );
        // Column 6 gives six leading spaces. Row 1 stays empty, so "World" is lines[2].
        assertEquals( "      World", lines[2].stripTrailing() );
        assertTrue( first.endsWith( "\f" ), "page break after the first page" );
        String second = new String( pages.getPageData( 2 ), StandardCharsets.UTF_8 );
        assertEquals( "   Page 2", second.split( "\n" )[1].stripTrailing() );
        // The page break goes only between pages.
        assertTrue( !second.contains( "\f" ), "no page break after the last page" );
    }

    @Test
    public void boxCharactersFollowTheEncoding() throws Exception {
        Adornment border = new Adornment( 1, 1, 1, 1, 20, 0, -1, Adornment.SHADOW_STYLE_NONE, 0, 0, 0 );
        for( String encoding : new String[] { "UTF-8", "US-ASCII" } ) {
            MemoryOutput pages = new MemoryOutput();
            TxtDocumentWriter writer = start( props( encoding ), pages );
            writer.startPage();
            LayoutGrid grid = writer.getLayoutGrid();
            ((StyledLayout)writer.getLayout()).drawBox( 0, 0, 6 * grid.getCharWidth(), 3 * grid.getCharHeight(), border, null, null, false );
            writer.endPage();
            writer.endDocument();
            // US-ASCII output decodes the same under UTF-8.
            String page = new String( pages.getPageData( 1 ), StandardCharsets.UTF_8 );
            // UTF-8 gets the box-drawing corner U+250C; US-ASCII falls back to "+".
            String corner = encoding.equals( "UTF-8" ) ? "\u250c" : "+";
            assertTrue( page.startsWith( corner ), encoding + ":\n" + page );
        }
        assertThrows( ReportException.class, () -> start( props( "no-such-charset" ), new MemoryOutput() ) );
    }
}
