package com.inet.report.chart;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * The chart theme of the report charts: plain bars without the glossy default painters, no
 * shadows, and the fonts of the report charts. The plot styler sets the colors and fonts of each
 * chart after the theme is applied.
 */
public class ReportChartTheme extends StandardChartTheme {

    /**
     * Creates the theme.
     */
    public ReportChartTheme() {
        // "Report" is the theme name passed to StandardChartTheme.
        super( "Report" );
        setExtraLargeFont( new Font( "SansSerif", Font.BOLD, 14 ) );
        setLargeFont( new Font( "SansSerif", Font.BOLD, 10 ) );
        setRegularFont( new Font( "SansSerif", Font.PLAIN, 8 ) );
        setSmallFont( new Font( "SansSerif", Font.PLAIN, 7 ) );
        setShadowVisible( false );
        // The standard painters draw flat, single-color bars instead of the gradient bars of the
        // default painters.
        setBarPainter( new StandardBarPainter() );
        setXYBarPainter( new StandardXYBarPainter() );
        setChartBackgroundPaint( Color.WHITE );
        setPlotBackgroundPaint( Color.WHITE );
        setDomainGridlinePaint( Color.LIGHT_GRAY );
        setRangeGridlinePaint( Color.LIGHT_GRAY );
        // A fresh supplier restarts the default sequence of series paints and shapes for charts
        // styled by this theme.
        setDrawingSupplier( new DefaultDrawingSupplier() );
        // These are static defaults. They affect every BarRenderer and XYBarRenderer created
        // afterwards in the JVM, not only charts this theme is applied to.
        BarRenderer.setDefaultShadowsVisible( false );
        XYBarRenderer.setDefaultShadowsVisible( false );
    }
}
