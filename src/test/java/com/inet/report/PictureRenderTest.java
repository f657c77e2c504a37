package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * A picture of 10 x 10 pixels in an element of 3000 x 1500 twips (200 x 100 pixels), a box, a line and a field with
 * HTML text in the report footer.
 */
public class PictureRenderTest {

    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 } };

    private static byte[] render( String format ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        BufferedImage red = new BufferedImage( 10, 10, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = red.createGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 10, 10 );
        g.dispose();
        footer.addPicture( 600, 0, 3000, 1500, red );
        footer.addBox( 4000, 0, 1500, 1500 );
        footer.addHorizontalLine( 600, 1800, 6000 );
        FormulaField html = engine.getFields().addFormulaField( "html", "'<b>Bold</b> and <font size=\"6\">big</font> <i>italic</i>'", FormulaField.FORMULA_USER );
        footer.addFieldElement( html, 600, 2000, 6000, 1000 ).setTextInterpretation( FieldElement.HTML_TEXT );
        footer.setHeight( 3200 );
        return RenderTest.render( engine, ROWS )[0];
    }

    @Test
    public void pictureAtElementSizeBoxLineAndHtmlText() throws Exception {
        // pdf: the image drawn 150 x 75 points, the box, the line of 300 points; bold, 24 point and italic text
        String streams = RenderTest.pdfStreams( render( Engine.EXPORT_PDF ) );
        assertTrue( streams.matches( "(?s).*\n150 0 0 75 48 [\\d.]+ cm\n/\\w+ Do\n.*" ), streams );
        assertTrue( streams.matches( "(?s).*\n218.5 [\\d.]+ 74 -74 re\nS\n.*" ), streams );
        assertTrue( streams.matches( "(?s).*\n48 ([\\d.]+) m\n348 \\1 l\nS\n.*" ), streams );
        assertTrue( streams.matches( "(?s).*/F(\\d+) 9 Tf\n[^\n]+ Tm\n\\(Bold\\) Tj.*/F(?!\\1)\\d+ 9 Tf\n[^\n]+ Tm\n\\( and \\) Tj"
                                     + ".*/F\\d+ 24 Tf\n[^\n]+ Tm\n\\(big\\) Tj.*\\(italic\\) Tj.*" ), streams );

        // png: 200 x 100 red pixels
        BufferedImage png = ImageIO.read( new ByteArrayInputStream( render( Engine.EXPORT_PNG ) ) );
        int red = 0;
        for( int y = 0; y < png.getHeight(); y++ ) {
            for( int x = 0; x < png.getWidth(); x++ ) {
                red += ( png.getRGB( x, y ) & 0xFFFFFF ) == 0xFF0000 ? 1 : 0;
            }
        }
        assertEquals( 200 * 100, red, 300 );

        // svg: the image in the twips of the element
        org.w3c.dom.Element image = (org.w3c.dom.Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse( new ByteArrayInputStream( render( Engine.EXPORT_SVG ) ) ).getElementsByTagName( "image" ).item( 0 );
        assertEquals( "600 3000 1500", image.getAttribute( "x" ) + " " + image.getAttribute( "width" ) + " " + image.getAttribute( "height" ) );
    }

    private static byte[] encoded( Color color, String format ) throws Exception {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( color );
        g.fillRect( 0, 0, 20, 20 );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, format, out );
        return out.toByteArray();
    }

    @Test
    public void eachPictureKeepsItsOwnImageInPdf() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_PDF );
        TableSource pics = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Pics", "Pics" );
        pics.addColumn( "Pic", Field.BINARY );
        Section header = engine.getArea( Engine.REPORT_HEADER ).getSection( 0 );
        header.addPicture( 0, 0, 600, 300, ImageIO.read( new ByteArrayInputStream( encoded( Color.RED, "png" ) ) ) );
        header.addPicture( 1000, 0, 600, 300, ImageIO.read( new ByteArrayInputStream( encoded( Color.BLUE, "png" ) ) ) );
        engine.getArea( Engine.DETAILS ).getSection( 0 ).addDatabasePicture( engine.getFields().getDatabaseField( "Pics.Pic" ), 0, 0, 600, 600 );
        engine.setData( "Pics", new String[] { "Pic" }, new Object[][] { { encoded( Color.GREEN, "png" ) }, { encoded( Color.YELLOW, "jpg" ) },
                        { encoded( Color.MAGENTA, "png" ) } } );
        LicensedRun.execute( engine );
        // five placements of five image objects
        Matcher drawn = Pattern.compile( "\n/(\\w+) Do\n" ).matcher( RenderTest.pdfStreams( engine.getPageData( 1 ) ) );
        Set<String> images = new HashSet<>();
        int count = 0;
        for( ; drawn.find(); count++ ) {
            images.add( drawn.group( 1 ) );
        }
        assertEquals( 5, count );
        assertEquals( 5, images.size() );
    }

    @Test
    public void bmpOf16ColorsWithAnOddWidth() throws Exception {
        // 4 bits a pixel, 5 pixels a row: each row holds 3 bytes of pixels and 1 byte of padding
        byte[] palette = new byte[16];
        palette[1] = (byte)255;
        BufferedImage image = new BufferedImage( 5, 4, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel( 4, 16, new byte[16], new byte[16], palette ) );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.BLUE );
        g.fillRect( 0, 0, 5, 4 );
        g.dispose();
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        assertTrue( ImageIO.write( image, "bmp", bmp ) );
        assertEquals( 4, bmp.toByteArray()[28] );

        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_PNG );
        TableSource pics = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Pics", "Pics" );
        pics.addColumn( "Pic", Field.BINARY );
        engine.getArea( Engine.DETAILS ).getSection( 0 ).addDatabasePicture( engine.getFields().getDatabaseField( "Pics.Pic" ), 0, 0, 750, 600 );
        engine.setData( "Pics", new String[] { "Pic" }, new Object[][] { { bmp.toByteArray() } } );
        LicensedRun.execute( engine );
        // the picture of 50 x 40 pixels is all blue
        BufferedImage png = ImageIO.read( new ByteArrayInputStream( engine.getPageData( 1 ) ) );
        int blue = 0;
        for( int y = 0; y < png.getHeight(); y++ ) {
            for( int x = 0; x < png.getWidth(); x++ ) {
                blue += ( png.getRGB( x, y ) & 0xFFFFFF ) == 0x0000FF ? 1 : 0;
            }
        }
        assertEquals( 50 * 40, blue, 100 );
    }
}
