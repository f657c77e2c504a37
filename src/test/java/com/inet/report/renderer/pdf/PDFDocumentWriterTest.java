package com.inet.report.renderer.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.inet.report.ReportException;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;

/**
 * The PDF writer driven as the document renderer drives it: one page with text and an image.
 */
public class PDFDocumentWriterTest {

    /**
     * Metadata of a report printed now in English, with clipboard and printing as given.
     */
    private static DocumentMetaData metaData( boolean clipboard, boolean printing ) {
        Date printTime = new Date();
        return (DocumentMetaData)Proxy.newProxyInstance( DocumentMetaData.class.getClassLoader(), new Class<?>[] { DocumentMetaData.class },
                                                         ( proxy, method, args ) -> switch( method.getName() ) {
                                                             case "getPrintTime" -> printTime;
                                                             case "getResourceLocale" -> Locale.ENGLISH;
                                                             case "getTitle" -> "Sales";
                                                             case "isClipboardEnabled" -> clipboard;
                                                             case "isPrintingEnabled" -> printing;
                                                             case "isGroupTreeVisible", "isFormPrint" -> false;
                                                             case "getGroupLevelsCount" -> 0;
                                                             default -> null;
                                                         } );
    }

    /**
     * Writes a document of one page with a text and an image and returns its bytes.
     */
    private static String write( Properties props, DocumentMetaData metaData ) throws Exception {
        BufferedImage image = new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB );
        image.setRGB( 3, 3, 0xFF0000 );
        return write( props, metaData, image, null );
    }

    /**
     * Writes a document of one page with a text and the given image and returns its bytes.
     */
    private static String write( Properties props, DocumentMetaData metaData, BufferedImage image, byte[] imageData ) throws Exception {
        PDFDocumentWriter writer = new PDFDocumentWriter( new PdfExportOptions() );
        MemoryOutput pages = new MemoryOutput();
        writer.setOutput( pages );
        writer.setUserProperties( props );
        writer.setMetaData( metaData );
        writer.setPageLayout( 11906, 16838, false, 1440, 1440, 1440, 1440 );
        writer.startDocument();
        writer.startPage();
        PdfLayout layout = (PdfLayout)writer.getLayout();
        Graphics2D g = layout.createGraphics( 0, 0, 4000, 1000, Adornment.BLANK_ADORNMENT, null, null );
        g.setColor( Color.BLACK );
        g.drawString( "Hello PDF", 10, 20 );
        layout.removeGraphics( g, null );
        Rectangle bounds = new Rectangle( 0, 1200, 1440, 1440 );
        layout.drawImage( image, imageData, null, bounds, bounds, Adornment.BLANK_ADORNMENT, null, null );
        writer.endPage();
        writer.endDocument();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        return new String( all.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Checks the frame of the file as a reader walks it: header, the last startxref pointing at an xref section, every
     * in-use entry of the sections in the /Prev chain pointing at its object, every object up to /Size listed, and
     * /Root naming the catalog.
     *
     * @return the trailers
     */
    private static String checkStructure( String pdf ) {
        assertTrue( pdf.startsWith( "%PDF-1.7\n" ), pdf.substring( 0, 10 ) );
        Matcher startXref = Pattern.compile( "startxref\\s+(\\d+)\\s+%%EOF\\s*$" ).matcher( pdf );
        assertTrue( startXref.find(), "startxref and EOF marker at the end" );
        StringBuilder trailers = new StringBuilder();
        Set<Integer> listed = new HashSet<>();
        int size = -1;
        Matcher subsection = Pattern.compile( "(\\d+) (\\d+)\\n" ).matcher( pdf );
        for( int pos = Integer.parseInt( startXref.group( 1 ) ); pos >= 0; ) {
            assertTrue( pdf.startsWith( "xref\n", pos ), "xref section at " + pos );
            int p = pos + 5;
            while( subsection.region( p, pdf.length() ).lookingAt() ) {
                int first = Integer.parseInt( subsection.group( 1 ) );
                int count = Integer.parseInt( subsection.group( 2 ) );
                p = subsection.end();
                for( int k = 0; k < count; k++, p += 20 ) {
                    String line = pdf.substring( p, p + 20 );
                    int obj = first + k;
                    if( obj == 0 ) {
                        assertEquals( "0000000000 65535 f \n", line );
                        continue;
                    }
                    assertTrue( line.matches( "\\d{10} 00000 n \\n" ), "xref entry " + obj + ": " + line );
                    assertTrue( pdf.startsWith( obj + " 0 obj", Integer.parseInt( line.substring( 0, 10 ) ) ), "entry " + obj + " points at its object" );
                    listed.add( obj );
                }
            }
            assertTrue( pdf.startsWith( "trailer", p ), "trailer after the xref section at " + pos );
            String trailer = pdf.substring( p, pdf.indexOf( "startxref", p ) );
            trailers.append( trailer );
            Matcher sizeKey = Pattern.compile( "/Size (\\d+)" ).matcher( trailer );
            assertTrue( sizeKey.find() );
            size = Math.max( size, Integer.parseInt( sizeKey.group( 1 ) ) );
            Matcher prev = Pattern.compile( "/Prev (\\d+)" ).matcher( trailer );
            pos = prev.find() ? Integer.parseInt( prev.group( 1 ) ) : -1;
        }
        for( int obj = 1; obj < size; obj++ ) {
            assertTrue( listed.contains( obj ), "object " + obj + " in the xref" );
        }
        Matcher root = Pattern.compile( "/Root (\\d+) 0 R" ).matcher( trailers );
        assertTrue( root.find(), trailers.toString() );
        assertTrue( Pattern.compile( "(?m)^" + root.group( 1 ) + " 0 obj\\n<< ?/Type /Catalog" ).matcher( pdf ).find(), "root is the catalog" );
        return trailers.toString();
    }

    @Test
    public void pageWithTextAndImage() throws Exception {
        String pdf = write( new Properties(), metaData( true, true ) );
        String trailer = checkStructure( pdf );
        assertTrue( pdf.contains( "/Type /Pages /Count 1" ), "one page in the page tree" );
        assertTrue( pdf.contains( "/Subtype /Image" ), "image XObject" );
        assertTrue( pdf.contains( "/Type /Font" ), "font of the text" );
        assertTrue( !trailer.contains( "/Encrypt" ), "no encryption without passwords and restrictions" );
    }

    @Test
    public void encryptionRequestedOrForcedByRestrictions() throws Exception {
        Properties props = new Properties();
        props.setProperty( "upass", "secret" );
        props.setProperty( "algtype", "RC4_128" );
        String pdf = write( props, metaData( true, true ) );
        String trailer = checkStructure( pdf );
        assertTrue( trailer.contains( "/Encrypt " ) && trailer.contains( "/ID [<" ), trailer );
        assertTrue( pdf.contains( "/Filter /Standard /V 2 /R 3 /Length 128" ), "RC4 128 dictionary" );
        assertTrue( !pdf.contains( "Hello PDF" ) );

        // printing forbidden: encrypted with the default algorithm even without a password
        pdf = write( new Properties(), metaData( true, false ) );
        trailer = checkStructure( pdf );
        assertTrue( trailer.contains( "/Encrypt " ), trailer );
        assertTrue( pdf.contains( "/Filter /Standard /V 5 /R 6" ), "AES 256 is the default" );

        // PDF/A refuses encryption
        Properties pdfa = new Properties();
        pdfa.setProperty( "pdfa", "1b" );
        assertThrows( ReportException.class, () -> write( pdfa, metaData( false, true ) ) );
    }

    @Test
    public void fastWebViewPdfAAndTagsKeepTheStructure() throws Exception {
        Properties fast = new Properties();
        fast.setProperty( "fastwebview", "true" );
        String pdf = write( fast, metaData( true, true ) );
        checkStructure( pdf );
        Matcher linearized = Pattern.compile( "/Linearized 1 /L (\\d+) .*/T (\\d+)" ).matcher( pdf.substring( 0, 1024 ) );
        assertTrue( linearized.find(), "linearization dictionary at the start" );
        assertEquals( pdf.length(), Integer.parseInt( linearized.group( 1 ) ), "/L is the file length" );
        assertTrue( pdf.startsWith( "xref", Integer.parseInt( linearized.group( 2 ) ) ), "/T points at the main xref" );

        Properties pdfa = new Properties();
        pdfa.setProperty( "pdfa", "1b" );
        pdf = write( pdfa, metaData( true, true ) );
        String trailer = checkStructure( pdf );
        assertTrue( trailer.contains( "/ID [<" ), "PDF/A needs a document ID" );
        assertTrue( pdf.contains( "/OutputIntents" ) && pdf.contains( "pdfaid:part" ), "output intent and XMP identification" );

        Properties tags = new Properties();
        tags.setProperty( "pdftags", "true" );
        pdf = write( tags, metaData( true, true ) );
        checkStructure( pdf );
        assertTrue( pdf.contains( "/StructTreeRoot" ) && pdf.contains( "/Lang" ), "structure tree and language in the catalog" );
    }

    @Test
    public void encodedImagesPassThrough() throws Exception {
        BufferedImage image = new BufferedImage( 64, 64, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setPaint( new java.awt.GradientPaint( 0, 0, Color.RED, 64, 64, Color.BLUE ) );
        g.fillRect( 0, 0, 64, 64 );
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write( image, "jpg", jpeg );
        String pdf = write( new Properties(), metaData( true, true ), image, jpeg.toByteArray() );
        checkStructure( pdf );
        assertTrue( pdf.contains( new String( jpeg.toByteArray(), StandardCharsets.ISO_8859_1 ) ), "the JPEG is embedded unchanged" );
        assertTrue( Pattern.compile( "(?s)/DCTDecode[^>]*/Width 64|/Width 64[^>]*/DCTDecode" ).matcher( pdf ).find(), "DCT image of 64 pixels" );

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );
        pdf = write( new Properties(), metaData( true, true ), image, png.toByteArray() );
        checkStructure( pdf );
        assertTrue( pdf.contains( "/Width 64" ) && !pdf.contains( "/DCTDecode" ), "PNG data becomes a flate image" );
    }
}
