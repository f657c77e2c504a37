package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.Dataset;
import org.junit.jupiter.api.Test;

import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.chart.plot.XYStyle;

/**
 * The chart of a report design drawn with the sample data, as the designer preview draws it.
 */
public class DChartSampleTest {

    @Test
    public void everyStyleDrawsItsSample() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Section section = engine.getArea( "D" ).getSection( 0 );
        List<String> failed = new ArrayList<>();
        for( Class<?> type : new Class<?>[] { BarStyle.class, LineStyle.class, AreaStyle.class, PieStyle.class, MultiplePieStyle.class,
                                              Chart3DStyle.class, XYStyle.class, StockStyle.class, GanttStyle.class, PolarStyle.class,
                                              ContinuousBarStyle.class, ContinuousLineStyle.class, ContinuousAreaStyle.class } ) {
            for( Field field : type.getFields() ) {
                // Every public static style constant of the listed classes is drawn; other fields
                // are skipped.
                if( !Modifier.isStatic( field.getModifiers() ) || !ChartStyle.class.isAssignableFrom( field.getType() ) ) {
                    continue;
                }
                // A static field, so no instance is needed.
                ChartStyle style = (ChartStyle)field.get( null );
                Chart2 chart = new Chart2( engine.getRenderer(), section );
                AbstractPlot plot = style.getDefaultPlot();
                chart.setPlot( plot );
                // the preview without a dataset: no data, an empty chart; the boxed bars show their sample even then
                BufferedImage noData = style == BarStyle.BAR2D_BOXED ? empty( chart ) : new DChartSample( chart ).getImage( 400, 300 );
                // at least a frame (the 3D plots draw no background)
                if( changed( noData, new BufferedImage( 400, 300, BufferedImage.TYPE_INT_ARGB ) ) < 400 + 300 ) {
                    // Fewer than 400 + 300 = 700 pixels differ from the transparent image, while a
                    // one-pixel border of the whole image has 2 * (400 + 300) - 4 = 1396.
                    failed.add( field.getName() + " without data" );
                }
                // Each plot gets the dataset kind it takes; all others get the one-group dataset.
                plot.setDataset( plot instanceof XYPlot ? new XYForAllRecordsDataset( chart )
                                : plot instanceof StockPlot ? new StockForAllRecordsDataset( chart )
                                : plot instanceof GanttPlot ? new GanttForEachRecordDataset( chart ) : new OneGroupDataset( chart ) );
                BufferedImage image = new DChartSample( chart ).getImage( 400, 300 );
                // the sample data fills at least a twentieth of the chart
                int changed = changed( image, noData );
                // 400 * 300 / 20 = 6000 pixels, counted against the no-data image so that the
                // frame does not count.
                if( changed < 400 * 300 / 20 ) {
                    failed.add( field.getName() + " (" + changed + " pixels)" );
                }
            }
        }
        // The failures are collected so one run names every style that drew too little.
        assertTrue( failed.isEmpty(), "not drawn: " + failed );
    }

    /** Returns the number of pixels in which the images differ. */
    private static int changed( BufferedImage a, BufferedImage b ) {
        int changed = 0;
        // The second image must be at least as large as the first; here all are 400 by 300. Alpha
        // counts too, so a transparent pixel differs from a drawn white one.
        for( int y = 0; y < a.getHeight(); y++ ) {
            for( int x = 0; x < a.getWidth(); x++ ) {
                if( a.getRGB( x, y ) != b.getRGB( x, y ) ) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /** Draws a chart with a null dataset, the empty chart. */
    private static BufferedImage empty( Chart2 chart ) {
        BufferedImage image = new BufferedImage( 400, 300, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        chart.paint( g, new Dataset[] { null }, new Rectangle2D.Double( 0, 0, 400, 300 ) );
        g.dispose();
        return image;
    }

    /** Draws the sample of a chart with one plot of the given style. */
    private static BufferedImage single( Engine engine, Section section, ChartStyle style ) {
        Chart2 chart = new Chart2( engine.getRenderer(), section );
        AbstractPlot plot = style.getDefaultPlot();
        plot.setDataset( new OneGroupDataset( chart ) );
        chart.setPlot( plot );
        return new DChartSample( chart ).getImage( 400, 300 );
    }

    @Test
    public void combinedPlotsDrawEveryPart() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Section section = engine.getArea( "D" ).getSection( 0 );
        // Single plots of the two styles, to show that each combined chart holds more than either
        // of them.
        BufferedImage barsOnly = single( engine, section, BarStyle.BAR2D );
        BufferedImage linesOnly = single( engine, section, LineStyle.LINE_MARKER );
        BufferedImage blank = new BufferedImage( 400, 300, BufferedImage.TYPE_INT_ARGB );
        // Runs every value from the first constant to the last, so all values between them must be
        // combine types.
        for( int type = CombinedPlot.COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS; type <= CombinedPlot.COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS; type++ ) {
            Chart2 chart = new Chart2( engine.getRenderer(), section );
            CombinedPlot combined = new CombinedPlot( type );
            for( ChartStyle style : new ChartStyle[] { BarStyle.BAR2D, LineStyle.LINE_MARKER } ) {
                AbstractPlot plot = style.getDefaultPlot();
                // Both plots use sample data of the same chart.
                plot.setDataset( new OneGroupDataset( chart ) );
                combined.addPlot( plot );
            }
            chart.setPlot( combined );
            BufferedImage image = new DChartSample( chart ).getImage( 400, 300 );
            // More than 60000 of the 120000 pixels drawn.
            assertTrue( changed( image, blank ) > 400 * 300 / 2, "combine type " + type + " drawn" );
            // 400 * 300 / 50 = 2400 pixels apart from each single plot, so the other plot shows
            // too.
            assertTrue( changed( image, barsOnly ) > 400 * 300 / 50, "combine type " + type + " has more than the bars" );
            assertTrue( changed( image, linesOnly ) > 400 * 300 / 50, "combine type " + type + " has more than the lines" );
        }
    }
}
