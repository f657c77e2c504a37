package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cross tab in the report footer: the names as rows, the regions as columns, the sum of the amounts in the cells.
 */
public class CrossTabRenderTest {

    /**
     * Name, region and amount per row. Anna has 12.50 in North and 10.00 in South, 22.50 in all.
     * North sums to 15.50, South to 17.25, everything to 32.75. Bob has no North record.
     */
    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 }, { "Anna", "South", 10.0 } };

    /** Renders the cross tab; with a folder, saved there as a report file with the fields shown only in the cross tab, and loaded. */
    private static byte[][] render( String format, Path dir ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        Fields fields = engine.getFields();
        CrossTab crossTab = new CrossTab( engine.renderer, footer, 0, 0, null );
        crossTab.getRows().add( fields.getDatabaseField( "Orders.Name" ) );
        crossTab.getColumns().add( fields.getDatabaseField( "Orders.Region" ) );
        crossTab.getBody().addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM );
        footer.appendElement( crossTab );
        // Only with a folder is the design saved and loaded, so the txt checks the stored report
        // and the pdf the design in memory.
        if( dir != null ) {
            Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
            // The detail fields go, so name, region and amount appear only in the cross tab, and
            // the loaded report still has to show their values.
            for( Element element : details.getElements() ) {
                details.remove( element );
            }
            File file = dir.resolve( "crosstab.rpt" ).toFile();
            RDC.saveEngine( file, engine );
            // A fresh engine of the same format, so the rendering below uses only what was read
            // back from the file.
            engine = new Engine( format );
            engine.setReportFile( file.toURI().toURL() );
        }
        return RenderTest.render( engine, ROWS );
    }

    @Test
    public void crossTabInTxtAndPdf( @TempDir Path dir ) throws Exception {
        // the txt from the saved and loaded design
        String txt = new String( render( Engine.EXPORT_TXT, dir )[0], StandardCharsets.UTF_8 );
        // A cell without records, as Bob in North, prints 0.00.
        assertTrue( txt.matches( "(?s).*\\n\\s+North\\s+South\\s+Total\\s*\\n"
                                 + "\\s+Anna\\s+12\\.50\\s+10\\.00\\s+22\\.50\\s*\\n"
                                 + "\\s+Bob\\s+0\\.00\\s+7\\.25\\s+7\\.25\\s*\\n"
                                 + "\\s+Cleo\\s+3\\.00\\s+0\\.00\\s+3\\.00\\s*\\n"
                                 + "\\s+Total\\s+15\\.50\\s+17\\.25\\s+32\\.75\\s*\\n.*" ), txt );

        String streams = RenderTest.pdfStreams( render( Engine.EXPORT_PDF, null )[0] );
        // Each shown string is kept and followed by |, and the text before it is dropped, so the
        // strings come in drawing order.
        String texts = streams.replaceAll( "(?s).*?\\((.*?)\\) Tj", "$1|" );
        assertTrue( texts.contains( "|North|South|Total|Anna|12.50|10.00|22.50|Bob|0.00|7.25|7.25|Cleo|3.00|0.00|3.00|Total|15.50|17.25|32.75|" ), texts );
        // the grid of the body, 5 lines across and 4 down, filled as one path in the clip of the cross tab
        String grid = streams.replaceAll( "(?s).*\\nW\\nn\\n((?:[\\d.]+ [\\d.]+ [ml]\\n|h\\n)+)f\\n.*", "$1" );
        // Each line of the grid starts with its own move: 5 + 4 = 9.
        assertEquals( 9, grid.split( " m\n" ).length - 1, grid );
    }

    /**
     * Two records per name and region: N x 1+5=6, N y 2+7=9, S x 3+8=11, S y 4+6=10. That is 36
     * and a count of 8 in all.
     */
    private static final Object[][] KINDS = { { "N", "x", 1.0 }, { "N", "y", 2.0 }, { "S", "x", 3.0 }, { "S", "y", 4.0 }, { "N", "x", 5.0 },
                                              { "S", "y", 6.0 }, { "N", "y", 7.0 }, { "S", "x", 8.0 } };

    /**
     * A cross tab with the sum and the count of the amounts per cell: the names as rows, the regions as columns and with
     * two levels the other field below each; returns the text of all pages, for pdf the shown strings joined with |.
     * The landscape page without the details takes the cross tab whole with the sizes of any font.
     */
    private static String sumAndCount( String format, boolean twoLevels, boolean horizontal ) throws Exception {
        Engine engine = sumAndCountDesign( format, twoLevels, horizontal );
        // Suppressed details leave the page to the report footer.
        engine.getArea( Engine.DETAILS ).getSection( 0 ).setSuppress( true );
        return text( engine, format, KINDS );
    }

    /**
     * The sales list on a landscape page with the cross tab of {@link #sumAndCount} in its report footer.
     */
    private static Engine sumAndCountDesign( String format, boolean twoLevels, boolean horizontal ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        // Width larger than height: the landscape page.
        engine.getReportProperties().setPaperSize( 16838, 11906 );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        Fields fields = engine.getFields();
        CrossTab crossTab = new CrossTab( engine.renderer, footer, 0, 0, null );
        crossTab.getRows().add( fields.getDatabaseField( "Orders.Name" ) );
        crossTab.getColumns().add( fields.getDatabaseField( "Orders.Region" ) );
        if( twoLevels ) {
            // The second level swaps the fields, so each name row has region rows below it and
            // each region column has name columns.
            crossTab.getRows().add( fields.getDatabaseField( "Orders.Region" ) );
            crossTab.getColumns().add( fields.getDatabaseField( "Orders.Name" ) );
        }
        crossTab.getBody().addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM );
        // The count of the same field as second summary; it prints with two decimals, as 2.00.
        crossTab.getBody().addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.COUNT );
        // False stacks sum and count in two lines per row; true puts them side by side in each
        // cell.
        crossTab.getOptions().setSummaryHorizontal( horizontal );
        footer.appendElement( crossTab );
        return engine;
    }

    /**
     * Renders the rows and returns the text of all pages, for pdf the shown strings joined with |.
     */
    private static String text( Engine engine, String format, Object[][] rows ) throws Exception {
        String text = "";
        for( byte[] page : RenderTest.render( engine, rows ) ) {
            // Pages are joined, so a pattern can run across a page break.
            text += format.equals( Engine.EXPORT_PDF ) ? RenderTest.pdfStreams( page ).replaceAll( "(?s).*?\\((.*?)\\) Tj", "$1|" )
                            : new String( page, StandardCharsets.UTF_8 );
        }
        return text;
    }

    @Test
    public void sumAndCountKeepAllTotals() throws Exception {
        String txt = sumAndCount( Engine.EXPORT_TXT, false, false );
        // Stacked: the count line of each row has no label and follows the sums, as N 6.00 9.00
        // 15.00 then 2.00 2.00 4.00.
        assertTrue( txt.matches( "(?s).*\\n\\s+x\\s+y\\s+Total\\s+N\\s+6\\.00\\s+9\\.00\\s+15\\.00\\s+2\\.00\\s+2\\.00\\s+4\\.00\\s+"
                                 + "S\\s+11\\.00\\s+10\\.00\\s+21\\.00\\s+2\\.00\\s+2\\.00\\s+4\\.00\\s+"
                                 + "Total\\s+17\\.00\\s+19\\.00\\s+36\\.00\\s+4\\.00\\s+4\\.00\\s+8\\.00\\s*" ), txt );
        String texts = sumAndCount( Engine.EXPORT_PDF, false, false );
        assertTrue( texts.contains( "|x|y|Total|N|6.00|9.00|15.00|2.00|2.00|4.00|S|11.00|10.00|21.00|2.00|2.00|4.00|Total|17.00|19.00|36.00|4.00|4.00|8.00|" ),
                    texts );

        txt = sumAndCount( Engine.EXPORT_TXT, true, false );
        // Each region column splits into N, S and its total: row N x has 6.00 under x N, 0.00
        // under x S, 6.00 as x total, zeros under y, 6.00 overall, then its counts the same way.
        assertTrue( txt.matches( "(?s).*\\n\\s+N\\s+x\\s+6\\.00\\s+0\\.00\\s+6\\.00\\s+0\\.00\\s+0\\.00\\s+0\\.00\\s+6\\.00\\s+2\\.00\\s+.*"
                                 + "\\s+Total\\s+0\\.00\\s+11\\.00\\s+11\\.00\\s+0\\.00\\s+10\\.00\\s+10\\.00\\s+21\\.00\\s+"
                                 + "0\\.00\\s+2\\.00\\s+2\\.00\\s+0\\.00\\s+2\\.00\\s+2\\.00\\s+4\\.00\\s+"
                                 + "Total\\s+6\\.00\\s+11\\.00\\s+17\\.00\\s+9\\.00\\s+10\\.00\\s+19\\.00\\s+36\\.00\\s+"
                                 + "2\\.00\\s+2\\.00\\s+4\\.00\\s+2\\.00\\s+2\\.00\\s+4\\.00\\s+8\\.00\\s*" ), txt );
        texts = sumAndCount( Engine.EXPORT_PDF, true, false );
        assertTrue( texts.contains( "|Total|0.00|11.00|11.00|0.00|10.00|10.00|21.00|0.00|2.00|2.00|0.00|2.00|2.00|4.00|"
                                    + "Total|6.00|11.00|17.00|9.00|10.00|19.00|36.00|2.00|2.00|4.00|2.00|2.00|4.00|8.00|" ), texts );
    }

    @Test
    public void summariesSideBySide() throws Exception {
        String txt = sumAndCount( Engine.EXPORT_TXT, false, true );
        // Side by side: each column holds the sum and then the count, as 6.00 2.00 for N under x.
        assertTrue( txt.matches( "(?s).*\\n\\s+x\\s+y\\s+Total\\s*\\n\\s+N\\s+6\\.00\\s+2\\.00\\s+9\\.00\\s+2\\.00\\s+15\\.00\\s+4\\.00\\s*\\n"
                                 + "\\s+S\\s+11\\.00\\s+2\\.00\\s+10\\.00\\s+2\\.00\\s+21\\.00\\s+4\\.00\\s*\\n"
                                 + "\\s+Total\\s+17\\.00\\s+4\\.00\\s+19\\.00\\s+4\\.00\\s+36\\.00\\s+8\\.00\\s*\\n.*" ), txt );
        String texts = sumAndCount( Engine.EXPORT_PDF, false, true );
        assertTrue( texts.contains( "|x|y|Total|N|6.00|2.00|9.00|2.00|15.00|4.00|S|11.00|2.00|10.00|2.00|21.00|4.00|Total|17.00|4.00|19.00|4.00|36.00|8.00|" ),
                    texts );
    }

    /**
     * A cross tab in the header of a group on the region prints the grid of each region, each at the same place: the
     * names as rows, the second field as columns.
     */
    @Test
    public void crossTabInGroupHeader() throws Exception {
        Engine engine = RenderTest.salesDesign( Engine.EXPORT_TXT );
        Fields fields = engine.getFields();
        // Grouped on the region, the cross tab in each header sees only the records of its group.
        Section header = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) ).getHeader().getSection( 0 );
        CrossTab crossTab = new CrossTab( engine.renderer, header, 0, 0, null );
        crossTab.getRows().add( fields.getDatabaseField( "Orders.Name" ) );
        crossTab.getColumns().add( fields.getDatabaseField( "Orders.Region" ) );
        crossTab.getBody().addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM );
        header.appendElement( crossTab );
        engine.getArea( Engine.DETAILS ).getSection( 0 ).setSuppress( true );
        String txt = new String( RenderTest.render( engine, ROWS )[0], StandardCharsets.UTF_8 );
        // North comes before South, \1 requires the same indent for both grids, and Bob shows only
        // in the South grid.
        String grids = "(?s)\\s*( +)North +Total\\s+Anna +12\\.50 +12\\.50\\s+Cleo +3\\.00 +3\\.00\\s+Total +15\\.50 +15\\.50\\s*\\n"
                        + "\\1South +Total\\s+Anna +10\\.00 +10\\.00\\s+Bob +7\\.25 +7\\.25\\s+Total +17\\.25 +17\\.25\\s*";
        // Drops the title and all above it, so the grids must follow it directly.
        assertTrue( txt.replaceFirst( "(?s).*Sales list *\\n", "" ).matches( grids ), txt );
    }

    /** In txt a cross tab in the report footer of a landscape report with empty details is printed once. */
    @Test
    public void footerCrossTabOfLandscapeTxtPrintedOnce() throws Exception {
        Engine engine = sumAndCountDesign( Engine.EXPORT_TXT, false, false );
        Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
        // The details are emptied but not suppressed.
        for( Element element : details.getElements() ) {
            details.remove( element );
        }
        Object[][] rows = new Object[16][];
        for( int i = 0; i < rows.length; i++ ) {
            // Name and region go together: P0 always Tundra, P1 Desert, P2 Forest, amounts 1 to
            // 16. P0 sums 1+4+7+10+13+16=51 in 6 records, P1 40 in 5, P2 45 in 5, 136 in 16 in
            // all. The columns sort as Desert, Forest, Tundra, so the 51 of P0 comes third.
            rows[i] = new Object[] { "P" + i % 3, new String[] { "Tundra", "Desert", "Forest" }[i % 3], i + 1.0 };
        }
        String txt = text( engine, Engine.EXPORT_TXT, rows );
        // every row once, where the cross tab goes on on the next page behind its header again
        assertTrue( txt.matches( "(?s).*\\n\\s+P0\\s+0\\.00\\s+0\\.00\\s+51\\.00\\s+51\\.00\\s+0\\.00\\s+0\\.00\\s+6\\.00\\s+6\\.00\\s+"
                                 + "P1\\s+40\\.00\\s+0\\.00\\s+0\\.00\\s+40\\.00\\s+5\\.00\\s+0\\.00\\s+0\\.00\\s+5\\.00\\s+"
                                 + "P2\\s+0\\.00\\s+45\\.00\\s+0\\.00\\s+45\\.00\\s+0\\.00\\s+5\\.00\\s+0\\.00\\s+5\\.00\\s.*"
                                 + "\\n\\s+Total\\s+40\\.00\\s+45\\.00\\s+51\\.00\\s+136\\.00\\s+5\\.00\\s+5\\.00\\s+6\\.00\\s+16\\.00\\s*" ), txt );
        // With limit -1 trailing empty parts stay, so the parts minus one count every occurrence;
        // one grand total means one printing.
        assertEquals( 1, txt.split( "136\\.00", -1 ).length - 1, txt );
    }
}
