package com.inet.report.renderer.docx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * The Word export driven through its document writer and styled layout as the document renderer calls them.
 */
public class DocxDocumentWriterTest {

    /** Writes a document of one page with one text and returns the entries of the archive by name. */
    private static Map<String, String> write() throws Exception {
        return write( false );
    }

    /** As {@link #write()}; with links, a second link begins in the text while the first is still open. */
    private static Map<String, String> write( boolean links ) throws Exception {
        DocxDocumentWriter writer = new DocxDocumentWriter();
        MemoryOutput pages = new MemoryOutput();
        writer.setOutput( pages );
        writer.setUserProperties( new Properties() );
        writer.setPageLayout( 11906, 16838, false, 1440, 1440, 1440, 1440 );
        writer.startDocument();
        writer.startPage();
        StyledLayout layout = (StyledLayout)writer.getLayout();
        FontContext font = new FontContext( writer.getCapabilities().getFontLayout( "SansSerif", 0, 200, "" ), 0, 0 );
        layout.startTextBox( 0, 0, 4000, 400, false, Adornment.BLANK_ADORNMENT, 0, 0, 0, null, null, false );
        // A second link starts while the first is still open. The chunk with false and null ends
        // the open link.
        if( links ) {
            layout.drawChunk( new HyperlinkChunk( true, "https://example.com/one" ), 0, 200, 1 );
            layout.drawChunk( new TextChunk( "One", font ), 0, 200, 1 );
            layout.drawChunk( new HyperlinkChunk( true, "https://example.com/two" ), 0, 200, 1 );
            layout.drawChunk( new TextChunk( "Two", font ), 0, 200, 1 );
            layout.drawChunk( new HyperlinkChunk( false, null ), 0, 200, 1 );
        }
        layout.drawChunk( new TextChunk( "Hello Word", font ), 0, 200, 1 );
        layout.endTextBox();
        writer.endPage();
        writer.endDocument();

        // The archive may be spread over several output pages. Joined in order, they form the
        // complete zip stream.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        // Entries are sorted by name so the key lists in failure messages stay stable.
        Map<String, String> entries = new TreeMap<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( all.toByteArray() ) ) ) {
            for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                byte[] data = zip.readAllBytes();
                // Only XML and relationship parts are parsed, since other entries may be binary.
                if( entry.getName().endsWith( ".xml" ) || entry.getName().endsWith( ".rels" ) ) {
                    // every part is well-formed XML
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
                }
                entries.put( entry.getName(), new String( data, StandardCharsets.UTF_8 ) );
            }
        }
        return entries;
    }

    @Test
    public void onePageWithText() throws Exception {
        Map<String, String> entries = write();
        assertTrue( entries.containsKey( "[Content_Types].xml" ), entries.keySet().toString() );
        assertTrue( entries.containsKey( "_rels/.rels" ), entries.keySet().toString() );
        String document = entries.get( "word/document.xml" );
        assertTrue( document != null && document.contains( "Hello Word" ), String.valueOf( document ) );
        assertTrue( document.contains( "w:pgSz" ), "page size in the section properties" );
    }

    @Test
    public void secondLinkClosesTheFirst() throws Exception {
        // write parses every part, so unbalanced link elements fail there
        String document = write( true ).get( "word/document.xml" );
        // Each link must hold its own text with no other link tag before it. The first must close
        // before the second opens, and the plain text follows both. (?s) lets the dots cross line
        // breaks.
        assertTrue( document.matches( "(?s).*<w:hyperlink [^>]*>(?:(?!w:hyperlink).)*One.*?</w:hyperlink>"
                                      + "<w:hyperlink [^>]*>(?:(?!w:hyperlink).)*Two.*?</w:hyperlink>.*Hello Word.*" ), document );
    }
}
