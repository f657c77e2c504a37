package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A subreport in the details with rows of its own, linked to the main report by the name: each row of the main report
 * is followed by its items. The design is saved and loaded back.
 */
public class SubreportRenderTest {

    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 } };

    private static final Object[][] ITEMS = { { "Anna", "pen" }, { "Bob", "cup" }, { "Anna", "ink" }, { "Dora", "box" } };

    /** A new empty subreport in the section, 300 twips high, not yet appended to it. */
    private static Subreport newSubreport( Engine engine, Section section, int x, int width ) throws Exception {
        // The child engine is created and initialised before the Subreport is built on the
        // renderer.
        RDC.initSubReport( engine.renderer.createChildEngine().getEngine(), engine.renderer );
        Subreport subreport = new Subreport( engine.renderer, section );
        // The id is always taken from the first subreport, so this helper serves only the first
        // subreport of an engine.
        subreport.subreportId = engine.renderer.subReports.get( 0 ).reportId;
        subreport.setX( x );
        subreport.setWidth( width );
        subreport.setHeight( 300 );
        return subreport;
    }

    /**
     * Appends a growing subreport of the table Items with the columns to the details, shows its items and links it to
     * the main report by the name.
     */
    private static Engine itemsSubreport( Engine engine, String... columns ) throws Exception {
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        Subreport subreport = newSubreport( engine, details, 1000, 5000 );
        subreport.setY( 300 );
        subreport.setCanGrow( true );
        // getSubReport( 0 ) below relies on this subreport being the first one appended.
        details.appendElement( subreport );
        Engine sub = engine.getSubReport( 0 );
        TableSource items = sub.getDatabaseTables().getDatasource( 0 ).createTablesource( "Items", "Items" );
        for( String column : columns ) {
            // All columns are strings, including the link column Name that is matched to
            // Orders.Name.
            items.addColumn( column, Field.STRING );
        }
        sub.getArea( Engine.DETAILS ).getSection( 0 ).addFieldElement( sub.getFields().getDatabaseField( "Items.Item" ), 0, 0, 2000, 300 );
        // Items whose name has no main row, such as Dora's box, never print.
        SubreportLink link = new SubreportLink( subreport );
        link.setMainField( engine.getFields().getDatabaseField( "Orders.Name" ) );
        link.setSubField( sub.getFields().getDatabaseField( "Items.Name" ) );
        subreport.addSubreportLink( link );
        return sub;
    }

    /** Saves the sales list with the subreport of the items and loads it for the format. */
    private static Engine loadedDesign( File file, String format ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        Engine sub = itemsSubreport( engine, "Name", "Item" );
        // The link fills the prompt Pm-Orders.Name with each main row's name, which this formula
        // prints as "for Anna".
        FormulaField forName = sub.getFields().addFormulaField( "forName", "\"for \" + {?Pm-Orders.Name}", FormulaField.FORMULA_USER );
        sub.getArea( Engine.DETAILS ).getSection( 0 ).addFieldElement( forName, 2500, 0, 2000, 300 );
        // The render runs on the design read back from the file, so the subreport, its link and
        // its formula must survive saving.
        RDC.saveEngine( file, engine );
        try( InputStream in = new FileInputStream( file ) ) {
            engine = RDC.loadEngine( file.toURI().toURL(), in, format, null );
        }
        assertEquals( 1, engine.getSubReportCount() );
        // The items are set on the loaded engine, and the main rows are passed to the render.
        engine.getSubReport( 0 ).setData( "Items", new String[] { "Name", "Item" }, ITEMS );
        return engine;
    }

    @Test
    public void linkedRowsAfterEachRowInTxtPdfAndSvg( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "items.rpt" ).toFile();
        String txt = new String( RenderTest.render( loadedDesign( file, Engine.EXPORT_TXT ), ROWS )[0], StandardCharsets.UTF_8 );
        // the link prompt of each instance in the items and in a formula of the subreport
        assertTrue( txt.matches( "(?s).*\\nAnna\\s+North\\s+12\\.50\\s*\\n\\s+pen\\s+for Anna\\s*\\n\\s+ink\\s+for Anna\\s*\\n"
                                 + "Bob\\s+South\\s+7\\.25\\s*\\n\\s+cup\\s+for Bob\\s*\\n"
                                 + "Cleo\\s+North\\s+3\\.00\\s*\\n.*" ), txt );

        String streams = RenderTest.pdfStreams( RenderTest.render( loadedDesign( file, Engine.EXPORT_PDF ), ROWS )[0] );
        // Everything up to each shown string is replaced, leaving the strings in order, each
        // followed by |.
        String texts = streams.replaceAll( "(?s).*?\\((.*?)\\) Tj", "$1|" );
        assertTrue( texts.contains( "|Anna|North|12.50|pen|for Anna|ink|for Anna|Bob|South|7.25|cup|for Bob|Cleo|North|3.00|" ), texts );
        assertTrue( !texts.contains( "box" ), texts );

        // svg: the items at the subreport's place, 1000 right of the row and 300 below it, under its report header of 375
        Document svg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse( new ByteArrayInputStream( RenderTest.render( loadedDesign( file, Engine.EXPORT_SVG ), ROWS )[0] ) );
        int[] anna = place( svg, "Anna" );
        int[] pen = place( svg, "pen" );
        assertEquals( 1000, pen[0] - anna[0] );
        assertEquals( 300 + 375, pen[1] - anna[1] );
    }

    @Test
    public void sortedItemsInGroupsOrderedBySummary() throws Exception {
        Engine engine = RenderTest.salesDesign( Engine.EXPORT_TXT );
        Engine sub = itemsSubreport( engine, "Name", "Kind", "Item" );
        Fields fields = sub.getFields();
        // The sort field orders the items within each kind: fan before zip, and box, ink, oil,
        // pen.
        fields.addSortField( "Items.Item", SortField.ASCENDING_ORDER );
        // the kinds ordered by their count of items, the items by name within each kind
        Group kind = sub.addGroup( fields.getDatabaseField( "Items.Kind" ) );
        SummaryField count = fields.addSummaryField( fields.getDatabaseField( "Items.Item" ), SummaryField.COUNT, "count" );
        count.setGroup( kind );
        kind.getFooter().getSection( 0 ).addFieldElement( count, 0, 0, 2000, 300 );
        // The kinds are ordered by ascending count. For Anna, L with 2 items comes before K with
        // 4, and for Bob, L with 1 comes before K with 2.
        kind.setSort( Group.SORT_SUMMARY_ORDER );
        kind.getBySummaryOrder().addSummaryField( count );
        sub.setData( "Items", new String[] { "Name", "Kind", "Item" }, new Object[][] { { "Bob", "K", "cup" }, { "Anna", "K", "pen" }, { "Bob", "K", "axe" },
            { "Anna", "K", "ink" }, { "Anna", "K", "box" }, { "Anna", "K", "oil" }, { "Bob", "L", "jar" }, { "Anna", "L", "zip" }, { "Anna", "L", "fan" } } );
        String txt = new String( RenderTest.render( engine, ROWS )[0], StandardCharsets.UTF_8 ).replaceAll( "\\s+", " " );
        assertTrue( txt.contains( "Anna North 12.50 fan zip 2.00 box ink oil pen 4.00 Bob South 7.25 jar 1.00 axe cup 2.00 Cleo" ), txt );
    }

    /** Returns the sum of the translations of the groups around an svg text. */
    private static int[] place( Document svg, String text ) {
        NodeList texts = svg.getElementsByTagName( "text" );
        int i = 0;
        // A text that is absent runs past the end of the list and fails with an exception.
        while( !texts.item( i ).getTextContent().equals( text ) ) {
            i++;
        }
        int[] place = new int[2];
        // The walk ends at the document, which is not an Element. Transforms other than a pure
        // translation are not counted.
        for( Node node = texts.item( i ); node instanceof org.w3c.dom.Element; node = node.getParentNode() ) {
            Matcher matcher = Pattern.compile( "(?:translate\\(|matrix\\(1,0,0,1,)(-?\\d+),(-?\\d+)\\)" ).matcher( ( (org.w3c.dom.Element)node ).getAttribute( "transform" ) );
            if( matcher.find() ) {
                place[0] += Integer.parseInt( matcher.group( 1 ) );
                place[1] += Integer.parseInt( matcher.group( 2 ) );
            }
        }
        return place;
    }

    @Test
    public void onDemandSubreportAndBoxFormulasOnTheRowsTheySelect( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "ondemand.rpt" ).toFile();
        Engine engine = RenderTest.salesDesign( Engine.EXPORT_PDF );
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        // 600 twips are 30 points, which is the step between Bob's and Cleo's rows in the pdf.
        details.setHeight( 600 );
        Subreport subreport = newSubreport( engine, details, 6000, 2500 );
        subreport.setOnDemand( true );
        Fields fields = engine.getFields();
        // Each of these formulas is true only for Anna's 12.5.
        subreport.setBackColorFormula( fields.addFormulaField( null, "if {Orders.Amount} > 10 then crYellow else crNoColor", FormulaField.FORMULA_PROPERTY ) );
        subreport.setBottomLineStyleFormula( fields.addFormulaField( null, "if {Orders.Amount} > 10 then 2 else 0", FormulaField.FORMULA_PROPERTY ) );
        subreport.setForeColorFormula( fields.addFormulaField( null, "if {Orders.Amount} > 10 then crRed else crBlack", FormulaField.FORMULA_PROPERTY ) );
        subreport.setDropShadowFormula( fields.addFormulaField( null, "{Orders.Amount} > 10", FormulaField.FORMULA_PROPERTY ) );
        details.appendElement( subreport );
        RDC.saveEngine( file, engine );
        try( InputStream in = new FileInputStream( file ) ) {
            engine = RDC.loadEngine( file.toURI().toURL(), in, Engine.EXPORT_PDF, null );
        }
        // a box at the bottom of the row whose drop shadow formula selects the first row
        engine.getArea( Engine.DETAILS ).getSection( 0 ).addBox( 8800, 100, 1000, 500 )
              .setDropShadowFormula( engine.getFields().addFormulaField( null, "{Orders.Amount} > 10", FormulaField.FORMULA_PROPERTY ) );
        String streams = RenderTest.pdfStreams( RenderTest.render( engine, ROWS )[0] );
        // Anna only: the shadow and the double bottom line in red around the yellow on demand text
        String[] rows = streams.split( "\\((Bob|Cleo)\\) Tj" );
        assertTrue( rows[0].matches( "(?s).*\\(12\\.50\\) Tj.*1 0 0 rg[^S]*\\sf\\s.*1 1 0 rg.*1 0 0 RG.* l\\s+S\\s.* l\\s+S\\s.*\\([^)]+\\) Tj.*" ), rows[0] );
        assertTrue( !( rows[1] + rows[2] ).matches( "(?s).*(1 1 0 rg|1 0 0 RG).*" ), rows[1] + rows[2] );
        // the shadow of the box adds 75 twips to the height of Anna's row only
        Matcher y = Pattern.compile( "1 0 0 1 18 ([\\d.]+) Tm\\s+\\((Anna|Bob|Cleo)\\) Tj" ).matcher( streams );
        double[] rowY = new double[3];
        // A row that is not found keeps y 0.
        for( int i = 0; i < 3 && y.find(); i++ ) {
            rowY[i] = Double.parseDouble( y.group( 1 ) );
        }
        assertEquals( ( 600 + 75 ) / 20.0, rowY[0] - rowY[1], 0.01 );
        assertEquals( 600 / 20.0, rowY[1] - rowY[2], 0.01 );
    }
}
