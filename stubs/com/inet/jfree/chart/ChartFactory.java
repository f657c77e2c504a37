// Addition to JFreeChart 1.0.19 used by the charts: the chart factory of the charts. It builds
// the charts as JFreeChart's factory does and puts in the renderers of the charts (stacked bar
// totals, 3D walls, line settings), so the plot styling finds them.
package com.inet.jfree.chart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

import com.inet.jfree.chart.renderer.category.BarRenderer3D;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Chart factory with the renderers of the charts.
 */
public abstract class ChartFactory extends org.jfree.chart.ChartFactory {

    /**
     * Creates a stacked bar chart.
     * @param title the title
     * @param domainAxisLabel the domain axis label
     * @param rangeAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createStackedBarChart( String title, String domainAxisLabel, String rangeAxisLabel, CategoryDataset dataset,
                                                    PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createStackedBarChart( title, domainAxisLabel, rangeAxisLabel, dataset, orientation,
                                                                               legend, tooltips, urls );
        replace( chart, new StackedBarRenderer() );
        return chart;
    }

    /**
     * Creates a 3D bar chart.
     * @param title the title
     * @param categoryAxisLabel the domain axis label
     * @param valueAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createBarChart3D( String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
                                               PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart3D( title, categoryAxisLabel, valueAxisLabel, dataset, orientation,
                                                                          legend, tooltips, urls );
        replace( chart, new BarRenderer3D() );
        return chart;
    }

    /**
     * Creates a stacked 3D bar chart.
     * @param title the title
     * @param categoryAxisLabel the domain axis label
     * @param valueAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createStackedBarChart3D( String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
                                                      PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createStackedBarChart3D( title, categoryAxisLabel, valueAxisLabel, dataset,
                                                                                 orientation, legend, tooltips, urls );
        replace( chart, new StackedBarRenderer3D() );
        return chart;
    }

    /**
     * Creates a line chart.
     * @param title the title
     * @param categoryAxisLabel the domain axis label
     * @param valueAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createLineChart( String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
                                              PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createLineChart( title, categoryAxisLabel, valueAxisLabel, dataset, orientation,
                                                                         legend, tooltips, urls );
        replace( chart, new LineAndShapeRenderer( true, false ) );
        return chart;
    }

    /**
     * Creates an XY line chart.
     * @param title the title
     * @param xAxisLabel the domain axis label
     * @param yAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createXYLineChart( String title, String xAxisLabel, String yAxisLabel, XYDataset dataset,
                                                PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createXYLineChart( title, xAxisLabel, yAxisLabel, dataset, orientation, legend,
                                                                           tooltips, urls );
        replace( chart, new XYLineAndShapeRenderer( true, false ) );
        return chart;
    }

    /**
     * Creates a time series chart.
     * @param title the title
     * @param timeAxisLabel the domain axis label
     * @param valueAxisLabel the range axis label
     * @param dataset the dataset
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createTimeSeriesChart( String title, String timeAxisLabel, String valueAxisLabel, XYDataset dataset,
                                                    boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createTimeSeriesChart( title, timeAxisLabel, valueAxisLabel, dataset, legend,
                                                                               tooltips, urls );
        replace( chart, new XYLineAndShapeRenderer( true, false ) );
        return chart;
    }

    /**
     * Puts a renderer into a category chart, keeping the generators of the old one.
     */
    private static void replace( JFreeChart chart, CategoryItemRenderer renderer ) {
        CategoryPlot plot = chart.getCategoryPlot();
        CategoryItemRenderer old = plot.getRenderer();
        if( old != null ) {
            renderer.setBaseToolTipGenerator( old.getBaseToolTipGenerator() );
            renderer.setBaseItemURLGenerator( old.getBaseItemURLGenerator() );
            if( old instanceof org.jfree.chart.renderer.category.BarRenderer && renderer instanceof org.jfree.chart.renderer.category.BarRenderer ) {
                ( (org.jfree.chart.renderer.category.BarRenderer)renderer ).setBaseItemLabelGenerator( old.getBaseItemLabelGenerator() );
            }
        }
        plot.setRenderer( renderer );
    }

    /**
     * Puts a renderer into an XY chart, keeping the generators of the old one.
     */
    private static void replace( JFreeChart chart, XYItemRenderer renderer ) {
        XYPlot plot = chart.getXYPlot();
        XYItemRenderer old = plot.getRenderer();
        if( old != null ) {
            renderer.setBaseToolTipGenerator( old.getBaseToolTipGenerator() );
            renderer.setURLGenerator( old.getURLGenerator() );
        }
        plot.setRenderer( renderer );
    }
}
