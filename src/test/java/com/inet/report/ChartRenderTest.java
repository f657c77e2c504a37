package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PieStyle;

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
        assertEquals( 2, streams.split( "\\(Sum of Amount\\) Tj" ).length - 1, streams );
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
