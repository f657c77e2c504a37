package com.inet.report.renderer.od.ods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * The spreadsheet export driven through its document writer and layout as the document renderer calls them.
 */
public class OdsDocumentWriterTest {

    @Test
    public void oneBandWithTwoCells() throws Exception {
        Date printTime = new Date();
        // The proxy answers only the listed methods and returns null for any other. A method with
        // a primitive result missing from the list would throw a NullPointerException on unboxing.
        DocumentMetaData metaData = (DocumentMetaData)Proxy.newProxyInstance( DocumentMetaData.class.getClassLoader(),
                                                                             new Class<?>[] { DocumentMetaData.class },
                                                                             ( proxy, method, args ) -> switch( method.getName() ) {
                                                                                 case "getPrintTime" -> printTime;
                                                                                 case "getResourceLocale" -> Locale.ENGLISH;
                                                                                 case "getTitle" -> "Sales";
                                                                                 case "isClipboardEnabled", "isPrintingEnabled" -> true;
                                                                                 case "isGroupTreeVisible", "isFormPrint" -> false;
                                                                                 case "getGroupLevelsCount" -> 0;
                                                                                 default -> null;
                                                                             } );
        OdsDocumentWriter writer = new OdsDocumentWriter();
        MemoryOutput pages = new MemoryOutput();
        writer.setOutput( pages );
        writer.setUserProperties( new Properties() );
        // The boundary between the columns, at 2000, matches the right edge of the first text box,
        // so each text lands in its own cell.
        writer.setColumnWidths( new int[] { 2000, 3000 } );
        writer.setMetaData( metaData );
        writer.setPageLayout( 11906, 16838, false, 1440, 1440, 1440, 1440 );
        writer.startDocument();
        writer.startPage();
        StyledLayout layout = (StyledLayout)writer.getLayout();
        FontContext font = new FontContext( writer.getCapabilities().getFontLayout( "SansSerif", 0, 200, "" ), 0, 0 );
        // One band with a single row of height 300, the height of both text boxes.
        layout.startBand( 0, new int[] { 300 } );
        layout.startTextBox( 0, 0, 2000, 300, false, Adornment.BLANK_ADORNMENT, 0, 0, 0, null, null, false );
        layout.drawChunk( new TextChunk( "Region", font ), 0, 200, 1 );
        layout.endTextBox();
        layout.startTextBox( 2000, 0, 3000, 300, false, Adornment.BLANK_ADORNMENT, 0, 0, 0, null, null, false );
        // The chunk is placed at its box's own x of 2000, just as the first one is at 0.
        layout.drawChunk( new TextChunk( "North", font ), 2000, 200, 1 );
        layout.endTextBox();
        layout.endBand();
        writer.endPage();
        writer.endDocument();

        // The archive may span several output pages. Joined in order, they form the zip stream.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        // Insertion order keeps the archive order, which the mimetype check below depends on.
        Map<String, String> entries = new LinkedHashMap<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( all.toByteArray() ) ) ) {
            for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                byte[] data = zip.readAllBytes();
                // Only the XML parts are parsed, because the mimetype entry is plain text.
                if( entry.getName().endsWith( ".xml" ) ) {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
                }
                entries.put( entry.getName(), new String( data, StandardCharsets.UTF_8 ) );
            }
        }
        // the mimetype comes first, as the format requires
        assertEquals( "mimetype", entries.keySet().iterator().next() );
        assertEquals( "application/vnd.oasis.opendocument.spreadsheet", entries.get( "mimetype" ) );
        assertTrue( entries.containsKey( "META-INF/manifest.xml" ), entries.keySet().toString() );
        String content = entries.get( "content.xml" );
        // Both texts must fall inside one table row, in the order of their columns.
        assertTrue( content.matches( "(?s).*<table:table-row[^>]*>.*Region.*North.*</table:table-row>.*" ), content );
    }
}
