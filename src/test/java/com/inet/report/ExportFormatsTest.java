package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactoryImpl;
import com.inet.report.cache.ReportCacheKey;
import com.inet.viewer.BinaryTokenReader;
import com.inet.viewer.archive.search.SearchHandler;

/**
 * One report in every export format, rendered behind the licence check and read with the format's reader: the text
 * "Sales list", Name and Amount of three rows, a box, a line and a 40x20 pixel picture in a 1200x600 twip element.
 */
public class ExportFormatsTest {

    private static final String[] NAMES = { "Anna", "Bob", "Cleo" };

    private static final String[] AMOUNTS = { "12.50", "7.25", "3.00" };

    private static final double[] VALUES = { 12.5, 7.25, 3.0 };

    /** Builds the report on an empty engine. */
    private static Engine sales( Engine engine ) throws ReportException {
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Name", Field.STRING );
        orders.addColumn( "Amount", Field.NUMBER );
        engine.setData( "Orders", new String[] { "Name", "Amount" }, new Object[][] { { "Anna", 12.5 }, { "Bob", 7.25 }, { "Cleo", 3.0 } } );
        Section header = engine.getArea( "RH" ).getSection( 0 );
        header.addText( 0, 0, 3000, 300 ).addParagraph().addTextPart( "Sales list" );
        header.addBox( 4000, 0, 2000, 400 );
        header.addHorizontalLine( 0, 500, 6000 );
        header.addPicture( 7000, 0, 1200, 600, new BufferedImage( 40, 20, BufferedImage.TYPE_INT_RGB ) );
        Section details = engine.getArea( "D" ).getSection( 0 );
        details.addFieldElement( engine.getFields().getDatabaseField( "Orders.Name" ), 0, 0, 2000, 300 );
        details.addFieldElement( engine.getFields().getDatabaseField( "Orders.Amount" ), 2500, 0, 1500, 300 );
        return engine;
    }

    private static Engine sales( String format ) throws ReportException {
        return sales( RDC.createEmptyEngine( format ) );
    }

    /** Runs the engine behind the licence check and joins its pages. */
    private static byte[] render( Engine engine ) throws Exception {
        LicensedRun.execute( engine );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 1; i <= engine.getPageCount(); i++ ) {
            out.write( engine.getPageData( i ) );
        }
        return out.toByteArray();
    }

    private static String text( byte[] data ) {
        return new String( data, StandardCharsets.UTF_8 );
    }

    private static Document xml( byte[] data ) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );
        return factory.newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
    }

    /** The texts of the elements with the given local name, in document order. */
    private static List<String> texts( Document doc, String localName ) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagNameNS( "*", localName );
        for( int i = 0; i < nodes.getLength(); i++ ) {
            texts.add( nodes.item( i ).getTextContent().trim() );
        }
        return texts;
    }

    private static Map<String, byte[]> unzip( byte[] data ) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( data ) ) ) {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                parts.put( entry.getName(), zip.readAllBytes() );
            }
        }
        return parts;
    }

    private static void assertRows( String output, String rowPattern ) {
        for( int i = 0; i < NAMES.length; i++ ) {
            assertTrue( Pattern.compile( String.format( rowPattern, NAMES[i], Pattern.quote( AMOUNTS[i] ), VALUES[i] ) ).matcher( output ).find(), output );
        }
    }

    @Test
    public void textAndDataFormats() throws Exception {
        String txt = text( render( sales( "txt" ) ) );
        assertTrue( txt.startsWith( "Sales list" ), txt );
        assertRows( txt, "(?m)^%s +%s$" );
        assertRows( text( render( sales( "csv" ) ) ), "(?m)^%s,%3$s$" );
        assertRows( text( render( sales( "data" ) ) ), "(?m)^%s,%3$s$" );

        List<?> json = new Json().fromJson( text( render( sales( "json" ) ) ), List.class );
        assertEquals( 3, json.size() );
        assertEquals( "Cleo", ( (Map<?, ?>)json.get( 2 ) ).get( "Orders.Name" ) );
        assertEquals( 7.25, ( (Number)( (Map<?, ?>)json.get( 1 ) ).get( "Orders.Amount" ) ).doubleValue() );

        Document doc = xml( render( sales( "xml" ) ) );
        assertEquals( List.of( "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" ), texts( doc, "text" ) );
        assertEquals( 1, doc.getElementsByTagNameNS( "*", "box" ).getLength() );
        assertEquals( 1, doc.getElementsByTagNameNS( "*", "line" ).getLength() );

        // xls: the LABEL and NUMBER records of the workbook stream, a row for the title and each detail section
        ByteBuffer xls = ByteBuffer.wrap( render( sales( "xls" ) ) ).order( ByteOrder.LITTLE_ENDIAN );
        assertEquals( 0xE011CFD0, xls.getInt( 0 ) );
        Map<String, Object> cells = new HashMap<>();
        for( int i = 512, eofs = 0; eofs < 2; ) {
            int op = xls.getShort( i ) & 0xFFFF;
            int length = xls.getShort( i + 2 ) & 0xFFFF;
            String cell = xls.getShort( i + 4 ) + "," + xls.getShort( i + 6 );
            if( op == 0x0203 && length == 14 ) {
                cells.put( cell, xls.getDouble( i + 10 ) );
            } else if( op == 0x0204 ) {
                cells.put( cell, new String( xls.array(), i + 13, 2 * xls.getShort( i + 10 ), StandardCharsets.UTF_16LE ) );
            } else if( op == 0x000A ) { // EOF of the globals and of the sheet
                eofs++;
            }
            i += 4 + length;
        }
        assertEquals( "Sales list", cells.get( "0,0" ), cells.toString() );
        for( int i = 0; i < NAMES.length; i++ ) {
            assertEquals( NAMES[i], cells.get( i + 1 + ",0" ), cells.toString() );
            assertEquals( VALUES[i], cells.get( i + 1 + ",1" ) );
        }
    }

    @Test
    public void pdfWithItsOptions() throws Exception {
        Engine linked = sales( "pdf" );
        linked.getArea( "RH" ).getSection( 0 ).getReportElement( 0 ).setHyperlinkUrl( "https://example.org/a" );
        byte[] pdf = render( linked );
        // the link annotation is one dictionary
        assertTrue( new String( pdf, StandardCharsets.ISO_8859_1 ).matches( "(?s).*<< /Type/Annot/Rect\\[[^]]+]\\s*/F 4/Subtype /Link\\s*/BS<<[^>]*>>\\s*/A <<[^>]*/URI \\(https://example.org/a\\)>>\\s*(/StructParent 0\\s*)?>>.*" ) );
        String content = RenderTest.pdfStreams( pdf );
        for( String text : new String[] { "Sales list", "Anna", "Bob", "Cleo" } ) {
            assertTrue( content.contains( "(" + text + ") Tj" ), content );
        }
        // the amounts end at the right edge of their element (125 + 75 pt behind the 18 pt margin), not a width before
        for( String amount : AMOUNTS ) {
            Matcher at = Pattern.compile( "1 0 0 1 ([\\d.]+) [\\d.]+ Tm\\s*\\(" + Pattern.quote( amount ) + "\\) Tj" ).matcher( content );
            assertTrue( at.find(), amount );
            double x = Double.parseDouble( at.group( 1 ) );
            assertTrue( x > 190 && x < 210, amount + " at " + x );
        }
        assertTrue( content.contains( " 99 -19 re\nS" ), "box stroked" );
        assertTrue( Pattern.compile( "18 [\\d.]+ m\n318 [\\d.]+ l\nS" ).matcher( content ).find(), "line" );
        assertTrue( Pattern.compile( "/img\\d+ Do" ).matcher( content ).find(), "picture" );

        Properties options = new Properties();
        options.setProperty( "upass", "secret" );
        Engine engine = sales( "pdf" );
        engine.setUserProperties( options );
        String encrypted = new String( render( engine ), StandardCharsets.ISO_8859_1 );
        assertTrue( encrypted.contains( "/Encrypt" ) );
        assertFalse( RenderTest.pdfStreams( encrypted.getBytes( StandardCharsets.ISO_8859_1 ) ).contains( "(Anna) Tj" ), "streams encrypted" );

        options = new Properties();
        options.setProperty( "pdfa", "3b" );
        options.setProperty( "fastwebview", "true" );
        engine = sales( "pdf" );
        engine.setUserProperties( options );
        String archive = new String( render( engine ), StandardCharsets.ISO_8859_1 );
        assertTrue( archive.contains( "<pdfaid:part>3</pdfaid:part>" ) && archive.contains( "/OutputIntents" ), "PDF/A-3b" );
        assertTrue( archive.substring( 0, 1024 ).contains( "/Linearized" ), "fast web view" );
        // the first page table and the main table are one subsection each; the main table holds the objects from 0 on
        // and a reader finds the entry of object i 20 * i bytes behind the line break at /T; each entry points at its object
        Matcher main = Pattern.compile( "/T (\\d+)" ).matcher( archive );
        assertTrue( main.find() );
        int mainEntries = Integer.parseInt( main.group( 1 ) ) + 1;
        Matcher table = Pattern.compile( "xref\n(\\d+) (\\d+)\n((?:\\d{10} \\d{5} [nf] \n)*)trailer\n<< /Size (\\d+)" ).matcher( archive );
        List<Integer> subsections = new ArrayList<>();
        while( table.find() ) {
            int first = Integer.parseInt( table.group( 1 ) );
            int count = Integer.parseInt( table.group( 2 ) );
            assertEquals( 20 * count, table.group( 3 ).length() );
            for( int i = first == 0 ? 1 : 0; i < count; i++ ) {
                int offset = Integer.parseInt( table.group( 3 ).substring( 20 * i, 20 * i + 10 ) );
                assertTrue( archive.startsWith( ( first + i ) + " 0 obj", offset ), "object " + ( first + i ) + " at " + offset );
            }
            if( first == 0 ) {
                assertEquals( mainEntries, table.start( 3 ), "/T" );
            } else {
                assertEquals( Integer.parseInt( table.group( 4 ) ), first + count, "first page table ends at /Size" );
            }
            subsections.add( first );
            subsections.add( count );
        }
        assertEquals( 4, subsections.size() );
        assertEquals( subsections.get( 0 ), subsections.get( 3 ), "the main table ends where the first page table starts" );
        // with a group tree the hint stream has the outline hint table (/O): the outline root with its items A, B and C,
        // written one behind the other
        String outlined = new String( render( grouped( "pdf", "fastwebview=true" ) ), StandardCharsets.ISO_8859_1 );
        Matcher hint = Pattern.compile( "/H \\[(\\d+) " ).matcher( outlined );
        assertTrue( hint.find() );
        Matcher outlineTable = Pattern.compile( "/O (\\d+) +>>stream\n" ).matcher( outlined ).region( Integer.parseInt( hint.group( 1 ) ), outlined.length() );
        assertTrue( outlineTable.find(), "outline hint table" );
        ByteBuffer outlines = ByteBuffer.wrap( outlined.getBytes( StandardCharsets.ISO_8859_1 ), outlineTable.end() + Integer.parseInt( outlineTable.group( 1 ) ), 16 );
        int first = outlines.getInt(), offset = outlines.getInt(), count = outlines.getInt(), length = outlines.getInt();
        assertTrue( outlined.contains( "/Outlines " + first + " 0 R" ) && outlined.startsWith( first + " 0 obj", offset ), first + " at " + offset );
        assertEquals( 4, count );
        assertTrue( outlined.startsWith( ( first + count ) + " 0 obj", offset + length ), "the outline objects end where the next one starts" );

        // a signature form in the report footer, signed with the key store of the configuration
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String[][] signing = { { ConfigKey.SIGN_KEYSTORE_TYPE.getKey(), "PKCS12" }, { ConfigKey.SIGN_KEYSTORE_FILE.getKey(), Path.of( "src/test/resources/signer.p12" ).toAbsolutePath().toString() },
                               { ConfigKey.SIGN_KEYSTORE_PASSWORD.getKey(), "secret" }, { ConfigKey.SIGN_KEY_NAME.getKey(), "signer" },
                               { ConfigKey.SIGN_KEY_PASSWORD.getKey(), "secret" }, { ConfigKey.SIGN_PDF_ENABLED.getKey(), "true" } };
        for( String[] setting : signing ) {
            config.put( setting[0], setting[1] );
        }
        String signed;
        try {
            engine = sales( "pdf" );
            Section footer = engine.getArea( "RF" ).getSection( 0 );
            SignatureForm form = new SignatureForm( engine.renderer, footer );
            form.setWidth( 3000 );
            form.setHeight( 800 );
            footer.appendElement( form );
            footer.setHeight( 1000 );
            signed = new String( render( engine ), StandardCharsets.ISO_8859_1 );
        } finally {
            for( int i = signing.length - 1; i >= 0; i-- ) {
                config.put( signing[i][0], null );
            }
        }
        assertTrue( signed.contains( "/FT/Sig\n/T(Signature#1)" ) && signed.contains( "/SubFilter /adbe.pkcs7.detached" ), "signature field" );
        // the widget names its type once, and the box shows the signer and the lines of the certificate
        assertEquals( signed.indexOf( "/FT" ), signed.lastIndexOf( "/FT" ), "one field type" );
        String texts = RenderTest.pdfStreams( signed.getBytes( StandardCharsets.ISO_8859_1 ) );
        assertTrue( texts.contains( "(Signer) Tj" ) && texts.contains( "(Signed by: Signer) Tj" ), texts );
        Matcher range = Pattern.compile( "/ByteRange \\[0 (\\d+) (\\d+) (\\d+)\\]" ).matcher( signed );
        assertTrue( range.find() );
        assertEquals( signed.length(), Integer.parseInt( range.group( 2 ) ) + Integer.parseInt( range.group( 3 ) ), "the signed ranges cover the file" );
    }

    @Test
    public void greekLetterAmongLatinTextKeepsAFontWithLatinLetters() throws Exception {
        Engine engine = RDC.createEmptyEngine( "pdf" );
        engine.getArea( "RH" ).getSection( 0 ).addText( 0, 0, 4000, 300 ).addParagraph().addTextPart( "Angle \u03b1 = 90" ).setFontName( "Helvetica" );
        String pdf = new String( render( engine ), StandardCharsets.ISO_8859_1 );
        // the Symbol font draws a, n, g, l and e as Greek letters
        assertFalse( pdf.contains( "/BaseFont /Symbol" ) || pdf.contains( "/BaseFont/Symbol" ), "text in the Symbol font" );
    }

    /** A list box (the PDF writer's field type 4) of a form names its alternate name /TU once. */
    @Test
    public void pdfListBoxNamesItsAlternateNameOnce() throws Exception {
        Engine engine = sales( "pdf" );
        Section footer = engine.getArea( "RF" ).getSection( 0 );
        FormFieldElement field = new FormFieldElement( engine.renderer, footer );
        field.setFormFieldType( 4 );
        field.setName( "choice" );
        field.setWidth( 2000 );
        field.setHeight( 800 );
        field.getItemLabels().addAll( List.of( "One", "Two" ) );
        footer.appendElement( field );
        footer.setHeight( 1000 );
        String pdf = new String( render( engine ), StandardCharsets.ISO_8859_1 );
        Matcher dict = Pattern.compile( "(?s)<< /FT/Ch\n.*?\nendobj" ).matcher( pdf );
        assertTrue( dict.find() && dict.group().contains( "/Opt[\n(One)\n(Two)\n]" ), pdf );
        assertEquals( List.of( "choice" ), all( "/TU\\((\\w+)\\)", dict.group() ), dict.group() );
    }

    @Test
    public void xlsDateFormats() throws Exception {
        Engine engine = RDC.createEmptyEngine( "xls" );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Day", Field.DATE );
        orders.addColumn( "At", Field.DATETIME );
        engine.setData( "Orders", new String[] { "Day", "At" }, new Object[][] { { java.sql.Date.valueOf( "2024-01-05" ), java.sql.Timestamp.valueOf( "2024-01-05 14:30:00" ) } } );
        Section details = engine.getArea( "D" ).getSection( 0 );
        details.addFieldElement( engine.getFields().getDatabaseField( "Orders.Day" ), 0, 0, 1500, 250 );
        details.addFieldElement( engine.getFields().getDatabaseField( "Orders.At" ), 1600, 0, 2500, 250 );
        ByteBuffer xls = ByteBuffer.wrap( render( engine ) ).order( ByteOrder.LITTLE_ENDIAN );
        List<Integer> formats = new ArrayList<>();
        List<String> cells = new ArrayList<>();
        for( int i = 512, op; ( op = xls.getShort( i ) & 0xFFFF ) != 0; i += 4 + ( xls.getShort( i + 2 ) & 0xFFFF ) ) {
            if( op == 0x00E0 ) { // XF: its number format
                formats.add( xls.getShort( i + 6 ) & 0xFFFF );
            } else if( op == 0x0203 ) { // NUMBER: the format of its XF and the day
                cells.add( formats.get( xls.getShort( i + 8 ) ) + " " + (int)xls.getDouble( i + 10 ) );
            }
        }
        // the date field as date "m/d/yy" (14), the date-time field as date and time "m/d/yy h:mm" (22), both on 2024-01-05
        assertEquals( List.of( "14 45296", "22 45296" ), cells );
    }

    /** The sales report with other rows and the settings as the server hands the parameters of a request to the engine. */
    private static String withSettings( String format, String charset, String... settings ) throws Exception {
        Engine engine = sales( format );
        engine.setData( "Orders", new String[] { "Name", "Amount" }, new Object[][] { { "Smith, John", 7.25 }, { "O'Neil", 3.0 } } );
        Properties props = new Properties();
        for( int i = 0; i < settings.length; i += 2 ) {
            props.setProperty( settings[i], settings[i + 1] );
        }
        engine.setUserProperties( props );
        return new String( render( engine ), charset );
    }

    @Test
    public void csvAndDataSettings() throws Exception {
        String rows = "\"Smith, John\",7.25\r\nO'Neil,3.0\r\n";
        assertEquals( rows, withSettings( "csv", "UTF-8" ) );
        assertEquals( "Smith, John;7.25\r\n'O''Neil';3.0\r\n", withSettings( "csv", "UTF-8", "delimiter", ";", "quotechar", "'" ) );
        assertEquals( "Smith, J7.25 \r\nO'Neil  3.0  \r\n", withSettings( "csv", "UTF-8", "colswidth", "8,5" ) );
        assertEquals( "\uFEFF" + rows, withSettings( "csv", "UTF-16BE", "encoding", "UTF-16" ) );
        assertEquals( "Orders.Name\tOrders.Amount\r\nSmith, John\t7.25\r\nO'Neil\t3.0\r\n", withSettings( "data", "UTF-8", "delimiter", "\t", "columnnames", "true" ) );
    }

    @Test
    public void pageImages() throws Exception {
        for( String format : new String[] { "png", "jpg", "gif", "bmp" } ) {
            BufferedImage page = ImageIO.read( new ByteArrayInputStream( render( sales( format ) ) ) );
            assertNotNull( page, format );
            // twips / 15 are pixels, the page margin is 24 pixels
            assertTrue( dark( page, 100, 55, 60 ) && dark( page, 420, 55, 60 ), format + ": line" );
            assertTrue( dark( page, 291, 37, 38 ) && dark( page, 423, 37, 38 ) && !dark( page, 357, 30, 45 ), format + ": box border" );
            assertTrue( dark( page, 500, 30, 31 ), format + ": picture" );
            // the amounts end at the right edge of their element, 290 pixels
            int right = 0;
            for( int y = 60; y < 160; y++ ) {
                for( int x = 120; x < 400; x++ ) {
                    right = dark( page, x, y, y + 1 ) ? Math.max( right, x ) : right;
                }
            }
            assertTrue( right > 282 && right <= 291, format + ": amounts end at " + right );
        }
    }

    /** Whether a pixel in the column x from y0 to below y1 is dark; boxes and lines may fall on either of two pixels. */
    private static boolean dark( BufferedImage image, int x, int y0, int y1 ) {
        for( int y = y0; y < y1; y++ ) {
            for( int dx = x - 1; dx <= x + 1; dx++ ) {
                int rgb = image.getRGB( dx, y );
                if( ( ( rgb >> 16 & 0xFF ) + ( rgb >> 8 & 0xFF ) + ( rgb & 0xFF ) ) / 3 < 128 ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void vectorFormats() throws Exception {
        String ps = text( render( sales( "ps" ) ) );
        assertTrue( ps.startsWith( "%!PS" ) );
        for( String text : new String[] { "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" } ) {
            assertTrue( ps.contains( "(" + text + ")" ), text );
        }

        Document svg = xml( render( sales( "svg" ) ) );
        assertEquals( List.of( "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" ), texts( svg, "text" ) );
        assertTrue( svg.getElementsByTagNameNS( "*", "image" ).getLength() == 1 );
        assertTrue( svg.getElementsByTagNameNS( "*", "rect" ).getLength() + svg.getElementsByTagNameNS( "*", "path" ).getLength() > 0, "box" );
    }

    /**
     * The sales report with a status below the title, a group per name with its sum in the footer and a new page after
     * it, a grand total and Page N of M in the page footer: each row carries the sum of its own group.
     */
    @Test
    public void groupSumsAndPageNOfM() throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        for( String format : new String[] { "csv", "json", "xls", "ps", "svg" } ) {
            Engine engine = sales( format );
            engine.setData( "Orders", new String[] { "Name", "Amount" }, new Object[][] { { "Anna", 12.5 }, { "Anna", 7.25 }, { "Bob", 3.5 } } );
            Fields fields = engine.getFields();
            engine.getArea( "RH" ).getSection( 0 ).addText( 0, 600, 3000, 300 ).addParagraph().addTextPart( "final" );
            Group name = engine.addGroup( fields.getDatabaseField( "Orders.Name" ) );
            SummaryField sum = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM, "sum" );
            sum.setGroup( name );
            name.getFooter().getSection( 0 ).addFieldElement( sum, 2500, 0, 1500, 300 );
            name.getFooter().getSection( 0 ).setNewPageAfterFormula( fields.addFormulaField( null, "not OnLastRecord", FormulaField.FORMULA_PROPERTY ) );
            engine.getArea( "RF" ).getSection( 0 ).addFieldElement( fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM, "total" ), 2500, 0, 1500, 300 );
            engine.getArea( "PF" ).getSection( 0 ).addFieldElement( fields.getSpecialField( SpecialField.PAGE_N_OF_M ), 0, 0, 3000, 300 );
            out.put( format, render( engine ) );
        }
        assertEquals( "Anna,12.5,19.75,23.25,Page 1 of 2\r\nAnna,7.25,19.75,23.25,Page 1 of 2\r\nBob,3.5,3.5,23.25,Page 2 of 2\r\n", text( out.get( "csv" ) ) );
        Map<?, ?> bob = (Map<?, ?>)new Json().fromJson( text( out.get( "json" ) ), List.class ).get( 2 );
        assertEquals( List.of( "Bob", 3.5, 3.5, 23.25, "Page 2 of 2" ), List.of( bob.get( "Orders.Name" ), ( (Number)bob.get( "Orders.Amount" ) ).doubleValue(),
                                                                           ( (Number)bob.get( "sum" ) ).doubleValue(), ( (Number)bob.get( "total" ) ).doubleValue(), bob.get( "PageNOfM" ) ) );
        assertEquals( List.of( "Sales list", "final", "Anna", "Anna", "Bob" ), xlsRecords( out.get( "xls" ) ).get( 0x0204 ) );
        // the numbers end at the right edge of their elements, 360 + 2500 + 1500 twips, by their width in the printer's font
        String ps = text( out.get( "ps" ) );
        assertEquals( List.of( "12.50 4360.0", "7.25 4360.0", "19.75 4360.0", "3.50 4360.0", "3.50 4360.0", "23.25 4360.0" ), all( "\\(([\\d.]+)\\) dup stringwidth pop ([\\d.]+) ex sub", ps ) );
        assertEquals( List.of( "Page 1 of 2", "Page 2 of 2" ), all( "\\((Page \\d of \\d+)\\)", ps ) );
        assertEquals( 1, all( "(%!PS)", ps ).size() );
        assertEquals( List.of( "Page 1 of 2", "Page 2 of 2" ), all( ">(Page [^<]*)<", text( out.get( "svg" ) ) ) );
    }

    @Test
    public void htmlFormats() throws Exception {
        for( String format : new String[] { "html", "html.zip" } ) {
            // the pages are files: length and name, length and data
            ByteBuffer files = ByteBuffer.wrap( render( sales( format ) ) ).order( ByteOrder.LITTLE_ENDIAN );
            Map<String, byte[]> parts = new HashMap<>();
            while( files.remaining() > 0 ) {
                byte[] name = new byte[files.getInt()];
                files.get( name );
                byte[] data = new byte[files.getInt()];
                files.get( data );
                parts.put( new String( name, StandardCharsets.UTF_8 ), data );
            }
            String html = text( parts.get( "1.html" ) );
            assertTrue( html.contains( "border-left-style:solid" ), format + ": box" );
            assertRows( html.substring( html.indexOf( ">Sales list</span>" ) ), "(?s)>%s</span>.*?>%s</span>" );
            BufferedImage picture = ImageIO.read( new ByteArrayInputStream( parts.get( "1-1.png" ) ) );
            assertEquals( picture.getWidth(), 2 * picture.getHeight(), format );
        }
        String mail = text( render( sales( "email" ) ) );
        assertRows( mail.substring( mail.indexOf( ">Sales list</span>" ) ), "(?s)>%s</span>.*?>%s</span>" );
        assertTrue( mail.contains( "data:image/png;base64," ), "picture inline" );
    }

    @Test
    public void officeFormats() throws Exception {
        Map<String, byte[]> docx = unzip( render( sales( "docx" ) ) );
        assertEquals( List.of( "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" ), texts( xml( docx.get( "word/document.xml" ) ), "t" ) );
        // EMU: 635 a twip
        assertTrue( text( docx.get( "word/document.xml" ) ).contains( "<wp:extent cx=\"3810000\" cy=\"0\"/>" ), "line" );

        Map<String, byte[]> odt = unzip( render( sales( "odt" ) ) );
        assertEquals( List.of( "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" ), texts( xml( odt.get( "content.xml" ) ), "span" ) );
        BufferedImage picture = ImageIO.read( new ByteArrayInputStream( odt.get( "Pictures/0.png" ) ) );
        assertEquals( picture.getWidth(), 2 * picture.getHeight() );
        String odtContent = text( odt.get( "content.xml" ) );
        assertTrue( odtContent.contains( "svg:width=\"3.527cm\" svg:height=\"0.705cm\"" ) && odtContent.contains( "svg:x2=\"10.582cm\"" ), "box and line" );

        // spreadsheets: the amounts are numbers in the row of their name
        Map<String, byte[]> xlsx = unzip( render( sales( "xlsx" ) ) );
        String drawing = text( xlsx.get( "xl/drawings/drawing1.xml" ) );
        assertTrue( drawing.contains( "<a:ext cx=\"1270000\" cy=\"254000\"/>" ) && drawing.contains( "<a:ext cx=\"3810000\" cy=\"0\"/>" ), "box and line" );
        Document sheet = xml( xlsx.get( "xl/worksheets/sheet1.xml" ) );
        List<String> rows = texts( sheet, "row" );
        rows.removeIf( String::isEmpty );
        assertEquals( List.of( "Sales list", "Anna12.5", "Bob7.25", "Cleo3.0" ), rows );
        NodeList values = sheet.getElementsByTagNameNS( "*", "v" );
        assertEquals( 3, values.getLength() );
        assertEquals( "", ( (org.w3c.dom.Element)values.item( 0 ).getParentNode() ).getAttribute( "t" ), "a number cell" );

        Document ods = xml( unzip( render( sales( "ods" ) ) ).get( "content.xml" ) );
        NodeList odsCells = ods.getElementsByTagNameNS( "*", "table-cell" );
        List<String> floats = new ArrayList<>();
        for( int i = 0; i < odsCells.getLength(); i++ ) {
            org.w3c.dom.Element cell = (org.w3c.dom.Element)odsCells.item( i );
            if( "float".equals( cell.getAttribute( "office:value-type" ) ) ) {
                floats.add( Double.parseDouble( cell.getAttribute( "office:value" ) ) + "=" + cell.getTextContent() );
            }
        }
        assertEquals( List.of( "12.5=12.50", "7.25=7.25", "3.0=3.00" ), floats );

        // rtf: the texts in the font of their element
        String rtf = text( render( sales( "rtf" ) ) );
        assertTrue( rtf.contains( "{\\f1\\fswiss\\fcharset0\\fpqr2 Arial;}" ) );
        assertRows( rtf, "(?s)\\\\f1 %s\\\\par.*?\\\\qr\\\\fs18\\\\cf1\\\\f1 %s\\\\par" );
    }

    /** rtf closes the document behind the paragraph of its last value, without an empty paragraph of its own. */
    @Test
    public void rtfEndsAfterTheLastParagraph() throws Exception {
        String rtf = text( render( sales( "rtf" ) ) );
        assertTrue( rtf.matches( "(?s).*\\\\f1 3\\.00\\\\par\\}\\s*\\}" ), rtf );
    }

    /** xlsx: the link of a text is the hyperlink of its cell, the first link of the sheet too. */
    @Test
    public void xlsxFirstHyperlink() throws Exception {
        Engine engine = sales( "xlsx" );
        engine.getArea( "RH" ).getSection( 0 ).getReportElement( 0 ).setHyperlinkUrl( "https://example.org/a" );
        Map<String, byte[]> xlsx = unzip( render( engine ) );
        String sheet = text( xlsx.get( "xl/worksheets/sheet1.xml" ) );
        Matcher link = Pattern.compile( "<hyperlink ref=\"A1:\\w+\" [^>]*r:id=\"(rId\\d+)\"" ).matcher( sheet );
        assertTrue( link.find(), sheet );
        String rels = text( xlsx.get( "xl/worksheets/_rels/sheet1.xml.rels" ) );
        assertTrue( rels.matches( "(?s).*<Relationship Id=\"" + link.group( 1 ) + "\" [^>]*Target=\"https://example.org/a\"/>.*" ), rels );
    }

    /** xlsx: each relationship id that the sheet refers to, the page setup's too, is in the relationships of the sheet. */
    @Test
    public void xlsxSheetRelationshipIdsResolve() throws Exception {
        Map<String, byte[]> xlsx = unzip( render( sales( "xlsx" ) ) );
        String rels = text( xlsx.get( "xl/worksheets/_rels/sheet1.xml.rels" ) );
        for( String id : all( "r:id=\"([^\"]*)\"", text( xlsx.get( "xl/worksheets/sheet1.xml" ) ) ) ) {
            assertTrue( rels.contains( "Id=\"" + id + "\"" ), id + " in " + rels );
        }
    }

    /** xlsx: a text over a filled box is a shape; its lines keep their absolute spacing, 330 twips are 16.5 pt. */
    @Test
    public void xlsxShapeTextLineSpacing() throws Exception {
        Engine engine = sales( "xlsx" );
        Section header = engine.getArea( "RH" ).getSection( 0 );
        header.addBox( 0, 700, 4000, 1000 ).setBackColor( 0xFFFF00 );
        Paragraph paragraph = header.addText( 100, 800, 3000, 800 ).addParagraph();
        paragraph.addTextPart( "Spaced" ).setFontSize( 11 );
        paragraph.setLineSpacingAbsolute( 330 );
        String drawing = text( unzip( render( engine ) ).get( "xl/drawings/drawing1.xml" ) );
        assertTrue( drawing.contains( "<a:spcPts val=\"1650\"/>" ), drawing );
    }

    @Test
    public void currencySymbolBeforeTheNumber() throws Exception {
        for( String format : new String[] { "pdf", "txt", "rtf", "docx", "odt" } ) {
            Engine engine = sales( format );
            FieldElement amount = (FieldElement)engine.getArea( "D" ).getSection( 0 ).getElements()[1];
            amount.setNumberFormatType( 2 );
            amount.setCurrencySymbolType( 1 );
            amount.setCurrencySymbol( "$" );
            byte[] data = render( engine );
            String output = format.equals( "pdf" ) ? RenderTest.pdfStreams( data ) : format.equals( "docx" ) ? text( unzip( data ).get( "word/document.xml" ) )
                            : format.equals( "odt" ) ? text( unzip( data ).get( "content.xml" ) ) : text( data );
            assertRows( output, "(?s)%s.*?\\$.*?%s" );
        }
    }

    @Test
    public void xlsxNumberFormatKeepsTheCurrencySymbol() throws Exception {
        Engine engine = sales( "xlsx" );
        FieldElement amount = (FieldElement)engine.getArea( "D" ).getSection( 0 ).getElements()[1];
        amount.setNumberFormatType( 2 );
        amount.setCurrencySymbolType( 1 );
        amount.setCurrencySymbol( "$" );
        amount.setZeroValueString( "0" );
        String styles = text( unzip( render( engine ) ).get( "xl/styles.xml" ) );
        assertTrue( styles.matches( "(?s).*<numFmt numFmtId=\"164\" formatCode=\"[^\"]*&quot;\\$&quot;.*numFmtId=\"164\".*" ), styles );
    }

    @Test
    public void javaPagesAndJraArchive() throws Exception {
        byte[] page = render( sales( "java" ) );
        assertEquals( "RPTD", new String( page, 0, 4, StandardCharsets.US_ASCII ) );
        assertJavaTexts( page );

        // jra is built on the server's cache path from the java pages of the report
        Properties request = new Properties();
        request.setProperty( "report", "file:sales.rpt" );
        request.setProperty( "export_fmt", "jra" );
        Cache cache = Cache.getCache();
        ReportCacheKey key = cache.getKey( request, null, licensedSales( false ), null );
        assertEquals( 1, cache.getPageCountAndWait( key, 60000 ) );
        Map<String, byte[]> jra = unzip( cache.getPageAndWait( key, 1, 60000 ) );
        assertTrue( text( jra.get( "report.properties" ) ).contains( "pages=1" ) );
        assertJavaTexts( jra.get( "page/1" ) );
        assertNotNull( jra.get( "grouptree" ) );
    }

    @Test
    public void javaPagesAreSearched() throws Exception {
        // the search command of the server on the java pages of the cache, one row a page
        Properties request = new Properties();
        request.setProperty( "report", "file:salespages.rpt" );
        request.setProperty( "export_fmt", "java" );
        CacheRenderData pages = new CacheRenderData( request, null, null ) {
            @Override
            protected ReportCacheKey getKey( Properties props ) throws ReportException {
                return Cache.getCache().getKey( props, null, licensedSales( true ), null );
            }
        };
        List<Integer> result = new ArrayList<>();
        new BinaryTokenReader() {
            {
                data = pages.search( "OB", 1, 0 );
            }

            @Override
            protected void handleToken( int tag, int tokenEnd ) {
                result.add( tag );
                while( pos < tokenEnd ) {
                    result.add( readUTF8Int() );
                }
            }
        }.readTokens();
        // page 2 with one hit: x at the left margin, y, width, the first text of the page, start and length in it
        assertEquals( List.of( SearchHandler.TAG_SEARCH_RESULT, 2, 1, 360 ), result.subList( 0, 4 ), result.toString() );
        assertEquals( List.of( 0, 1, 2 ), result.subList( 6, 9 ), result.toString() );
    }

    /** The engines of the server's cache path: the sales report behind the licence check. */
    private static EngineFactoryImpl licensedSales( boolean pagePerRow ) {
        return new EngineFactoryImpl() {
            @Override
            public Engine createEngine( Properties props ) throws ReportException {
                Engine engine = new Engine( props.getProperty( "export_fmt" ) ) {
                    @Override
                    public void execute() throws ReportException {
                        LicensedRun.execute( this );
                    }
                };
                RDC.initEmptyReport( engine );
                sales( engine ).getArea( "D" ).getSection( 0 ).setNewPageAfter( pagePerRow );
                return engine;
            }
        };
    }

    private static void assertJavaTexts( byte[] page ) {
        String chars = new String( page, StandardCharsets.UTF_16BE ) + new String( page, 1, page.length - 1, StandardCharsets.UTF_16BE );
        for( String text : new String[] { "Sales list", "Anna", "12.50", "Bob", "7.25", "Cleo", "3.00" } ) {
            assertTrue( chars.contains( text ), text );
        }
    }

    @Test
    public void invoiceFormats() throws Exception {
        String line = "rsm:CrossIndustryInvoice/rsm:SupplyChainTradeTransaction/ram:IncludedSupplyChainTradeLineItem/";
        for( String format : new String[] { "facturx", "peppol" } ) {
            Engine engine = sales( format );
            FacturXSettings invoice = engine.getFacturXSettings();
            String[][] mapping = { { line + "ram:SpecifiedTradeProduct/ram:Name", "Orders.Name" },
                                   { line + "ram:SpecifiedLineTradeSettlement/ram:LineTotalAmount", "Orders.Amount" } };
            for( String[] map : mapping ) {
                // as a report file holds them
                AttributesImpl reference = new AttributesImpl();
                reference.addAttribute( "", "name", "name", "CDATA", map[0] );
                reference.addAttribute( "", "type", "type", "CDATA", engine.getFields().getDatabaseField( map[1] ).getTypeAsString() );
                reference.addAttribute( "", "value", "value", "CDATA", map[1] );
                invoice.parseElement( null, "Reference", reference, null );
            }
            invoice.setReferences();
            byte[] pdf = render( engine );
            String file = new String( pdf, StandardCharsets.ISO_8859_1 );
            assertTrue( file.contains( "<pdfaid:part>3</pdfaid:part>" ), format );
            assertTrue( file.contains( "(" + ( format.equals( "peppol" ) ? "peppol" : "factur-x" ) + ".xml)" ), format );
            String content = RenderTest.pdfStreams( pdf );
            String attachment = content.substring( content.indexOf( "<rsm:CrossIndustryInvoice" ), content.indexOf( "</rsm:CrossIndustryInvoice>" ) + 27 );
            Document xml = xml( attachment.getBytes( StandardCharsets.UTF_8 ) );
            assertEquals( List.of( NAMES ), texts( xml, "Name" ) );
            assertEquals( List.of( "12.5", "7.25", "3.0" ), texts( xml, "LineTotalAmount" ) );
        }
    }

    private static final String NOTE = "a note that is much wider than its element";

    /** A title, a group on the region with the groups A, B and C, and a note wider than its element. */
    private static Engine grouped( String format, String... settings ) throws ReportException {
        Engine engine = RDC.createEmptyEngine( format );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Region", Field.STRING );
        orders.addColumn( "Note", Field.STRING );
        engine.setData( "Orders", new String[] { "Region", "Note" }, new Object[][] { { "A", NOTE }, { "B", "b" }, { "C", "c" } } );
        Fields fields = engine.getFields();
        engine.getArea( "RH" ).getSection( 0 ).addText( 0, 0, 3000, 300 ).addParagraph().addTextPart( "Sales list" );
        engine.addGroup( fields.getDatabaseField( "Orders.Region" ) ).getHeader().getSection( 0 ).addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 1500, 250 );
        engine.getArea( "D" ).getSection( 0 ).addFieldElement( fields.getDatabaseField( "Orders.Note" ), 1600, 0, 1000, 250 );
        Properties properties = new Properties();
        for( String setting : settings ) {
            properties.setProperty( setting.split( "=" )[0], setting.split( "=" )[1] );
        }
        engine.setUserProperties( properties );
        return engine;
    }

    /** Where a pattern matches in the text: the values of its groups, joined with a space. */
    private static List<String> all( String pattern, String text ) {
        List<String> values = new ArrayList<>();
        for( Matcher matcher = Pattern.compile( pattern ).matcher( text ); matcher.find(); ) {
            StringBuilder value = new StringBuilder( String.valueOf( matcher.group( 1 ) ) );
            for( int i = 2; i <= matcher.groupCount(); i++ ) {
                value.append( ' ' ).append( matcher.group( i ) );
            }
            values.add( value.toString() );
        }
        return values;
    }

    /** Of the records of an xls workbook stream by type: the sheet names, the outline levels of the rows, the texts. */
    private static Map<Integer, List<Object>> xlsRecords( byte[] data ) {
        ByteBuffer xls = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        Map<Integer, List<Object>> records = new HashMap<>();
        for( int i = 512, op; ( op = xls.getShort( i ) & 0xFFFF ) != 0; i += 4 + ( xls.getShort( i + 2 ) & 0xFFFF ) ) {
            Object value = op == 0x0085 ? new String( data, i + 12, 2 * data[i + 10], StandardCharsets.UTF_16LE )
                            : op == 0x0208 ? Integer.valueOf( xls.getShort( i + 16 ) & 7 )
                                            : op == 0x0204 ? new String( data, i + 13, 2 * xls.getShort( i + 10 ), StandardCharsets.UTF_16LE ) : null;
            records.computeIfAbsent( op, type -> new ArrayList<>() ).add( value );
        }
        return records;
    }

    @Test
    public void spreadsheetSettings() throws Exception {
        // xlsx: the note whole unless truncated, the rows of the groups outlined up to the group level, a sheet per group
        String row = "<row (?:outlineLevel=\"(\\d)\" )?[^>]*>(?:<c [^>]*/>)*<c [^>]*><is><r><t>([^<]*)";
        String sheet = text( unzip( render( grouped( "xlsx" ) ) ).get( "xl/worksheets/sheet1.xml" ) );
        assertEquals( List.of( "null Sales list", "null A", "null " + NOTE, "null B", "null b", "null C", "null c" ), all( row, sheet ), sheet );
        sheet = text( unzip( render( grouped( "xlsx", "celltruncate=true", "grouplevel=3" ) ) ).get( "xl/worksheets/sheet1.xml" ) );
        assertEquals( List.of( "null Sales list", "1 A", "1 a note that", "1 B", "1 b", "1 C", "1 c" ), all( row, sheet ), sheet );
        Map<String, byte[]> xlsx = unzip( render( grouped( "xlsx", "firstgroupassheets=true", "grouplevel=1" ) ) );
        assertEquals( List.of( "Sheet - 1", "A", "B", "C" ), all( "<sheet [^>]*name=\"([^\"]*)\"", text( xlsx.get( "xl/workbook.xml" ) ) ) );
        assertFalse( text( xlsx.get( "xl/worksheets/sheet2.xml" ) ).contains( "outlineLevel" ), "the group is the sheet" );

        // ods: a table per group, a row group per group up to the group level, the note whole unless truncated
        String ods = text( unzip( render( grouped( "ods", "firstgroupassheets=true" ) ) ).get( "content.xml" ) );
        assertEquals( List.of( "Table1", "A", "B", "C" ), all( "<table:table table:name=\"([^\"]*)\"", ods ) );
        assertTrue( ods.contains( NOTE ) && !ods.contains( "table-row-group" ), ods );
        ods = text( unzip( render( grouped( "ods", "grouplevel=1", "celltruncate=true" ) ) ).get( "content.xml" ) );
        assertEquals( 3, all( "(<table:table-row-group)", ods ).size(), ods );
        assertTrue( ods.contains( ">a note" ) && !ods.contains( NOTE ), ods );

        // xls: the values whole, a sheet per group, the outline levels of the rows of the groups
        Map<Integer, List<Object>> xls = xlsRecords( render( grouped( "xls" ) ) );
        assertEquals( List.of( "Sheet1" ), xls.get( 0x0085 ) );
        assertEquals( List.of( "Sales list", "A", NOTE, "B", "b", "C", "c" ), xls.get( 0x0204 ) );
        assertEquals( null, xls.get( 0x0208 ) );
        assertEquals( List.of( "Sheet1", "A", "B", "C" ), xlsRecords( render( grouped( "xls", "firstgroupassheets=true" ) ) ).get( 0x0085 ) );
        assertEquals( List.of( 1, 1, 1, 1, 1, 1 ), xlsRecords( render( grouped( "xls", "grouplevel=2" ) ) ).get( 0x0208 ) );
    }

    @Test
    public void xlsxSheetOfAGroupWithoutName() throws Exception {
        Engine engine = grouped( "xlsx", "firstgroupassheets=true" );
        engine.setData( "Orders", new String[] { "Region", "Note" }, new Object[][] { { "", "a" }, { "B", "b" } } );
        Map<String, byte[]> xlsx = unzip( render( engine ) );
        assertEquals( List.of( "Sheet - 1", "Sheet", "B" ), all( "<sheet [^>]*name=\"([^\"]*)\"", text( xlsx.get( "xl/workbook.xml" ) ) ) );
    }

    @Test
    public void xlsxRoundedBoxAndFlatNumber() throws Exception {
        Engine engine = sales( "xlsx" );
        engine.getArea( "RH" ).getSection( 0 ).addBox( 100, 0, 1000, 400 ).setCornerEllipseWidth( 200 );
        engine.getArea( "RF" ).getSection( 0 ).addFieldElement( engine.getFields().getSpecialField( SpecialField.PAGE_NUMBER ), 0, 0, 1000, 0 );
        Map<String, byte[]> xlsx = unzip( render( engine ) );
        String drawing = text( xlsx.get( "xl/drawings/drawing1.xml" ) );
        assertTrue( drawing.contains( "prst=\"roundRect\"" ) && drawing.contains( "<a:t>1</a:t>" ), drawing );
    }

    /** xml: the bounds of each section end below and right of where it starts, each detail section below the one before. */
    @Test
    public void xmlSectionBoundsEndAfterTheirStart() throws Exception {
        NodeList sections = xml( render( sales( "xml" ) ) ).getElementsByTagNameNS( "*", "section" );
        List<Integer> tops = new ArrayList<>();
        for( int i = 0; i < sections.getLength(); i++ ) {
            NodeList bounds = ( (org.w3c.dom.Element)sections.item( i ) ).getElementsByTagNameNS( "*", "Bounds" );
            org.w3c.dom.Element own = (org.w3c.dom.Element)bounds.item( bounds.getLength() - 1 );
            int y1 = Integer.parseInt( own.getAttribute( "y1" ) );
            assertTrue( Integer.parseInt( own.getAttribute( "y2" ) ) > y1, own.getAttribute( "y1" ) + " " + own.getAttribute( "y2" ) );
            assertTrue( Integer.parseInt( own.getAttribute( "x2" ) ) > Integer.parseInt( own.getAttribute( "x1" ) ) );
            tops.add( Integer.valueOf( y1 ) );
        }
        assertTrue( tops.size() >= 5 && tops.get( 2 ) < tops.get( 3 ) && tops.get( 3 ) < tops.get( 4 ), tops.toString() );
    }

    /** xls and xlsx with a sheet per group: group names that are alike in their first 31 characters still give unique sheet names. */
    @Test
    public void sheetsOfGroupsWithLongNamesAreUnique() throws Exception {
        List<Object> sheets = xlsRecords( render( longGroupNames( "xls" ) ) ).get( 0x0085 );
        assertEquals( 2, sheets.size(), sheets.toString() );
        assertEquals( "Customers of the northern regio", sheets.get( 0 ) );
        assertEquals( 2, new HashSet<>( sheets ).size(), sheets.toString() );
        List<String> xlsx = all( "<sheet [^>]*name=\"([^\"]*)\"", text( unzip( render( longGroupNames( "xlsx" ) ) ).get( "xl/workbook.xml" ) ) );
        assertEquals( 3, xlsx.size(), xlsx.toString() );
        assertEquals( "Customers of the northern regio", xlsx.get( 1 ) );
        assertEquals( 3, new HashSet<>( xlsx ).size(), xlsx.toString() );
        for( Object sheet : xlsx ) {
            assertTrue( sheet.toString().length() <= 31, xlsx.toString() );
        }
    }

    /** Two groups whose names differ only after 31 characters, each group a sheet. */
    private static Engine longGroupNames( String format ) throws ReportException {
        Engine engine = RDC.createEmptyEngine( format );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Region", Field.STRING );
        engine.setData( "Orders", new String[] { "Region" }, new Object[][] { { "Customers of the northern region East" }, { "Customers of the northern region West" } } );
        Fields fields = engine.getFields();
        engine.addGroup( fields.getDatabaseField( "Orders.Region" ) ).getHeader().getSection( 0 ).addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 4000, 250 );
        Properties properties = new Properties();
        properties.setProperty( "firstgroupassheets", "true" );
        engine.setUserProperties( properties );
        return engine;
    }

    /**
     * svg draws Page N of M, known only at the end, in its own section: at the y of the page number formula beside it,
     * in the page header and in the page footer of each page.
     */
    @Test
    public void svgPageNOfMInItsSection() throws Exception {
        Engine engine = sales( "svg" );
        Object[][] rows = new Object[120][];
        for( int i = 0; i < rows.length; i++ ) {
            rows[i] = new Object[] { "N" + i, (double)i };
        }
        engine.setData( "Orders", new String[] { "Name", "Amount" }, rows );
        Fields fields = engine.getFields();
        for( String area : new String[] { "PH", "PF" } ) {
            Section section = engine.getArea( area ).getSection( 0 );
            section.addFieldElement( fields.addFormulaField( area, "\"Sheet \" + ToText(PageNumber, 0)", FormulaField.FORMULA_USER ), 0, 0, 2500, 300 );
            section.addFieldElement( fields.getSpecialField( SpecialField.PAGE_N_OF_M ), 4000, 0, 3000, 300 );
        }
        String svg = text( render( engine ) );
        int pages = engine.getPageCount();
        // the y of the clip of each text, the sheets of a page first, then its deferred values in the order of their sections
        List<String> sheets = new ArrayList<>();
        List<String> pagesOf = new ArrayList<>();
        for( String found : all( "<rect x=\"\\d+\" y=\"(\\d+)\"[^>]*/>\\s*</clipPath>\\s*</defs>\\s*<g [^>]*>\\s*<g [^>]*>\\s*<text[^>]*>((?:Sheet|Page) [^<]*)<", svg ) ) {
            ( found.contains( "Sheet" ) ? sheets : pagesOf ).add( found.replaceAll( "Sheet (\\d+)", "Page $1 of " + pages ) );
        }
        assertTrue( pages > 1 && sheets.size() == 2 * pages, svg );
        assertEquals( sheets, pagesOf );
    }

    @Test
    public void fastWebViewOpenedWithTheOutline() throws Exception {
        // opened with the outline, the outline objects are in the first page's part: the objects that the page offset
        // hint table counts for the first page are those from the first page object (/O) to its end (/E), the outline's too
        String pdf = new String( render( grouped( "pdf", "fastwebview=true", "navview=bookmarks" ) ), StandardCharsets.ISO_8859_1 );
        Matcher linearized = Pattern.compile( "/H \\[(\\d+) \\d+\\] /O (\\d+) /E (\\d+)" ).matcher( pdf );
        assertTrue( linearized.find() && pdf.contains( "/PageMode/UseOutlines" ) );
        ByteBuffer hint = ByteBuffer.wrap( pdf.getBytes( StandardCharsets.ISO_8859_1 ), pdf.indexOf( ">>stream\n", Integer.parseInt( linearized.group( 1 ) ) ) + 9, 40 );
        int objectBits = hint.getShort( hint.position() + 8 );
        int count = hint.getInt( hint.position() ) + ( objectBits == 0 ? 0 : hint.getInt( hint.position() + 36 ) >>> ( 32 - objectBits ) );
        int page = Integer.parseInt( linearized.group( 2 ) );
        List<String> written = all( "\n(\\d+) 0 obj", pdf.substring( pdf.indexOf( "\n" + page + " 0 obj" ), Integer.parseInt( linearized.group( 3 ) ) ) );
        assertEquals( count, written.size(), written.toString() );
        for( int i = 0; i < count; i++ ) {
            assertTrue( written.contains( String.valueOf( page + i ) ), page + i + " in " + written );
        }
        assertTrue( written.containsAll( all( "/Outlines (\\d+) 0 R", pdf ) ), "the outline root in the first page's part" );
    }

    /** A vertical line beside the box of the sales report is drawn like the horizontal one, with its own style. */
    @Test
    public void verticalLine() throws Exception {
        Map<String, String> out = new HashMap<>();
        for( String format : new String[] { "pdf", "docx", "odt" } ) {
            Engine engine = sales( format );
            engine.getArea( "RH" ).getSection( 0 ).addVerticalLine( 6500, 0, 600 ).setLineWidth( 60 );
            byte[] data = render( engine );
            out.put( format, format.equals( "pdf" ) ? RenderTest.pdfStreams( data ) : text( unzip( data ).get( format.equals( "docx" ) ? "word/document.xml" : "content.xml" ) ) );
        }
        // a stroke 600 twips (30 pt) down at one x
        Matcher pdf = Pattern.compile( "([\\d.]+) ([\\d.]+) m\n\\1 ([\\d.]+) l\nS" ).matcher( out.get( "pdf" ) );
        assertTrue( pdf.find(), out.get( "pdf" ) );
        assertEquals( 30, Double.parseDouble( pdf.group( 2 ) ) - Double.parseDouble( pdf.group( 3 ) ), 0.01 );
        // EMU: 635 a twip
        assertTrue( out.get( "docx" ).contains( "<wp:extent cx=\"0\" cy=\"381000\"/>" ), "docx" );
        Matcher odt = Pattern.compile( "<draw:line draw:style-name=\"(\\w+)\"[^>]* svg:x1=\"([^\"]+)\"[^>]* svg:x2=\"\\2\"" ).matcher( out.get( "odt" ) );
        assertTrue( odt.find() && out.get( "odt" ).matches( "(?s).*style:name=\"" + odt.group( 1 ) + "\"[^/]*draw:stroke=\"solid\".*" ), "odt" );
    }

    /** In txt a vertical line one row tall is drawn in its own row as one '│', beside the text and the box's top at its y, whose top and bottom end at its right side; a free line joins the vertical line at its right end. */
    @Test
    public void txtVerticalLineInItsOwnRow() throws Exception {
        Engine engine = RDC.createEmptyEngine( "txt" );
        Section header = engine.getArea( "RH" ).getSection( 0 );
        header.addText( 0, 0, 1000, 240 ).addParagraph().addTextPart( "one" );
        header.addVerticalLine( 1500, 0, 240 );
        header.addBox( 2000, 0, 1000, 240 );
        header.addHorizontalLine( 3500, 0, 1000 );
        header.addVerticalLine( 4500, 0, 480 );
        String[] rows = text( render( engine ) ).split( "\r?\n" );
        assertTrue( rows[0].matches( "one +│ +┌─+┐ +─+┐ *" ), rows[0] );
        assertTrue( rows[1].matches( " +└─+┘ +│ *" ), rows[1] );
    }

    /** A box and a line from the group header to the group footer are drawn around each of the three groups. */
    @Test
    public void linesFromGroupHeaderToFooter() throws Exception {
        Map<String, String> out = new HashMap<>();
        for( String format : new String[] { "pdf", "docx" } ) {
            Engine engine = grouped( format );
            Group group = engine.getGroup( 1 );
            Section footer = group.getFooter().getSection( 0 );
            for( AbstractLineElement line : new AbstractLineElement[] { group.getHeader().getSection( 0 ).addBox( 0, 0, 3000, 100 ),
                            group.getHeader().getSection( 0 ).addVerticalLine( 4000, 0, 100 ) } ) {
                line.setEndSection( footer );
                line.setY2( 100 );
            }
            byte[] data = render( engine );
            out.put( format, format.equals( "pdf" ) ? RenderTest.pdfStreams( data ) : text( unzip( data ).get( "word/document.xml" ) ) );
        }
        // one box and one line of the same height for each group
        List<String> boxes = all( " -([\\d.]+) re\nS", out.get( "pdf" ) );
        assertEquals( List.of( boxes.get( 0 ), boxes.get( 0 ), boxes.get( 0 ) ), boxes, out.get( "pdf" ) );
        assertEquals( 3, all( "([\\d.]+) [\\d.]+ m\n\\1 [\\d.]+ l\nS", out.get( "pdf" ) ).size(), out.get( "pdf" ) );
        assertEquals( List.of( "Box", "Line", "Box", "Line", "Box", "Line" ), all( "name=\"(Box|Line) ", out.get( "docx" ) ) );
    }

    /** ods: a user-defined date with the weekday in full writes the long weekday. */
    @Test
    public void odsLongWeekday() throws Exception {
        Engine engine = RDC.createEmptyEngine( "ods" );
        TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
        orders.addColumn( "Day", Field.DATE );
        engine.setData( "Orders", new String[] { "Day" }, new Object[][] { { java.sql.Date.valueOf( "2024-01-05" ) } } );
        FieldElement day = engine.getArea( "D" ).getSection( 0 ).addFieldElement( engine.getFields().getDatabaseField( "Orders.Day" ), 0, 0, 3000, 250 );
        day.setDateFormatType( 2 );
        day.setDayOfWeekType( 1 );
        String content = text( unzip( render( engine ) ).get( "content.xml" ) );
        assertTrue( content.contains( "<number:day-of-week number:style=\"long\"" ), content );
    }
}
