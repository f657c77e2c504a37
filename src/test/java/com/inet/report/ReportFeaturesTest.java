package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/**
 * Report features rendered by the engine behind the licence check, with the rows of a table Orders (Name, Region,
 * Amount) from setData, read as txt text and as the text of the pdf content streams: formulas, groups and summaries,
 * sorting and selection, special fields, prompts, running totals and section options.
 */
public class ReportFeaturesTest {

    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 } };

    /** Rows with a fourth column Day. */
    private static final Object[][] DAYS = { { "A", "West", 40.75, day( 0, 3 ) }, { "B", "East", 19.5, day( 0, 9 ) },
                                             { "C", "West", -6.25, day( 0, 20 ) }, { "D", "East", 100.0, day( 1, 2 ) } };

    /**
     * Adds the report features to the design.
     */
    private interface Design {
        void build( Engine engine, Fields fields, Section details ) throws ReportException;
    }

    /**
     * Renders the Orders report with the name in its details as txt and as pdf.
     * @return the words of the txt pages and of the pdf text, each joined by one space, and the page counts of both
     */
    private static String[] render( Object[][] rows, Design design ) throws Exception {
        // Slots 0 and 1 hold the words of the txt and the pdf, and slots 2 and 3 hold the page
        // counts of the txt and the pdf as decimal strings.
        String[] result = new String[4];
        String[] formats = { Engine.EXPORT_TXT, Engine.EXPORT_PDF };
        // Each format gets its own engine, so the design is built twice. A Design must add its
        // elements to whichever engine it is given and keep no state between calls.
        for( int f = 0; f < 2; f++ ) {
            Engine engine = RDC.createEmptyEngine( formats[f] );
            TableSource orders = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Orders", "Orders" );
            orders.addColumn( "Name", Field.STRING );
            orders.addColumn( "Region", Field.STRING );
            orders.addColumn( "Amount", Field.NUMBER );
            // The column count is taken from the first row, so all rows must have the same length,
            // and an empty array fails here.
            if( rows[0].length > 3 ) {
                orders.addColumn( "Day", Field.DATE );
            }
            Section details = engine.getArea( Engine.DETAILS ).getSection( 0 );
            details.addFieldElement( engine.getFields().getDatabaseField( "Orders.Name" ), 0, 0, 1500, 250 );
            // The name is added before the design, so it is the first element of each row and
            // starts each row's words in the expected text.
            design.build( engine, engine.getFields(), details );
            // copyOf trims the four names to the row width. Three columns give Name, Region and
            // Amount, and four add Day, in the order of addColumn.
            engine.setData( "Orders", Arrays.copyOf( new String[] { "Name", "Region", "Amount", "Day" }, rows[0].length ), rows );
            LicensedRun.execute( engine );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Pages are numbered from 1.
            for( int p = 1; p <= engine.getPageCount(); p++ ) {
                out.write( engine.getPageData( p ) );
            }
            if( f == 0 ) {
                // Every run of white space becomes one space, so only the order of the words is
                // compared and not their columns.
                result[0] = out.toString( StandardCharsets.UTF_8 ).trim().replaceAll( "\\s+", " " );
                result[2] = String.valueOf( engine.getPageCount() );
            } else {
                // ISO-8859-1 maps each byte to one char, so an index in this string is the same
                // offset in the bytes that pdfText inflates.
                String pdf = out.toString( StandardCharsets.ISO_8859_1 );
                result[1] = pdfText( out.toByteArray(), pdf );
                // The \b and (?!s) count the page objects but not /Pages, nor names that go on
                // after Page. The limit -1 keeps a trailing empty piece, so three page objects
                // give four pieces and a count of 3.
                result[3] = String.valueOf( pdf.split( "/Type /Page\\b(?!s)", -1 ).length - 1 );
            }
        }
        return result;
    }

    /**
     * The strings of the text operators of all content streams, joined by one space.
     */
    private static String pdfText( byte[] data, String pdf ) throws Exception {
        StringBuilder text = new StringBuilder();
        // Only Flate streams are read. The match ends after the stream keyword and its line end,
        // CR LF or LF, which is the first byte of the data.
        Matcher stream = Pattern.compile( "/FlateDecode[^>]*>>\\s*stream\r?\n" ).matcher( pdf );
        while( stream.find() ) {
            Inflater inflater = new Inflater();
            // The input runs up to endstream and may keep the line end before it. Inflation stops
            // at the end of the compressed data, so those bytes are not read.
            inflater.setInput( data, stream.end(), pdf.indexOf( "endstream", stream.end() ) - stream.end() );
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // needsInput ends the loop when a stream is cut short, so it does not spin on an
            // inflate that returns 0.
            while( !inflater.finished() && !inflater.needsInput() ) {
                content.write( buffer, 0, inflater.inflate( buffer ) );
            }
            // Only literal strings shown by Tj are taken. The lazy group stops at the first ")
            // Tj", so each operator yields its own string.
            Matcher show = Pattern.compile( "\\((.*?)\\) Tj" ).matcher( content.toString( StandardCharsets.ISO_8859_1 ) );
            while( show.find() ) {
                // Each string is trimmed, and the strings are joined by single spaces.
                text.append( text.length() > 0 ? " " : "" ).append( show.group( 1 ).trim() );
            }
        }
        return text.toString();
    }

    private static Date day( int month, int day ) {
        // The month is zero-based, so day( 0, 3 ) and day( 0, 20 ) fall in the same month and day(
        // 1, 2 ) falls in the next.
        return new GregorianCalendar( 2026, month, day ).getTime();
    }

    private static void assertBoth( String expected, String[] result ) {
        // The message is the whole text, so a failure shows what was rendered.
        assertTrue( result[0].contains( expected ), result[0] );
        assertTrue( result[1].contains( expected ), result[1] );
    }

    @Test
    public void formulasAndGroupWithSummaries() throws Exception {
        String[] result = render( ROWS, ( engine, fields, details ) -> {
            details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            details.addFieldElement( fields.addFormulaField( "double", "{Orders.Amount} * 2", FormulaField.FORMULA_USER ), 2700, 0, 1000, 250 );
            details.addFieldElement( fields.addFormulaField( "origin", "{Orders.Name} & \" from \" & UpperCase({Orders.Region})", FormulaField.FORMULA_USER ), 3800, 0, 2500, 250 );
            details.addFieldElement( fields.addFormulaField( "size", "if {Orders.Amount} > 10 then \"big\" else \"small\"", FormulaField.FORMULA_USER ), 6400, 0, 1000, 250 );
            Group region = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            region.getHeader().getSection( 0 ).addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 1500, 250 );
            Section footer = region.getFooter().getSection( 0 );
            for( int op : new int[] { SummaryField.SUM, SummaryField.COUNT } ) {
                SummaryField summary = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), op, "group" + op );
                summary.setGroup( region );
                footer.addFieldElement( summary, op == SummaryField.SUM ? 1600 : 2700, 0, 1000, 250 );
            }
            // With no group set, the sum runs over all rows: 12.5 + 7.25 + 3.0 = 22.75.
            SummaryField total = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM, "total" );
            engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 ).addFieldElement( total, 1600, 0, 1000, 250 );
        } );
        // a count is a number and prints with the 2 decimal places of numbers
        assertBoth( "North Anna 12.50 25.00 Anna from NORTH big Cleo 3.00 6.00 Cleo from NORTH small 15.50 2.00 "
                        + "South Bob 7.25 14.50 Bob from SOUTH small 7.25 1.00 22.75", result );
    }

    @Test
    public void descendingSortAndRecordSelection() throws Exception {
        String[] result = render( ROWS, ( engine, fields, details ) -> {
            details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            fields.addSortField( "Orders.Amount", SortField.DESCENDING_ORDER );
            // The selection drops Anna's 12.5, and the descending sort puts Bob's 7.25 before
            // Cleo's 3.0.
            engine.setSF( "{Orders.Amount} < 10" );
        } );
        assertEquals( "Bob 7.25 Cleo 3.00", result[0] );
        assertEquals( "Bob 7.25 Cleo 3.00", result[1] );
    }

    @Test
    public void specialFieldsOnEveryPage() throws Exception {
        String[] result = render( ROWS, ( engine, fields, details ) -> {
            engine.setReportTitle( "Orders" );
            // A fixed print date keeps the expected text independent of the day of the run.
            engine.setPrintDate( new GregorianCalendar( 2026, 2, 14 ).getTime() );
            details.addFieldElement( fields.getSpecialField( SpecialField.RECORD_NUMBER ), 1600, 0, 1000, 250 );
            // A page break after every record but the last gives one page per row, 3 in all, with
            // no empty page at the end.
            details.setNewPageAfterFormula( fields.addFormulaField( null, "not OnLastRecord", FormulaField.FORMULA_PROPERTY ) );
            Section header = engine.getArea( Engine.PAGE_HEADER ).getSection( 0 );
            header.addFieldElement( fields.getSpecialField( SpecialField.REPORT_TITLE ), 0, 0, 1500, 250 );
            header.addFieldElement( fields.getSpecialField( SpecialField.PRINT_DATE ), 1600, 0, 1500, 250 );
            Section footer = engine.getArea( Engine.PAGE_FOOTER ).getSection( 0 );
            footer.addFieldElement( fields.getSpecialField( SpecialField.PAGE_NUMBER ), 0, 0, 1000, 250 );
            footer.addFieldElement( fields.getSpecialField( SpecialField.TOTAL_PAGE_COUNT ), 1100, 0, 1000, 250 );
            footer.addFieldElement( fields.getSpecialField( SpecialField.PAGE_N_OF_M ), 2200, 0, 2000, 250 );
            Paragraph inText = footer.addText( 4300, 0, 1500, 250 ).addParagraph();
            inText.addTextPart( "No " );
            inText.addFieldPart( fields.getSpecialField( SpecialField.PAGE_NUMBER ) );
        } );
        assertBoth( "Orders 3/14/26 Anna 1 1 3 Page 1 of 3 No 1 Orders 3/14/26 Bob 2 2 3 Page 2 of 3 No 2 Orders 3/14/26 Cleo 3 3 3 Page 3 of 3 No 3", result );
        assertEquals( "3", result[2] );
        assertEquals( "3", result[3] );
    }

    @Test
    public void promptsInFormulaAndSelection() throws Exception {
        String[] result = render( ROWS, ( engine, fields, details ) -> {
            PromptField factor = fields.addPromptField( "Factor", "Factor", Field.NUMBER );
            fields.addPromptField( "Region", "Region", Field.STRING );
            details.addFieldElement( fields.addFormulaField( "scaled", "{Orders.Amount} * {?Factor}", FormulaField.FORMULA_USER ), 1600, 0, 1000, 250 );
            engine.setSF( "{Orders.Region} = {?Region}" );
            // One prompt is set on its field and the other by name through the engine, so both
            // ways are covered. Factor 3 scales 12.5 to 37.50 and 3.0 to 9.00, and the region
            // prompt drops Bob in South.
            factor.setPromptValue( 3.0 );
            engine.setPrompt( "Region", "North" );
        } );
        assertEquals( "Anna 37.50 Cleo 9.00", result[0] );
        assertEquals( "Anna 37.50 Cleo 9.00", result[1] );
        // a range prompt, set as a range or as its two ends: its ends in a formula and the rows within it
        for( boolean asRange : new boolean[] { true, false } ) {
            result = render( ROWS, ( engine, fields, details ) -> {
                PromptField amount = fields.addPromptField( "Amt", "Amt", Field.NUMBER );
                details.addFieldElement( fields.addFormulaField( "ends", "ToText(Minimum({?Amt}),2) & \"..\" & ToText(Maximum({?Amt}),2)",
                                                                 FormulaField.FORMULA_USER ), 1600, 0, 2000, 250 );
                engine.setSF( "{Orders.Amount} in {?Amt}" );
                // Both forms give the range 5 to 10, which keeps only Bob's 7.25.
                if( asRange ) {
                    amount.setPromptValue( new FormulaRange( 5.0, 10.0 ) );
                } else {
                    amount.setRangeValue( new Object[] { 5.0, 10.0 } );
                }
            } );
            assertEquals( "Bob 5.00..10.00", result[0] );
        }
    }

    @Test
    public void runningTotals() throws Exception {
        // A fourth row in South gives each region two rows.
        Object[][] rows = { ROWS[0], ROWS[1], ROWS[2], { "Dan", "South", 1.0 } };
        String[] result = render( rows, ( engine, fields, details ) -> {
            engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            SummaryField sum = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM, "runningSum" );
            sum.setRunningTotal( true );
            SummaryField count = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.COUNT, "groupCount" );
            count.setRunningTotal( true );
            // The count restarts when the region changes, while the sum never does. With North
            // sorted first, the sums are 12.5, 15.5, 22.75, 23.75 and the counts are 1, 2, 1, 2.
            count.setResetField( fields.getGroupNameField( 0 ) );
            details.addFieldElement( sum, 1600, 0, 1000, 250 );
            details.addFieldElement( count, 2700, 0, 1000, 250 );
        } );
        assertEquals( "Anna 12.50 1.00 Cleo 15.50 2.00 Bob 22.75 1.00 Dan 23.75 2.00", result[0] );
        assertEquals( result[0], result[1] );
    }

    @Test
    public void sectionOptionsOn80RowsInFourGroups() throws Exception {
        Object[][] rows = new Object[80][];
        for( int i = 0; i < rows.length; i++ ) {
            // i / 20 puts 20 consecutive rows in each of R0 to R3, and i % 20 gives the amounts 0
            // to 19 in each.
            rows[i] = new Object[] { "N" + i, "R" + i / 20, (double)( i % 20 ) };
        }
        String[] result = render( rows, ( engine, fields, details ) -> {
            Section title = engine.getArea( Engine.REPORT_HEADER ).getSection( 0 );
            title.addText( 0, 0, 2000, 250 ).addParagraph().addTextPart( "Regions" );
            title.setNewPageAfter( true );
            // 20 rows of 400 twips: two groups do not fit on one page, and a group kept together is not split
            details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            details.setHeight( 400 );
            Area area = engine.getArea( Engine.DETAILS );
            Section hidden = area.addSection();
            hidden.addText( 0, 0, 2000, 250 ).addParagraph().addTextPart( "HIDDEN" );
            // This section is never printed.
            hidden.setSuppress( true );
            Section low = area.addSection();
            low.addText( 0, 0, 2000, 250 ).addParagraph().addTextPart( "LOW" );
            // Only the amounts 0 and 1 are below 2, so LOW prints after two rows per group, 8
            // times in all.
            low.setSuppressFormula( fields.addFormulaField( null, "{Orders.Amount} >= 2", FormulaField.FORMULA_PROPERTY ) );
            Group region = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            Section header = region.getHeader().getSection( 0 );
            header.addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 1500, 250 );
            header.setNewPageBeforeFormula( fields.addFormulaField( null, "GroupNumber = 4", FormulaField.FORMULA_PROPERTY ) );
            region.getHeader().setKeepGroupTogether( true );
            engine.getArea( Engine.PAGE_FOOTER ).getSection( 0 ).addFieldElement( fields.getSpecialField( SpecialField.PAGE_N_OF_M ), 0, 0, 2000, 250 );
        } );
        for( int i = 0; i < 2; i++ ) {
            // Page 1 holds only the title, and each group then fills a page of its own, 5 pages in
            // all.
            assertTrue( result[i].startsWith( "Regions Page 1 of 5 R0 N0 0.00 LOW N1 1.00 LOW N2 2.00 N3 3.00" ), result[i] );
            assertTrue( result[i].contains( "N19 19.00 Page 2 of 5 R1 N20 0.00 LOW" ), result[i] );
            assertTrue( result[i].contains( "N39 19.00 Page 3 of 5 R2 N40" ) && result[i].contains( "N59 19.00 Page 4 of 5 R3 N60" ), result[i] );
            assertTrue( result[i].endsWith( "N79 19.00 Page 5 of 5" ), result[i] );
            // split drops trailing empty strings, so this counts every LOW only because the text
            // ends with the page footer and not with LOW.
            assertEquals( 8, result[i].split( "LOW" ).length - 1 );
            assertFalse( result[i].contains( "HIDDEN" ) );
        }
        assertEquals( "5", result[2] );
        assertEquals( "5", result[3] );
    }

    @Test
    public void summaryFunctionsInFormulas() throws Exception {
        Design design = ( engine, fields, details ) -> {
            details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            // Each share is of its own region's sum, for example 19.5 / 119.5 * 100 = 16.32 and
            // -6.25 / 34.5 * 100 = -18.12.
            details.addFieldElement( fields.addFormulaField( "share", "{Orders.Amount} / Sum({Orders.Amount},{Orders.Region}) * 100", FormulaField.FORMULA_USER ), 2700, 0, 1000, 250 );
            Group region = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            region.getHeader().getSection( 0 ).addFieldElement( fields.getGroupNameField( 0 ), 0, 0, 1500, 250 );
            region.getFooter().getSection( 0 ).addFieldElement( fields.addFormulaField( "group", "Sum({Orders.Amount},{Orders.Region})", FormulaField.FORMULA_USER ), 1600, 0, 1000, 250 );
            String[] totals = { "Sum({Orders.Amount})", "Count({Orders.Amount})", "Average({Orders.Amount})", "Maximum({Orders.Amount})", "Minimum({Orders.Amount})", "DistinctCount({Orders.Region})" };
            for( int i = 0; i < totals.length; i++ ) {
                engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 ).addFieldElement( fields.addFormulaField( "total" + i, totals[i], FormulaField.FORMULA_USER ), i * 1100, 0, 1000, 250 );
            }
        };
        // The report footer holds sum 154.00, count 4.00, average 38.50, maximum 100.00, minimum
        // -6.25 and 2 distinct regions.
        assertBoth( "East B 19.50 16.32 D 100.00 83.68 119.50 West A 40.75 118.12 C -6.25 -18.12 34.50 154.00 4.00 38.50 100.00 -6.25 2.00", render( DAYS, design ) );
        String[] selected = render( DAYS, ( engine, fields, details ) -> {
            // The shared design is built again on the new engine before the group selection is
            // added.
            design.build( engine, fields, details );
            // Only East's 119.50 is above 100, so the West group of 34.50 is dropped with its
            // rows.
            engine.setGF( "Sum({Orders.Amount},{Orders.Region}) > 100" );
        } );
        assertBoth( "East B 19.50 16.32 D 100.00 83.68 119.50", selected );
        assertFalse( selected[0].contains( "West" ), selected[0] );
    }

    @Test
    public void groupSummariesByMonthInRegions() throws Exception {
        String[] result = render( DAYS, ( engine, fields, details ) -> {
            details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            Group region = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            // The day group is nested in the region group.
            Group month = engine.addGroup( fields.getDatabaseField( "Orders.Day" ) );
            month.setSectionWillBePrinted( 5 );
            for( int op : new int[] { SummaryField.SUM, SummaryField.COUNT } ) {
                SummaryField summary = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), op, "month" + op );
                summary.setGroup( month );
                month.getFooter().getSection( 0 ).addFieldElement( summary, op == SummaryField.SUM ? 1600 : 2700, 0, 1000, 250 );
            }
            SummaryField sum = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.SUM, "region" );
            sum.setGroup( region );
            region.getFooter().getSection( 0 ).addFieldElement( sum, 3800, 0, 1000, 250 );
            // each area, the group headers and footers too, is found again at its index
            for( int i = 0; i < engine.getAreaCount(); i++ ) {
                assertEquals( i, engine.getArea( i ).indexOf() );
            }
        } );
        // A and C fall in one month and sum to 34.50 with count 2.00. B and D fall in different
        // months, so each is a group of one.
        assertBoth( "B 19.50 19.50 1.00 D 100.00 100.00 1.00 119.50 A 40.75 C -6.25 34.50 2.00 34.50", result );
    }

    @Test
    public void percentageOfGrandTotal() throws Exception {
        String[] result = render( DAYS, ( engine, fields, details ) -> {
            Group region = engine.addGroup( fields.getDatabaseField( "Orders.Region" ) );
            SummaryField share = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.PERCENTAGE, "share" );
            share.setGroup( region );
            region.getFooter().getSection( 0 ).addFieldElement( share, 1600, 0, 1000, 250 );
            // Without a group, the percentage is of the grand total of all rows, so it prints
            // 100.00.
            SummaryField all = fields.addSummaryField( fields.getDatabaseField( "Orders.Amount" ), SummaryField.PERCENTAGE, "all" );
            engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 ).addFieldElement( all, 1600, 0, 1000, 250 );
        } );
        // 119.50 and 34.50 of 154.00
        assertBoth( "B D 77.60 A C 22.40 100.00", result );
    }

    @Test
    public void elementSuppressFormula() throws Exception {
        String[] result = render( ROWS, ( engine, fields, details ) -> {
            FieldElement amount = details.addFieldElement( fields.getDatabaseField( "Orders.Amount" ), 1600, 0, 1000, 250 );
            // The formula hides only the amount, so Bob's and Cleo's rows and names still print.
            amount.setSuppressFormula( fields.addFormulaField( null, "{Orders.Amount} < 10", FormulaField.FORMULA_PROPERTY ) );
        } );
        assertEquals( "Anna 12.50 Bob Cleo", result[0] );
        assertEquals( result[0], result[1] );
    }
}
