// Addition to JFreeChart 1.0.19 used by the charts: the chart factory of the charts. It builds
// the charts as JFreeChart's factory does and puts in the renderers and axes of the charts
// (stacked bar totals, 3D walls, line settings, category label steps, turned tick labels), so the
// plot and axis styling finds them.
package com.inet.jfree.chart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

import com.inet.jfree.chart.axis.CategoryAxis;
import com.inet.jfree.chart.axis.CategoryAxis3D;
import com.inet.jfree.chart.axis.DateAxis;
import com.inet.jfree.chart.axis.NumberAxis;
import com.inet.jfree.chart.axis.NumberAxis3D;
import com.inet.jfree.chart.renderer.category.BarRenderer3D;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Chart factory with the renderers and axes of the charts.
 */
public abstract class ChartFactory extends org.jfree.chart.ChartFactory {

    /**
     * Creates a bar chart.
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
    public static JFreeChart createBarChart( String title, String categoryAxisLabel, String valueAxisLabel, CategoryDataset dataset,
                                             PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart( title, categoryAxisLabel, valueAxisLabel, dataset, orientation, legend,
                                                                        tooltips, urls );
        replaceAxes( chart, false );
        return chart;
    }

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
        replaceAxes( chart, false );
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
        replaceAxes( chart, true );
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
        replaceAxes( chart, true );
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
        replaceAxes( chart, false );
        return chart;
    }

    /**
     * Creates a Gantt chart.
     * @param title the title
     * @param categoryAxisLabel the domain axis label
     * @param dateAxisLabel the date axis label
     * @param dataset the dataset
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createGanttChart( String title, String categoryAxisLabel, String dateAxisLabel, IntervalCategoryDataset dataset,
                                               boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createGanttChart( title, categoryAxisLabel, dateAxisLabel, dataset, legend, tooltips,
                                                                          urls );
        replaceAxes( chart, false );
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
        replaceAxes( chart.getXYPlot() );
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
        replaceAxes( chart.getXYPlot() );
        return chart;
    }

    /**
     * Creates a scatter plot.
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
    public static JFreeChart createScatterPlot( String title, String xAxisLabel, String yAxisLabel, XYDataset dataset,
                                                PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createScatterPlot( title, xAxisLabel, yAxisLabel, dataset, orientation, legend,
                                                                           tooltips, urls );
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer( false, true );
        replace( chart, renderer );
        replaceAxes( chart.getXYPlot() );
        return chart;
    }

    /**
     * Creates an XY bar chart.
     * @param title the title
     * @param xAxisLabel the domain axis label
     * @param dateAxis true for a date axis as domain axis
     * @param yAxisLabel the range axis label
     * @param dataset the dataset
     * @param orientation the orientation
     * @param sideBySide true to draw the bars of the series of one x value side by side, false to let them overlap
     * @param legend show a legend
     * @param tooltips create tool tips
     * @param urls create URLs
     * @return the chart
     */
    public static JFreeChart createXYBarChart( String title, String xAxisLabel, boolean dateAxis, String yAxisLabel, IntervalXYDataset dataset,
                                               PlotOrientation orientation, boolean sideBySide, boolean legend, boolean tooltips,
                                               boolean urls ) {
        JFreeChart chart = org.jfree.chart.ChartFactory.createXYBarChart( title, xAxisLabel, dateAxis, yAxisLabel, dataset, orientation, legend,
                                                                          tooltips, urls );
        if( sideBySide ) {
            XYBarRenderer renderer = new ClusteredXYBarRenderer();
            replace( chart, renderer );
        }
        replaceAxes( chart.getXYPlot() );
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

    /**
     * Puts the category axis and the number axis of the charts into a category chart.
     */
    private static void replaceAxes( JFreeChart chart, boolean threeD ) {
        CategoryPlot plot = chart.getCategoryPlot();
        org.jfree.chart.axis.CategoryAxis old = plot.getDomainAxis();
        CategoryAxis axis = threeD ? new CategoryAxis3D( old.getLabel() ) : new CategoryAxis( old.getLabel() );
        axis.setCategoryMargin( old.getCategoryMargin() );
        axis.setLowerMargin( old.getLowerMargin() );
        axis.setUpperMargin( old.getUpperMargin() );
        axis.setCategoryLabelPositions( old.getCategoryLabelPositions() );
        plot.setDomainAxis( axis );
        ValueAxis range = plot.getRangeAxis();
        if( range != null && range.getClass() == org.jfree.chart.axis.NumberAxis.class ) {
            plot.setRangeAxis( copy( (org.jfree.chart.axis.NumberAxis)range, new NumberAxis( range.getLabel() ) ) );
        } else if( range != null && range.getClass() == org.jfree.chart.axis.NumberAxis3D.class ) {
            plot.setRangeAxis( copy( (org.jfree.chart.axis.NumberAxis)range, new NumberAxis3D( range.getLabel() ) ) );
        }
    }

    /**
     * Puts the number and date axes of the charts into an XY chart.
     */
    private static void replaceAxes( XYPlot plot ) {
        ValueAxis domain = plot.getDomainAxis();
        if( domain != null && domain.getClass() == org.jfree.chart.axis.NumberAxis.class ) {
            plot.setDomainAxis( copy( (org.jfree.chart.axis.NumberAxis)domain, new NumberAxis( domain.getLabel() ) ) );
        } else if( domain != null && domain.getClass() == org.jfree.chart.axis.DateAxis.class ) {
            DateAxis axis = new DateAxis( domain.getLabel() );
            axis.setLowerMargin( domain.getLowerMargin() );
            axis.setUpperMargin( domain.getUpperMargin() );
            plot.setDomainAxis( axis );
        }
        ValueAxis range = plot.getRangeAxis();
        if( range != null && range.getClass() == org.jfree.chart.axis.NumberAxis.class ) {
            plot.setRangeAxis( copy( (org.jfree.chart.axis.NumberAxis)range, new NumberAxis( range.getLabel() ) ) );
        }
    }

    /**
     * Gives a number axis of the charts the settings of a number axis of the factory.
     */
    private static NumberAxis copy( org.jfree.chart.axis.NumberAxis old, NumberAxis axis ) {
        axis.setAutoRangeIncludesZero( old.getAutoRangeIncludesZero() );
        axis.setAutoRangeStickyZero( old.getAutoRangeStickyZero() );
        axis.setLowerMargin( old.getLowerMargin() );
        axis.setUpperMargin( old.getUpperMargin() );
        axis.setStandardTickUnits( old.getStandardTickUnits() );
        return axis;
    }
}
