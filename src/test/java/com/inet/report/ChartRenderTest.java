package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jfree.chart.axis.DateTickUnit;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.XYStyle;

/**
 * Charts of the sum of Amount per Name in the report footer, rendered by the engine.
 */
public class ChartRenderTest {

    /** Anna has two rows: 22.5 in all, Bob 7.25, Cleo 3 */
    private static final Object[][] ROWS = { { "Anna", "North", 12.5 }, { "Bob", "South", 7.25 }, { "Cleo", "North", 3.0 }, { "Anna", "South", 10.0 } };

    /** the charts: a bar, a line and a pie chart, a 3D bar and a 3D pie; each 6000 x 3000 twips, 400 x 200 pixels, the line chart 3000 wide */
    private static final ChartStyle[] STYLES = { BarStyle.BAR2D, LineStyle.LINE_MARKER, PieStyle.PIE2D, Chart3DStyle.BAR, PieStyle.PIE3D };

    private static byte[][] render( String format ) throws Exception {
        Engine engine = RenderTest.salesDesign( format );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        Fields fields = engine.getFields();
        for( int i = 0; i < STYLES.length; i++ ) {
            Chart2 chart = new Chart2( engine.renderer, footer );
            chart.setX( 600 + i % 2 * 6000 );
            chart.setY( i / 2 * 3000 );
            chart.setWidth( i == 1 ? 3000 : 6000 );
            chart.setHeight( 3000 );
            chart.setTopLineStyle( i == 0 ? 1 : 0 );
            AbstractPlot plot = STYLES[i].getDefaultPlot();
            OneGroupDataset dataset = new OneGroupDataset( chart );
            dataset.setCategoryGroup( fields.getDatabaseField( "Orders.Name" ) );
            dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "Orders.Amount" ), null, 0, false );
            plot.setDataset( dataset );
            chart.setPlot( plot );
            footer.appendElement( chart );
        }
        footer.setHeight( 9000 );
        return RenderTest.render( engine, ROWS );
    }

    @Test
    public void chartsInPdfPngAndSvg() throws Exception {
        // pdf: the texts of the charts; each chart clips at the same depth of saved states, none keeps the clip of another
        String streams = RenderTest.pdfStreams( render( Engine.EXPORT_PDF )[0] );
        // the automatic titles: the data axis titles and the legends of the bar, line and 3D bar charts, the header of each chart
        assertEquals( 6, streams.split( "\\(Sum of Amount\\) Tj" ).length - 1, streams );
        assertEquals( STYLES.length, streams.split( "\\(Sum of Amount / Name\\) Tj" ).length - 1, streams );
        // the legend of the narrow chart, a quarter of its width, breaks the label between words
        assertTrue( streams.contains( "(Amount) Tj" ), streams );
        // in its row and in each chart
        assertEquals( 1 + STYLES.length, streams.split( "\\(Cleo\\) Tj" ).length - 1 );
        List<String> charts = new ArrayList<>();
        int depth = 0;
        for( String line : streams.split( "\n" ) ) {
            depth += line.equals( "q" ) ? 1 : line.equals( "Q" ) ? -1 : 0;
            // the pixels of a chart mapped to the points of its place
            if( line.startsWith( "0.75 0 0 -0.75 " ) && !charts.contains( line ) ) {
                charts.add( line );
                assertEquals( 2, depth, line );
            }
        }
        assertEquals( STYLES.length, charts.size() );

        // png: the bars in proportion to the sums, the pie slices in proportion to the sums
        BufferedImage png = ImageIO.read( new ByteArrayInputStream( render( Engine.EXPORT_PNG )[0] ) );
        // the first chart spans the pixels 40 to 440 from the left; its legend takes the right quarter
        int top = 0;
        while( !isBlue( png, 40, top, 340 ) ) {
            top++;
        }
        List<Integer> bars = new ArrayList<>();
        int last = 0;
        for( int x = 40; x < 340; x++ ) {
            int height = 0;
            for( int y = top; y < top + 180; y++ ) {
                height += isBlue( png, x, y, x + 1 ) ? 1 : 0;
            }
            if( height > 0 && last == 0 ) {
                bars.add( height );
            }
            last = height;
        }
        assertEquals( 3, bars.size(), bars.toString() );
        assertEquals( 22.5 / 7.25, (double)bars.get( 0 ) / bars.get( 1 ), 0.2 );
        assertEquals( 22.5 / 3, (double)bars.get( 0 ) / bars.get( 2 ), 0.8 );
        int[] slices = new int[3];
        for( int y = top + 180; y < top + 380; y++ ) {
            for( int x = 40; x < 340; x++ ) {
                int rgb = png.getRGB( x, y ) & 0xFFFFFF;
                slices[0] += rgb == 0x3366CC ? 1 : 0;
                slices[1] += rgb == 0xDC3912 ? 1 : 0;
                slices[2] += rgb == 0xFF9900 ? 1 : 0;
            }
        }
        assertEquals( 22.5 / 32.75, slices[0] / (double)( slices[0] + slices[1] + slices[2] ), 0.03 );
        assertEquals( 3 / 32.75, slices[2] / (double)( slices[0] + slices[1] + slices[2] ), 0.03 );

        // svg: every chart at the place of its element, scaled from pixels to twips
        byte[] svg = render( Engine.EXPORT_SVG )[0];
        NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( svg ) ).getElementsByTagName( "g" );
        charts.clear();
        for( int i = 0; i < groups.getLength(); i++ ) {
            String transform = ( (org.w3c.dom.Element)groups.item( i ) ).getAttribute( "transform" );
            if( transform.startsWith( "matrix(15," ) ) {
                charts.add( transform );
            }
        }
        assertEquals( STYLES.length, charts.size(), charts.toString() );
        int y0 = Integer.parseInt( charts.get( 0 ).replaceAll( ".*,", "" ).replace( ")", "" ) );
        for( int i = 0; i < STYLES.length; i++ ) {
            assertEquals( "matrix(15,0,0,15," + ( 600 + i % 2 * 6000 ) + "," + ( y0 + i / 2 * 3000 ) + ")", charts.get( i ) );
        }
        // the border of the first chart on its top edge, drawn 15 twips outside
        assertTrue( new String( svg, StandardCharsets.UTF_8 ).contains( "x1=\"585\" y1=\"" + ( y0 - 15 ) + "\" x2=\"6615\" y2=\"" + ( y0 - 15 ) + "\"" ) );
    }

    /** Cat, Ser, Amount, X (the number of Cat), Start and End; only the charts use Amount */
    private static final Object[][] GROUP_ROWS = { { "A", "s1", 10, 1, day( 1 ), day( 5 ) }, { "A", "s2", 20, 1, day( 2 ), day( 4 ) },
                                                   { "B", "s1", 40, 2, day( 3 ), day( 9 ) }, { "B", "s2", 5, 2, day( 1 ), day( 3 ) },
                                                   { "C", "s1", 5, 3, day( 6 ), day( 8 ) }, { "C", "s2", 15, 3, day( 2 ), day( 7 ) } };

    /** the charts of Amount per Cat and Ser, two in a row, each 5000 x 3000 twips (333 x 200 pixels), without legends; then bubbles and a pie per Cat */
    private static final ChartStyle[] GROUP_STYLES = { BarStyle.BAR2D, LineStyle.LINE_STACKED, ContinuousLineStyle.LINE_NUMBER,
                                                       MultiplePieStyle.PIE3D_MULTIPLE, GanttStyle.GANTT, XYStyle.BUBBLE, PieStyle.PIE2D };

    private static Timestamp day( int day ) {
        return Timestamp.valueOf( "2024-01-0" + day + " 00:00:00" );
    }

    private static byte[] renderGroups( String format ) throws Exception {
        Engine engine = RDC.createEmptyEngine( format );
        TableSource table = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "S", "S" );
        String[] columns = { "Cat", "Ser", "Amount", "X", "Start", "End" };
        int[] types = { Field.STRING, Field.STRING, Field.NUMBER, Field.NUMBER, Field.DATETIME, Field.DATETIME };
        for( int i = 0; i < columns.length; i++ ) {
            table.addColumn( columns[i], types[i] );
        }
        engine.getArea( Engine.DETAILS ).getSection( 0 ).setSuppress( true );
        Section footer = engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 );
        Fields fields = engine.getFields();
        for( int i = 0; i < GROUP_STYLES.length; i++ ) {
            Chart2 chart = new Chart2( engine.renderer, footer );
            chart.setX( 600 + i % 2 * 5000 );
            chart.setY( i / 2 * 3000 );
            chart.setWidth( 5000 );
            chart.setHeight( 3000 );
            chart.setTopLineStyle( i == 0 ? 1 : 0 );
            chart.getLegend().setLegendPlacement( LegendPlacement.NONE );
            AbstractPlot plot = GROUP_STYLES[i].getDefaultPlot();
            if( GROUP_STYLES[i] == GanttStyle.GANTT ) {
                GanttOneGroupDataset dataset = new GanttOneGroupDataset( chart );
                dataset.setCategoryGroup( fields.getDatabaseField( "S.Cat" ) );
                dataset.addDataField( SummaryField.MINIMUM, fields.getDatabaseField( "S.Start" ), null, 0, false );
                dataset.addDataField( SummaryField.MAXIMUM, fields.getDatabaseField( "S.End" ), null, 0, false );
                plot.setDataset( dataset );
            } else if( GROUP_STYLES[i] == XYStyle.BUBBLE ) {
                XYOneGroupDataset dataset = new XYOneGroupDataset( chart );
                dataset.setCategoryGroup( fields.getDatabaseField( "S.Cat" ) );
                dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "S.X" ), null, 0, false );
                dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "S.Amount" ), null, 0, false );
                dataset.addDataField( SummaryField.MAXIMUM, fields.getDatabaseField( "S.Amount" ), null, 0, false );
                plot.setDataset( dataset );
            } else if( GROUP_STYLES[i] == PieStyle.PIE2D ) {
                OneGroupDataset dataset = new OneGroupDataset( chart );
                dataset.setCategoryGroup( fields.getDatabaseField( "S.Cat" ) );
                dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "S.Amount" ), null, 0, false );
                dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "S.X" ), null, 0, false );
                plot.setShowValue( true );
                plot.setDataset( dataset );
            } else {
                TwoGroupsDataset dataset = new TwoGroupsDataset( chart );
                dataset.setCategoryGroup( fields.getDatabaseField( i == 2 ? "S.X" : "S.Cat" ) );
                dataset.setSeriesGroup( fields.getDatabaseField( "S.Ser" ) );
                dataset.addDataField( SummaryField.SUM, fields.getDatabaseField( "S.Amount" ), null, 0, false );
                plot.setDataset( dataset );
            }
            chart.setPlot( plot );
            footer.appendElement( chart );
        }
        footer.setHeight( 12000 );
        engine.setData( "S", columns, GROUP_ROWS );
        LicensedRun.execute( engine );
        return engine.getPageData( 1 );
    }

    @Test
    public void chartsOfTwoGroups() throws Exception {
        // pdf: the automatic titles of the chart and its axes
        String streams = RenderTest.pdfStreams( renderGroups( Engine.EXPORT_PDF ) );
        assertTrue( streams.contains( "(Sum of Amount / Cat / Ser) Tj" ), streams );
        assertTrue( streams.contains( "(Cat) Tj" ), streams );
        assertTrue( streams.contains( "(Minimum of Start / Cat) Tj" ), streams );
        // the pie of two data fields: a slice for each, the total of the field
        assertTrue( streams.contains( "(95) Tj" ) && streams.contains( "(12) Tj" ), streams );

        BufferedImage png = ImageIO.read( new ByteArrayInputStream( renderGroups( Engine.EXPORT_PNG ) ) );
        // the border of the first chart is drawn a pixel above the footer
        int top = 0;
        while( ( png.getRGB( 100, top ) & 0xFFFFFF ) == 0xFFFFFF ) {
            top++;
        }
        top++;
        // the bars of the sums of Amount, fetched for the chart alone: A s1 10, B s1 40, C s1 5; A s2 20, B s2 5, C s2 15
        List<Integer> blue = bars( png, 40, top, 1, false );
        List<Integer> red = bars( png, 40, top, 2, false );
        assertEquals( 4, blue.get( 1 ) / (double)blue.get( 0 ), 0.2, blue.toString() );
        assertEquals( 8, blue.get( 1 ) / (double)blue.get( 2 ), 0.4, blue.toString() );
        assertEquals( 4, red.get( 0 ) / (double)red.get( 1 ), 0.2, red.toString() );
        // the stacked line of s2 at 30, 45, 20: (45 - 30) / (30 - 20)
        double[] line = line( png, 373, top, 2 );
        assertEquals( 1.5, ( line[0] - line[1] ) / ( line[3] - line[0] ), 0.2, java.util.Arrays.toString( line ) );
        // the continuous line of s2 at 20, 5, 15, both segments: (20 - 5) / (15 - 5)
        line = line( png, 40, top + 200, 2 );
        assertEquals( 1.5, ( line[2] - line[0] ) / ( line[2] - line[3] ), 0.2, java.util.Arrays.toString( line ) );
        // the 3D pies of A and B have their dark sides
        int sides = 0;
        for( int y = top + 200; y < top + 300; y++ ) {
            for( int x = 373; x < 706; x++ ) {
                sides += ( png.getRGB( x, y ) & 0xFFFFFF ) == 0x9A270C ? 1 : 0;
            }
        }
        assertTrue( sides > 100, "sides " + sides );
        // the Gantt bars from the first start to the last end: A 1 to 5, B 1 to 9, C 2 to 8
        blue = bars( png, 40, top + 400, 1, true );
        assertEquals( 2, blue.get( 1 ) / (double)blue.get( 0 ), 0.1, blue.toString() );
        assertEquals( 1.5, blue.get( 2 ) / (double)blue.get( 0 ), 0.1, blue.toString() );
        // the bubbles of A at 2, 30 and B at 4, 45 are as high as wide, B twice as wide as A (Maximum of Amount 20 and 40)
        int[][] boxes = { { 999, 999, 0, 0 }, { 999, 999, 0, 0 } };
        for( int y = top + 400; y < top + 600; y++ ) {
            for( int x = 373; x < 706; x++ ) {
                int rgb = png.getRGB( x, y ) & 0xFFFFFF;
                if( rgb == 0x3366CC || rgb == 0xDC3912 ) {
                    int[] box = boxes[rgb == 0x3366CC ? 0 : 1];
                    box[0] = Math.min( box[0], x );
                    box[1] = Math.min( box[1], y );
                    box[2] = Math.max( box[2], x );
                    box[3] = Math.max( box[3], y );
                }
            }
        }
        String text = java.util.Arrays.deepToString( boxes );
        assertEquals( boxes[0][2] - boxes[0][0], boxes[0][3] - boxes[0][1], 1, text );
        assertEquals( boxes[1][2] - boxes[1][0], boxes[1][3] - boxes[1][1], 1, text );
        assertEquals( 2, ( boxes[1][2] - boxes[1][0] + 1 ) / (double)( boxes[0][2] - boxes[0][0] + 1 ), 0.6, text );
        assertTrue( boxes[0][0] < boxes[1][0] && boxes[0][1] > boxes[1][1], text );
    }

    /** The labels of a date axis show the time of the report's time zone, not of the default one. */
    @Test
    public void dateAxisLabelsInTheReportTimeZone() {
        FormatingProperties properties = new FormatingProperties( TimeZone.getTimeZone( "GMT+05:30" ), Locale.US, -1 );
        DateTickUnit hour = (DateTickUnit)ChartUtils.createDateTickUnits( properties ).getCeilingTickUnit( 3600000.0 );
        assertEquals( "05:30", hour.dateToString( new Date( 0 ) ) );
    }

    @Test
    public void combinedPlotSkipsAStoredPlotWhoseStyleHasNoDefaultPlot() throws Exception {
        new ChartStyle( "ChartRenderTest.NONE" ) {
            @Override
            public AbstractPlot getDefaultPlot() {
                return null;
            }

            @Override
            public List getAllowedDatasets( Chart2 chart ) {
                return new ArrayList();
            }
        };
        String xml = "<CombinedPlot type=\"0\"><Plot style=\"ChartRenderTest.NONE\"/><Plot style=\"LineStyle.LINE_MARKER\"/></CombinedPlot>";
        org.w3c.dom.Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Chart2 chart = new Chart2( engine.renderer, engine.getArea( Engine.REPORT_FOOTER ).getSection( 0 ) );
        CombinedPlot plot = new CombinedPlot();
        // the plot without a default plot is logged and left out, the next one is read
        plot.readProperties( element, chart );
        assertEquals( 1, plot.size() );
        assertEquals( LineStyle.LINE_MARKER, plot.getPlot( 0 ).getStyle() );
        // a chart's single plot of that style is logged too, and the next plot is read
        chart.readChartProperties( element );
        assertEquals( LineStyle.LINE_MARKER, ( (AbstractPlot)chart.getPlot() ).getStyle() );
    }

    /** Returns 1 for a bluish pixel (the first series), 2 for a reddish one (the second series), else 0. */
    private static int series( BufferedImage image, int x, int y ) {
        int rgb = image.getRGB( x, y );
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return b - r > 40 ? 1 : r - b > 40 && r - g > 40 ? 2 : 0;
    }

    /** Returns the lengths of the bars of a series in a chart of 333 x 200 pixels, from the left or, horizontal, from the top. */
    private static List<Integer> bars( BufferedImage image, int left, int top, int series, boolean horizontal ) {
        List<Integer> bars = new ArrayList<>();
        int last = 0;
        for( int i = 0; i < ( horizontal ? 200 : 333 ); i++ ) {
            int length = 0;
            for( int j = 0; j < ( horizontal ? 333 : 200 ); j++ ) {
                length += series( image, left + ( horizontal ? j : i ), top + ( horizontal ? i : j ) ) == series ? 1 : 0;
            }
            if( length > 0 && last == 0 ) {
                bars.add( length );
            }
            last = length;
        }
        return bars;
    }

    /** Returns the y of a line of a series in a chart of 333 x 200 pixels: at its left end, its top, its bottom and at its right end. */
    private static double[] line( BufferedImage image, int left, int top, int series ) {
        double[] line = { -1, Integer.MAX_VALUE, 0, -1 };
        for( int x = left; x < left + 333; x++ ) {
            double sum = 0;
            int count = 0;
            for( int y = top; y < top + 200; y++ ) {
                if( series( image, x, y ) == series ) {
                    sum += y;
                    count++;
                    line[1] = Math.min( line[1], y );
                    line[2] = Math.max( line[2], y );
                }
            }
            if( count > 0 ) {
                line[line[0] < 0 ? 0 : 3] = sum / count;
            }
        }
        return line;
    }

    /** Returns whether a pixel of a row between two columns has the color of the first series. */
    private static boolean isBlue( BufferedImage image, int fromX, int y, int toX ) {
        for( int x = fromX; x < toX; x++ ) {
            if( ( image.getRGB( x, y ) & 0xFFFFFF ) == 0x3366CC ) {
                return true;
            }
        }
        return false;
    }
}
