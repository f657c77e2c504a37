/*
 * Turns a report chart definition (Chart2) into JFreeChart objects and draws them into a
 * Graphics2D. draw dispatches on the report plot: a single AbstractPlot goes through buildChart,
 * which takes a dataset from setData or builds one with a ChartDataBuilder. createChartFor then
 * picks a factory method by plot class and style, and applyPlotFrame styles the result. A
 * CombinedPlot builds one chart per sub-plot and either folds their datasets, renderers and axes
 * into the first chart's plot, or attaches them as subplots of a JFreeChart combined plot.
 * buildChart stores a colour map and group names that the next applyPlotFrame reads, so each plot
 * must be built and then styled in that order.
 */
package com.inet.report.chart;

import com.inet.chart3d.DatasetValues;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.AxisType;
import com.inet.chart3d.axis.LabelAxis3D;
import com.inet.chart3d.axis.NumericAxis3D;
import com.inet.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import com.inet.jfree.chart.axis.CategoryAxis;
import com.inet.jfree.chart.axis.CategoryAxis3D;
import com.inet.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import com.inet.jfree.chart.axis.LogarithmicAxis;
import com.inet.jfree.chart.axis.NumberAxis;
import com.inet.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPiePlot3D;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import com.inet.jfree.chart.renderer.StackedPolarItemRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import com.inet.jfree.chart.title.LegendTitles;
import com.inet.jfree.chart.title.MultiColumnLegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import com.inet.jfree.data.category.StockCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartDataBuilder;
import com.inet.report.ChartUtils;
import com.inet.report.FormatPropertyEvaluator;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.jfree.InetDoughnutPlot;
import com.inet.report.chart.jfree.InetDrawingSupplier;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarPlot;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLinePlot;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PlotStyler;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * Class to build up charts.
 */
public class ReportChartBuilder
{

    /**
     * The report chart being drawn. Its plot, legend, titles, orientation and back colour feed
     * every chart built here, including the combined wrapper.
     */
    private final Chart2 reportChart;

    /**
     * Datasets supplied through setData and read by buildChart at the sub-plot index. When
     * datasetsProvided is TRUE there must be at least as many entries as plots, e.g. three for a
     * combined chart of three plots.
     */
    private Dataset[] datasets;

    /**
     * Three-state switch read by buildChart and applyPlotFrame. null builds data from each plot.
     * TRUE uses the supplied datasets and marks the styler as having data. FALSE logs a
     * missing-data message and builds the chart with a null dataset.
     */
    private Boolean datasetsProvided;

    /**
     * Colour map of the most recent ChartDataBuilder, handed to PlotStyler in applyPlotFrame. It
     * keeps its previous value (null on a new builder) when datasets are supplied through setData.
     */
    private ChartColorMap labelInfo;

    /**
     * Group name values of the most recently built dataset, passed to PlotStyler together with
     * labelInfo.
     */
    private GroupNameValuesContainer groupNames;

    /**
     * Data builder of the last plot whose data was built from the plot itself; exposed through
     * getDataHelper.
     */
    private ChartDataBuilder dataHelper;

    static
    {
        // Installs ReportChartTheme once, when the class is loaded, so every later
        // ChartFactory.getChartTheme().apply call in this class uses that theme.
        ChartFactory.setChartTheme( new ReportChartTheme() );
    }

    /**
     * Creates a new ReportChartBuilder for the given chart.
     *
     * @param chart the chart to draw
     */
    public ReportChartBuilder( Chart2 chart )
    {
        super();
        // The chart is only stored; no dataset or JFreeChart object exists until draw runs.
        this.reportChart = chart;
    }

    /**
     * Set data for this chart. The number of datasets must be one or (in the case of a combinedPlot) the number of
     * combined charts.
     *
     * @param shouldExist true if the given datasets shall be used; if null, the datasets are built from the plots
     * @param datasets the array of datasets to use for this chart
     */
    public void setData( Boolean shouldExist, Dataset[] datasets )
    {
        // Only the references are stored. buildChart indexes the array by sub-plot position, and a
        // null flag makes it ignore the array entirely.
        this.datasets = datasets;
        this.datasetsProvided = shouldExist;
    }

    /**
     * Draw the chart into graph2D.
     *
     * @param graph2D the graph to draw.
     * @param bounds the bounds where the chart should be drawn
     * @throws ReportException if the chart data is missing.
     */
    public void draw( Graphics2D graph2D, Rectangle2D bounds ) throws ReportException
    {
        // A plot that is neither an AbstractPlot nor a CombinedPlot draws nothing and raises no
        // error.
        ChartPlot plot = reportChart.getPlot();
        if( plot instanceof AbstractPlot )
        {
            // Index 0 because a single plot reads the first supplied dataset.
            drawAbstractPlot( graph2D, bounds, (AbstractPlot)plot );
        }
        else if( plot instanceof CombinedPlot )
        {
            drawCombinedPlot( graph2D, bounds, (CombinedPlot)plot );
        }
    }

    private void drawAbstractPlot( Graphics2D graph2D, Rectangle2D bounds, AbstractPlot plot ) throws ReportException
    {
        JFreeChart jfreechart = buildChart( plot, 0 );

        if( jfreechart != null )
        {
            // Styling runs after buildChart so that PlotStyler sees the colour map and group names
            // buildChart has just stored for this plot.
            applyPlotFrame( jfreechart, plot, bounds );
            jfreechart.draw( graph2D, bounds );
        }
        else
        {
            // Reached when createChartFor matched no plot class. The failure is only logged and
            // nothing is drawn.
            BaseUtils.error( "Could not draw chart, jfreechart is null" );
        }
    }

    private void drawCombinedPlot( Graphics2D graph2D, Rectangle2D bounds, CombinedPlot plot ) throws ReportException
    {
        // combine the plots and draw the chart
        JFreeChart combined = null;
        // Types 0 and 1 fold every sub-chart into the first chart's single plot. Type 0 gives each
        // folded dataset its own range axis and type 1 its own domain axis. Types 2 and 3 attach
        // the sub-plots to a JFreeChart combined plot.
        int combineType = plot.getCombineType();
        if( combineType == 0 || combineType == 1 )
        {
            for( int i = 0; i < plot.size(); i++ )
            {
                // buildChart replaces labelInfo and groupNames for sub-plot i. applyPlotFrame
                // below uses them before the next iteration overwrites them, so these two calls
                // must stay paired inside the loop.
                JFreeChart jfreechart = buildChart( plot.getPlot( i ), i );

                if( jfreechart != null )
                {
                    applyPlotFrame( jfreechart, plot.getPlot( i ), bounds );
                }
                else
                {
                    BaseUtils.error( "Could not draw combined chart " + i + ", jfreechart is null" );
                }
                // The first chart becomes the host. Its plot, titles and legend settings are what
                // is finally drawn; later charts only contribute plot content.
                if( i == 0 )
                {
                    combined = jfreechart;
                }
                else
                {
                    // The merge kind follows the host plot's class. A host that is neither a
                    // CategoryPlot nor an XYPlot ignores the later charts.
                    if( combined.getPlot() instanceof CategoryPlot )
                    {
                        // i becomes the dataset, renderer and axis slot in the host plot. For
                        // example, the third sub-plot lands in slot 2, next to the host's own slot
                        // 0.
                        mergeCategoryPlot( reportChart, (CategoryPlot)combined.getPlot(), (CategoryPlot)jfreechart.getPlot(), i,
                                           plot.getCombineType() );
                    }
                    else if( combined.getPlot() instanceof XYPlot )
                    {
                        mergeXYPlot( (XYPlot)combined.getPlot(), (XYPlot)jfreechart.getPlot(), i, plot.getCombineType() );
                    }
                }
            }
        }
        else if( combineType == 3 || combineType == 2 )
        {
            // create the charts and attach them as subplots
            for( int n = 0; n < plot.size(); n++ )
            {
                // Each sub-chart is fully styled before it is wrapped. This lets
                // createCombinedChart copy the title, subtitles and legend style from the already
                // styled first chart.
                JFreeChart jfreechart = buildChart( plot.getPlot( n ), n );
                if( jfreechart != null )
                {
                    applyPlotFrame( jfreechart, plot.getPlot( n ), bounds );
                }
                else
                {
                    BaseUtils.error( "Could not draw combined chart " + n + ", jfreechart is null" );
                }

                if( n == 0 )
                {
                    // The wrapper is made from the first chart alone: combine type 3 shares that
                    // chart's range axis, and type 2 shares its domain axis.
                    combined = createCombinedChart( jfreechart, reportChart );
                }
                // This also runs for n == 0, so the first chart's plot is attached as the first
                // subplot, followed by each later plot in order.
                attachSubPlot( combined, jfreechart );
            }
        }

        // Only the host or wrapper chart is drawn; the sub-charts are never drawn on their own.
        combined.draw( graph2D, bounds );
    }

    /**
     * Moves the dataset, renderer, one axis, foreground markers and fixed legend items from a
     * sub-chart's plot into slot index of the host plot. The host's other slots are left
     * untouched.
     */
    private static void mergeCategoryPlot( Chart2 chart, CategoryPlot combined, CategoryPlot merge, int index,
                                           int combineType )
    {
        // The host's own renderer is handled only on the first merge. The host plot is slot 0 and
        // never passes through the merge steps below, and later merges must not touch it again.
        if( index == 1 )
        {
            // check for eventually different series colours

            combined.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            // FORWARD draws slot 0 first and later slots over it. When the host's drawing supplier
            // is not shared, fixSeriesPaints is applied to the host renderer before other
            // renderers join the plot.
            if( combined.getRenderer() instanceof AbstractCategoryItemRenderer
                && combined.getDrawingSupplier() instanceof InetDrawingSupplier )
            {
                AbstractCategoryItemRenderer categoryRenderer = (AbstractCategoryItemRenderer)combined.getRenderer();
                InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)combined.getDrawingSupplier();
                if( !drawingSupplier.isShared() )
                {
                    drawingSupplier.fixSeriesPaints( categoryRenderer );
                }
            } // if
        } // if

        // Each merged plot uses the same forward order as the host.
        merge.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( merge.getRenderer() instanceof AbstractCategoryItemRenderer
            && merge.getDrawingSupplier() instanceof InetDrawingSupplier )
        {
            AbstractCategoryItemRenderer categoryRenderer = (AbstractCategoryItemRenderer)merge.getRenderer();
            InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)merge.getDrawingSupplier();
            // With an unshared supplier, the merged renderer's paints are fixed through it. With a
            // shared one, that supplier is installed on the host instead, so host and merged
            // renderers draw from the same supplier.
            if( !drawingSupplier.isShared() )
            {
                drawingSupplier.fixSeriesPaints( categoryRenderer );
            }
            else
            {
                combined.setDrawingSupplier( drawingSupplier );
            }
        } // if

        // combine dataset, renderer and axis
        combined.setDataset( index, merge.getDataset() );
        // The dataset and the renderer go to the same slot, so this renderer draws exactly this
        // dataset.
        combined.setRenderer( index, merge.getRenderer() );

        if( combineType == 0 )
        {
            // Type 0: the merged range axis sits in slot index and the dataset is mapped to it, so
            // each dataset keeps its own value scale while the domain axis of slot 0 is shared.
            combined.setRangeAxis( index, merge.getRangeAxis() );
            combined.mapDatasetToRangeAxis( index, index );
            combined.setRangeAxisLocation( index, merge.getRangeAxisLocation() );
        }
        else if( combineType == 1 )
        {
            // Type 1 mirrors this: each slot gets its own domain axis and the range axis is
            // shared.
            combined.setDomainAxis( index, merge.getDomainAxis() );
            combined.mapDatasetToDomainAxis( index, index );
            combined.setDomainAxisLocation( index, merge.getDomainAxisLocation() );
        }

        // transform markers
        Collection markers;

        // Only foreground markers are carried over; background markers of the merged plot are
        // dropped. Each marker is added at slot index, tying it to that slot's axis.
        markers = merge.getRangeMarkers( Layer.FOREGROUND );
        if( markers != null )
        {
            Iterator it = markers.iterator();
            while( it.hasNext() )
            {
                Marker marker = (Marker)it.next();
                combined.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }

        markers = merge.getDomainMarkers( Layer.FOREGROUND );
        if( markers != null )
        {
            Iterator it = markers.iterator();
            while( it.hasNext() )
            {
                // Domain markers are cast to CategoryMarker, the marker kind a CategoryPlot uses
                // on its category axis.
                CategoryMarker marker = (CategoryMarker)it.next();
                combined.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }

        // modify fixed legend items
        {
            // There are four cases. If both plots have fixed items, the merged items are appended.
            // If only the host has them, items generated from the merged renderer are appended. If
            // only the merged plot has them, the host gets a new fixed list. If neither has them,
            // nothing is set and the legend stays generated from the renderers.
            LegendItemCollection items1;
            LegendItemCollection items2;
            items1 = combined.getFixedLegendItems();
            items2 = merge.getFixedLegendItems();

            if( items1 != null || items2 != null )
            {
                if( items1 != null )
                {
                    if( items2 != null )
                    {
                        items1.addAll( items2 );
                    }
                    else
                    {
                        // legendItemsOf returns fixed items when present; here they are null, so
                        // it generates items from the merged plot's renderer and data.
                        items1.addAll( legendItemsOf( chart, merge, index ) );
                    }
                }
                else
                {
                    items1 = new LegendItemCollection();
                    // One call to cumulativeLegendItems collects the items of slots 0..index-1,
                    // each slot once.
                    items1.addAll( cumulativeLegendItems( chart, combined, index - 1 ) );
                    items1.addAll( items2 );
                    // From here on the host has fixed items, so every later merge takes one of the
                    // two cases above.
                    combined.setFixedLegendItems( items1 );
                }
            }
        }
    }

    /**
     * Get the legend items of a certain plot
     *
     * @param chart the chart, needed to get the combined plot
     * @param plot the plot, of which the legend items shall be acquired
     * @param plotIndex the index, which identifies the subplot in the combined plot
     * @return the legend items collection
     */
    private static LegendItemCollection legendItemsOf( Chart2 chart, CategoryPlot plot, int plotIndex )
    {
        // Fixed items are returned as they are, without generating anything from the renderer.
        LegendItemCollection items = plot.getFixedLegendItems();
        if( items == null )
        {
            items = new LegendItemCollection();
            CategoryDataset data = plot.getDataset();
            // A plot without a dataset or without a renderer yields an empty collection, never
            // null.
            if( data == null )
            {
                return items;
            }

            CategoryItemRenderer renderer = plot.getRenderer();
            if( renderer == null )
            {
                return items;
            }
            // The sub-plot's colour-by-series flag picks the count. With it set there is one item
            // per row; without it, one per column. For example, 3 rows by 5 columns give up to 3
            // or up to 5 items. The cast requires the report chart's plot to be a CombinedPlot,
            // which holds on the merge path.
            if( !( (CombinedPlot)chart.getPlot() ).getPlot( plotIndex ).isColorBySeries() )
            {
                for( int series = 0; series < data.getColumnCount(); series++ )
                {
                    // plotIndex is passed as the dataset index of getLegendItem; items the
                    // renderer returns as null are skipped.
                    LegendItem item = renderer.getLegendItem( plotIndex, series );
                    if( item != null )
                    {
                        items.add( item );
                    }
                }
            }
            else
                for( int series = 0; series < data.getRowCount(); series++ )
                {
                    LegendItem item = renderer.getLegendItem( plotIndex, series );
                    if( item != null )
                    {
                        items.add( item );
                    }
                }

        }
        return items;
    }

    /**
     * Get the legend items of a combined plot
     *
     * @param chart the chart, needed to get the combined plot
     * @param plot the combined plot, of which the legend items shall be acquired
     * @param plotIndex the index, which identifies the subplot in the combined plot
     * @return the legend items collection
     */
    private static LegendItemCollection cumulativeLegendItems( Chart2 chart, CategoryPlot plot, int plotIndex )
    {
        // When fixed items are already present they are returned and no slot is visited.
        LegendItemCollection items = plot.getFixedLegendItems();
        if( items == null )
        {
            items = new LegendItemCollection();
            // Visits slots 0 through plotIndex inclusive. A slot without a dataset or renderer
            // adds nothing, so gaps do not stop the loop.
            for( int i = 0; i <= plotIndex; i++ )
            {
                CategoryDataset data = plot.getDataset( i );
                if( data != null )
                {
                    CategoryItemRenderer renderer = plot.getRenderer( i );
                    if( renderer != null )
                    {
                        // add the legend items
                        if( !( (CombinedPlot)chart.getPlot() ).getPlot( plotIndex ).isColorBySeries() )
                        {
                            // The colour-by-series flag is read from sub-plot plotIndex for every
                            // slot, so all visited slots use the same row or column rule.
                            for( int series = 0; series < data.getColumnCount(); series++ )
                            {
                                LegendItem item = renderer.getLegendItem( i, series );
                                if( item != null )
                                {
                                    items.add( item );
                                }
                            }
                        }
                        else
                        {
                            for( int series = 0; series < data.getRowCount(); series++ )
                            {
                                LegendItem item = renderer.getLegendItem( i, series );
                                if( item != null )
                                {
                                    items.add( item );
                                }
                            }
                        }

                    }
                }
            }
        }
        return items;
    }

    /**
     * Performs the same steps as mergeCategoryPlot for XY plots, except that fixed legend items
     * are not merged here.
     */
    private static void mergeXYPlot( XYPlot combined, XYPlot merge, int index, int combineType )
    {
        if( index == 1 )
        {
            // check for eventually different series colours

            combined.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
            // As in the category merge, the host's renderer is fixed once, on the first merge,
            // when its supplier is not shared.
            if( combined.getRenderer() instanceof AbstractXYItemRenderer
                && combined.getDrawingSupplier() instanceof InetDrawingSupplier )
            {
                AbstractXYItemRenderer xyRenderer = (AbstractXYItemRenderer)combined.getRenderer();
                InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)combined.getDrawingSupplier();
                if( !drawingSupplier.isShared() )
                {
                    drawingSupplier.fixSeriesPaints( xyRenderer );
                }
            } // if
        } // if

        // Forward order plus the shared-or-fixed supplier rule, as in the category merge.
        merge.setDatasetRenderingOrder( DatasetRenderingOrder.FORWARD );
        if( merge.getRenderer() instanceof AbstractXYItemRenderer && merge.getDrawingSupplier() instanceof InetDrawingSupplier )
        {
            AbstractXYItemRenderer xyRenderer = (AbstractXYItemRenderer)merge.getRenderer();
            InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)merge.getDrawingSupplier();
            if( !drawingSupplier.isShared() )
            {
                drawingSupplier.fixSeriesPaints( xyRenderer );
            }
            else
            {
                combined.setDrawingSupplier( drawingSupplier );
            }
        }

        // combine renderer, dataset and axis
        combined.setRenderer( index, merge.getRenderer() );
        // The renderer is set before the dataset here, the reverse of the category merge; both end
        // up in slot index.
        combined.setDataset( index, merge.getDataset() );

        if( combineType == 0 )
        {
            // Per-slot axis as in the category case: type 0 uses separate range axes, type 1
            // separate domain axes.
            combined.setRangeAxis( index, merge.getRangeAxis() );
            combined.mapDatasetToRangeAxis( index, index );
            combined.setRangeAxisLocation( index, merge.getRangeAxisLocation() );
        }
        else if( combineType == 1 )
        {
            combined.setDomainAxis( index, merge.getDomainAxis() );
            combined.mapDatasetToDomainAxis( index, index );
            combined.setDomainAxisLocation( index, merge.getDomainAxisLocation() );
        }

        // transform markers
        Collection markers;

        // Foreground range and domain markers only, each added to slot index.
        markers = merge.getRangeMarkers( Layer.FOREGROUND );
        if( markers != null )
        {
            Iterator it = markers.iterator();
            while( it.hasNext() )
            {
                Marker marker = (Marker)it.next();
                combined.addRangeMarker( index, marker, Layer.FOREGROUND );
            }
        }

        markers = merge.getDomainMarkers( Layer.FOREGROUND );
        if( markers != null )
        {
            Iterator it = markers.iterator();
            while( it.hasNext() )
            {
                Marker marker = (Marker)it.next();
                combined.addDomainMarker( index, marker, Layer.FOREGROUND );
            }
        }
    }

    /**
     * Attaches the plot of the given chart to the combined chart
     *
     * @param comChart the CombinedChart
     * @param jfreechart the chart whose plot shall be attached
     */
    private static void attachSubPlot( JFreeChart comChart, JFreeChart jfreechart )
    {
        // attach subplot
        Plot combined = comChart.getPlot();

        // The wrapper's plot family decides the cast of the new chart's plot, so all sub-charts
        // must be of the same family as the first.
        if( comChart.getPlot() instanceof CategoryPlot )
        {
            CategoryPlot newPlot = (CategoryPlot)jfreechart.getPlot();

            // check for eventually different series colours
            if( newPlot.getRenderer() instanceof AbstractCategoryItemRenderer
                && newPlot.getDrawingSupplier() instanceof InetDrawingSupplier )
            {
                AbstractCategoryItemRenderer categoryRenderer = (AbstractCategoryItemRenderer)newPlot.getRenderer();
                InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)newPlot.getDrawingSupplier();
                // With an unshared supplier, paints are fixed on the subplot's renderer. With a
                // shared one, the supplier is put on the wrapper plot.
                if( !drawingSupplier.isShared() )
                {
                    drawingSupplier.fixSeriesPaints( categoryRenderer );
                }
                else
                {
                    combined.setDrawingSupplier( drawingSupplier );
                }
            }

            // attach new plot
            if( combined instanceof CombinedDomainCategoryPlot )
            {
                ( (CombinedDomainCategoryPlot)combined ).add( newPlot );
            }
            else if( combined instanceof CombinedRangeCategoryPlot )
            {
                ( (CombinedRangeCategoryPlot)combined ).add( newPlot );
            }
        }
        else if( comChart.getPlot() instanceof XYPlot )
        {
            // XY counterpart of the category branch, with the same supplier rule and the add to a
            // domain- or range-shared wrapper.
            XYPlot newPlot = (XYPlot)jfreechart.getPlot();

            // check for eventually different series colours
            if( newPlot.getRenderer() instanceof AbstractXYItemRenderer
                && newPlot.getDrawingSupplier() instanceof InetDrawingSupplier )
            {
                AbstractXYItemRenderer xyRenderer = (AbstractXYItemRenderer)newPlot.getRenderer();
                InetDrawingSupplier drawingSupplier = (InetDrawingSupplier)newPlot.getDrawingSupplier();
                if( !drawingSupplier.isShared() )
                {
                    drawingSupplier.fixSeriesPaints( xyRenderer );
                }
                else
                {
                    combined.setDrawingSupplier( drawingSupplier );
                }
            }

            // attach new plot
            if( combined instanceof CombinedDomainXYPlot )
            {
                ( (CombinedDomainXYPlot)combined ).add( newPlot );
            }
            else if( combined instanceof CombinedRangeXYPlot )
            {
                ( (CombinedRangeXYPlot)combined ).add( newPlot );
            }
        }
    }

    /**
     * Create a jfreechart combined Plot.
     *
     * @param jfreechart a jfreechart
     * @param combinedReportChart the combined report chart
     * @return a combined jfree chart.
     */
    private static JFreeChart createCombinedChart( JFreeChart jfreechart, Chart2 combinedReportChart )
    {
        // A legend is shown when the report legend maps to a rectangle edge; a null edge means no
        // legend.
        boolean showLegend = ChartUtils.toRectangleEdge( combinedReportChart.getLegend() ) != null;

        Plot plot = null;
        CombinedPlot combinedPlot = (CombinedPlot)combinedReportChart.getPlot();

        Plot p = jfreechart.getPlot();
        if( p instanceof CategoryPlot )
        {
            CategoryPlot newPlot = (CategoryPlot)p;
            // Type 3 builds a range-shared wrapper around the first plot's range axis, and type 2
            // a domain-shared one around its domain axis. In both cases the first plot's
            // orientation is copied.
            if( combinedPlot.getCombineType() == 3 )
            {
                plot = new CombinedRangeCategoryPlot( newPlot.getRangeAxis() );
            }
            else if( combinedPlot.getCombineType() == 2 )
            {
                plot = new CombinedDomainCategoryPlot( newPlot.getDomainAxis() );
            }

            ( (CategoryPlot)plot ).setOrientation( newPlot.getOrientation() );
        }
        else if( p instanceof XYPlot )
        {
            XYPlot newPlot = (XYPlot)p;
            if( combinedPlot.getCombineType() == 3 )
            {
                plot = new CombinedRangeXYPlot( newPlot.getRangeAxis() );
            }
            else if( combinedPlot.getCombineType() == 2 )
            {
                plot = new CombinedDomainXYPlot( newPlot.getDomainAxis() );
            }

            ( (XYPlot)plot ).setOrientation( newPlot.getOrientation() );
        }

        // Starts with an empty title in SansSerif bold 12, which is replaced right after by the
        // first chart's title object.
        JFreeChart combined = new JFreeChart( "", new Font( "SansSerif", Font.BOLD, 12 ), plot, showLegend );
        // A null background paint leaves the area behind the wrapper unpainted.
        combined.setBackgroundPaint( null );

        // add title, subtitle and footnote
        combined.setTitle( jfreechart.getTitle() );
        // Only TextTitle subtitles are added, such as the subtitle and footnote placed by
        // applyHeaderAndFooter. The first chart's LegendTitle is skipped. The same title objects
        // are shared by both charts.
        List<Title> subtitles = jfreechart.getSubtitles();
        for( int i = 0; i < subtitles.size(); i++ )
        {
            if( subtitles.get( i ) instanceof TextTitle )
            {
                combined.addSubtitle( subtitles.get( i ) );
            }
        }

        // copy legend style
        LegendTitle legend1 = jfreechart.getLegend();
        // legend2 exists only when showLegend is true. Its background, position, item font, item
        // paint and frame are taken from the first chart's styled legend.
        LegendTitle legend2 = combined.getLegend();
        if( legend2 != null && legend1 != null )
        {
            legend2.setBackgroundPaint( legend1.getBackgroundPaint() );
            legend2.setPosition( legend1.getPosition() );
            legend2.setItemFont( legend1.getItemFont() );
            legend2.setItemPaint( legend1.getItemPaint() );
            legend2.setFrame( legend1.getFrame() );
        }

        return combined;
    }

    /**
     * Builds the JFreeChart
     *
     * The Chart API has for each chart typ is own plots. This method decides by the given plot what chart to build and
     * with data to fill.
     *
     * @param plot the plot for which the chart shall be initialized
     * @param index the position on which a corresponding dataset can be found
     * @return a JFreeChart reference to a complete chart
     * @throws ReportException is thrown if data is missing for the chart
     */
    private JFreeChart buildChart( AbstractPlot plot, int index ) throws ReportException
    {
        Dataset dataset = null;
        // With supplied data, index selects the dataset, so datasets must hold more than index
        // entries.
        if( datasetsProvided != null )
        {
            if( datasetsProvided )
            {
                dataset = datasets[index];
            }
            else
            {
                // FALSE only logs the missing-data message. dataset stays null and the chart is
                // still built from the plot type.
                BaseUtils.error( Msg.getMsg( "ChartDataMissing" ) );
            }
        }
        else
        {
            // Building from the plot requires a plot dataset; a plot without one throws
            // ChartDataMissing.
            if( plot.getDataset() == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.ChartDataMissing );
            }
            else
            {
                // verify the dataset against the chart style
                String errMsg = plot.getDataset().verify( plot.getStyle() );
                // verify returns an empty string when the data fits the style. Any other message
                // is logged and turned into ChartDataMissing.
                if( errMsg.length() != 0 )
                {
                    BaseUtils.error( errMsg );
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.ChartDataMissing );
                }

                // A new builder is made on each call. Its colour map and group names overwrite the
                // fields for the applyPlotFrame call that follows.
                dataHelper = new ChartDataBuilder( plot );
                dataset = dataHelper.createDataset();

                labelInfo = dataHelper.getColorMap();
                groupNames = dataHelper.getGroupNameValues();

            }
        }

        // create chart for the specific plot
        return createChartFor( plot, dataset );
    }

    /**
     * The first matching plot class wins. A plot that matches none returns null, which the draw
     * methods report.
     */
    private JFreeChart createChartFor( AbstractPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        if( plot instanceof GanttPlot )
        {
            chart = createGanttChart( (GanttPlot)plot, dataset );
        }
        else if( plot instanceof PiePlot )
        {
            chart = createPieChart( (PiePlot)plot, dataset );
        }
        else if( plot instanceof AreaPlot )
        {
            chart = createAreaChart( (AreaPlot)plot, dataset );
        }
        else if( plot instanceof BarPlot )
        {
            chart = createBarChart( (BarPlot)plot, dataset );
        }
        else if( plot instanceof Chart3DPlot )
        {
            chart = create3DChart( (Chart3DPlot)plot, dataset );
        }
        else if( plot instanceof ContinuousAreaPlot )
        {
            chart = createContinuousAreaChart( (ContinuousAreaPlot)plot, dataset );
        }
        else if( plot instanceof ContinuousBarPlot )
        {
            chart = createContinuousBarChart( (ContinuousBarPlot)plot, dataset );
        }
        else if( plot instanceof ContinuousLinePlot )
        {
            chart = createContinuousLineChart( (ContinuousLinePlot)plot, dataset );
        }
        else if( plot instanceof LinePlot )
        {
            chart = createLineChart( (LinePlot)plot, dataset );
        }
        else if( plot instanceof PolarPlot )
        {
            chart = createPolarChart( (PolarPlot)plot, dataset );
        }
        else if( plot instanceof StockPlot )
        {
            chart = createStockChart( (StockPlot)plot, dataset );
        }
        else if( plot instanceof com.inet.report.chart.plot.XYPlot )
        {
            // com.inet.report.chart.plot.XYPlot is the report plot type, not the JFreeChart XYPlot
            // imported above.
            chart = createXYChart( (com.inet.report.chart.plot.XYPlot)plot, dataset );
        }
        return chart;
    }

    private JFreeChart createGanttChart( GanttPlot plot, Dataset dataset )
    {
        // The dataset must be an IntervalCategoryDataset; tooltips and URLs are off.
        IntervalCategoryDataset categoryDataset = (IntervalCategoryDataset)dataset;
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;

        return ChartFactory.createGanttChart( "", resolveTitle( plot.getCategoryAxis().getTitle() ), resolveTitle( plot.getDataAxis()
            .getTitle() ), categoryDataset, showLegend, false, false );
    }

    private JFreeChart createPieChart( PiePlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        ChartStyle style = plot.getStyle();

        // For multiple pies, one MultiplePiePlot draws a small chart per column (BY_COLUMN), each
        // based on the template pieChart built below.
        if( style.equals( MultiplePieStyle.PIE3D_MULTIPLE ) )
        {
            MultiplePiePlot mpplot = new MultiplePiePlot( (CategoryDataset)dataset );
            mpplot.setDataExtractOrder( TableOrder.BY_COLUMN );
            mpplot.setBackgroundPaint( null ); // field under the small pies
            mpplot.setOutlineStroke( null ); // To have no outline

            // The 3D template pie starts with a null dataset; the MultiplePiePlot owns the data.
            org.jfree.chart.plot.PiePlot pplot = new InetPiePlot3D( null );
            JFreeChart pieChart = new JFreeChart( pplot );
            // Each small pie carries a bold 12pt title at its bottom and no legend of its own.
            TextTitle seriesTitle = new TextTitle( "Series Title", new Font( "SansSerif", Font.BOLD, 12 ) );
            seriesTitle.setPosition( RectangleEdge.BOTTOM );
            pieChart.setTitle( seriesTitle );
            pieChart.removeLegend();
            pieChart.setBackgroundPaint( null ); // Fill under the small pie in Multiple Pie

            mpplot.setPieChart( pieChart );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, mpplot, showLegend );
        }
        else if( style.equals( PieStyle.PIE2D ) )
        {
            org.jfree.chart.plot.PiePlot pplot = new InetPiePlot( (PieDataset)dataset );
            // The insets are 0 on top and 5 on left, bottom and right.
            pplot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, pplot, showLegend );
        }
        else if( style.equals( PieStyle.PIE3D ) )
        {
            InetPiePlot3D pplot = new InetPiePlot3D( (PieDataset)dataset );
            pplot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, pplot, showLegend );
        }
        else if( style.equals( PieStyle.RING2D ) )
        {
            InetRingPlot rplot = new InetRingPlot( (PieDataset)dataset );
            rplot.setInsets( new RectangleInsets( 0.0, 5.0, 5.0, 5.0 ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, rplot, showLegend );
        }
        else if( style.equals( PieStyle.RING3D ) )
        {
            InetDoughnutPlot rplot = new InetDoughnutPlot( (PieDataset)dataset );
            // RING3D uses an interior gap of 0.2 and 0.5-wide section outlines with butt caps and
            // round joins.
            rplot.setInteriorGap( 0.2 );
            rplot.setBaseSectionOutlineStroke( new BasicStroke( 0.5f, BasicStroke.CAP_BUTT,
                                                                BasicStroke.JOIN_ROUND ) );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, rplot, showLegend );

        }
        else
        {
            // Any other style is rejected with an IllegalStateException.
            throw new IllegalStateException( "Unknown chart style" );
        }

        // use legend columns
        Plot plot1 = chart.getPlot();
        // Only an InetPiePlot with a visible legend gets a MultiColumnLegendTitle. It is built
        // from the existing legend, which is then removed and replaced.
        if( plot1 instanceof InetPiePlot && showLegend && chart.getLegend() != null )
        {
            MultiColumnLegendTitle legend = new MultiColumnLegendTitle( chart.getLegend() );
            chart.removeLegend(); // replace the old legend
            chart.addLegend( legend );
        }

        // modifications in pieChart
        org.jfree.chart.plot.PiePlot pplot = null;
        // The common settings go to the template pie for multiple pies, and to the plot itself
        // otherwise.
        if( plot1 instanceof MultiplePiePlot )
        {
            MultiplePiePlot mpplot = (MultiplePiePlot)plot1;
            pplot = (org.jfree.chart.plot.PiePlot)mpplot.getPieChart().getPlot();
        }
        else
        {
            pplot = (org.jfree.chart.plot.PiePlot)plot1;
        }

        // Circular shape, labels 2% of the diameter away, no shadow and no outline; the report
        // theme is then applied to the finished chart.
        pplot.setCircular( true );
        pplot.setLabelGap( .02 ); // relative to diameter of plot
        pplot.setShadowPaint( null ); // removes shadow
        pplot.setOutlineStroke( null ); // To have no outline

        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    private JFreeChart createAreaChart( AreaPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        // Orientation comes from the report chart; legend visibility from whether its legend maps
        // to an edge.
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        AreaStyle style = (AreaStyle)plot.getStyle();
        // Stacked 2D areas are built by hand with a StackedAreaRenderer2D instead of through
        // ChartFactory.
        if( style.equals( AreaStyle.AREA2D_STACKED ) )
        {
            CategoryAxis categoryAxis = new CategoryAxis( domainLabel );
            NumberAxis numberAxis = new NumberAxis( valueLabel );
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D();

            CategoryPlot categoryPlot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );
            categoryPlot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, categoryPlot, showLegend );

            // A logarithmic data axis replaces the linear one and allows negative values. The cast
            // requires the data axis to be a ContinuousNumberAxis.
            ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getDataAxis();
            if( rangeAxis.isLogarithmicScale() )
            {
                LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
                logAxis.setAllowNegativesFlag( true );
                categoryPlot.setRangeAxis( logAxis );
            }
        }
        else if( style.equals( AreaStyle.AREA3D_STACKED ) )
        {
            CategoryAxis3D categoryAxis = new CategoryAxis3D( domainLabel );
            NumberAxis3D numberAxis = new NumberAxis3D( valueLabel );
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D();

            CategoryPlot categoryPlot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );

            // Horizontal 3D plots draw columns in descending order, vertical ones in ascending
            // order.
            if( plotOrientation == PlotOrientation.HORIZONTAL )
            {
                categoryPlot.setColumnRenderingOrder( SortOrder.DESCENDING );
            }
            else
            {
                categoryPlot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }

            categoryPlot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, categoryPlot, showLegend );
            ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getDataAxis();
            if( rangeAxis.isLogarithmicScale() )
            {
                LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
                logAxis.setAllowNegativesFlag( true );
                categoryPlot.setRangeAxis( logAxis );
            }
        }
        else if( style.equals( AreaStyle.AREA2D_PERCENT ) )
        {
            CategoryAxis categoryAxis = new CategoryAxis( domainLabel );
            NumberAxis numberAxis = new NumberAxis( valueLabel );
            // The true flag makes the renderer stack as percentages. Both range margins are then
            // set to zero so the axis ends at the data bounds. Percent styles never switch to a
            // logarithmic axis.
            StackedAreaRenderer2D renderer = new StackedAreaRenderer2D( true );
            CategoryPlot categoryPlot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );
            categoryPlot.setOrientation( plotOrientation );

            NumberAxis percentAxis = (NumberAxis)categoryPlot.getRangeAxis();
            percentAxis.setLowerMargin( 0.0 );
            percentAxis.setUpperMargin( 0.0 );
            categoryPlot.setRangeAxis( percentAxis );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, categoryPlot, showLegend );
        }
        else if( style.equals( AreaStyle.AREA3D_PERCENT ) )
        {
            CategoryAxis3D categoryAxis = new CategoryAxis3D( domainLabel );
            NumberAxis3D numberAxis = new NumberAxis3D( valueLabel );
            StackedAreaRenderer3D renderer = new StackedAreaRenderer3D( true );
            CategoryPlot categoryPlot = new CategoryPlot( (CategoryDataset)dataset, categoryAxis, numberAxis, renderer );
            NumberAxis percentAxis = (NumberAxis)categoryPlot.getRangeAxis();
            percentAxis.setLowerMargin( 0.0 );
            percentAxis.setUpperMargin( 0.0 );
            categoryPlot.setRangeAxis( percentAxis );
            if( plotOrientation == PlotOrientation.HORIZONTAL )
            {
                categoryPlot.setColumnRenderingOrder( SortOrder.DESCENDING );
            }
            else
            {
                categoryPlot.setColumnRenderingOrder( SortOrder.ASCENDING );
            }

            categoryPlot.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, categoryPlot, showLegend );
        }
        else
        {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Every area style gets zero domain margins, so the first and last categories sit on the
        // plot edges; the theme is applied afterwards.
        CategoryPlot plot1 = (CategoryPlot)chart.getPlot();
        org.jfree.chart.axis.CategoryAxis domainAxis = plot1.getDomainAxis();
        domainAxis.setLowerMargin( 0.0 );
        domainAxis.setUpperMargin( 0.0 );
        plot1.setDomainAxis( domainAxis );

        ChartFactory.getChartTheme().apply( chart );
        return chart;
    }

    private JFreeChart createBarChart( BarPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        BarStyle style = (BarStyle)plot.getStyle();
        // BAR2D, BAR2D_STACKED, BAR3D and BAR3D_STACKED come from ChartFactory. The boxed style
        // and both percent styles are built by the helpers below.
        if( style.equals( BarStyle.BAR2D ) )
        {
            chart = ChartFactory.createBarChart( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation, showLegend,
                                                 false, false );

        }
        else if( style.equals( BarStyle.BAR2D_STACKED ) )
        {

            chart = ChartFactory.createStackedBarChart( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation, showLegend,
                                                        false, false );

        }
        else if( style.equals( BarStyle.BAR2D_BOXED ) )
        {
            chart = createBoxWhiskerChart( "", domainLabel, valueLabel, (CategoryDataset)dataset, showLegend );
        }
        else if( style.equals( BarStyle.BAR2D_PERCENT ) )
        {
            chart = createStackedBarChart( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation, showLegend );
        }
        else if( style.equals( BarStyle.BAR3D ) )
        {
            chart = ChartFactory.createBarChart3D( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation, showLegend,
                                                   false, false );

        }
        else if( style.equals( BarStyle.BAR3D_STACKED ) )
        {
            chart = ChartFactory.createStackedBarChart3D( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation,
                                                          showLegend, false, false );
        }
        else if( style.equals( BarStyle.BAR3D_PERCENT ) )
        {
            chart = createStackedBarChart3D( "", domainLabel, valueLabel, (CategoryDataset)dataset, plotOrientation, showLegend );
        }
        else
        {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Percent styles keep their linear axis. Every other bar style may switch to a logarithmic
        // data axis that allows negative values.
        if( !( style.equals( BarStyle.BAR2D_PERCENT ) || style.equals( BarStyle.BAR3D_PERCENT ) ) )
        {
            ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getDataAxis();
            if( rangeAxis.isLogarithmicScale() )
            {
                LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
                logAxis.setAllowNegativesFlag( true );
                ( (CategoryPlot)chart.getPlot() ).setRangeAxis( logAxis );
            }
        }

        return chart;
    }

    /**
     * Builds a box-and-whisker chart with the mean hidden and tooltips on, and a range axis that
     * does not force zero into view. A DefaultBoxAndWhiskerCategoryDataset is used directly. Any
     * other category dataset is regrouped into value lists per category and series, and a null
     * dataset gives an empty one.
     */
    private JFreeChart createBoxWhiskerChart( String title, String domainLabel, String valueLabel, CategoryDataset dataset,
                                              boolean showLegend )
    {
        CategoryAxis axis1 = new CategoryAxis( domainLabel );
        NumberAxis axis2 = new NumberAxis( valueLabel );
        axis2.setAutoRangeIncludesZero( false );
        BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
        renderer.setMeanVisible( false );
        renderer.setBaseToolTipGenerator( new BoxAndWhiskerToolTipGenerator() );
        CategoryPlot plot = null;
        DefaultBoxAndWhiskerCategoryDataset booleanDataset = new DefaultBoxAndWhiskerCategoryDataset();
        if( dataset instanceof DefaultBoxAndWhiskerCategoryDataset )
        {
            booleanDataset = (DefaultBoxAndWhiskerCategoryDataset)dataset;
        }
        else if( dataset != null )
        {
            // The new dataset keeps the source dataset's group.
            booleanDataset.setGroup( dataset.getGroup() );

            int mc = dataset.getRowCount();
            int nc = dataset.getColumnCount();
            // Linked maps keep categories in column order and series in row order. Keys are the
            // toString of row and column keys, so keys printing alike share one list. For example,
            // two column keys printing as Q1 put row A's values from both columns into one list.
            HashMap<String, HashMap<String, ArrayList<Number>>> buffer = new LinkedHashMap<String, HashMap<String, ArrayList<Number>>>();
            for( int i = 0; i < nc; i++ )
            {
                String category = dataset.getColumnKey( i ).toString();
                HashMap<String, ArrayList<Number>> series = buffer.get( category );
                if( series == null )
                {
                    series = new LinkedHashMap<String, ArrayList<Number>>();
                    buffer.put( category, series );
                }
                for( int j = 0; j < mc; j++ )
                {
                    String key = dataset.getRowKey( j ).toString();
                    ArrayList<Number> list = series.get( key );
                    if( list == null )
                    {
                        list = new ArrayList<Number>();
                        series.put( key, list );
                    }
                    // Values are added as they are, null included.
                    list.add( dataset.getValue( j, i ) );
                }
            }

            for( String category : buffer.keySet() )
            {
                HashMap<String, ArrayList<Number>> series = buffer.get( category );
                for( String key : series.keySet() )
                {
                    ArrayList<Number> list = series.get( key );
                    // Each list becomes one box for that series in that category. A plain dataset
                    // therefore gives one value per box: 4 rows and 3 columns yield 12
                    // single-value boxes.
                    booleanDataset.add( list, key, category );
                }
            }

        }
        plot = new CategoryPlot( booleanDataset, axis1, axis2, renderer );

        // The orientation comes from the report chart, as for the other category charts.
        plot.setOrientation( ChartUtils.toPlotOrientation( reportChart ) );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend );

        return chart;
    }

    /**
     * Builds a 2D percent-stacked bar chart: the true renderer flag stacks as percentages, the
     * range axis has zero margins, and the report theme is applied.
     */
    private JFreeChart createStackedBarChart( String title, String categoryAxisLabel, String valueAxisLabel,
                                              CategoryDataset dataset, PlotOrientation orientation, boolean showLegend )
    {

        CategoryAxis domainAxis = new CategoryAxis( categoryAxisLabel );
        NumberAxis valueAxis = new NumberAxis( valueAxisLabel );
        StackedBarRenderer renderer = new StackedBarRenderer( true );

        CategoryPlot plot = new CategoryPlot( dataset, domainAxis, valueAxis, renderer );

        plot.setOrientation( orientation );
        NumberAxis renderAxis = (NumberAxis)plot.getRangeAxis();
        renderAxis.setLowerMargin( 0.0 );
        renderAxis.setUpperMargin( 0.0 );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend );
        ChartFactory.getChartTheme().apply( chart );

        return chart;

    }

    /**
     * Works like createStackedBarChart with 3D axes and renderer. Horizontal plots draw columns in
     * descending order; vertical ones keep the plot's default order.
     */
    private JFreeChart createStackedBarChart3D( String title, String categoryAxisLabel, String valueAxisLabel,
                                                CategoryDataset dataset, PlotOrientation orientation, boolean showLegend )
    {
        CategoryAxis3D domainAxis = new CategoryAxis3D( categoryAxisLabel );
        NumberAxis3D valueAxis = new NumberAxis3D( valueAxisLabel );
        StackedBarRenderer3D renderer = new StackedBarRenderer3D( true );

        CategoryPlot plot = new CategoryPlot( dataset, domainAxis, valueAxis, renderer );

        plot.setOrientation( orientation );
        if( orientation == PlotOrientation.HORIZONTAL )
        {
            plot.setColumnRenderingOrder( SortOrder.DESCENDING );
        }

        NumberAxis renderAxis = (NumberAxis)plot.getRangeAxis();
        renderAxis.setLowerMargin( 0.0 );
        renderAxis.setUpperMargin( 0.0 );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend );
        ChartFactory.getChartTheme().apply( chart );

        return chart;
    }

    /**
     * Builds a chart3d Plot3D from a category dataset. It has label axes for categories and series
     * and numeric axes for data and secondary data; the report style is converted by
     * DatasetValues.toChartStyle and the legend is always off.
     */
    private JFreeChart create3DChart( Chart3DPlot plot, Dataset dataset )
    {
        Plot3D plot3d = new Plot3D( (CategoryDataset)dataset );
        plot3d.setChartStyle( DatasetValues.toChartStyle( plot.getStyle() ) );

        String axisTitle = resolveTitle( plot.getCategoryAxis().getTitle() );
        LabelAxis3D axis = new LabelAxis3D( axisTitle, AxisType.CATEGORY );
        plot3d.setAxis( axis );

        axisTitle = resolveTitle( plot.getSeriesAxis().getTitle() );
        axis = new LabelAxis3D( axisTitle, AxisType.SERIES );
        plot3d.setAxis( axis );

        axisTitle = resolveTitle( plot.getDataAxis().getTitle() );
        NumericAxis3D numericAxis = new NumericAxis3D( axisTitle, AxisType.DATA );
        plot3d.setAxis( numericAxis );

        // The secondary data axis reuses the data axis title.
        numericAxis = new NumericAxis3D( axisTitle, AxisType.SECONDARY_DATA );
        plot3d.setAxis( numericAxis );

        JFreeChart chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot3d, false ); // do not show legend

        return chart;
    }

    /**
     * Needs a TableXYDataset. The stacked XY area chart gets a DateAxis domain for date styles,
     * rounded x coordinates in the renderer, the theme, and then optional log axes.
     */
    private JFreeChart createContinuousAreaChart( ContinuousAreaPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        chart = createStackedXYAreaChart( "", domainLabel, valueLabel, (TableXYDataset)dataset, plotOrientation, showLegend, false,
                                          false );
        XYPlot xyPlot = (XYPlot)chart.getPlot();

        ContinuousAreaStyle cabstractType = (ContinuousAreaStyle)plot.getStyle();
        boolean isDateaxis = cabstractType.isDate();
        if( isDateaxis )
        {
            xyPlot.setDomainAxis( new DateAxis( domainLabel ) );
        }
        // This cast holds because createStackedXYAreaChart always builds its plot with a
        // StackedXYAreaRenderer2D.
        StackedXYAreaRenderer2D renderer = (StackedXYAreaRenderer2D)xyPlot.getRenderer();
        renderer.setRoundXCoordinates( true );

        xyPlot.setDomainAxis( xyPlot.getDomainAxis() );
        ChartFactory.getChartTheme().apply( chart );

        // Log axes are set after the theme has been applied.
        applyLogarithmicAxes( plot, domainLabel, isDateaxis, valueLabel, chart );

        return chart;
    }

    /**
     * Stacked styles need a table dataset, so time series and XY series collections are first
     * copied into one. Unstacked styles go straight to ChartFactory.createXYBarChart, which
     * receives the negated overlapping flag.
     */
    private JFreeChart createContinuousBarChart( ContinuousBarPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        boolean isDateaxis = ( (ContinuousBarStyle)plot.getStyle() ).isDate();
        boolean isOverlapping = plot.isOverlapping();
        if( ( (ContinuousBarStyle)plot.getStyle() ).isStackedBar() )
        {
            // A null dataset also takes this branch and reaches the chart without data.
            if( dataset == null || dataset instanceof DefaultTableXYDataset )
            {
                chart = createStackedXYBarChart( "", domainLabel, isDateaxis, valueLabel, (DefaultTableXYDataset)dataset,
                                                 plotOrientation, showLegend, false, false );
            }
            else if( dataset instanceof TimeTableXYDataset )
            {
                chart = createStackedXYBarChart( "", domainLabel, isDateaxis, valueLabel, (TimeTableXYDataset)dataset,
                                                 plotOrientation, showLegend, false, false );

            }
            else if( dataset instanceof TimeSeriesCollection )
            {
                // Every item is added under its series key at its period; the false flag skips
                // change events during the copy.
                TimeTableXYDataset tableDataset = new TimeTableXYDataset();
                for( TimeSeries xy : (List<TimeSeries>)( (TimeSeriesCollection)dataset ).getSeries() )
                {
                    for( TimeSeriesDataItem dataItem : (List<TimeSeriesDataItem>)xy.getItems() )
                    {
                        tableDataset.add( dataItem.getPeriod(), dataItem.getValue(), xy.getKey().toString(), false );
                    }
                }
                chart = createStackedXYBarChart( "", domainLabel, isDateaxis, valueLabel, tableDataset, plotOrientation, showLegend,
                                                 false, false );
            }
            else if( dataset instanceof XYSeriesCollection )
            {
                DefaultTableXYDataset tableDataset = new DefaultTableXYDataset();
                for( XYSeries xy : (List<XYSeries>)( (XYSeriesCollection)dataset ).getSeries() )
                {
                    // The series is sorted and allows no duplicate x values, which
                    // DefaultTableXYDataset requires of its series. A repeated x within one source
                    // series makes the add below throw.
                    XYSeries tableSeries = new XYSeries( xy.getKey(), true, false ); // do not allow duplicate xValues
                    for( XYDataItem dataItem : (List<XYDataItem>)xy.getItems() )
                    {
                        tableSeries.add( dataItem );
                    }
                    tableDataset.addSeries( tableSeries );
                }
                chart = createStackedXYBarChart( "", domainLabel, isDateaxis, valueLabel, tableDataset, plotOrientation, showLegend,
                                                 false, false );
            }
        }
        else
        {
            chart = ChartFactory.createXYBarChart( "", domainLabel, isDateaxis, valueLabel, (IntervalXYDataset)dataset,
                                                   plotOrientation, !isOverlapping, showLegend, false, false );
        }

        // A logarithmic domain axis is only considered for non-date domains.
        applyLogarithmicAxes( plot, domainLabel, isDateaxis, valueLabel, chart );
        return chart;
    }

    /**
     * Builds a stacked XY bar chart on a date or a number domain; a null orientation is rejected.
     * Tooltip and URL generators are added only when requested, and the callers here pass false.
     */
    private JFreeChart createStackedXYBarChart( String title, String categoryAxisLabel, boolean isDateAxis, String valueAxisLabel,
                                                IntervalXYDataset dataset, PlotOrientation orientation, boolean showLegend,
                                                boolean toolTips, boolean urls )
    {

        if( orientation == null )
        {
            throw new IllegalArgumentException( "Null 'orientation' argument." );
        }
        ValueAxis domainAxis = null;
        if( isDateAxis )
        {
            // Date ticks sit in the middle of each period; a number domain does not force zero
            // into its range.
            domainAxis = new DateAxis( categoryAxisLabel );
            ( (DateAxis)domainAxis ).setTickMarkPosition( DateTickMarkPosition.MIDDLE );
        }
        else
        {
            domainAxis = new NumberAxis( categoryAxisLabel );
            ( (NumberAxis)domainAxis ).setAutoRangeIncludesZero( false );
        }

        NumberAxis valueAxis = new NumberAxis( valueAxisLabel );
        StackedXYBarRenderer renderer = new StackedXYBarRenderer();
        if( toolTips )
        {
            StandardXYToolTipGenerator tooltip;
            if( isDateAxis )
            {
                tooltip = StandardXYToolTipGenerator.getTimeSeriesInstance();
            }
            else
            {
                tooltip = new StandardXYToolTipGenerator();
            }
            renderer.setBaseToolTipGenerator( tooltip );
        }
        if( urls )
        {
            renderer.setURLGenerator( new StandardXYURLGenerator() );
        }
        XYPlot plot = new XYPlot( dataset, domainAxis, valueAxis, renderer );
        plot.setOrientation( orientation );
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, showLegend );
        ChartFactory.getChartTheme().apply( chart );

        return chart;

    }

    private JFreeChart createContinuousLineChart( ContinuousLinePlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        ContinuousLineStyle cstyletype = (ContinuousLineStyle)plot.getStyle();
        boolean isDateaxis = cstyletype.isDate();
        // createTimeSeriesChart takes no orientation argument, so the orientation is set on its
        // plot afterwards.
        if( isDateaxis )
        {
            chart = ChartFactory.createTimeSeriesChart( "", domainLabel, valueLabel, (XYDataset)dataset, showLegend, false, false );
            ( (XYPlot)chart.getPlot() ).setOrientation( plotOrientation );
        }
        else
        {
            // Number styles need an IntervalXYDataset.
            chart = ChartFactory.createXYLineChart( "", domainLabel, valueLabel, (IntervalXYDataset)dataset, plotOrientation,
                                                    showLegend, false, false );
        }

        applyLogarithmicAxes( plot, domainLabel, isDateaxis, valueLabel, chart );
        return chart;
    }

    /**
     * Swaps the XY domain and/or range axis for a LogarithmicAxis that allows negatives, according
     * to the report axes' log flags. The domain is checked only for non-date axes, because the
     * category axis is cast to ContinuousNumberAxis. The chart's plot must be an XYPlot.
     */
    private void applyLogarithmicAxes( StandardPlot plot, String domainLabel, boolean isDateaxis, String valueLabel,
                                       JFreeChart chart )
    {
        if( !isDateaxis )
        {
            ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getCategoryAxis();
            if( rangeAxis.isLogarithmicScale() )
            {
                LogarithmicAxis logAxis = new LogarithmicAxis( domainLabel );
                logAxis.setAllowNegativesFlag( true );
                ( (XYPlot)chart.getPlot() ).setDomainAxis( logAxis );
            }
        }
        ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getDataAxis();
        if( rangeAxis.isLogarithmicScale() )
        {
            LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
            logAxis.setAllowNegativesFlag( true );
            ( (XYPlot)chart.getPlot() ).setRangeAxis( logAxis );
        }
    }

    private JFreeChart createLineChart( LinePlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        CategoryDataset cDataset = (CategoryDataset)dataset;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        LineStyle style = (LineStyle)plot.getStyle();
        // Line charts always come from ChartFactory; marker styles then turn on filled shapes for
        // every series.
        chart = ChartFactory.createLineChart( "", domainLabel, valueLabel, cDataset, plotOrientation, showLegend, false, false );

        CategoryPlot categoryPlot = chart.getCategoryPlot();
        if( style.isMarkerLine() )
        {
            // line shape and markers
            LineAndShapeRenderer renderer = (LineAndShapeRenderer)categoryPlot.getRenderer();
            renderer.setBaseShapesVisible( true );
            renderer.setBaseShapesFilled( true );
        }

        // Percent styles fix the range to 0..1, i.e. 0% to 100% as fractions. Other styles may
        // switch to a logarithmic axis.
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            // set the range [0% to 100%]
            NumberAxis rangeAxis = (NumberAxis)categoryPlot.getRangeAxis();
            rangeAxis.setRange( 0, 1 );
        }
        else
        {
            ContinuousNumberAxis rangeAxis = (ContinuousNumberAxis)plot.getDataAxis();
            if( rangeAxis.isLogarithmicScale() )
            {
                LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
                logAxis.setAllowNegativesFlag( true );
                ( (CategoryPlot)chart.getPlot() ).setRangeAxis( logAxis );
            }
        }

        return chart;
    }

    private JFreeChart createPolarChart( PolarPlot plot, Dataset dataset )
    {
        XYDataset xyDataset = (XYDataset)dataset;
        JFreeChart chart = null;
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;

        InetPolarPlot polarPlot = new InetPolarPlot();
        polarPlot.setDataset( xyDataset );

        // The radius axis shows only tick labels: no axis line, no tick marks and zero label
        // insets.
        NumberAxis radiusAxis = new NumberAxis();
        radiusAxis.setAxisLineVisible( false );
        radiusAxis.setTickMarksVisible( false );
        radiusAxis.setTickLabelInsets( new RectangleInsets( 0, 0, 0, 0 ) );
        polarPlot.setAxis( radiusAxis );

        PolarStyle style = (PolarStyle)plot.getStyle();
        // POLAR uses the default renderer, POLAR_STACKED a stacked renderer with all series
        // filled; any other style throws.
        if( style.equals( PolarStyle.POLAR ) )
        {
            DefaultPolarItemRenderer renderer2 = new DefaultPolarItemRenderer();
            polarPlot.setRenderer( renderer2 );
            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, showLegend );

        }
        else if( style.equals( PolarStyle.POLAR_STACKED ) )
        {
            StackedPolarItemRenderer renderer = new StackedPolarItemRenderer();
            renderer.setAllSeriesFilled( Boolean.TRUE );
            polarPlot.setRenderer( renderer );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, polarPlot, showLegend );
        }
        else
        {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // The outline is removed before the theme is applied.
        polarPlot.setOutlineStroke( null ); // To have no outline
        ChartFactory.getChartTheme().apply( chart );

        return chart;
    }

    private JFreeChart createStockChart( StockPlot plot, Dataset dataset )
    {
        StockCategoryDataset categoryDataset = (StockCategoryDataset)dataset;
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        CategoryAxis domainAxis = new CategoryAxis( domainLabel );
        NumberAxis rangeAxis = new NumberAxis( valueLabel );
        // true selects the high-low-open-close form for STOCK_HIGH_LOW_OPEN_CLOSE; other stock
        // styles pass false.
        StockChartRenderer renderer = new StockChartRenderer(
                                                              plot.getStyle().equals(
                                                                                      StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) );
        CategoryPlot stockPlot = new CategoryPlot( categoryDataset, domainAxis, rangeAxis, renderer );

        JFreeChart chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, stockPlot, showLegend );
        // The log axis is set after the chart exists and before the theme is applied.
        if( plot.getDataAxis().isLogarithmicScale() )
        {
            LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
            logAxis.setAllowNegativesFlag( true );
            stockPlot.setRangeAxis( logAxis );
        }
        ChartFactory.getChartTheme().apply( chart );

        return chart;
    }

    private JFreeChart createXYChart( com.inet.report.chart.plot.XYPlot plot, Dataset dataset )
    {
        JFreeChart chart = null;
        PlotOrientation plotOrientation = ChartUtils.toPlotOrientation( reportChart );
        boolean showLegend = ChartUtils.toRectangleEdge( reportChart.getLegend() ) != null;
        String domainLabel = resolveTitle( plot.getCategoryAxis().getTitle() );
        String valueLabel = resolveTitle( plot.getDataAxis().getTitle() );

        // SCATTER needs a ScatterXYDataset and BUBBLE a BubbleXYZDataset; other styles throw.
        if( plot.getStyle().equals( XYStyle.SCATTER ) )
        {
            chart = ChartFactory.createScatterPlot( "", domainLabel, valueLabel, (ScatterXYDataset)dataset, plotOrientation,
                                                    showLegend, false, false );

        }
        else if( plot.getStyle().equals( XYStyle.BUBBLE ) )
        {
            // create axis
            NumberAxis xAxis = new NumberAxis( domainLabel );
            NumberAxis yAxis = new NumberAxis( valueLabel );

            // declare renderer
            BubbleXYZDataset bubbleDataset = (BubbleXYZDataset)dataset;
            // map the item shape type to the shape type of the bubble renderer
            int r = 0;
            // Maps the item shape type to the renderer's shape code: 0 and 2 give 1, 4 gives 2, 1
            // gives 0, 3 gives 3, and any other value keeps 0.
            switch( plot.getItemShape().getShapeType() )
            {
                case 0:
                case 2:
                    r = 1;
                    break;
                case 4:
                    r = 2;
                    break;
                case 1:
                    r = 0;
                    break;
                case 3:
                    r = 3;
                    break;
                default:
                    break;
            }

            BubbleItemRenderer renderer = new BubbleItemRenderer( r, plot.getSizeCoefficient() );
            // Neither axis forces zero into its range, so bubbles far from the origin still fill
            // the plot.
            xAxis.setAutoRangeIncludesZero( false );
            yAxis.setAutoRangeIncludesZero( false );

            XYPlot plot2 = new XYPlot( bubbleDataset, xAxis, yAxis, renderer );
            plot2.setOrientation( plotOrientation );

            chart = new JFreeChart( "", JFreeChart.DEFAULT_TITLE_FONT, plot2, showLegend );
        }
        else
        {
            throw new IllegalStateException( "Unknown chart style" );
        }

        // Each axis may independently become logarithmic and allow negatives; this happens before
        // the theme is applied.
        if( plot.getCategoryAxis().isLogarithmicScale() )
        {
            LogarithmicAxis logAxis = new LogarithmicAxis( domainLabel );
            logAxis.setAllowNegativesFlag( true );
            ( (XYPlot)chart.getPlot() ).setDomainAxis( logAxis );
        }
        if( plot.getDataAxis().isLogarithmicScale() )
        {
            LogarithmicAxis logAxis = new LogarithmicAxis( valueLabel );
            logAxis.setAllowNegativesFlag( true );
            ( (XYPlot)chart.getPlot() ).setRangeAxis( logAxis );
        }
        ChartFactory.getChartTheme().apply( chart );

        return chart;
    }

    /**
     * Creates a stacked XY area chart.
     *
     * @param title the chart title (<code>null</code> permitted).
     * @param categoryAxisLabel the label for the category axis.
     * @param valueAxisLabel the label for the value axis.
     * @param dataset the dataset for the chart.
     * @param orientation the orientation of the chart (horizontal or vertical).
     * @param legend a flag specifying whether a legend is required.
     * @param tooltips configure chart to generate tool tips?
     * @param urls configure chart to generate URLs?
     * @return the chart
     */
    private JFreeChart createStackedXYAreaChart( String title, String categoryAxisLabel, String valueAxisLabel,
                                                 TableXYDataset dataset, PlotOrientation orientation, boolean legend,
                                                 boolean tooltips, boolean urls )
    {
        // The number domain forces no zero and has no margins, so the stacked areas reach both
        // plot edges.
        NumberAxis xAxis = new NumberAxis( categoryAxisLabel );
        xAxis.setAutoRangeIncludesZero( false );
        xAxis.setLowerMargin( 0.0 );
        xAxis.setUpperMargin( 0.0 );
        NumberAxis yAxis = new NumberAxis( valueAxisLabel );

        // The generators stay null unless requested; the only caller passes false for both.
        StandardXYToolTipGenerator ttg = null;
        if( tooltips )
        {
            ttg = new StandardXYToolTipGenerator();
        }
        StandardXYURLGenerator urlg = null;
        if( urls )
        {
            urlg = new StandardXYURLGenerator();
        }
        StackedXYAreaRenderer2D renderer = new StackedXYAreaRenderer2D( ttg, urlg );

        XYPlot plot = new XYPlot( dataset, xAxis, yAxis, renderer );
        plot.setOrientation( orientation );
        plot.setRangeAxis( yAxis );

        // No theme is applied here; createContinuousAreaChart applies it after adjusting axes and
        // renderer.
        JFreeChart chart = new JFreeChart( title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend );

        return chart;
    }

    /**
     * style plot
     */
    private void applyPlotFrame( JFreeChart chart, AbstractPlot plot, Rectangle2D bounds )
    {
        // hasData is true only when datasets were supplied through setData with TRUE; null or
        // FALSE leave it false.
        boolean hasData = false;

        if( datasetsProvided != null )
        {
            if( datasetsProvided )
            {
                hasData = true;
            }
        }

        // now update chart properties from the report-designer chart
        PlotStyler styler = new PlotStyler( plot, reportChart, labelInfo, groupNames, hasData );

        // Report background, titles, legend and outline are applied first, then PlotStyler's plot
        // style, then colours, told whether a legend exists.
        applyChartStyle( chart, reportChart );
        styler.applyStyle( chart.getPlot(), this );
        styler.applyColors( chart.getPlot(), chart.getLegend() != null );

        LegendTitle legend = chart.getLegend();
        if( legend != null )
        {
            // The legend is limited to a quarter of the drawing width, e.g. 100 for bounds 400
            // wide.
            LegendTitles.setMaxWidth( legend, bounds.getWidth() * 0.25 );
        }
    }

    private static void applyChartStyle( JFreeChart chart, Chart2 reportChart )
    {
        // The report back colour becomes the chart background.
        chart.setBackgroundPaint( ColorUtils.toJavaColor( reportChart.getBackColor() ) );

        applyHeaderAndFooter( chart, reportChart );
        applyLegendStyle( chart.getLegend(), reportChart.getLegend() );
        hideEmptyOutline( chart.getPlot(), reportChart.getPlot() );
    }

    private static void applyHeaderAndFooter( JFreeChart chart, Chart2 reportChart )
    {
        // The header style goes onto the chart's existing title. The subtitle and footnote are new
        // TextTitles added on every call, with the footnote at the bottom, right aligned.
        ChartUtils.copyTitleStyle( reportChart.getHeaderTitle(), chart.getTitle() );

        TextTitle subtitle = new TextTitle();
        ChartUtils.copyTitleStyle( reportChart.getSubtitle(), subtitle );
        chart.addSubtitle( subtitle );

        TextTitle footnote = new TextTitle();
        ChartUtils.copyTitleStyle( reportChart.getFootnote(), footnote );
        footnote.setPosition( RectangleEdge.BOTTOM );
        footnote.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        chart.addSubtitle( footnote );
    }

    /**
     * Styles the legend only when the report legend maps to an edge and the chart has a legend;
     * otherwise nothing changes.
     */
    private static void applyLegendStyle( LegendTitle legendTitle, Legend legendStyle )
    {
        RectangleEdge legendPosition = ChartUtils.toRectangleEdge( legendStyle );
        if( legendPosition != null && legendTitle != null )
        {
            legendTitle.setBackgroundPaint( ColorUtils.toJavaColor( legendStyle.getBackColor() ) );
            legendTitle.setPosition( legendPosition );
            legendTitle.setItemFont( legendStyle.getLegendFont() );
            legendTitle.setItemPaint( ColorUtils.toJavaColor( legendStyle.getLegendColor() ) );

            // A drawn outline keeps the insets of the current frame, so the cast needs that frame
            // to be a LineBorder. Without an outline the frame becomes BlockBorder.NONE.
            if( legendStyle.isDrawOutline() )
            {
                Color outlineColor = ColorUtils.toJavaColor( legendStyle.getOutlineColor() );
                Stroke outlineStroke = ChartUtils.createStroke( legendStyle.getOutlineStyle(),
                                                                legendStyle.getOutlineWidth() );
                LineBorder outline = new LineBorder( outlineColor, outlineStroke,
                                                     ( (LineBorder)legendTitle.getFrame() ).getInsets() );
                legendTitle.setFrame( outline );
            }
            else
            {
                legendTitle.setFrame( BlockBorder.NONE );
            }
        }
    }

    /**
     * This method should be used to set an automatically created title.
     *
     * @param chartTitle The chart title the auto title should be applied to
     * @param autoTitle The new auto title
     */
    public static void setAutoTitle( ChartTitle chartTitle, String autoTitle )
    {
        chartTitle.setAutoTitle( autoTitle );
    }

    /**
     * Returns the auto title when shown, else the stored title; unlike resolveTitle, the title
     * formula is not evaluated.
     */
    public static String getTitle( ChartTitle chartTitle )
    {
        if( chartTitle.isShowAutoTitle() )
        {
            return chartTitle.getAutoTitle();
        }
        return chartTitle.getTitle();
    }

    /**
     * Title resolving method, returns the auto title if auto titles are enabled, else the result of the title formula
     * if existent, else the title.
     *
     * @param chartTitle a chart title
     * @return String - the titles text
     */
    public static String resolveTitle( ChartTitle chartTitle )
    {
        if( chartTitle.isShowAutoTitle() )
        {
            return chartTitle.getAutoTitle();
        }
        if( chartTitle.getTitleFormula() != null )
        {
            return FormatPropertyEvaluator.evalStringProperty( chartTitle.getTitleFormula(), chartTitle.getTitle(), null );
        }
        return chartTitle.getTitle();
    }

    /**
     * Removes the outline of the plot if the report plot has no visible axis.
     *
     * @param chartDraw the JFreeChart plot
     * @param oldChart the plot of the report chart
     */
    private static void hideEmptyOutline( Plot chartDraw, ChartPlot oldChart )
    {
        // For a combined report plot, one sub-plot with a visible axis is enough to keep the
        // outline.
        boolean visibleAxis = false;
        if( oldChart instanceof AbstractPlot )
        {
            AbstractPlot plot = (AbstractPlot)oldChart;
            visibleAxis = hasVisibleAxis( plot );
        }
        else if( oldChart instanceof CombinedPlot )
        {
            CombinedPlot combinedPlot = (CombinedPlot)oldChart;
            for( int i = 0; i < combinedPlot.size(); i++ )
            {
                AbstractPlot plotAxis = combinedPlot.getPlot( i );
                visibleAxis = hasVisibleAxis( plotAxis );
                if( visibleAxis )
                {
                    break;
                }
            }
        }
        if( !visibleAxis )
        {
            // With no visible axis, the outline paint and stroke are removed, and a CategoryPlot
            // also loses its range and domain markers of slot 0.
            chartDraw.setOutlinePaint( null );
            chartDraw.setOutlineStroke( null );
            if( chartDraw instanceof CategoryPlot )
            {
                // remove the range and domain markers
                ( (CategoryPlot)chartDraw ).clearRangeMarkers( 0 );
                ( (CategoryPlot)chartDraw ).clearDomainMarkers( 0 );
            }
        }
    }

    /**
     * Check in plot if there is a visible axis
     *
     * @param plot AbstractPlot
     * @return true if there is an axis which is visible
     */
    private static boolean hasVisibleAxis( AbstractPlot plot )
    {
        // Checks axis indexes 0, 1 and 2 from ChartUtils.getAxis. An axis counts as visible unless
        // its position is AxisPosition.NONE; a null axis is skipped.
        BaseAxis axis = ChartUtils.getAxis( plot, 0 );
        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE )
        {
            return true;
        }
        axis = ChartUtils.getAxis( plot, 1 );
        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE )
        {
            return true;
        }
        axis = ChartUtils.getAxis( plot, 2 );

        if( axis != null && axis.getAxisPosition() != AxisPosition.NONE )
        {
            return true;
        }
        return false;
    }

    /**
     * Getter for the data helper
     *
     * @return the data helper, or null if the datasets were not built from the plots
     */
    public ChartDataBuilder getDataHelper()
    {
        // Null until data has been built from a plot. After a combined draw it holds the builder
        // of the last sub-plot built.
        return dataHelper;
    }

}
