package com.inet.report.renderer.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.font.layout.FontContext;
import com.inet.report.layout.TextChunk;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * The RTF export driven through its document writer and styled layout as the document renderer calls them.
 */
public class RtfDocumentWriterTest {

    /** Writes one page for each text, with the given title and author, and returns the RTF. */
    private static String write( String title, String author, String... texts ) throws Exception {
        Date printTime = new Date();
        // Any other method returns null. Methods with a primitive return type need their own case,
        // because the proxy throws NullPointerException when it must unbox null.
        DocumentMetaData metaData = (DocumentMetaData)Proxy.newProxyInstance( DocumentMetaData.class.getClassLoader(),
                                                                             new Class<?>[] { DocumentMetaData.class },
                                                                             ( proxy, method, args ) -> switch( method.getName() ) {
                                                                                 case "getPrintTime" -> printTime;
                                                                                 case "getResourceLocale" -> Locale.ENGLISH;
                                                                                 case "getTitle" -> title;
                                                                                 case "getAuthor" -> author;
                                                                                 case "isClipboardEnabled", "isPrintingEnabled" -> true;
                                                                                 case "isGroupTreeVisible", "isFormPrint" -> false;
                                                                                 case "getGroupLevelsCount" -> 0;
                                                                                 default -> null;
                                                                             } );
        RtfDocumentWriter writer = new RtfDocumentWriter();
        MemoryOutput pages = new MemoryOutput();
        writer.setOutput( pages );
        writer.setUserProperties( new Properties() );
        writer.setMetaData( metaData );
        // A4 in twips: 11906 / 1440 inches is 210 mm and 16838 / 1440 is 297 mm. The margins of
        // 1440 twips are one inch each.
        writer.setPageLayout( 11906, 16838, false, 1440, 1440, 1440, 1440 );
        writer.startDocument();
        for( String text : texts ) {
            writer.startPage();
            StyledLayout layout = (StyledLayout)writer.getLayout();
            FontContext font = new FontContext( writer.getCapabilities().getFontLayout( "SansSerif", 0, 200, "" ), 0, 0 );
            layout.startTextBox( 0, 0, 4000, 400, false, Adornment.BLANK_ADORNMENT, 0, 0, 0, null, null, false );
            layout.drawChunk( new TextChunk( text, font ), 0, 200, 1 );
            layout.endTextBox();
            writer.endPage();
        }
        writer.endDocument();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Page numbers of the output start at 1.
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        // ISO-8859-1 keeps each RTF byte as one char, so escapes and braces can be matched
        // directly.
        return new String( all.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    /** Checks that every group of the RTF is closed and no brace closes a group that is not open. */
    private static void assertBalanced( String rtf ) {
        // Depth is the number of open groups. It must never go negative and must end at 0.
        int depth = 0;
        for( int i = 0; i < rtf.length(); i++ ) {
            char c = rtf.charAt( i );
            // A backslash escapes the next character, so \{, \} and \\ are not counted as group
            // braces.
            if( c == '\\' ) {
                i++;
            } else if( c == '{' ) {
                depth++;
            } else if( c == '}' ) {
                depth--;
                assertTrue( depth >= 0, "closing brace without group at " + i );
            }
        }
        assertEquals( 0, depth );
    }

    @Test
    public void twoPagesWithText() throws Exception {
        String rtf = write( "Sales", null, "Hello RTF", "Grüße {2}" );
        // The failure message shows only the first 40 characters.
        assertTrue( rtf.startsWith( "{\\rtf1" ), rtf.substring( 0, Math.min( 40, rtf.length() ) ) );
        assertTrue( rtf.contains( "{\\fonttbl" ), "font table" );
        assertTrue( rtf.contains( "\\paperw11906" ) && rtf.contains( "\\paperh16838" ), "paper size" );
        assertTrue( rtf.contains( "Hello RTF" ), rtf );
        // braces are escaped and non-ASCII characters are written as escapes
        assertTrue( rtf.contains( "\\{2\\}" ), rtf );
        // ü and ß must not appear literally, yet the ASCII part "Gr" is still written.
        assertTrue( !rtf.contains( "Grüße" ) && rtf.contains( "Gr" ), rtf );
        assertTrue( rtf.contains( "\\page" ), "page break between the pages" );
        // the groups are balanced
        assertBalanced( rtf );
    }

    @Test
    public void titleAndAuthorWithBracesKeepTheGroups() throws Exception {
        // An unmatched opening brace in the title, and a backslash plus a closing brace in the
        // author.
        String rtf = write( "Plan {Q1", "Sales\\North}", "Hello RTF" );
        // the title and the author stay text of their info groups
        assertTrue( rtf.contains( "Plan \\{Q1}" ), rtf );
        // The backslash is doubled and the brace escaped; the last brace closes the info group.
        assertTrue( rtf.contains( "Sales\\\\North\\}}" ), rtf );
        assertBalanced( rtf );
    }
}
