/*
 * Copies the report chart settings held in an AbstractPlot onto a chart plot object built
 * elsewhere. applyStyle sets the base properties (no-data message, foreground alpha, background),
 * then picks one per-type method by the plot's runtime class; that method sets up the renderer,
 * item labels, gradient painters and axes, and hands the axis work to AxisStyler. Afterwards
 * applyStyle makes the background range markers opaque for category and XY plots. applyColors is a
 * separate pass that installs an InetDrawingSupplier built from the color sequence, item shape and
 * outline settings, fixes legend items for category plots and, unless it is a dummy pass, looks up
 * each series paint so that it is fixed. Every method reads the same settings object, the same
 * format properties and the same orientation flag, all captured once in the constructor.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.Axis3DType;
import com.inet.chart3d.axis.ValueAxis3D;
import com.inet.jfree.chart.ChartColor;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.ChartCategorySeriesLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import com.inet.jfree.chart.plot.GradientDoughnutPainter;
import com.inet.jfree.chart.plot.GradientPiePainter;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import com.inet.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import com.inet.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.GanttRenderer;
import com.inet.jfree.chart.renderer.category.GradientAreaPainter;
import com.inet.jfree.chart.renderer.category.GradientBarPainter3D;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.SimpleGradientXYBarPainter;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import com.inet.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.FormatPropertyEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.AxisStyler;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.InetDoughnutPlot;
import com.inet.report.chart.jfree.InetDrawingSupplier;
import com.inet.report.util.EngineUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;

import org.jfree.ui.Layer;

/**
 * A styler for the {@link Plot}.
 */
public class PlotStyler
{

    /**
     * The source for every styling step. Many methods downcast it to the subtype that matches the
     * renderer or plot class (BarPlot, LinePlot, PiePlot, Chart3DPlot, GanttPlot and others), so a
     * settings subtype that does not match the plot fails with a ClassCastException.
     */
    private AbstractPlot plotSettings;

    /**
     * Handed to each drawing supplier that is created. When a gradient is configured, it also
     * receives the gradient setting. May be null, and that case is checked before it is written
     * to.
     */
    private ChartColorMap chartContext;

    /**
     * Read only in setXYLabels for continuous styles. When it is non-null, item labels come from
     * group-name generators instead of the plain XY generators.
     */
    private GroupNameValuesContainer groupNameValues;

    /**
     * Built once from the chart. It supplies the locale, and it is pushed into each ChartFormat
     * before that format is used as a NumberFormat or DateFormat.
     */
    private final FormatingProperties formatProperties;

    /**
     * When true, the configured value-axis range is skipped for 3D plots here, and the flag is
     * passed on to AxisStyler for category, XY and polar plots.
     */
    private boolean ignoreAxisRange;

    /**
     * True only when the chart orientation string equals "PlotOrientation.HORIZONTAL"; any other
     * string counts as vertical. It decides the item label positions, and it is passed to
     * AxisStyler for XY plots.
     */
    private boolean isHorizontal;

    /**
     * Creates a plot styler settings from the base plot settings.
     * 
     * @param plot the plot settings
     * @param chart the base chart
     * @param chartContext the color map of the chart, can be null
     * @param groupNameValues the container of values collected for groups whenever they are needed for plot labels 
     * @param ignoreAxisRange true if the configured axis range should be ignored
     */
    public PlotStyler( AbstractPlot plot, Chart2 chart, ChartColorMap chartContext, GroupNameValuesContainer groupNameValues, boolean ignoreAxisRange )
    {
        // The chart is checked before the plot, so when both are null the exception names 'chart'.
        if( chart == null )
        {
            throw new IllegalArgumentException( "Parameter 'chart' is null" );
        }

        if( plot == null )
        {
            throw new IllegalArgumentException( "Parameter 'plot' is null" );
        }

        // chartContext and groupNameValues are stored without checks. Both may be null, and each
        // place that reads them handles null.
        this.plotSettings = plot;
        this.chartContext = chartContext;
        this.groupNameValues = groupNameValues;
        this.ignoreAxisRange = ignoreAxisRange;
        // A plain string comparison, so the orientation must match this exact text to be treated
        // as horizontal.
        isHorizontal = chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" );

        // Computed once here and reused by every later call to applyStyle and applyColors on this
        // styler.
        formatProperties = ChartUtils.createFormatingProperties( chart );
    }

    /**
     * @param plot s CategoryPlot
     * @param resources the chart builder
     */
    private void styleCategoryPlot( CategoryPlot plot, ReportChartBuilder resources )
    {
        // With auto-populate on, the renderer takes the outline paint, outline stroke, shape and
        // stroke for each series from the plot's drawing supplier (installed by applyColors)
        // instead of using a single base value.
        CategoryItemRenderer renderer = plot.getRenderer();
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer r = (AbstractRenderer)renderer;
            r.setAutoPopulateSeriesOutlinePaint( true );
            r.setAutoPopulateSeriesOutlineStroke( true );
            r.setAutoPopulateSeriesShape( true );
            r.setAutoPopulateSeriesStroke( true );
        }

        // style is cast to BarStyle further down when the settings are a BarPlot.
        ChartStyle style = plotSettings.getStyle();

        // Builds legend labels either per series or per category, following isColorBySeries. Only
        // the bar and Gantt branches below install it.
        ChartCategorySeriesLabelGenerator chartCategorySeriesLabelGenerator = new ChartCategorySeriesLabelGenerator();
        chartCategorySeriesLabelGenerator.setGenerateBySeries( plotSettings.isColorBySeries() );
        // false means a vertical gradient. It becomes true only for GradientHorizontal, and it
        // stays false when no gradient is set; in that case no gradient painter is installed.
        boolean gradientOrientation = false;
        if( plotSettings.getGradientSetting() != null )
        {
            gradientOrientation = plotSettings.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }

        // The renderer is matched in this order: bar, line-and-shape, area, Gantt. Only the first
        // matching branch runs.
        if( renderer instanceof BarRenderer )
        {
            BarRenderer r = (BarRenderer)renderer;
            r.setDrawBarOutline( plotSettings.isDrawOutline() );
            r.setLegendItemLabelGenerator( chartCategorySeriesLabelGenerator );
            if( plotSettings.getGradientSetting() != null )
            {
                // 3D bar renderers need the 3D gradient painter. Every other bar renderer gets the
                // flat gradient painter.
                if( renderer instanceof BarRenderer3D )
                {
                    r.setBarPainter( new GradientBarPainter3D( gradientOrientation ) );
                }
                else
                {
                    r.setBarPainter( new SimpleGradientBarPainter( gradientOrientation ) );
                }
            }

            // Stock and Gantt renderers stop after the outline, legend generator and painter, so
            // the BarPlot cast below is never reached for them.
            if( renderer instanceof StockChartRenderer || renderer instanceof GanttRenderer )
            {
                // no other changes in base class
            }
            else
            {
                BarPlot settings = (BarPlot)plotSettings;

                // Margin and width are copied straight from the BarPlot settings, in whatever
                // units those getters use.
                r.setItemMargin( settings.getBarMarginPercent() );
                r.setMaximumBarWidth( settings.getBarWidth() );

                // Percent bars skip both the base-in-range rule and the totals labels.
                if( !( (BarStyle)style ).isPercentBar() )
                {
                    // Casts the data axis to ContinuousNumberAxis. The base is included in the
                    // range only when the scale is not automatic: an automatic scale gives false,
                    // a manual scale gives true.
                    r.setIncludeBaseInRange( !( (ContinuousNumberAxis)settings.getDataAxis() ).isAutomaticScale() );

                    // Totals are drawn only when show-total is on and cumulative values are off.
                    if( settings.isShowTotal() && !settings.isShowCumulativeValues() )
                    {
                        // ignore Total if Percent format is set
                        if( !ChartUtils.isPercentFormat( plotSettings.getItemLabelFormat() ) )
                        {
                            // Starts from the locale's number format. It is replaced by the
                            // configured label format only when that format is a NumberFormat, and
                            // only after the shared format properties have been pushed into it.
                            NumberFormat numberFormat = NumberFormat.getInstance( formatProperties.getLocale() );
                            if( plotSettings.getItemLabelFormat() instanceof NumberFormat )
                            {
                                ChartFormat nf = plotSettings.getItemLabelFormat();
                                nf.setFormatingProperties( formatProperties );
                                numberFormat = (NumberFormat)nf;
                            }
                            // The "{2}" pattern selects only the value part of a category item
                            // label, so each total shows just the formatted number.
                            CategoryItemLabelGenerator labelGenerator = FormattedLabelGenerator.getInstance( "{2}", numberFormat );

                            // Only the two stacked bar renderer types accept a totals generator.
                            // Plain bar renderers are left without totals.
                            if( renderer instanceof StackedBarRenderer )
                            {
                                ( (StackedBarRenderer)renderer ).setTotalsGenerator( labelGenerator );
                            }

                            if( renderer instanceof StackedBarRenderer3D )
                            {
                                ( (StackedBarRenderer3D)renderer ).setTotalsGenerator( labelGenerator );
                            }
                        }

                    }
                }
            }
        }
        else if( renderer instanceof LineAndShapeRenderer )
        {
            // Null values are bridged when connected lines are requested, out-of-scale points
            // follow the draw-out-of-scale setting, and the outline flag switches the lines
            // themselves on or off.
            LineAndShapeRenderer r = (LineAndShapeRenderer)plot.getRenderer();
            LinePlot settings = (LinePlot)plotSettings;
            r.setLinesIcludeNull( settings.isDrawConnectedLines() );
            r.setDrawOutOfRange( settings.getDrawOutOfScale().getValue() );
            r.setBaseLinesVisible( plotSettings.isDrawOutline() );
        }
        else if( renderer instanceof AreaRenderer )
        {
            // The outline flag applies to every area renderer. The gradient painter is installed
            // only on the stacked 2D and stacked 3D area renderers; other area renderers keep
            // their default painter.
            AreaRenderer r = (AreaRenderer)renderer;
            r.setOutline( plotSettings.isDrawOutline() );

            if( plotSettings.getGradientSetting() != null )
            {
                if( renderer instanceof StackedAreaRenderer2D )
                {
                    ( (StackedAreaRenderer2D)renderer ).setPainter( new GradientAreaPainter( gradientOrientation ) );
                }

                if( renderer instanceof StackedAreaRenderer3D )
                {
                    ( (StackedAreaRenderer3D)renderer ).setPainter( new GradientAreaPainter( gradientOrientation ) );
                }
            }
        }
        else if( renderer instanceof GanttRenderer )
        {
            // Gantt renderers reaching this branch only receive the legend label generator.
            GanttRenderer r = (GanttRenderer)renderer;
            r.setLegendItemLabelGenerator( chartCategorySeriesLabelGenerator );
        }

        // render label settings
        setCategoryLabels( plot );

        // render axis settings
        AxisStyler.configureCategoryPlot( plot, plotSettings, formatProperties, resources, ignoreAxisRange );

    }

    /**
     * @param plot s MultiplePiePlot
     * @param resources the chart builder
     */
    private void styleMultiplePiePlot( MultiplePiePlot plot, ReportChartBuilder resources )
    {
        // The inner pie chart's plot goes through the full applyStyle path, so it gets the base
        // style and the pie styling before the inner chart's title is set below.
        applyStyle( plot.getPieChart().getPlot(), resources );

        // Each sub-pie title uses the item label font and color, so the titles match the section
        // labels.
        TextTitle title = plot.getPieChart().getTitle();
        PiePlot settings = (PiePlot)plotSettings;
        title.setFont( settings.getItemLabelFont() );
        title.setPaint( ColorUtils.toJavaColor( settings.getItemLabelColor() ) );

        // Only an InetPiePlot accepts a custom pie painter, so the gradient is skipped for any
        // other inner plot class.
        Plot actualPlot = plot.getPieChart().getPlot();
        if( plotSettings.getGradientSetting() != null && actualPlot instanceof InetPiePlot )
        {
            ( (InetPiePlot)actualPlot ).setPiePainter( new GradientPiePainter() );
        }

    }

    /**
     * @param plot s PiePlot
     */
    private void stylePiePlot( org.jfree.chart.plot.PiePlot plot )
    {
        // The configured size is kept when type 0 is swapped for type 2, so a scaled default shape
        // stays scaled in the legend.
        ItemShape itemShape = plotSettings.getItemShape();
        Shape shape = null;
        // the default shape is shown as square in the pie legend
        if( itemShape.getShapeType() == 0 )
        {
            shape = new ItemShape( 2, itemShape.getShapeSize() ).createShape();
        }
        else
        {
            shape = itemShape.createShape();
        }

        plot.setLegendItemShape( shape );

        // Section outlines are visible only when the plot-wide outline flag is set.
        plot.setSectionOutlinesVisible( plotSettings.isDrawOutline() );

        PiePlot settings = (PiePlot)plotSettings;
        // Ring plots take separator color and stroke from the outline settings. The section depth
        // setting is a percentage and is converted to a fraction, for example 40 becomes 0.4.
        if( plot instanceof InetRingPlot )
        {
            InetRingPlot ringPlot = (InetRingPlot)plot;
            ringPlot.setSeparatorsVisible( false ); // always false
            ringPlot.setSeparatorPaint( ColorUtils.toJavaColor( plotSettings.getOutlineColor() ) );
            Stroke outlineStroke = ChartUtils.createStroke( plotSettings.getOutlineStyle(), plotSettings.getOutlineWidth() );
            ringPlot.setSeparatorStroke( outlineStroke );
            ringPlot.setSectionDepth( settings.getSectionDepth() / 100.0 );
        }

        // Expand percent per sector
        int[] ex = settings.getSectionIndexes();
        // When the dataset is null, no section is exploded.
        PieDataset dataset = plot.getDataset();
        if( dataset != null )
        {
            // Every valid index gets the same expand percent. An index outside 0 to itemCount-1 is
            // skipped, so with 3 items and indexes {0, 5, -1} only item 0 is exploded.
            for( int i = 0; i < ex.length; i++ )
            {
                if( ex[i] >= 0 && ex[i] < dataset.getItemCount() )
                {
                    plot.setExplodePercent( dataset.getKey( ex[i] ), settings.getExpandPercent() );
                }
            }
        }

        // Both flags come from the single ignore-zero setting, so turning it on hides both null
        // and zero sections.
        plot.setIgnoreNullValues( settings.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( settings.isIgnoreZeroValues() );

        // label settings
        plot.setStartAngle( settings.getRotationAngle() );
        // The gap is passed through unchanged from the settings.
        plot.setLabelGap( settings.getItemLabelGap() );
        Color backColor = ColorUtils.toJavaColor( settings.getItemLabelBackColor() );
        plot.setLabelBackgroundPaint( backColor );
        // When the label background resolves to null, the shadow paint is cleared as well, so no
        // shadow appears behind a transparent label box.
        if( backColor == null )
        {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( settings.getItemLabelFont() );
        plot.setLabelPaint( ColorUtils.toJavaColor( settings.getItemLabelColor() ) );

        // These three values are read in every case but are used only when the label outline is
        // drawn.
        Color outlineColor = ColorUtils.toJavaColor( settings.getItemLabelOutlineColor() );
        int lineStyle = settings.getItemLabelOutlineStyle();
        int lineWidth = settings.getItemLabelOutlineWidth();

        // Turning the outline off also hides the link lines from labels to sections. Turning it on
        // gives the links and the label box one shared color and stroke.
        if( !settings.isDrawItemLabelOutline() )
        {
            // no Outline visible
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );

        }
        else
        {
            Stroke stroke = ChartUtils.createStroke( lineStyle, lineWidth );
            plot.setLabelLinkPaint( outlineColor );
            plot.setLabelLinkStroke( stroke );
            plot.setLabelOutlinePaint( outlineColor );
            plot.setLabelOutlineStroke( stroke );
        }

        // The legend layout applies itself to the plot using the locale, and the label generator
        // is built for the same locale.
        settings.getLegendLayout().apply( plot, settings, formatProperties.getLocale() );
        plot.setLabelGenerator( settings.createLabelGenerator( formatProperties.getLocale() ) );

        // A doughnut plot is reached only through the InetPiePlot check, and it gets both the pie
        // painter and a doughnut painter.
        if( plotSettings.getGradientSetting() != null && plot instanceof InetPiePlot )
        {
            ( (InetPiePlot)plot ).setPiePainter( new GradientPiePainter() );
            if( plot instanceof InetDoughnutPlot )
            {
                ( (InetDoughnutPlot)plot ).setDoughnutPainter( new GradientDoughnutPainter() );
            }
        }
    }

    /**
     * @param plot s Plot3D
     */
    private void style3DPlot( Plot3D plot )
    {
        // The base background set by applyBaseStyle is cleared here. The floor uses the plot's
        // back color instead, and the walls use the wall back color.
        plot.setBackgroundPaint( null );
        Chart3DPlot settings = (Chart3DPlot)plotSettings;
        plot.setWallPaint( ColorUtils.toJavaColor( settings.getWallBackColor() ) );
        plot.setFloorPaint( ColorUtils.toJavaColor( settings.getBackColor() ) );
        plot.setViewParams( settings.getViewParams() );
        // The flag is inverted: rows are colored whenever the chart does not color by series.
        plot.setColorByRows( !plotSettings.isColorBySeries() );
        plot.setDrawOutline( plotSettings.isDrawOutline() );

        // The value and label visibility flags control the summary values shown in the 3D plot.
        plot.setSummaryValuesVisible( settings.isShowValue() );
        plot.setSummaryValuesLabelsVisible( settings.isShowLabel() );

        plot.setSummaryValuesFont( settings.getItemLabelFont() );
        plot.setSummaryValuesPaint( ColorUtils.toJavaColor( settings.getItemLabelColor() ) );
        // The locale number format is replaced by the configured label format only if that format
        // is a NumberFormat.
        NumberFormat numberFormat = NumberFormat.getNumberInstance( formatProperties.getLocale() );
        if( settings.getItemLabelFormat() instanceof NumberFormat )
        {
            ChartFormat nf = settings.getItemLabelFormat();
            nf.setFormatingProperties( formatProperties );
            numberFormat = (NumberFormat)nf;
        }
        plot.setSummaryValuesFormatter( numberFormat );

        // The category axis settings go to COLUMN_AXIS, the series axis settings to ROW_AXIS, and
        // the data axis settings to both SUMMARY_AXIS and SECOND_SUMMARY_AXIS, each following the
        // same pattern.
        BaseAxis categoryAxis = settings.getCategoryAxis();
        ChartTitle title = categoryAxis.getTitle();
        Font font = title.getFont();
        java.awt.Color color = ColorUtils.toJavaColor( title.getColor() );
        plot.getAxis( Axis3DType.COLUMN_AXIS ).setTitleFont( font );
        plot.getAxis( Axis3DType.COLUMN_AXIS ).setTitleColor( color );

        plot.getAxis( Axis3DType.COLUMN_AXIS ).setTickLabelFont( categoryAxis.getTickLabelFont() );
        plot.getAxis( Axis3DType.COLUMN_AXIS ).setTickLabelColor( ColorUtils.toJavaColor( categoryAxis.getTickLabelColor() ) );

        if( plot.getDataset() != null )
        { // dataset could be null if data is empty
            plot.setColumnInverted( categoryAxis.isInverseOrder() );
        }
        // The axis line paint is set even when the axis is hidden.
        plot.setColumnAxisPaint( ColorUtils.toJavaColor( categoryAxis.getAxisLineColor() ) );
        // An axis is hidden only when its position is NONE.
        boolean axisVisible = !categoryAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3DType.COLUMN_AXIS ).setVisible( axisVisible );

        // The series axis is handled the same way as the category axis, but on the row axis.
        BaseAxis seriesAxis = settings.getSeriesAxis();
        ChartTitle titleSeriesAxis = seriesAxis.getTitle();
        Font fontSeriesAxis = titleSeriesAxis.getFont();
        java.awt.Color colorSeriesAxis = ColorUtils.toJavaColor( titleSeriesAxis.getColor() );
        plot.getAxis( Axis3DType.ROW_AXIS ).setTitleFont( fontSeriesAxis );
        plot.getAxis( Axis3DType.ROW_AXIS ).setTitleColor( colorSeriesAxis );

        plot.getAxis( Axis3DType.ROW_AXIS ).setTickLabelFont( seriesAxis.getTickLabelFont() );
        plot.getAxis( Axis3DType.ROW_AXIS ).setTickLabelColor( ColorUtils.toJavaColor( seriesAxis.getTickLabelColor() ) );

        if( plot.getDataset() != null )
        { // dataset could be null if data is empty
            plot.setRowInverted( seriesAxis.isInverseOrder() );
        }
        plot.setRowAxisPaint( ColorUtils.toJavaColor( seriesAxis.getAxisLineColor() ) );
        boolean axisVisibleSeriesAxis = !seriesAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3DType.ROW_AXIS ).setVisible( axisVisibleSeriesAxis );

        // Both summary axes share one title font, title color, tick font, tick color and
        // visibility, all read from the single data axis.
        DiscreteNumberAxis valueAxis = settings.getDataAxis();
        ChartTitle titleValueAxis = valueAxis.getTitle();
        Font fontValueAxis = titleValueAxis.getFont();
        java.awt.Color colorValueAxis = ColorUtils.toJavaColor( titleValueAxis.getColor() );
        plot.getAxis( Axis3DType.SUMMARY_AXIS ).setTitleFont( fontValueAxis );
        plot.getAxis( Axis3DType.SUMMARY_AXIS ).setTitleColor( colorValueAxis );
        plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ).setTitleFont( fontValueAxis );
        plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ).setTitleColor( colorValueAxis );

        plot.getAxis( Axis3DType.SUMMARY_AXIS ).setTickLabelFont( valueAxis.getTickLabelFont() );
        plot.getAxis( Axis3DType.SUMMARY_AXIS ).setTickLabelColor( ColorUtils.toJavaColor( valueAxis.getTickLabelColor() ) );
        plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ).setTickLabelFont( valueAxis.getTickLabelFont() );
        plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ).setTickLabelColor( ColorUtils.toJavaColor( valueAxis.getTickLabelColor() ) );

        // Unlike the row and column inversion, value inversion and gridlines are set without
        // checking for a dataset.
        plot.setInverted( valueAxis.isInverseOrder() );
        plot.setGridLinesVisible( valueAxis.isGridlinesVisible() );
        plot.setGridLinesPaint( ColorUtils.toJavaColor( valueAxis.getGridlineColor() ) );
        plot.setSummaryAxisPaint( ColorUtils.toJavaColor( valueAxis.getAxisLineColor() ) );
        boolean axisVisibleValueAxis = !valueAxis.getAxisPosition().equals( AxisPosition.NONE );
        plot.getAxis( Axis3DType.SUMMARY_AXIS ).setVisible( axisVisibleValueAxis );
        plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ).setVisible( axisVisibleValueAxis );

        if( !ignoreAxisRange )
        {
            // set the custom range only if the axis range is not ignored
            NumberRange r = valueAxis.getRange();
            // A custom range needs auto range off and both bounds present. A half-filled range,
            // for example lower 0 with upper null, leaves the plot's own range unchanged.
            if( !r.isAutoRange() && r.getLowerBound() != null && r.getUpperBound() != null )
            {
                plot.setRange( new Range( r.getLowerBound(), r.getUpperBound() ) );
            }
        }

        // A number tick format turns off automatic axis formatting and is shared by both summary
        // axes. Any other format, or none, keeps automatic formatting.
        ChartFormat chartFormat = valueAxis.getTickLabelFormat();
        if( chartFormat instanceof NumberFormat )
        {
            chartFormat.setFormatingProperties( formatProperties );
            plot.setAutoSummaryAxisFormatting( false );
            ( (ValueAxis3D)plot.getAxis( Axis3DType.SUMMARY_AXIS ) ).setNumberFormat( (NumberFormat)chartFormat );
            ( (ValueAxis3D)plot.getAxis( Axis3DType.SECOND_SUMMARY_AXIS ) ).setNumberFormat( (NumberFormat)chartFormat );
        }
        else
        {
            plot.setAutoSummaryAxisFormatting( true );
        }

        // Each value may come from a formula or fall back to the stored value. A null result
        // passes null on to the plot. A non-integral result is truncated by intValue, so 4.7
        // becomes 4 divisions.
        Number number = (Number)FormatPropertyEvaluator.evalObjectProperty( valueAxis.getNumberOfDivisionsFormula(), valueAxis.getNumberOfDivisions(), null );
        Integer numberOfDivisions = number == null ? null : Integer.valueOf( number.intValue() );
        plot.setDivisionsCount( numberOfDivisions );

        // The step width keeps its fractional part because it is converted with doubleValue.
        number = (Number)FormatPropertyEvaluator.evalObjectProperty( valueAxis.getStepWidthFormula(), valueAxis.getStepWidth(), null );
        Double stepWidth = number == null ? null : Double.valueOf( number.doubleValue() );
        plot.setStepWidth( stepWidth );

    }

    /**
     * Configures the polar axes through AxisStyler first, then turns on the same auto-populate
     * flags used for category and XY renderers.
     */
    private void stylePolarPlot( InetPolarPlot plot )
    {
        AxisStyler.configurePolarPlot( plot, plotSettings, formatProperties.getLocale(), ignoreAxisRange );

        if( plot.getRenderer() instanceof AbstractRenderer )
        {
            AbstractRenderer renderer = (AbstractRenderer)plot.getRenderer();
            renderer.setAutoPopulateSeriesOutlinePaint( true );
            renderer.setAutoPopulateSeriesOutlineStroke( true );
            renderer.setAutoPopulateSeriesShape( true );
            renderer.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Styles an XY plot. The renderer settings depend on its class, and then labels and axes are
     * configured, with the axis step receiving the horizontal flag.
     */
    private void styleXYPlot( org.jfree.chart.plot.XYPlot plot, ReportChartBuilder resources )
    {
        // Read once and reused by every renderer branch below.
        boolean drawOutline = plotSettings.isDrawOutline();
        XYItemRenderer renderer = plot.getRenderer();
        // false means a vertical gradient, and it is only used when a gradient setting exists.
        boolean gradientOrientation = false;
        if( plotSettings.getGradientSetting() != null )
        {
            gradientOrientation = plotSettings.getGradientSetting().equals( AbstractPlot.GradientSetting.GradientHorizontal );
        }

        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer r = (AbstractRenderer)renderer;
            r.setAutoPopulateSeriesOutlinePaint( true );
            r.setAutoPopulateSeriesOutlineStroke( true );
            r.setAutoPopulateSeriesShape( true );
            r.setAutoPopulateSeriesStroke( true );
        }

        // Only the first matching class is configured, tested in this order: bubble,
        // line-and-shape, XY bar, stacked XY area.
        if( renderer instanceof BubbleItemRenderer )
        {
            BubbleItemRenderer r = (BubbleItemRenderer)renderer;
            r.setDrawOutlines( drawOutline );
        }
        else if( renderer instanceof XYLineAndShapeRenderer )
        {
            XYLineAndShapeRenderer r = (XYLineAndShapeRenderer)renderer;
            // Line renderers are configured only when the settings are a ContinuousLinePlot;
            // otherwise the renderer keeps its defaults.
            if( plotSettings instanceof ContinuousLinePlot )
            {
                ContinuousLinePlot settings = (ContinuousLinePlot)plotSettings;
                r.setLinesIcludeNull( settings.isDrawConnectedLines() );
                r.setDrawOutOfRange( settings.getDrawOutOfScale().getValue() );

                r.setDrawOutlines( drawOutline );
                // For any non-default shape, shapes are shown and filled, and line visibility
                // follows the outline flag. The default shape leaves shape and line visibility as
                // the renderer already has them.
                if( plotSettings.getItemShape().getShapeType() != 0 )
                {
                    r.setBaseLinesVisible( plotSettings.isDrawOutline() );
                    r.setBaseShapesVisible( true );
                    r.setBaseShapesFilled( true );
                }
            }
        }
        else if( renderer instanceof XYBarRenderer )
        {
            // XY bars get the outline flag, and they get a flat gradient painter when a gradient
            // is set.
            XYBarRenderer r = (XYBarRenderer)renderer;
            r.setDrawBarOutline( drawOutline );

            if( plotSettings.getGradientSetting() != null )
            {
                r.setBarPainter( new SimpleGradientXYBarPainter( gradientOrientation ) );
            }
        }

        else if( renderer instanceof StackedXYAreaRenderer2D )
        {
            // Stacked XY areas get the outline flag, and they get the same gradient area painter
            // used for category areas.
            StackedXYAreaRenderer2D r = (StackedXYAreaRenderer2D)renderer;
            r.setOutline( drawOutline );

            if( plotSettings.getGradientSetting() != null )
            {
                r.setPainter( new GradientAreaPainter( gradientOrientation ) );
            }
        }

        // render label settings
        setXYLabels( plot );

        // render axis settings
        AxisStyler.configureXYPlot( plot, plotSettings, formatProperties, resources, ignoreAxisRange, isHorizontal );

    }

    /**
     * Apply the style to the plot.
     * 
     * @param plot the plot
     * @param resources the chart builder
     */
    public void applyStyle( Plot plot, ReportChartBuilder resources )
    {
        // The base style runs first so the per-type methods can override it. style3DPlot, for
        // example, clears the background set here.
        applyBaseStyle( plot, plotSettings );
        // Dispatch order is category, pie, multiple pie, 3D, polar, then XY. A plot that matches
        // none of these receives only the base style and the marker step.
        if( plot instanceof CategoryPlot )
        {
            styleCategoryPlot( (CategoryPlot)plot, resources );
        }
        else if( plot instanceof org.jfree.chart.plot.PiePlot )
        {
            stylePiePlot( (org.jfree.chart.plot.PiePlot)plot );
        }
        else if( plot instanceof MultiplePiePlot )
        {
            styleMultiplePiePlot( (MultiplePiePlot)plot, resources );
        }
        else if( plot instanceof Plot3D )
        {
            style3DPlot( (Plot3D)plot );
        }
        else if( plot instanceof InetPolarPlot )
        {
            stylePolarPlot( (InetPolarPlot)plot );
        }
        else if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            styleXYPlot( (org.jfree.chart.plot.XYPlot)plot, resources );
        }

        // make the background range markers opaque
        if( plot instanceof CategoryPlot )
        {
            // Only markers in the background layer are changed, and a null collection is skipped.
            Collection<?> l = ( (CategoryPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( l != null )
            {
                ChartUtils.opaqueMarkers( l );
            }
        }
        if( plot instanceof org.jfree.chart.plot.XYPlot )
        {
            Collection<?> l = ( (org.jfree.chart.plot.XYPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( l != null )
            {
                ChartUtils.opaqueMarkers( l );
            }
        }
    }

    /**
     * Apply the base style to the plot.
     * 
     * @param plot the plot
     * @param basePlot the basic data for a plot in a chart, see {@link AbstractPlot}
     */
    private static void applyBaseStyle( Plot plot, AbstractPlot basePlot )
    {
        // The no-data text is looked up under the "NoDataAvailable" key in the chart message
        // resources.
        plot.setNoDataMessage( EngineUtils.CHART_MSG.getMsg( "NoDataAvailable" ) );
        // Alpha and background color are copied directly from the base settings.
        plot.setForegroundAlpha( basePlot.getForegroundAlpha() );
        plot.setBackgroundPaint( ColorUtils.toJavaColor( basePlot.getBackColor() ) );
    }

    /**
     * Apply the colors to the plot.
     * @param plot a plot
     * @param dummy true if the series colors should not be fixed
     */
    public void applyColors( Plot plot, boolean dummy )
    {
        // A new supplier is built on every call. For a MultiplePiePlot, the inner pie plot is
        // colored first by a recursive call that builds its own supplier, and then the outer plot
        // gets this one.
        InetDrawingSupplier drawingSupplier = createDrawingSupplier( plotSettings, chartContext );
        if( plot instanceof MultiplePiePlot )
        {
            MultiplePiePlot mp = (MultiplePiePlot)plot;
            applyColors( mp.getPieChart().getPlot(), dummy );
        }
        plot.setDrawingSupplier( drawingSupplier );
        // Runs after the supplier is installed, so the legend items read back from a category plot
        // are built with the new supplier's paints and shapes.
        applyFixedLegend( plot, plotSettings );
        // A dummy pass leaves the series paints to be assigned lazily while drawing.
        if( !dummy )
        {
            if( plot instanceof org.jfree.chart.plot.XYPlot )
            {
                org.jfree.chart.plot.XYPlot xyPlot = (org.jfree.chart.plot.XYPlot)plot;
                // Paints are fixed only when coloring by series and the renderer is an
                // AbstractRenderer.
                if( xyPlot.getRenderer() instanceof AbstractRenderer && plotSettings.isColorBySeries() )
                {
                    // ensure all colors by series fixed for later rendering
                    AbstractRenderer renderer = (AbstractRenderer)xyPlot.getRenderer();
                    XYDataset dataset = xyPlot.getDataset();
                    if( dataset != null )
                    {
                        // Each lookup takes the next supplier paint and stores it for that series.
                        // Doing this in index order gives series 0 to n-1 the first n colors of
                        // the sequence, regardless of drawing order.
                        for( int i = 0; i < dataset.getSeriesCount(); i++ )
                        {
                            renderer.lookupSeriesPaint( i );
                        }
                    }
                }
            }
            else if( plot instanceof InetPolarPlot && ( (InetPolarPlot)plot ).getRenderer() instanceof AbstractRenderer
                && plotSettings.isColorBySeries() )
            {
                // ensure all colors by series fixed for later rendering
                AbstractRenderer renderer = (AbstractRenderer)( (InetPolarPlot)plot ).getRenderer();
                XYDataset dataset = ( (InetPolarPlot)plot ).getDataset();
                if( dataset != null )
                {
                    // Same fixing loop as for XY plots, applied to the polar plot's dataset.
                    for( int i = 0; i < dataset.getSeriesCount(); i++ )
                    {
                        renderer.lookupSeriesPaint( i );
                    }
                }
            }
        }
    }

    /**
     * Create the {@link InetDrawingSupplier}. It covers the gradient settings.
     * 
     * @param basePlot the basic data for a plot in a chart, see {@link AbstractPlot}
     * @param chartContext the color map of the chart, can be null
     * @return the {@link InetDrawingSupplier}
     */
    private static InetDrawingSupplier createDrawingSupplier( AbstractPlot basePlot, ChartColorMap chartContext )
    {
        // Builds a supplier from the color map, color sequence, item shape, outline color and
        // outline stroke, and the shape scale.
        InetDrawingSupplier drawingSupplier = new InetDrawingSupplier();
        drawingSupplier.setColorMap( chartContext );
        // With a gradient, the sequence (or the default sequence when none is set) is expanded
        // into brighter and darker pairs, and the gradient setting is copied into the color map
        // when one exists. Without a gradient, the sequence is passed on as it is, which may be
        // null.
        if( basePlot.getGradientSetting() != null )
        {
            // prepare the gradient colors
            Color[] c = basePlot.getColorSequence();
            if( c == null )
            {
                c = AbstractPlot.DEFAULT_COLOR_SEQUENCE;
            }
            drawingSupplier.setColorSequence( ChartColor.makeBrighterDarkerGradient( c ) );

            if( chartContext != null )
            {
                chartContext.setGradientSetting( basePlot.getGradientSetting() );
            }
        }
        else
        {
            drawingSupplier.setColorSequence( basePlot.getColorSequence() );
        }
        ItemShape itemShape = basePlot.getItemShape();
        // Polar and bubble charts replace the default shape type 0 with type 2 at the same size.
        // Every other case uses the configured shape.
        if( isPolarOrBubble( basePlot.getStyle() ) && itemShape.getShapeType() == 0 )
        {
            drawingSupplier.setItemShape( new ItemShape( 2, itemShape.getShapeSize() ).createShape() );
        }
        else
        {
            drawingSupplier.setItemShape( itemShape.createShape() );
        }
        drawingSupplier.setOutlineColor( ColorUtils.toJavaColor( basePlot.getOutlineColor() ) );

        // Outline style
        if( basePlot.isDrawOutline() && basePlot.getOutlineStyle() != 0 )
        {
            Stroke stroke = ChartUtils.createStroke( basePlot.getOutlineStyle(), basePlot.getOutlineWidth() );
            drawingSupplier.setOutlineStroke( stroke );
            drawingSupplier.setStroke( stroke );
        }

        // Only the default shape type carries its size as a scale. For example, a size of 1.5
        // gives a scale of 1.5, and exactly 1.0 sets no scale.
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() != 1.0 )
        {
            drawingSupplier.setShapeScale( Double.valueOf( itemShape.getShapeSize() ) );
        }

        return drawingSupplier;
    }

    /**
     * Returns true for any PolarStyle and for XYStyle.BUBBLE. The style must be non-null because
     * equals is called on it.
     */
    private static final boolean isPolarOrBubble( ChartStyle style )
    {
        boolean retVal = false;
        if( style instanceof PolarStyle )
        {
            retVal = true;
        }
        if( style.equals( XYStyle.BUBBLE ) )
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Sets fixed legend items with the item shape of the plot settings for category plots.
     * 
     * @param plot a plot
     * @param basePlot the basic data for a plot in a chart
     */
    private static void applyFixedLegend( Plot plot, AbstractPlot basePlot )
    {
        ItemShape itemShape = basePlot.getItemShape();
        // nothing to do for the default shape without scaling
        if( itemShape.getShapeType() == 0 && itemShape.getShapeSize() == 1.0 )
        {
            return;
        }
        // Matches the shape swap in createDrawingSupplier, so legend shapes agree with the drawn
        // shapes for polar and bubble charts.
        if( isPolarOrBubble( basePlot.getStyle() ) )
        {
            if( basePlot.getItemShape().getShapeType() == 0 )
            {
                itemShape = new ItemShape( 2, basePlot.getItemShape().getShapeSize() );
            }
        }
        // Only category plots get fixed legend items. Other plot types return here with nothing
        // changed.
        if( plot instanceof CategoryPlot )
        {
            // categories
            LegendItemCollection fixedLegendItem = ( (CategoryPlot)plot ).getLegendItems();
            // When the plot returns no legend items, no fixed legend is set.
            if( fixedLegendItem != null )
            {
                // Once fixed items are set, the plot returns them instead of building new ones, so
                // these scaled shapes stay in the legend.
                fixedLegendItem = scaleLegendItems( fixedLegendItem, itemShape, basePlot.getStyle() );
                ( (CategoryPlot)plot ).setFixedLegendItems( fixedLegendItem );
            }
        }
    }

    /**
     * Scale the legend items with the specified shape.
     * 
     * @param legendItems the collection of legend items.
     * @param itemShape the shape used to scale (if required) and override the shape
     * @param style the final chart style, if it's a line chart the legend item shapes will not be scaled
     * @return the collection of legend items (never {@code null}).
     */
    private static LegendItemCollection scaleLegendItems( final LegendItemCollection legendItems, final ItemShape itemShape, ChartStyle style )
    {
        // Both arguments are checked before any item is touched.
        if( legendItems == null )
        {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null )
        {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }
        // A single shape instance is created and shared by every legend item.
        Shape newShape = itemShape.createShape();
        LegendItemCollection retVal = new LegendItemCollection();
        for( int i = 0; i < legendItems.getItemCount(); i++ )
        {
            LegendItem originalItem = legendItems.get( i );
            // A non-null shape replaces each item's shape. A null shape instead scales the
            // existing shape by the size about the origin, unless the style is a line style. With
            // size 2, for example, every coordinate of the shape is doubled.
            if( newShape != null )
            {
                // Items are changed in place and the same objects are added to the new collection,
                // so the input items carry the changes too.
                originalItem.setShape( newShape );
            }
            else if( !( style instanceof LineStyle ) ) // line is not scaled
            {
                // build transformed shape
                double shapeSize = itemShape.getShapeSize();
                AffineTransform transform = AffineTransform.getScaleInstance( shapeSize, shapeSize );
                Shape transformedShape = transform.createTransformedShape( originalItem.getShape() );

                originalItem.setShape( transformedShape );
            }

            // add modified item
            retVal.add( originalItem );
        }

        return retVal;
    }

    /**
     * Sets the item labels of the CategoryPlot.
     * 
     * @param plot CategoryPlot
     */
    private void setCategoryLabels( CategoryPlot plot )
    {
        // Label font and paint are set even when labels are hidden.
        CategoryItemRenderer renderer = plot.getRenderer();

        renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );

        // Labels become visible when either the label or the value is shown, and the generator is
        // built from the shared format properties.
        if( plotSettings.isShowLabel() || plotSettings.isShowValue() )
        {
            renderer.setBaseItemLabelsVisible( true );
            renderer.setBaseItemLabelGenerator( plotSettings.createCategoryItemLabelGenerator( formatProperties ) );

            if( renderer instanceof BarRenderer )
            {
                // These stay 0 when the settings are none of the Gantt, bar or stock types.
                int positionType = 0;
                int alignment = 0;
                int barStyleIndex = 0;
                boolean chartHorizontal = isHorizontal;
                // Gantt charts are always positioned as horizontal, whatever the chart
                // orientation.
                if( renderer instanceof GanttRenderer )
                {
                    chartHorizontal = true;

                    //GANTT         
                    int gantIndex = ItemLabelPositions.toBarStyleIndex( ( (GanttPlot)plotSettings ).getItemLabelPosition() );
                    positionType = gantIndex;

                    alignment = ( (GanttPlot)plotSettings ).getItemLabelAlignment();
                }
                else
                {
                    if( plotSettings instanceof BarPlot )
                    {
                        positionType = ItemLabelPositions.toBarStyleIndex( ( (BarPlot)plotSettings ).getItemLabelPosition() );
                        // BAR
                        alignment = ( (BarPlot)plotSettings ).getItemLabelAlignment();
                    }
                    else if( plotSettings instanceof StockPlot )
                    {
                        //STOCK 
                        int stockIndex = ItemLabelPositions.toBarStyleIndex( ( (StockPlot)plotSettings ).getItemLabelPosition() );
                        positionType = stockIndex;

                        alignment = ( (StockPlot)plotSettings ).getItemLabelAlignment();
                    }
                }

                BarRenderer barRenderer = (BarRenderer)renderer;

                // Alignment 1 uses rotated positions, 2 uses series positions, and 0 uses
                // style-dependent positions with fallbacks. Any other value leaves the renderer's
                // positions unchanged. A null position skips only its own setter.
                if( alignment == 1 )
                {
                    // positive values
                    ItemLabelPosition positiveItemLabelPosition = ItemLabelPositions.getRotatedLabelPosition( chartHorizontal, positionType, true );
                    if( positiveItemLabelPosition != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( positiveItemLabelPosition );
                    }

                    // negative values
                    ItemLabelPosition negativeItemLabelPosition = ItemLabelPositions.getRotatedLabelPosition( chartHorizontal, positionType, false );
                    if( negativeItemLabelPosition != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( negativeItemLabelPosition );
                    }
                }
                else if( alignment == 2 )
                {
                    ItemLabelPosition positiveItemLabelPosition = ItemLabelPositions.getSeriesLabelPosition( chartHorizontal, positionType, true );
                    if( positiveItemLabelPosition != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( positiveItemLabelPosition );
                    }

                    // negative values
                    ItemLabelPosition negativeItemLabelPosition = ItemLabelPositions.getSeriesLabelPosition( chartHorizontal, positionType, false );
                    if( negativeItemLabelPosition != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( negativeItemLabelPosition );
                    }

                }
                else if( alignment == 0 )
                {
                    // The bar style code is derived from the chart style and affects all four
                    // positions computed below.
                    barStyleIndex = ItemLabelPositions.getBarStyleCode( plotSettings.getStyle() );
                    // positive values
                    ItemLabelPosition positiveItemLabelPosition = ItemLabelPositions.getPositiveItemLabelPosition( chartHorizontal, positionType, barStyleIndex );
                    if( positiveItemLabelPosition != null )
                    {
                        barRenderer.setBasePositiveItemLabelPosition( positiveItemLabelPosition );
                    }

                    // negative values
                    ItemLabelPosition negativeItemLabelPosition = ItemLabelPositions.getCenteredItemLabelPosition( chartHorizontal, positionType, barStyleIndex );
                    if( negativeItemLabelPosition != null )
                    {
                        barRenderer.setBaseNegativeItemLabelPosition( negativeItemLabelPosition );
                    }

                    // fallback for positive values
                    ItemLabelPosition positiveItemLabelPosition2 = ItemLabelPositions.getNegativeItemLabelPosition( chartHorizontal, positionType, barStyleIndex );
                    if( positiveItemLabelPosition2 != null )
                    {
                        barRenderer.setPositiveItemLabelPositionFallback( positiveItemLabelPosition2 );
                    }

                    // fallback for negative values
                    ItemLabelPosition negativeItemLabelPosition2 = ItemLabelPositions.getStackedItemLabelPosition( chartHorizontal, positionType, barStyleIndex );
                    if( negativeItemLabelPosition2 != null )
                    {
                        barRenderer.setNegativeItemLabelPositionFallback( negativeItemLabelPosition2 );
                    }
                }
            }
            else if( plotSettings instanceof StandardPlot )
            {
                // Non-bar renderers with StandardPlot settings get only a positive label position,
                // set through an AbstractRenderer cast.
                ItemLabelPosition defaultItemLabelPosition = ItemLabelPositions.getDefaultLabelPosition( ItemLabelPositions.toBarStyleIndex( ( (StandardPlot)plotSettings ).getItemLabelPosition() ) );
                if( defaultItemLabelPosition != null )
                {
                    ( (AbstractRenderer)renderer ).setBasePositiveItemLabelPosition( defaultItemLabelPosition );
                }
            }
        }
        // The renderer is set back on the plot after all label settings are applied.
        plot.setRenderer( renderer );
    }

    /**
     * Sets the item labels of the XYPlot.
     * 
     * @param plot XYPlot
     */
    private void setXYLabels( org.jfree.chart.plot.XYPlot plot )
    {
        // When neither the label nor the value is shown, nothing here runs, including the font and
        // paint, unlike setCategoryLabels.
        if( plotSettings.isShowLabel() || plotSettings.isShowValue() )
        {
            XYItemRenderer renderer = plot.getRenderer();
            XYItemLabelGenerator generator = null;
            // Settings of the report XYPlot type build their own generator. Otherwise only
            // continuous styles get a generator assembled from a pattern.
            if( plotSettings instanceof com.inet.report.chart.plot.XYPlot )
            {
                generator = ( (com.inet.report.chart.plot.XYPlot)plotSettings ).createItemLabelGenerator( formatProperties.getLocale() );
                renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
                renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );
                if( generator != null )
                {
                    renderer.setBaseItemLabelsVisible( true );
                    renderer.setBaseItemLabelGenerator( generator );
                }

                // When the style is simple and the label format formula is non-empty, series 0
                // gets its own generator, which overrides the base one for that series only.
                boolean simpleCM = ChartUtils.isSimpleStyle( plotSettings.getStyle() );
                FormulaField labelFormatFormula = plotSettings.getItemLabelFormatFormula();
                if( simpleCM && labelFormatFormula != null && !labelFormatFormula.isEmpty() )
                {
                    // label generator for the first series
                    renderer.setSeriesItemLabelGenerator( 0, new XYItemLabelGenerator2() );
                }
            }
            else if( plotSettings.getStyle() instanceof ContinuousStyle )
            {
                XYItemLabelGenerator itemLabelGenerator = null;

                // Example patterns: label and value give "{1}  {2}" with two spaces, label only
                // gives "{1}", value only gives "{2}". In the standard XY generator, {1} is the x
                // value and {2} is the y value.
                StringBuilder labelPattern = new StringBuilder();

                if( plotSettings.isShowLabel() )
                {
                    labelPattern.append( "{1}" );
                    if( plotSettings.isShowValue() )
                    {
                        labelPattern.append( "  " );
                    }
                }

                if( plotSettings.isShowValue() )
                {
                    labelPattern.append( "{2}" );
                }

                // Create a NumberFormat (ChartFormat) for both NumberFormat or DateFormat case
                NumberFormat defaultNumberFormat = NumberFormat.getInstance( formatProperties.getLocale() );
                ChartFormat chartFormat = plotSettings.getItemLabelFormat();
                if( chartFormat instanceof NumberFormat )
                {
                    chartFormat.setFormatingProperties( formatProperties );
                    defaultNumberFormat = (NumberFormat)chartFormat;
                }

                // For number styles the same number format instance formats both x and y.
                if( ( (ContinuousStyle)plotSettings.getStyle() ).isNumber() )
                {
                    //XYPlot
                    if( labelPattern.length() > 0 )
                    {
                        // Four cases: group-name values present or absent, combined with the
                        // formula condition. Only GroupNameLabelGenerator receives the group-name
                        // values.
                        if( groupNameValues != null )
                        {
                            boolean simpleCM = ChartUtils.isSimpleStyle( plotSettings.getStyle() );
                            FormulaField labelFormatFormula = plotSettings.getItemLabelFormatFormula();
                            if( simpleCM && labelFormatFormula != null && !labelFormatFormula.isEmpty() )
                            {
                                itemLabelGenerator = new GroupNameItemLabelGenerator( labelPattern.toString(), defaultNumberFormat, defaultNumberFormat );
                            }
                            else
                            {
                                itemLabelGenerator = new GroupNameLabelGenerator( labelPattern.toString(), defaultNumberFormat, defaultNumberFormat );
                                ( (GroupNameLabelGenerator)itemLabelGenerator ).setGroupNameValues( groupNameValues );
                            }
                        }
                        else
                        {
                            boolean simpleCM = ChartUtils.isSimpleStyle( plotSettings.getStyle() );
                            FormulaField labelFormatFormula = plotSettings.getItemLabelFormatFormula();
                            if( simpleCM && labelFormatFormula != null && !labelFormatFormula.isEmpty() )
                            {
                                itemLabelGenerator = new XYItemLabelGenerator2( labelPattern.toString(), defaultNumberFormat, defaultNumberFormat );
                            }
                            else
                            {
                                itemLabelGenerator = new StandardXYItemLabelGenerator( labelPattern.toString(), defaultNumberFormat, defaultNumberFormat );
                            }
                        }
                    }
                }
                else
                { // default, XYPlot with DateFormat on X-Axis

                    // x values default to the locale's short date format, which is replaced by the
                    // configured format when that format is a DateFormat. In that case the y
                    // values keep the locale number format.
                    DateFormat defaultDateFormat = DateFormat.getDateInstance( DateFormat.SHORT, formatProperties.getLocale() );
                    if( chartFormat instanceof DateFormat )
                    {
                        chartFormat.setFormatingProperties( formatProperties );
                        defaultDateFormat = (DateFormat)chartFormat;
                    }

                    if( labelPattern.length() > 0 )
                    {
                        // The format properties are applied to the date format before it is given
                        // to any generator.
                        DateFormat dateFormat = ChartUtils.applyProperties( defaultDateFormat, formatProperties );
                        if( groupNameValues != null )
                        {
                            boolean simpleCM = ChartUtils.isSimpleStyle( plotSettings.getStyle() );
                            FormulaField labelFormatFormula = plotSettings.getItemLabelFormatFormula();
                            if( simpleCM && labelFormatFormula != null && !labelFormatFormula.isEmpty() )
                            {
                                itemLabelGenerator = new GroupNameItemLabelGenerator( labelPattern.toString(), dateFormat, defaultNumberFormat );
                            }
                            else
                            {
                                itemLabelGenerator = new GroupNameLabelGenerator( labelPattern.toString(), dateFormat, defaultNumberFormat );
                                ( (GroupNameLabelGenerator)itemLabelGenerator ).setGroupNameValues( groupNameValues );
                            }
                        }
                        else
                        {
                            boolean simpleCM = ChartUtils.isSimpleStyle( plotSettings.getStyle() );
                            FormulaField labelFormatFormula = plotSettings.getItemLabelFormatFormula();
                            if( simpleCM && labelFormatFormula != null && !labelFormatFormula.isEmpty() )
                            {
                                itemLabelGenerator = new XYItemLabelGenerator2( labelPattern.toString(), dateFormat, defaultNumberFormat );
                            }
                            else
                            {
                                itemLabelGenerator = new StandardXYItemLabelGenerator( labelPattern.toString(), dateFormat, defaultNumberFormat );
                            }
                        }
                    }
                }

                // Font and paint are set whether or not a generator was built.
                renderer.setBaseItemLabelFont( plotSettings.getItemLabelFont() );
                renderer.setBaseItemLabelPaint( ColorUtils.toJavaColor( plotSettings.getItemLabelColor() ) );
                if( itemLabelGenerator != null )
                {
                    renderer.setBaseItemLabelsVisible( true );
                    renderer.setBaseItemLabelGenerator( itemLabelGenerator );
                }
            }

            // Continuous bar plots use bar style index 0, and both positions are set without a
            // null check, unlike the category path.
            if( plotSettings instanceof ContinuousBarPlot )
            {
                int barStyleIndex = 0;
                // The position setting is converted to the same bar style index used for category
                // bars.
                int position = ItemLabelPositions.toBarStyleIndex( ( (ContinuousBarPlot)plotSettings ).getItemLabelPosition() );
                // positive values
                ItemLabelPosition positiveItemLabelPosition = ItemLabelPositions.getPositiveItemLabelPosition( isHorizontal, position, barStyleIndex );
                renderer.setBasePositiveItemLabelPosition( positiveItemLabelPosition );

                // negative values
                ItemLabelPosition negativeItemLabelPosition = ItemLabelPositions.getCenteredItemLabelPosition( isHorizontal, position, barStyleIndex );
                renderer.setBaseNegativeItemLabelPosition( negativeItemLabelPosition );
            }
            // The renderer is set back on the plot only when labels are shown.
            plot.setRenderer( renderer );
        }
    }
}
