package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report designed in code, given its rows with setData and rendered by the engine.
 */
public class RenderTest {

    /**
     * Renders the sales list in the format and returns all pages.
     */
    static byte[][] salesList( String format, Object[][] rows ) throws Exception {
        return render( salesDesign( format ), rows );
    }

    /**
     * The sales list: a text in the report header and the three columns of the table Orders in the details.
     */
    static Engine salesDesign( String format ) throws Exception {
        Engine engine = RDC.createEmptyEngine( format );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Name", Field.STRING );
        orders.addColumn( "Region", Field.STRING );
        orders.addColumn( "Amount", Field.NUMBER );
        engine.getArea( Engine.REPORT_HEADER ).getSection( 0 ).addText( 0, 0, 4000, 400 ).addParagraph().addTextPart( "Sales list" ).setFontSize( 12 );
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        Fields fields = engine.getFields();
        details.addFieldElement( fields.getDatabaseField( "Orders.Name" ), 0, 0, 2000, 300 );
        details.addFieldElement( fields.getDatabaseField( "Orders.Region" ), 2000, 0, 2000, 300 );
        details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 4000, 0, 2000, 300 );
        return engine;
    }

    /**
     * Sets the rows of the table Orders, renders the report behind the licence check and returns all pages.
     */
    static byte[][] render( Engine engine, Object[][] rows ) throws Exception {
        engine.setData( "Orders", new String[] { "Name", "Region", "Amount" }, rows );
        LicensedRun.execute( engine );
        byte[][] pages = new byte[engine.getPageCount()][];
        for( int i = 0; i < pages.length; i++ ) {
            pages[i] = engine.getPageData( i + 1 );
        }
        return pages;
    }

    /**
     * The decompressed streams of a pdf, joined.
     */
    static String pdfStreams( byte[] pdf ) throws Exception {
        StringBuilder content = new StringBuilder();
        Matcher stream = Pattern.compile( "(?<!end)stream\r?\n" ).matcher( new String( pdf, StandardCharsets.ISO_8859_1 ) );
        while( stream.find() ) {
            Inflater inflater = new Inflater();
            inflater.setInput( pdf, stream.end(), pdf.length - stream.end() );
            byte[] buffer = new byte[65536];
            try {
                content.append( new String( buffer, 0, inflater.inflate( buffer ), StandardCharsets.ISO_8859_1 ) );
            } catch( DataFormatException e ) {
                // not compressed
            }
        }
        return content.toString();
    }

    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 } };

    private static Object[][] manyRows() {
        Object[][] rows = new Object[80][];
        for( int i = 0; i < rows.length; i++ ) {
            rows[i] = new Object[] { "Name" + i + "x", i % 2 == 0 ? "North" : "South", i + 0.5 };
        }
        return rows;
    }

    private static int count( String text, String part ) {
        return text.split( Pattern.quote( part ), -1 ).length - 1;
    }

    @Test
    public void salesListAsText() throws Exception {
        byte[][] pages = salesList( Engine.EXPORT_TXT, ROWS );
        assertEquals( 1, pages.length );
        String txt = new String( pages[0], StandardCharsets.UTF_8 );
        assertEquals( 1, count( txt, "Sales list" ) );
        assertTrue( txt.matches( "(?s).*Anna\\s+North\\s+12\\.50.*Bob\\s+South\\s+7\\.25.*Cleo\\s+North\\s+3\\.00.*" ), txt );

        pages = salesList( Engine.EXPORT_TXT, manyRows() );
        assertTrue( pages.length > 1 );
        StringBuilder all = new StringBuilder();
        for( byte[] page : pages ) {
            String text = new String( page, StandardCharsets.UTF_8 );
            assertTrue( text.contains( "Name" ) );
            all.append( text );
        }
        assertEquals( 1, count( all.toString(), "Sales list" ) );
        for( int i = 0; i < 80; i++ ) {
            assertEquals( 1, count( all.toString(), "Name" + i + "x" ), "Name" + i );
        }
    }

    @Test
    public void salesListAsPdf() throws Exception {
        byte[][] pages = salesList( Engine.EXPORT_PDF, ROWS );
        // the last part of a pdf is its trailer
        assertEquals( 2, pages.length );
        String streams = pdfStreams( pages[0] );
        assertTrue( streams.matches( "(?s).*/F\\d+ 12 Tf\\s+1 0 0 1 [\\d.]+ [\\d.]+ Tm\\s+\\(Sales list\\) Tj.*" ), streams );
        assertEquals( 1, count( streams, "(Sales list)" ) );
        for( String value : new String[] { "(Anna)", "(North)", "(12.50)", "(Bob)", "(7.25)", "(Cleo)", "(3.00)" } ) {
            assertTrue( streams.contains( value ), value );
        }

        pages = salesList( Engine.EXPORT_PDF, manyRows() );
        assertTrue( pages.length > 2 );
        String all = "";
        for( byte[] page : pages ) {
            all += new String( page, StandardCharsets.ISO_8859_1 );
        }
        assertTrue( all.contains( "/Count " + ( pages.length - 1 ) + " " ), all );
        streams = pdfStreams( all.getBytes( StandardCharsets.ISO_8859_1 ) );
        for( int i = 0; i < 80; i++ ) {
            assertEquals( 1, count( streams, "(Name" + i + "x)" ), "Name" + i );
        }
    }

    @Test
    public void savedDesignWithFormulaAndSpecialFieldRenders( @TempDir Path dir ) throws Exception {
        Engine engine = salesDesign( Engine.EXPORT_TXT );
        Fields fields = engine.getFields();
        FormulaField doubled = fields.addFormulaField( "doubled", "{Orders.Amount} * 2", FormulaField.FORMULA_USER );
        engine.getArea( Engine.DETAILS ).getSection( 0 ).addFieldElement( doubled, 6000, 0, 2000, 300 );
        engine.getArea( Engine.PAGE_HEADER ).getSection( 0 ).addFieldElement( fields.getSpecialField( SpecialField.REPORT_TITLE ), 0, 0, 3000, 300 );
        engine.setReportTitle( "Quarter" );
        File file = dir.resolve( "sales.rpt" ).toFile();
        RDC.saveEngine( file, engine );
        try( InputStream in = new FileInputStream( file ) ) {
            engine = RDC.loadEngine( file.toURI().toURL(), in, Engine.EXPORT_TXT, null );
        }
        String txt = new String( render( engine, ROWS )[0], StandardCharsets.UTF_8 );
        assertTrue( txt.matches( "(?s)\\s*Sales list\\s+Quarter.*Anna\\s+North\\s+12\\.50\\s+25\\.00.*Cleo\\s+North\\s+3\\.00\\s+6\\.00.*" ), txt );
    }

    @Test
    public void elementBackColorAndLineFormulasOnTheRowsTheySelect() throws Exception {
        String[] formats = { "pdf", "png" };
        byte[][] pages = new byte[2][];
        for( int f = 0; f < 2; f++ ) {
            Engine engine = salesDesign( formats[f] );
            Element[] elements = engine.getArea( Engine.DETAILS ).getSection( 0 ).getElements();
            Fields fields = engine.getFields();
            elements[2].setBackColorFormula( fields.addFormulaField( null, "if {Orders.Amount} > 10 then crYellow else crNoColor", FormulaField.FORMULA_PROPERTY ) );
            elements[0].setBottomLineStyleFormula( fields.addFormulaField( null, "if {Orders.Amount} < 5 then 1 else 0", FormulaField.FORMULA_PROPERTY ) );
            pages[f] = render( engine, ROWS )[0];
        }
        String streams = pdfStreams( pages[0] );
        assertEquals( 1, count( streams, "1 1 0 rg" ), streams );
        assertEquals( 1, count( streams, " l\nS" ), streams );
        assertTrue( streams.matches( "(?s).*\\(Anna\\) Tj.*1 1 0 rg.*\\(12\\.50\\) Tj.*\\(7\\.25\\) Tj.* l\\s+S\\s.*\\(3\\.00\\) Tj.*" ), streams );

        // the page image: yellow in one row of the amounts, and two rows further down a line in the column of the names
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( pages[1] ) );
        int yellowTop = image.getHeight(), yellowBottom = 0, line = 0;
        for( int y = 0; y < image.getHeight(); y++ ) {
            for( int x = 0, run = 0; x < image.getWidth(); x++ ) {
                int rgb = image.getRGB( x, y );
                if( ( rgb & 0xFFFFFF ) == 0xFFFF00 ) {
                    assertTrue( x > 4000 / 15 && x < 6000 / 15 + 30, "yellow at " + x );
                    yellowTop = Math.min( yellowTop, y );
                    yellowBottom = y;
                }
                run = ( rgb & 0xFF ) < 128 && ( rgb >> 8 & 0xFF ) < 128 ? run + 1 : 0;
                line = run > 1500 / 15 ? y : line;
            }
        }
        assertTrue( yellowBottom > yellowTop && yellowBottom - yellowTop <= 300 / 15, yellowTop + "-" + yellowBottom );
        assertTrue( line > yellowBottom + 300 / 15 && line < yellowBottom + 3 * 300 / 15, line + " " + yellowBottom );
    }

    @Test
    public void textCutAtItsHeightLeavesTheNextElementAlone() throws Exception {
        Engine engine = salesDesign( Engine.EXPORT_TXT );
        Section header = engine.getArea( Engine.REPORT_HEADER ).getSection( 0 );
        header.addText( 0, 400, 1000, 250 ).addParagraph().addTextPart( "Alpha Beta Gamma Delta Epsilon" );
        header.addText( 2000, 400, 2000, 250 ).addParagraph().addTextPart( "Next" );
        String txt = new String( render( engine, ROWS )[0], StandardCharsets.UTF_8 );
        assertTrue( txt.matches( "(?s).*Alpha Beta\\s+Next\\s+Anna\\s+North\\s+12\\.50.*" ), txt );
        assertEquals( 0, count( txt, "Gamma" ) );
    }

    @Test
    public void oneCurrencySymbolPerPageKeepsTheDigitsWhole() throws Exception {
        for( String format : new String[] { Engine.EXPORT_TXT, Engine.EXPORT_PDF } ) {
            Engine engine = salesDesign( format );
            FieldElement amount = (FieldElement)engine.getArea( Engine.DETAILS ).getSection( 0 ).getElements()[2];
            amount.setNumberFormatType( 2 );
            amount.setCurrencySymbolType( 1 );
            amount.setCurrencySymbol( "EUR" );
            amount.setUseOneCurrencySymbolPerPage( true );
            byte[][] pages = render( engine, manyRows() );
            String all = "";
            for( byte[] page : pages ) {
                all += format.equals( Engine.EXPORT_PDF ) ? pdfStreams( page ) : new String( page, StandardCharsets.UTF_8 );
            }
            // the symbol once on each page (the last part of a pdf is its trailer), every value whole
            assertEquals( format.equals( Engine.EXPORT_PDF ) ? pages.length - 1 : pages.length, count( all, "EUR" ), all );
            for( int i = 0; i < 80; i++ ) {
                assertTrue( Pattern.compile( "[ (]" + i + "\\.50[ )\r\n]" ).matcher( all ).find(), format + " " + i );
            }
        }
    }
}
