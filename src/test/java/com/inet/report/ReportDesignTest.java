package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Builds a report design with the Engine API, saves it and reads it back with the parser.
 */
public class ReportDesignTest {

    private static String xml( Engine engine ) throws ReportException {
        StringWriter out = new StringWriter();
        try( PrintWriter pw = new PrintWriter( out ) ) {
            ReportXmlWriter.writeReport( pw, engine );
        }
        return out.toString();
    }

    @Test
    public void savedDesignComesBackTheSame( @TempDir Path dir ) throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        FormulaField total = engine.getFields().addFormulaField( "total", "1 + 2", FormulaField.FORMULA_USER );
        // a text that XML can't hold is written base64 encoded
        engine.getFields().addFormulaField( "bell", "\"ring\u0007\"", FormulaField.FORMULA_USER );
        Area detail = engine.getArea( Engine.DETAILS );
        Section first = detail.getSection( 0 );
        Text text = first.addText( 100, 50, 2000, 300 );
        Paragraph paragraph = text.addParagraph();
        paragraph.addTextPart( "Sum <&> \"total\"" );
        paragraph.addTextPart( " " );
        paragraph.addFieldPart( total );
        first.addFieldElement( total, 2200, 50, 1500, 300 );
        Box box = first.addBox( 0, 0, 4000, 400 );
        // equal corner sizes are written as one value
        box.setCornerEllipseWidth( 120 );
        box.setCornerEllipseHeight( 120 );
        detail.addSection().addHorizontalLine( 0, 10, 4000 );
        engine.addGroup( total ).getHeader().getSection( 0 ).addFieldElement( engine.getFields().getGroupNameField( 0 ), 0, 0, 2000, 300 );

        File file = dir.resolve( "design.rpt" ).toFile();
        RDC.saveEngine( file, engine );
        Engine loaded;
        try( InputStream in = new FileInputStream( file ) ) {
            loaded = RDC.loadEngine( file.toURI().toURL(), in, Engine.NO_EXPORT, null );
        }
        assertNull( loaded.getLoadExceptions() );
        assertEquals( "1 + 2", loaded.getFields().getFormulaField( "total" ).getFormula() );
        assertEquals( "\"ring\u0007\"", loaded.getFields().getFormulaField( "bell" ).getFormula() );
        assertEquals( loaded.getGroup( 1 ), loaded.getFields().getGroupNameField( 0 ).getGroup() );
        // the areas, sections and elements are written the same
        String saved = xml( engine );
        String read = xml( loaded );
        assertEquals( saved.substring( saved.indexOf( "<AreaPair" ) ), read.substring( read.indexOf( "<AreaPair" ) ) );
    }

    /** Saves the design and reads back the first element of its details. */
    private static Element reloadedDetailElement( Engine engine ) throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        RDC.saveEngine( saved, engine );
        Engine loaded = RDC.loadEngine( null, new ByteArrayInputStream( saved.toByteArray() ), Engine.NO_EXPORT, null );
        return loaded.getArea( Engine.DETAILS ).getSection( 0 ).getReportElement( 0 );
    }

    @Test
    public void dateTimeSeparatorFormulaComesBack() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Fields fields = engine.getFields();
        FormulaField now = fields.addFormulaField( "now", "CurrentDateTime", FormulaField.FORMULA_USER );
        FieldElement element = engine.getArea( Engine.DETAILS ).getSection( 0 ).addFieldElement( now, 0, 0, 3000, 300 );
        element.setDateTimeSeparatorFormula( fields.addFormulaField( null, "\" at \"", FormulaField.FORMULA_PROPERTY ) );
        FieldElement read = (FieldElement)reloadedDetailElement( engine );
        assertEquals( "\" at \"", read.getDateTimeSeparatorFormula().getFormula() );
        assertNull( read.getDateSuffixSeparatorFormula() );
    }

    @Test
    public void boxCornerWidthComesBack() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Box box = engine.getArea( Engine.DETAILS ).getSection( 0 ).addBox( 0, 0, 4000, 400 );
        box.setCornerEllipseWidth( 300 );
        box.setCornerEllipseHeight( 120 );
        Box read = (Box)reloadedDetailElement( engine );
        assertEquals( 300, read.getCornerEllipseWidth() );
        assertEquals( 120, read.getCornerEllipseHeight() );
    }

    @Test
    public void beanPropertiesComeBackWithTheirTypes() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        JavaBean bean = engine.getArea( Engine.DETAILS ).getSection( 0 ).addJavaBean( "javax.swing.JLabel", 0, 0, 3000, 300 );
        bean.setBeanProperty( "iconTextGap", Integer.valueOf( 17 ) );
        bean.setBeanProperty( "foreground", Color.RED );
        bean.setBeanProperty( "opaque", Boolean.TRUE );
        JavaBean read = (JavaBean)reloadedDetailElement( engine );
        assertEquals( 17, read.getBeanPropertyValue( "iconTextGap" ) );
        assertEquals( Color.RED, read.getBeanPropertyValue( "foreground" ) );
        assertEquals( Boolean.TRUE, read.getBeanPropertyValue( "opaque" ) );
    }

    @Test
    public void topAlignmentComesBack() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        engine.getArea( Engine.DETAILS ).getSection( 0 ).addText( 0, 0, 3000, 300 ).setVerAlign( 0 );
        assertEquals( 0, reloadedDetailElement( engine ).getVerAlign() );
    }

    @Test
    public void partsMovedToTheEndOfTheirParagraph() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Paragraph paragraph = engine.getArea( Engine.DETAILS ).getSection( 0 ).addText( 0, 0, 3000, 300 ).addParagraph();
        for( String part : new String[] { "A", "B", "C", "D" } ) {
            paragraph.addTextPart( part );
        }
        paragraph.moveParts( 0, paragraph, 4, 2 );
        StringBuilder order = new StringBuilder();
        for( int i = 0; i < paragraph.getPartCount(); i++ ) {
            order.append( ( (TextPart)paragraph.getPart( i ) ).getText() );
        }
        assertEquals( "CDAB", order.toString() );
    }

    @Test
    public void designRejectsWhatCannotBeBuiltOrRead() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Area header = engine.getArea( Engine.REPORT_HEADER );
        ReportException last = assertThrows( ReportException.class, () -> header.removeSection( 0 ) );
        assertEquals( ReportErrorCode.lastSectionNotRemoveable.getErrorCodeNumber(), last.getErrorCode() );
        header.addSection();
        header.removeSection( 0 );
        assertEquals( 1, header.getSectionCount() );
        assertThrows( IllegalArgumentException.class, () -> engine.getFields().addFormulaField( " ", "1", FormulaField.FORMULA_USER ) );

        // a saved report file whose content ends after the start of the report and of an area pair, so that it is no
        // well-formed XML
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        RDC.saveEngine( saved, engine );
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( saved.toByteArray() ) );
             ZipOutputStream out = new ZipOutputStream( zip ) ) {
            for( ZipEntry entry; ( entry = in.getNextEntry() ) != null; ) {
                byte[] data = in.readAllBytes();
                if( entry.getName().equals( "content.xml" ) ) {
                    String xml = new String( data, StandardCharsets.UTF_8 );
                    xml = xml.substring( 0, xml.indexOf( '>', xml.indexOf( "Report" ) ) + 1 ) + "<AreaPair>";
                    data = xml.getBytes( StandardCharsets.UTF_8 );
                }
                out.putNextEntry( new ZipEntry( entry.getName() ) );
                out.write( data );
            }
        }
        assertThrows( ReportException.class, () -> RDC.loadEngine( null, new ByteArrayInputStream( zip.toByteArray() ), Engine.NO_EXPORT, null ) );
    }

    @Test
    public void lineAndBoxKeepTheirColorAndFormulas() throws Exception {
        Engine engine = RenderTest.salesDesign( Engine.EXPORT_PDF );
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        Fields fields = engine.getFields();
        Line line = details.addHorizontalLine( 0, 400, 6000 );
        line.setForeColor( RDC.COLOR_RED );
        line.setTopLineStyleFormula( fields.addFormulaField( null, "if {Orders.Amount} > 20 then 2 else 1", FormulaField.FORMULA_PROPERTY ) );
        Box box = details.addBox( 6500, 50, 1500, 400 );
        box.setForeColor( RDC.COLOR_BLUE );
        box.setForeColorFormula( fields.addFormulaField( null, "if {Orders.Amount} > 20 then crGreen else crBlue", FormulaField.FORMULA_PROPERTY ) );
        box.setDropShadowFormula( fields.addFormulaField( null, "{Orders.Amount} > 20", FormulaField.FORMULA_PROPERTY ) );
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        RDC.saveEngine( saved, engine );
        Engine loaded = RDC.loadEngine( null, new ByteArrayInputStream( saved.toByteArray() ), Engine.EXPORT_PDF, null );
        String[] rows = RenderTest.pdfStreams( RenderTest.render( loaded, new Object[][] { { "Anna", "North", 12.5 }, { "Bob", "South", 27.25 } } )[0] ).split( "\\(Bob\\) Tj" );
        // Anna: a single red line and a blue box; Bob: a double red line and a green box with its shadow
        assertTrue( rows[0].matches( "(?s).*1 0 0 RG[^S]* l\\s+S\\s+Q.*0 0 1 RG.*" ), rows[0] );
        assertTrue( rows[1].matches( "(?s).*1 0 0 RG[^S]* l\\s+S\\s+[^S]* l\\s+S\\s+Q.*0 0\\.50\\d* 0 RG.*h\\s+f.*" ), rows[1] );
    }
}
