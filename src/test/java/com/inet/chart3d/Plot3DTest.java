package com.inet.chart3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.jupiter.api.Test;

import com.inet.chart3d.axis.AxisType;
import com.inet.chart3d.axis.LabelAxis3D;
import com.inet.chart3d.axis.NumericAxis3D;
import com.inet.report.DChartSample;

/**
 * The 3D plot built as the report chart builder builds it and drawn into an image.
 */
public class Plot3DTest {

    /** Draws a chart of the plot on white and returns the number of distinct colours, of non-white and of coloured pixels. */
    private static int[] draw( Plot3D plot ) {
        plot.setAxis( new LabelAxis3D( "Year", AxisType.CATEGORY ) );
        plot.setAxis( new LabelAxis3D( "Series", AxisType.SERIES ) );
        plot.setAxis( new NumericAxis3D( "Sales", AxisType.DATA ) );
        plot.setAxis( new NumericAxis3D( "Sales", AxisType.SECONDARY_DATA ) );
        JFreeChart chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot, false );
        // TYPE_INT_RGB has no alpha, so the white fill is the background that every count starts
        // from.
        BufferedImage image = new BufferedImage( 400, 300, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 400, 300 );
        chart.setBackgroundPaint( Color.WHITE );
        plot.setBackgroundPaint( Color.WHITE );
        chart.draw( g, new Rectangle2D.Double( 0, 0, 400, 300 ) );
        g.dispose();
        Set<Integer> colors = new HashSet<>();
        int painted = 0;
        int coloured = 0;
        for( int y = 0; y < 300; y++ ) {
            for( int x = 0; x < 400; x++ ) {
                // getRGB returns ARGB; the mask drops the alpha so that white compares as
                // 0xFFFFFF.
                int rgb = image.getRGB( x, y ) & 0xFFFFFF;
                colors.add( rgb );
                if( rgb != 0xFFFFFF ) {
                    painted++;
                }
                int r = rgb >> 16, gr = ( rgb >> 8 ) & 0xFF, b = rgb & 0xFF;
                // The spread between the channels must exceed 40. (200, 200, 210) spreads 10 and
                // is grey; (50, 100, 200) spreads 150 and counts.
                if( Math.max( r, Math.max( gr, b ) ) - Math.min( r, Math.min( gr, b ) ) > 40 ) {
                    coloured++; // not grey: the items, not the axes and walls
                }
            }
        }
        return new int[] { colors.size(), painted, coloured };
    }

    @Test
    public void everyStyleDrawsTheSample() {
        CategoryDataset sample = DChartSample.getSample3DDataset();
        // The empty dataset draws only axes and walls. Each style must paint more than a tenth of
        // the image beyond that, 12000 pixels.
        int empty = draw( new Plot3D( new DefaultCategoryDataset() ) )[1];
        // Every value from BAR to SURFACE_HONEYCOMB is taken as a style.
        for( int style = Plot3D.BAR; style <= Plot3D.SURFACE_HONEYCOMB; style++ ) {
            Plot3D plot = new Plot3D( sample );
            plot.setChartStyle( style );
            int[] result = draw( plot );
            assertTrue( result[0] > 10, "style " + style + " colours: " + result[0] );
            assertTrue( result[1] > empty + 400 * 300 / 10, "style " + style + " painted pixels: " + result[1] + " / empty " + empty );
        }
    }

    @Test
    public void invertedValueAxisDrawsTheLargestValue() {
        DefaultCategoryDataset data = new DefaultCategoryDataset();
        data.addValue( 5, "a", "x" );
        int upright = draw( new Plot3D( data ) )[2];
        Plot3D inverted = new Plot3D( data );
        inverted.setInverted( true );
        int coloured = draw( inverted )[2];
        // the bar hangs from the top instead of standing on the floor and keeps its size
        assertTrue( Math.abs( coloured - upright ) < upright / 10, "inverted bar pixels: " + coloured + " / upright " + upright );
    }

    @Test
    public void stylesAndValues() {
        // One past the last style, and view parameters of only two values, are refused.
        assertThrows( IllegalArgumentException.class, () -> new Plot3D( null ).setChartStyle( Plot3D.SURFACE_HONEYCOMB + 1 ) );
        assertThrows( IllegalArgumentException.class, () -> new Plot3D( null ).setViewParams( new double[] { 30, 20 } ) );
        assertEquals( Plot3D.CONE, DatasetValues.toChartStyle( com.inet.report.chart.plot.Chart3DStyle.CONE ) );
        assertEquals( Plot3D.BAR, DatasetValues.toChartStyle( com.inet.report.chart.plot.BarStyle.BAR2D ) );

        DefaultCategoryDataset data = new DefaultCategoryDataset();
        data.addValue( null, "a", "x" );
        data.addValue( Double.NaN, "a", "y" );
        data.addValue( 5, "a", "z" );
        // Null and NaN read as 0, and so does row 1, which the dataset does not have.
        assertEquals( 0, DatasetValues.getValue( data, 0, 0 ) );
        assertEquals( 0, DatasetValues.getValue( data, 0, 1 ) );
        assertEquals( 5, DatasetValues.getValue( data, 0, 2 ) );
        assertEquals( 0, DatasetValues.getValue( data, 1, 0 ) );
    }
}
