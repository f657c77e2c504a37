/*
 * Turns the report's rows into a JFreeChart dataset for one chart plot, as a summary report whose
 * group and summary fields come from the chart's dataset definition. createDataset limits the
 * report's row source to the chart's row range. It then either copies matching summary results
 * from the report or sorts the rows and computes its own summaries. Finally it dispatches on the
 * dataset definition and plot style to one build method, then fills a colour map from a colour
 * formula or from group colours shared across charts. The field mode (0 plain, 1 every record, 2
 * column groups) steers every build method. Each build method walks the row source from position 0
 * and reads group change marks to find group boundaries. getColorMap and getGroupNameValues only
 * hold results after createDataset has run.
 */
package com.inet.report;

import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import com.inet.jfree.data.category.InetCategoryDataset;
import com.inet.jfree.data.category.StackedCategoryDataset;
import com.inet.jfree.data.category.StockCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import com.inet.jfree.data.time.HistogramTimeSeries;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeSeries;
import com.inet.jfree.data.time.TimeSeriesCollection;
import com.inet.jfree.data.general.DatasetItemLabels;
import org.jfree.data.time.TimeTableXYDataset;
import com.inet.jfree.data.time.Week;
import org.jfree.data.time.Year;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import com.inet.jfree.data.xy.InetSeriesDataset;
import com.inet.jfree.data.xy.PolarXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetFields;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.CategoryLabel;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.DateSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceRange;
import com.inet.report.rowsource.SummarySortKey;
import com.inet.report.rowsource.TextSortKey;
import com.inet.report.rowsource.WrappedValue;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryConstantResults;
import com.inet.report.summary.SummaryResults;
import com.inet.report.summary.SummaryRowValues;
import com.inet.report.summary.SummaryRun;
import com.inet.report.summary.SummaryValueArray;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *  AbstractSummaryReport, which builds the chart-data.
 *  ChartDataBuilder allows access to report fields.
 */
public class ChartDataBuilder extends AbstractSummaryReport
{
    /**
     * Chart that owns the dataset definition; it supplies the engine, the plot, the shared group
     * colour map, the header title and the formatting properties that the build methods read.
     */
    private final Chart2 chart;

    /**
     * Plot style taken in the constructor; buildDataset picks a builder by its type, and several
     * builders compare it with style constants such as stacked, percent or scatter styles to
     * choose the JFree dataset class.
     */
    private final ChartStyle style;

    /**
     * Chart-side dataset definition, not the JFree result; its class selects the builder in
     * buildDataset, and in every-record form it can supply a label field for category, polar and
     * pie charts.
     */
    private final BaseDataset dataset;

    /**
     * Copy of the plot's colour sequence or of the default sequence; it is only set when a colour
     * formula or shared group colours exist, which are the only cases in which prepareColors goes
     * on to read it.
     */
    private Color[] colorSequence;

    /**
     * Colour formula of the plot; prepareColors only evaluates it when it is not empty and has
     * value type 6, otherwise colouring falls back to shared group colours or is skipped.
     */
    private FormulaField colorFormula;

    /**
     * Only set for pie plots that also have colour settings; assignColorsPerRow then skips rows
     * whose first summary value is null or zero, so those rows get no colour entry.
     */
    private boolean ignoreZeroValues;

    /**
     * Stays null until prepareColors finds a usable colour formula or shared colour map, so
     * getColorMap returns null for charts without colour rules.
     */
    private ChartColorMap colorMap;

    /**
     * True when the plot's item label format formula is non-empty; the category, XY series and
     * table XY builders then evaluate that formula for every value they add.
     */
    private boolean hasItemLabels = false;

    /**
     * Maps series index and item index to the label of the outer group; created anew by the
     * numeric and time builders in column-group mode and left null by the other builders.
     */
    private GroupNameValuesContainer groupNameValues;

    // data mode: 0 = plain, 1 = every record, 2 = column groups
    private int mode;

    /**
     * True only when the plot asks for equal colours for equal groups and the chart sits in a
     * group header or footer; then colours are shared through the chart's group colour map.
     */
    private boolean sameColorsForSameGroups = false;

    /**
     * Static so it can run inside the super(...) argument list, before any instance field is set;
     * it reaches the renderer through dataset, chart and engine.
     */
    private static ReportRenderer<?> getEngineReport( AbstractPlot plot )
    {
        return plot.getDataset().getChart().getEngine().renderer;
    }

    /**
     * @param plot abstract plot
     */
    public ChartDataBuilder( AbstractPlot plot )
    {
        // The group and summary fields come from the chart's dataset definition, so getGroup and
        // getSums below refer to the chart's own fields, not to the report's.
        super( getEngineReport( plot ),
            DatasetFields.getGroupFields( plot.getDataset() ),
            DatasetFields.getSummaryFields( plot.getDataset() ) );

        style = plot.getStyle();
        dataset = plot.getDataset();
        chart = dataset.getChart();

        // Mode decides which calculation createDataset runs and which branch each build method
        // takes.
        mode = DatasetFields.getMode( dataset );

        // Colour state is only prepared when some colour rule exists; otherwise colorSequence
        // stays null and prepareColors returns before reading it.
        if( plot.getColorFormula() != null || chart.getSameGroupColors() != null )
        {
            if( plot.getColorSequence() != null )
            {
                // Cloned so this builder indexes its own array, not the plot's instance.
                colorSequence = plot.getColorSequence().clone();
            }
            else
            {
                colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE.clone();
            }

            colorFormula = plot.getColorFormula();
            // The zero-value skip only applies to pie plots; other plots leave ignoreZeroValues
            // false.
            if( plot instanceof PiePlot )
            {
                ignoreZeroValues = ( (PiePlot)plot ).isIgnoreZeroValues();
            }
        }

        // Shared colours need both the plot setting and a chart placed in a group header or
        // footer, as judged by DChartUtilities.
        sameColorsForSameGroups = plot.isSameColorsForSameGroups() && DChartUtilities.isInGroupHeaderFooter( chart );

        FormulaField itemLabelFormatFormula = plot.getItemLabelFormatFormula();

        // A null or empty format formula leaves item labels off, so the build methods skip the
        // per-value formula evaluation.
        if( itemLabelFormatFormula != null && !itemLabelFormatFormula.isEmpty() )
        {
            hasItemLabels = true;
        }
    }

    /**
     * create the chart-dataset with the data from the report data source.
     * @return the created chart-dataset
     * @throws ReportException if a chart error occurs.
     */
    public Dataset createDataset() throws ReportException
    {
        // Local result that shadows the dataset field; the field still holds the chart-side
        // definition used by buildDataset.
        Dataset dataset = null;
        ReportRenderer<?> report = getReport();
        ReportDataHandler rds = report.getDataHandler();
        // The report's row position and value cache are saved here and restored in the finally
        // block, because building the chart moves through rows of the shared data handler.
        int currentRowPos = rds.getRowPosition();
        boolean bOriginalCacheState = rds.isUseLastValueCache();
        // The last-value cache is switched off while chart rows are read, so field values are
        // fetched for the row actually visited.
        rds.setUseLastValueCache( false );
        try
        {
            // Inclusive first and last row index of the chart's rows in the report, as the later
            // count range[1] - range[0] + 1 shows.
            int[] range = ChartUtils.getRowRange( chart );

            // Must run before the row source is created so every summary field is bound to the
            // innermost chart group.
            completeGroupsImpl();

            // The range row source shows only rows range[0] to range[1] and uses this builder as
            // its report, so later row positions start at 0.
            RowSource rs = RowSourceRange.create( rds.getRowSource(), this, range[0],
                range[1] );
            setRowSource( rs );
            // An empty range returns null instead of a dataset; the finally block still restores
            // the report's row state.
            if( getRowSource() == null || getRowSource().getRowCount() == 0 )
            {
                BaseUtils.info( "[ChartData] The data source is empty" );
                return null;
            }

            // Every-record mode (1) always computes its own running values; other modes reuse the
            // report's summaries when ChartUtils judges chart and report compatible.
            boolean reuseData = ChartUtils.canReuseChart( chart, report ) && mode != 1;
            if( reuseData )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Chart] use the original report data." );
                }
                // Reuse data calculation from report
                int rowCount = range[1] - range[0] + 1;
                // One slot per chart summary; a chart summary without a matching report summary
                // keeps a null result.
                setSummaryResults( new SummaryResults[getSums().length] );
                for( int i = 0; i < getSums().length; i++ )
                {//match the dataset summaries with all report summaries and take results

                    // look for the calculation results for a SummaryField in the original report
                    SummaryResults result = null;
                    // Linear search; the first report summary that ChartUtils treats as the same
                    // field supplies the result.
                    for( int k = 0; k < report.summaryFields.length; k++ )
                    {
                        if( ChartUtils.isSameSummaryField( getSums()[i], report.summaryFields[k] ) )
                        {
                            result = rds.getSummaryResults()[k];
                            break;
                        }
                    }
                    if( result != null )
                    {
                        // A constant result has the same value for every row, so the object itself
                        // is shared without shifting rows.
                        if( result instanceof SummaryConstantResults )
                        {
                            // Use the same constant result for all rows
                            getSummaryResults()[i] = result;
                        }
                        else
                        {
                            // Copy results for each row
                            SummaryValueArray summary = new SummaryValueArray( null );
                            // Rows are re-based from report to chart positions: with range [10,
                            // 14], rowCount is 5 and chart row 0 takes report row 10, chart row 4
                            // report row 14.
                            for( int j = 0; j < rowCount; j++ )
                            {
                                summary.setResult( result.getResult( j
                                    + range[0] ), j );
                            }
                            getSummaryResults()[i] = summary;
                        }
                    }

                }
                // Handle user groups
                for( int i = 0; i < getGroupCount(); i++ )
                {
                    // For groups with sort 4 the per-row values that drive the order live in the
                    // group's BySummaryOrder, so they are copied with the same row shift as the
                    // summaries.
                    if( getGroup( i ).getSort() == 4 )
                    {
                        for( int k = 0; k < report.getGroupCount(); k++ )
                        {
                            if( ChartUtils.isSameGroup( getGroup( i ),
                                report.getGroup( k ) ) )
                            {
                                Object[] results = report.getGroup( k )
                                    .getBySummaryOrder().getRowResults();
                                BySummaryOrder bySummaryOrder = getGroup( i ).getBySummaryOrder();
                                Object[] newResults = new Object[rowCount];
                                for( int j = 0; j < rowCount; j++ )
                                {
                                    newResults[j] = results[j + range[0]];
                                }
                                bySummaryOrder.setRowResults( newResults );

                                // Marks that summary data exist, which other code reads through
                                // hasSummaryData.
                                setHasSummaryData( true );
                                break;
                            }
                        }
                    }
                }
                // The rows are already in the report's order, so the row source handles them as
                // sorted instead of sorting again.
                getRowSource().handleSortedData();
            }
            else
            {
                // Calc new report data
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Chart] sort and create own dataset." );
                }

                // Keeps the chart's own summaries so they can be restored after the temporary
                // ordering summaries are removed.
                SummaryField[] sums = getSums();
                // set separate internal summary fields for the BySummary-Order
                if( hasBySummaryOrder() && getGroupCount() > 1 )
                {
                    BySummaryOrder order = getGroup( 0 ).getBySummaryOrder();
                    if( order != null )
                    {
                        int orderCount = order.getSummaryFieldCount();
                        SummaryField[] newSums = new SummaryField[orderCount];
                        for( int i = 0; i < orderCount; i++ )
                        {

                            // Always index 0, because each pass removes the head and appends its
                            // copy: order [A, B] becomes [B, A'] and then [A', B'], keeping the
                            // original order.
                            SummaryField sumField = order.getSummaryField( 0 );
                            sumField = ChartUtils.createPrefixedSummaryField( getReport(),
                                chart, sumField, "Temporary" );
                            sumField.setGroup( getGroup( 0 ) );
                            order.removeSummaryField( 0 );
                            order.addSummaryField( sumField );
                            newSums[i] = sumField;
                        }

                        // The combined array holds the temporaries first and the chart summaries
                        // after them, so the chart summaries' results end up in the last
                        // sums.length slots.
                        setSums( new SummaryField[orderCount + sums.length] );
                        System.arraycopy( newSums, 0, getSums(), 0, newSums.length );
                        System.arraycopy( sums, 0, getSums(), newSums.length, sums.length );
                    }
                }

                // Sorting uses the chart's group settings; summaries are computed afterwards
                // because their per-row results depend on row order.
                getRowSource().sort();

                if( getSums() != null && getSums().length > 0 )
                {
                    // Any mode outside 0 to 2 computes nothing here, leaving the summary results
                    // as they were.
                    switch( mode )
                    {
                        case 0:
                            calcPlainSummaries( getSums() );
                            break;
                        case 1:
                            calcRunningSummaries( getSums() );
                            break;
                        case 2:
                            calcSummaryFields( getSums() );
                            break;
                    }
                }

                // A by-summary order can only be applied once summary values exist, so the rows
                // are sorted again and the summaries recomputed for the new row order.
                if( hasBySummaryOrder() && hasSummaryData() )
                {
                    getRowSource().sort();
                    calcSummaryFields( getSums() );
                }

                // calc percent values
                for( int i = 0; i < getSums().length; i++ )
                {
                    // Percent values are only made for summaries that ask for them and whose value
                    // type is 6 or 7; the result array slot is replaced, not changed in place.
                    SummaryField summaryField = getSums()[i];
                    if( summaryField != null
                        && summaryField.getShowPercentVal()
                            && ( summaryField.getValueType() == 6
                                || summaryField.getValueType() == 7 ) )
                    {
                        // The group count is passed as the highest group level counted, so in
                        // group mode each group's first row takes part in the total.
                        getSummaryResults()[i] = calcPercentages( getSummaryResults()[i],
                            getGroupCount() );
                    }
                }

                // restore the original summary fields and their results
                if( hasBySummaryOrder() && getGroupCount() > 1 )
                {
                    // The temporaries sat in front, so the chart summaries' results are the
                    // trailing entries: with 2 temporaries and 3 chart summaries, results 2, 3 and
                    // 4 are kept.
                    setSums( sums );
                    SummaryResults[] results = new SummaryResults[sums.length];
                    for( int i = 0; i < results.length; i++ )
                    {
                        results[i] = getSummaryResults()[getSummaryResults().length - results.length + i];
                    }
                    setSummaryResults( results );

                    // invalidate the current position in summaries
                    for( int i = 0; i < getSums().length; i++ )
                    {
                        // Runs after setSums(sums), so only the chart's own summary fields have
                        // their row position reset.
                        getSums()[i].setRowPosition( -1 );
                    }

                }
            }
            // Colours are prepared after the dataset because prepareColors reads the computed
            // summary results and walks the same row source again.
            dataset = buildDataset();
            prepareColors();
        }
        catch( ReportException cde )
        {
            // Any report error raised while building is rethrown with the chart-data-failed error
            // code and the original as cause.
            throw ReportExceptionFactory.createReportExceptionWithCause( cde,
                ReportErrorCode.ChartDataFailed );
        }
        finally
        {
            // Runs for the normal return, the empty-source return and errors alike.
            rds.setRowPosition( currentRowPos );
            rds.setUseLastValueCache( bOriginalCacheState );
        }
        return dataset;
    }

    @Override
    protected void completeGroupsImpl()
    {
        // Calls the inherited completion first, then rebinds summaries to the innermost group.
        super.completeGroupsImpl();
        Group group = null;
        // With two groups summaries follow group 1, with one group group 0; with no groups the
        // summary bindings are left unchanged.
        if( getGroupCount() == 2 )
        {
            group = getGroup( 1 );
        }
        else if( getGroupCount() == 1 )
        {
            group = getGroup( 0 );
        }

        if( group != null )
        {
            for( int i = 0; i < getSums().length; i++ )
            {
                // Binding every summary to the innermost group makes its result change at each
                // inner group, which the build methods read at group change rows.
                getSums()[i].setGroup( group );
            }
        }
    }

    /**
     * Plain mode: each summary is computed as a normal total over the rows; the row position is
     * reset before and after, so build methods start from row 0.
     */
    private void calcPlainSummaries( SummaryField[] summaries ) throws ReportException
    {
        setRowPosition( 0 );
        setSummaryResults( new SummaryResults[summaries.length] );
        for( int i = 0; i < summaries.length; i++ )
        {
            SummaryField summary = summaries[i];
            // Running total is switched off because plain mode wants one value per summary, not
            // one per row.
            summary.setRunningTotal( false );
            getSummaryResults()[i] = calcSummaryResult( summary );
        }
        setHasSummaryData( true );
        setRowPosition( 0 );
    }

    /**
     * Every-record mode: each summary is switched to running total and computed per row, with
     * shortcuts for some operation codes.
     */
    private void calcRunningSummaries( SummaryField[] summaries ) throws ReportException
    {
        setRowPosition( 0 );
        setSummaryResults( new SummaryResults[summaries.length] );
        for( int i = 0; i < summaries.length; i++ )
        {
            SummaryField summary = summaries[i];
            summary.setRunningTotal( true );
            // Use optimized calculation for some operations
            switch( summary.getSummaryOperation() )
            {
                case 0:
                case 1:
                case 4:
                case 5:
                case 13:
                case 14:
                case 17:
                case 19:
                case 20:
                    getSummaryResults()[i] = calcFieldRunningTotal( summary.getField() );
                    break;
                case 2:
                case 3:
                case 7:
                case 8:
                case 11: {
                    SummaryConstantResults r = new SummaryConstantResults( null );
                    // A constant result stores one value, set here at row 0.
                    r.setResult( 0, 0 );
                    getSummaryResults()[i] = r;
                    break;
                }
                case 6:
                case 9: {
                    SummaryConstantResults r = new SummaryConstantResults( null );
                    r.setResult( 1, 0 );
                    getSummaryResults()[i] = r;
                    break;
                }

                default:
                    getSummaryResults()[i] = calcSummaryResult( summary );
                    break;
            }
        }
        setHasSummaryData( true );
        setRowPosition( 0 );
    }

    /**
     * Simple optimized implementation for calculating a 'calc on every record' for the provided summary 'field'
     */
    private SummaryResults calcFieldRunningTotal( Field field ) throws ReportException
    {
        // Visits every row of the chart row source and stores the plain field value at that row's
        // position, without running a SummaryCalculator.
        setRowPosition( 0 );
        SummaryRowValues summary = new SummaryRowValues( null );
        RowSource rs = getRowSource();
        while( rs.next() )
        {
            // The false argument is passed through to getFieldValueByField unchanged for each row.
            summary.setResult( getFieldValueByField( false, field ), rs.getRowPosition() );
        }
        setRowPosition( 0 );
        return summary;
    }

    /**
     * Calculate one summary field
     */
    private SummaryResults calcSummaryResult( SummaryField summary ) throws ReportException
    {
        // A fresh calculator per summary, sized to the row count, so results of different
        // summaries do not share state.
        SummaryCalculator sc = new SummaryCalculator( this, getRowCount() );
        setRowPosition( 0 );
        // The mode is given for both mode arguments of addSummary, so the summary is computed in
        // the same data mode as the chart.
        sc.addSummary( summary, mode, mode );
        sc.reset();
        RowSource rs = getRowSource();
        while( rs.next() )
        {
            sc.calculateRow( mode );
        }
        // After the loop the position is on the last row, so adding 1 gives the number of rows
        // processed.
        sc.finish( rs.getRowPosition() + 1 );
        setRowPosition( 0 );
        // Results are keyed by the summary field itself, so the same object passed to addSummary
        // is used for the lookup.
        return sc.getResultMap().get( summary );
    }

    /**
     * build the dataset from the actual report values.
     */
    private Dataset buildDataset() throws ReportException
    {
        // Standard datasets choose by style; XY, Gantt and stock definitions have their own
        // builders, and any other definition yields null.
        if( dataset instanceof StandardDataset )
        {
            if( style instanceof PolarStyle )
            {
                return buildPolarDataset();
            }
            else if( style instanceof PieStyle )
            {
                return buildPieDataset();
            }
            else if( style instanceof ContinuousStyle )
            {
                // A number axis produces numeric x values; otherwise the continuous chart uses
                // time periods on its x axis.
                if( ( (ContinuousStyle)style ).isNumber() )
                {
                    return buildContinuousDataset();
                }
                else
                {
                    return buildTimeDataset();
                }
            }
            else
            {
                return buildCategoryDataset();
            }
        }
        else if( dataset instanceof XYDataset )
        {
            return buildScatterDataset();
        }
        else if( dataset instanceof GanttDataset )
        {
            return buildGanttDataset();
        }
        else if( dataset instanceof StockDataset )
        {
            return buildStockDataset();
        }
        return null;
    }

    private Dataset buildCategoryDataset() throws ReportException
    {
        InetCategoryDataset categoryDataset = null;

        // Percent line styles build a stacked dataset with the flag true, stacked line styles with
        // false, and every other style a plain category dataset.
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            categoryDataset = new StackedCategoryDataset( true );
        }
        else if( style.equals( LineStyle.LINE_STACKED )
            || style.equals( LineStyle.LINE_MARKER_STACKED ) )
        {
            categoryDataset = new StackedCategoryDataset( false );
        }
        else
        {
            categoryDataset = new InetCategoryDataset();
        }
        setRowPosition( 0 );

        RowSource rs = getRowSource();

        SummaryResults[] results = getSummaryResults();

        // Plain mode makes one column keyed by the empty string, with each summary as a row
        // holding its value at row 0.
        if( mode == 0 )
        {
            for( int i = 0; i < results.length; i++ )
            {
                categoryDataset.addValue(
                    (Number)results[i].getResult( 0 ),
                    getSums()[i].getName(), (Comparable<?>)"" );
            }
        }
        else if( mode == 1 )
        {
            Comparable<?> categoryName = null;
            // In every-record mode the dataset definition is cast to ForEachRecordDataset, which
            // any other class fails.
            Field labelField = ( (ForEachRecordDataset)dataset ).getLabelField();

            while( rs.next() )
            {
                int row = rs.getRowPosition();
                if( labelField != null )
                {
                    // With a label field the column key is a CategoryLabel carrying the row index
                    // and the label value read from the report's data handler; without one the row
                    // index itself is the key.
                    CategoryLabel categoryLabel = new CategoryLabel( this, Integer.valueOf( row ), 0 );
                    categoryLabel.setLabelValue( true, getReport().getDataHandler()
                        .getFieldValueByField( false, labelField ) );
                    categoryName = categoryLabel;
                }
                else
                {
                    categoryName = Integer.valueOf( row );
                }
                // Each summary becomes a row of the dataset, so a row of data adds one value per
                // summary under the same column.
                for( int e = 0; e < results.length; e++ )
                {
                    categoryDataset.addValue( (Number)results[e].getResult( row ),
                        getSums()[e].getName(), categoryName );
                }
            }
        }
        else
        {
            // With one group only rows with change mark 1 contribute, one column per group
            // labelled by the group, one row per summary.
            if( getGroupCount() == 1 )
            {
                while( rs.next() )
                {
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        for( int i = 0; i < results.length; i++ )
                        {
                            categoryDataset.addValue( (Number)results[i].getResult( rs.getRowPosition() ),
                                getSums()[i].getName(), getGroupLabel( 0 ) );
                            if( hasItemLabels )
                            {
                                // The prompt value gives the item label formula the value it
                                // formats; Gantt styles use value type 15, all other styles type
                                // 6.
                                PromptValue pv = new PromptValue();

                                if( style instanceof GanttStyle )
                                {
                                    pv.setValueType( 15 );
                                }
                                else
                                {
                                    pv.setValueType( 6 );
                                }
                                try
                                {
                                    // The value setter can throw any exception, which is wrapped
                                    // into a report exception.
                                    pv.setValue( (Number)results[i].getResult( rs.getRowPosition() ) );
                                }
                                catch( Exception ex )
                                {
                                    throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                                }

                                ChartPlot plot = chart.getPlot();
                                if( plot instanceof AbstractPlot )
                                {
                                    Object obj = formatItemLabel( pv, (AbstractPlot)plot );
                                    // Labels are appended in the order values are added, and a
                                    // null formula result becomes an empty label.
                                    categoryDataset.addItemLabel( "" + ( obj == null ? "" : obj ) );
                                }
                            }
                        }
                    }
                }
            }
            else if( getGroupCount() == 2 )
            {
                // With two groups mark 1 starts a new outer group and so a new column, mark 2
                // starts a new inner group within it, and rows with any other mark are skipped.
                Comparable<?> categoryName = null;
                // Only inner groups with sort 0 or 1 are reordered afterwards.
                boolean sortGroup = getGroup( 1 ).getSort() == 1
                    || getGroup( 1 ).getSort() == 0;

                // Column keys in order of appearance and the distinct raw inner values, which
                // reorderCategoryDataset uses to sort the rows.
                ArrayList<Comparable<?>> groupNames = new ArrayList<Comparable<?>>();
                ArrayList<Object> groupValues = new ArrayList<Object>();

                while( rs.next() )
                {
                    switch( rs.getGroupChangeMarksElement( rs.getRowPosition() ) )
                    {
                        case 1:
                            categoryName = getGroupLabel( 0 );

                            if( sortGroup )
                            {
                                groupNames.add( categoryName );
                            }

                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }

                    for( int i = 0; i < results.length; i++ )
                    {
                        // The row key is the inner group label and the column the current outer
                        // group, so every summary writes to the same cell.
                        categoryDataset.addValue(
                            (Number)results[i].getResult( rs.getRowPosition() ),
                            getGroupLabel( 1 ), categoryName );
                    }

                    if( sortGroup )
                    {
                        // The raw inner group value is collected once; later duplicates are
                        // skipped, so the list keeps first-appearance order.
                        Object groupValue = getGroupNameValue( false, 1 );
                        if( !groupValues.contains( groupValue ) )
                        {
                            groupValues.add( groupValue );
                        }
                    }
                }

                if( sortGroup )
                {
                    // The dataset is rebuilt with its rows in the sorted inner order, replacing
                    // the one filled above.
                    categoryDataset = reorderCategoryDataset( categoryDataset, groupNames,
                        groupValues );
                }
            }
        }

        // With two groups the dataset gets a row comparator from the inner group's sort: sorts 0,
        // 1, 16 and 17 compare by collation with that sort code, sort 3 uses the specified order,
        // and other sorts leave it null.
        if( getGroupCount() == 2 )
        {
            Comparator<Object> comparator = null;
            Group group = getGroup( 1 );
            int sort = group.getSort();
            switch( sort )
            {
                case 0:
                case 1:
                case 16:
                case 17:
                    comparator = ( o1, o2 ) -> CollationComparator.compareValues( o1, o2, sort );
                    break;
                case 3: {
                    // The names of the specified order are copied into a list once, so the
                    // comparator looks up positions with indexOf.
                    SpecifiedOrder specifiedOrder = group.getSpecifiedOrder();
                    int count = specifiedOrder.getCount();
                    ArrayList<String> list = new ArrayList<String>();
                    for( int i = 0; i < count; i++ )
                    {
                        list.add( specifiedOrder.getName( i ) );
                    }
                    // Listed names sort by list position and all unlisted ones after them by
                    // collation: with list [B, A], B comes before A, and C and D both follow A,
                    // ordered between themselves by collation.
                    comparator = ( o1, o2 ) -> {
                        int index1 = list.indexOf( o1 );
                        int index2 = list.indexOf( o2 );
                        if( index1 < 0 )
                        {
                            if( index2 < 0 )
                            {
                                return CollationComparator.compareValues( o1, o2, 0 );
                            }
                            return 1;
                        }
                        if( index2 < 0 )
                        {
                            return -1;
                        }
                        return Integer.compare( index1, index2 );
                    };
                    break;
                }
                // nothing to sort
                default:
                    break;
            }
            categoryDataset.setRowComparator( comparator );
        }
        return categoryDataset;
    }

    /**
     * Formats an item label with the item label format formula of the plot.
     * @param promptValue the value of the item
     * @param plot the plot with the formula
     * @return the value
     * @throws ReportException if the formula evaluation fails
     */
    private Object formatItemLabel( PromptValue promptValue, AbstractPlot plot ) throws ReportException
    {
        // The plot's own formula object gets the prompt value as current field, so each call
        // overwrites the current field left by the previous item.
        FormulaField formula = plot.getItemLabelFormatFormula();
        formula.setCurrentField( promptValue );

        // A new evaluator per item runs with this builder as summary report and the engine's
        // renderer as report.
        FormulaEvaluator2 evaluator = new FormulaEvaluator2( this, chart.getEngine().renderer,
            formula );
        evaluator.setFormula( formula );
        evaluator.initialize();
        return formula.evaluate( formula, null, evaluator );
    }

    /**
     * order the dataset by sorted group names.
     * @param categoryDataset the dataset to work on.
     * @param groupNames the raw group names.
     * @param names the group names in the sorted order.
     * @return a dataset with the group names in the given order.
     */
    private InetCategoryDataset reorderCategoryDataset( InetCategoryDataset categoryDataset,
                                                                  ArrayList<Comparable<?>> groupNames,
                                                                  ArrayList<Object> names )
    {
        InetCategoryDataset sortedCategoryDataset = null;
        // The same dataset class as in buildCategoryDataset is chosen, so the reordered dataset
        // keeps the stacked or percent behaviour.
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            sortedCategoryDataset = new StackedCategoryDataset( true );
        }
        else if( style.equals( LineStyle.LINE_STACKED )
            || style.equals( LineStyle.LINE_MARKER_STACKED ) )
        {
            sortedCategoryDataset = new StackedCategoryDataset( false );
        }
        else
        {
            sortedCategoryDataset = new InetCategoryDataset();
        }
        setRowPosition( 0 );

        // The inner sort decides direction: sort 0 sorts ascending and sort 1, the only other sort
        // that reaches here, descending.
        ArrayList<Comparable<?>> groupNamesSorted = sortGroupNames( names,
            getGroup( 1 ).getSort() == 0 );
        // Columns run in the outer loop and sorted rows in the inner one, so rows are created in
        // sorted order: columns [X, Y] with rows [a, b] add (a, X), (b, X), (a, Y), (b, Y).
        for( int i = 0; i < groupNames.size(); i++ )
        {
            for( int j = 0; j < groupNamesSorted.size(); j++ )
            {
                int row = categoryDataset.getRowIndex( groupNamesSorted.get( j ) );
                int col = categoryDataset.getColumnIndex( groupNames.get( i ) );

                Number number = null;
                // A cell absent from the source dataset is added with a null value, so every
                // sorted row exists in every column.
                if( row != -1 && col != -1 )
                {
                    number = categoryDataset.getValue( row, col );
                }
                sortedCategoryDataset.addValue( number, groupNamesSorted.get( j ),
                    groupNames.get( i ) );
            }
        }
        return sortedCategoryDataset;

    }

    /**
     * Sort the group names.
     * @param in the group names
     * @param sortAscending true for ascending order
     * @return the sorted list.
     */
    private ArrayList<Comparable<?>> sortGroupNames( ArrayList<?> in, boolean sortAscending )
    {
        // Keys are sorted with the collation comparator, then turned into comparable labels for
        // group 1; descending order reads the sorted array backwards, so [c, a, b] becomes a, b, c
        // ascending or c, b, a descending.
        Object[] keys = in.toArray();

        Arrays.sort( keys, new CollationComparator() );
        ArrayList<Comparable<?>> out = new ArrayList<Comparable<?>>( keys.length );

        if( sortAscending )
        {
            for( int i = 0; i < keys.length; i++ )
            {
                out.add( ChartUtils.toComparable( keys[i], 1, this ) );
            }
        }
        else
        {
            int maxIdx = keys.length - 1;
            for( int i = 0; i < keys.length; i++ )
            {
                out.add( ChartUtils.toComparable( keys[maxIdx - i], 1, this ) );
            }
        }

        return out;
    }

    private Dataset buildContinuousDataset() throws ReportException
    {
        // Bar and line styles get one XY series collection; other numeric styles get a table
        // dataset in which the series share their x values.
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle )
        {
            return buildXYSeriesCollection();
        }
        else
        {
            return buildTableXYDataset();
        }
    }

    private Dataset buildXYSeriesCollection() throws ReportException
    {
        XYSeriesCollection collection = new XYSeriesCollection();
        setRowPosition( 0 );

        RowSource rs = getRowSource();

        SummaryResults[] results = getSummaryResults();

        // Plain mode gives one series per summary with a single point at x = 0 holding the summary
        // value.
        if( mode == 0 )
        {
            for( int i = 0; i < results.length; i++ )
            {
                XYSeries series = new XYSeries( getSums()[i].getName() );
                // The false argument adds the point without sending a change event.
                series.add( new Double( 0 ), (Number)results[i].getResult( 0 ), false );
                collection.addSeries( series );
            }
        }
        else if( mode == 1 )
        {
            // In every-record mode x is the row index, and series j is created the first time
            // summary j is reached, so series order follows summary order.
            Number xNumber = null;
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                xNumber = Integer.valueOf( row );
                for( int j = 0; j < results.length; j++ )
                {
                    XYSeries series = null;
                    if( collection.getSeriesCount() <= j )
                    {
                        series = new XYSeries( getSums()[j].getName() );
                        collection.addSeries( series );
                    }
                    series = collection.getSeries( j );
                    series.add( xNumber, (Number)results[j].getResult( row ), false );
                    // The item label is formatted with the plot's formula, whose plot is cast to
                    // AbstractPlot here, and stored with the row index of its point.
                    if( hasItemLabels )
                    {
                        PromptValue pv = new PromptValue();
                        if( style instanceof GanttStyle )
                        {
                            pv.setValueType( 15 );
                        }
                        else
                        {
                            pv.setValueType( 6 );
                        }
                        try
                        {
                            pv.setValue( (Number)results[j].getResult( row ) );
                        }
                        catch( Exception ex )
                        {
                            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                        }
                        FormulaField formula = ( (AbstractPlot)chart.getPlot() ).getItemLabelFormatFormula();
                        formula.setCurrentField( pv );

                        FormulaEvaluator2 evaluator = new FormulaEvaluator2( this, chart.getEngine().renderer,
                            formula );
                        evaluator.setFormula( formula );
                        evaluator.initialize();
                        Object value = formula.evaluate( formula, null, evaluator );
                        DatasetItemLabels.addItemLabel( collection, "" + ( value == null ? "" : value ), row );
                    }
                }
            }
        }
        else
        {
            // The counter i numbers the groups and serves as the x value when a group value is not
            // a number.
            Number xNumber = null;
            int i = 0;
            groupNameValues = new GroupNameValuesContainer();
            if( getGroupCount() == 1 )
            {
                while( rs.next() )
                {
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        for( int j = 0; j < results.length; j++ )
                        {
                            XYSeries series = null;
                            if( collection.getSeriesCount() <= j )
                            {
                                series = new XYSeries( getSums()[j].getName() );
                                collection.addSeries( series );
                            }
                            series = collection.getSeries( j );
                            // Gives null, the group's number, or i as a double; null skips the
                            // point for this summary.
                            xNumber = getGroupNumberValue( 0, i );//might be a date or a number or a constant

                            if( xNumber != null )/*only add available values*/
                            {
                                // The label entry uses the item count before the add, which is the
                                // index the new point receives in series j.
                                groupNameValues.add( j, series.getItemCount(), getGroupLabel( 0 ).toString() );
                                series.add( xNumber, (Number)results[j].getResult( rs.getRowPosition() ), false );
                                if( hasItemLabels )
                                {
                                    PromptValue pv = new PromptValue();
                                    if( style instanceof GanttStyle )
                                    {
                                        pv.setValueType( 15 );
                                    }
                                    else
                                    {
                                        pv.setValueType( 6 );
                                    }
                                    try
                                    {
                                        pv.setValue( (Number)results[j].getResult( rs.getRowPosition() ) );
                                    }
                                    catch( Exception ex )
                                    {
                                        throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                                    }
                                    ChartPlot plot = chart.getPlot();
                                    if( plot instanceof AbstractPlot )
                                    {
                                        Object obj = formatItemLabel( pv, (AbstractPlot)plot );
                                        DatasetItemLabels.addItemLabel( collection, "" + ( obj == null ? "" : obj ) );
                                    }
                                }
                            }
                        }
                        // The group counter advances once per group, not once per summary.
                        i++;
                    }
                }
            }
            else if( getGroupCount() == 2 )
            {
                // With two groups the x value comes from the outer group at mark 1 and is reused
                // for the inner groups of mark 2; a null outer value skips rows until the next
                // outer group.
                while( rs.next() )
                {
                    switch( rs.getGroupChangeMarksElement( rs.getRowPosition() ) )
                    {
                        case 1:
                            xNumber = getGroupNumberValue( 0, i );//might be a date or a number or a constant
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }
                    if( xNumber == null )
                    {
                        continue;
                    }
                    // foundIndex starts at the series count, which is the index a newly added
                    // series receives when no series has the inner label yet.
                    int foundIndex = collection.getSeriesCount();
                    XYSeries series = null;
                    Comparable<?> category = getGroupLabel( 1 );
                    for( int j = 0; j < collection.getSeriesCount(); j++ )
                    {
                        if( category.equals( collection.getSeriesKey( j ) ) )
                        {
                            series = collection.getSeries( j );
                            foundIndex = j;
                            break;
                        }
                    }
                    if( series == null )
                    {
                        series = new XYSeries( category );
                        collection.addSeries( series );
                    }
                    groupNameValues.add( foundIndex, series.getItemCount(), getGroupLabel( 0 ).toString() );
                    // In this branch only the first summary is plotted, one series per inner group
                    // label.
                    series.add( xNumber, (Number)results[0].getResult( rs.getRowPosition() ), false );
                    i++;
                }
            }
        }
        return collection;
    }

    private Dataset buildTableXYDataset() throws ReportException
    {
        // Series are gathered in lists and added at the end of each branch; the table dataset then
        // aligns x values across series.
        DefaultTableXYDataset ds = new DefaultTableXYDataset();

        setRowPosition( 0 );

        RowSource rs = getRowSource();

        SummaryResults[] results = getSummaryResults();

        if( mode == 0 )
        {
            for( int i = 0; i < results.length; i++ )
            {
                // The XYSeries constructor flags ask for automatic sorting by x and no duplicate x
                // values.
                XYSeries series = new XYSeries( getSums()[i].getName(), true, false );
                series.add( new Double( 0 ), (Number)results[i].getResult( 0 ), false );
                ds.addSeries( series );
            }
        }
        else if( mode == 1 )
        {
            Number xNumber = null;
            ArrayList<XYSeries> allSeries = new ArrayList<XYSeries>();
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                xNumber = Integer.valueOf( row );
                for( int j = 0; j < results.length; j++ )
                {
                    XYSeries series = null;
                    Comparable<?> seriesName = getSums()[j].getName();
                    // Series are found by summary name, so summaries that share a name add their
                    // points to one series.
                    for( int k = 0; k < allSeries.size(); k++ )
                    {
                        if( seriesName.equals( allSeries.get( k ).getKey() ) )
                        {
                            series = allSeries.get( k );
                            break;
                        }
                    }
                    if( series == null )
                    {
                        series = new XYSeries( seriesName, true, false );
                        allSeries.add( series );
                    }
                    series.add( xNumber, (Number)results[j].getResult( row ), false );
                    if( hasItemLabels )
                    {
                        PromptValue pv = new PromptValue();
                        if( style instanceof GanttStyle )
                        {
                            pv.setValueType( 15 );
                        }
                        else
                        {
                            pv.setValueType( 6 );
                        }
                        try
                        {
                            pv.setValue( (Number)results[j].getResult( row ) );
                        }
                        catch( Exception ex )
                        {
                            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                        }
                        ChartPlot plot = chart.getPlot();
                        if( plot instanceof AbstractPlot )
                        {
                            Object value = formatItemLabel( pv, (AbstractPlot)plot );
                            DatasetItemLabels.addItemLabel( ds, "" + ( value == null ? "" : value ) );
                        }
                    }
                }
            }
            // Series are attached only after all points exist.
            for( XYSeries series : allSeries )
            {
                ds.addSeries( series );
            }
        }
        else
        {
            Number xNumber = null;
            int i = 0;
            groupNameValues = new GroupNameValuesContainer();
            if( getGroupCount() == 1 )
            {
                ArrayList<XYSeries> allSeries = new ArrayList<XYSeries>();
                while( rs.next() )
                {
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        for( int j = 0; j < results.length; j++ )
                        {
                            XYSeries series = null;
                            Comparable<?> seriesName = getSums()[j].getName();
                            for( int k = 0; k < allSeries.size(); k++ )
                            {
                                if( seriesName.equals( allSeries.get( k ).getKey() ) )
                                {
                                    series = allSeries.get( k );
                                    break;
                                }
                            }
                            if( series == null )
                            {
                                series = new XYSeries( seriesName, true, false );
                                allSeries.add( series );
                            }
                            // Same x rule as the series collection: the group's number, i as
                            // fallback, or null to skip the group for this summary.
                            xNumber = getGroupNumberValue( 0, i );
                            if( xNumber != null )/*only add available values*/
                            {
                                groupNameValues.add( j, series.getItemCount(), getGroupLabel( 0 ).toString() );
                                series.add( xNumber, (Number)results[j].getResult( rs.getRowPosition() ), false );
                                if( hasItemLabels )
                                {
                                    PromptValue pv = new PromptValue();
                                    if( style instanceof GanttStyle )
                                    {
                                        pv.setValueType( 15 );
                                    }
                                    else
                                    {
                                        pv.setValueType( 6 );
                                    }
                                    try
                                    {
                                        pv.setValue( (Number)results[j].getResult( rs.getRowPosition() ) );
                                    }
                                    catch( Exception ex )
                                    {
                                        throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                                    }
                                    ChartPlot plot = chart.getPlot();
                                    if( plot instanceof AbstractPlot )
                                    {
                                        Object value = formatItemLabel( pv, (AbstractPlot)plot );
                                        DatasetItemLabels.addItemLabel( ds, "" + ( value == null ? "" : value ) );
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
                for( XYSeries series : allSeries )
                {
                    ds.addSeries( series );
                }
            }
            else if( getGroupCount() == 2 )
            {
                ArrayList<XYSeries> allSeries = new ArrayList<XYSeries>();
                // Maps a running index to the outer group label for each outer group that has an x
                // value.
                HashMap<Integer, String> allNames = new HashMap<Integer, String>();
                while( rs.next() )
                {
                    switch( rs.getGroupChangeMarksElement( rs.getRowPosition() ) )
                    {
                        case 1:
                            xNumber = getGroupNumberValue( 0, i );
                            if( xNumber != null )
                            {
                                // The key is the current map size, so labels get indexes 0, 1, 2,
                                // ... in order of their outer groups.
                                allNames.put( allNames.size(), getGroupLabel( 0 ).toString() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }
                    if( xNumber == null )
                    {
                        continue;
                    }
                    XYSeries series = null;
                    Comparable<?> seriesName = getGroupLabel( 1 );
                    for( int j = 0; j < allSeries.size(); j++ )
                    {
                        if( seriesName.equals( allSeries.get( j ).getKey() ) )
                        {
                            series = allSeries.get( j );
                            break;
                        }
                    }
                    if( series == null )
                    {
                        series = new XYSeries( seriesName, true, false );
                        allSeries.add( series );
                    }
                    // Unlike the other branches this add sends a change event.
                    series.add( xNumber, (Number)results[0].getResult( rs.getRowPosition() ), true );
                    i++;
                }
                // The same outer label map is registered once per inner series.
                for( int j = 0; j < allSeries.size(); j++ )
                {
                    groupNameValues.addSeries( allNames );
                }
                for( XYSeries series : allSeries )
                {
                    ds.addSeries( series );
                }
            }
        }
        // Aligns the x values of all series added to the table dataset.
        ds.updateXPoints();
        return ds;
    }

    private Dataset buildTimeDataset() throws ReportException
    {
        // Bar and line styles get a time series collection; other time styles get a time table
        // dataset.
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle )
        {
            return buildTimeSeriesCollection();
        }
        else
        {
            return buildTimeTableDataset();
        }
    }

    private Dataset buildTimeSeriesCollection() throws ReportException
    {
        // Time zone, locale and first day of week come from the chart's formatting and shape every
        // period created here.
        FormatingProperties properties = ChartUtils.createFormatingProperties( chart );

        TimeSeriesCollection collection = new TimeSeriesCollection(
            null, properties.getTimeZone(),
            properties.getLocale(), properties.getFirstDayOfWeek() );

        setRowPosition( 0 );

        RowSource rs = getRowSource();

        RegularTimePeriod period = null;
        int i = 0;
        SummaryResults[] results = getSummaryResults();

        if( mode == 0 )
        {
            for( int j = 0; j < results.length; j++ )
            {
                TimeSeries series = createTimeSeries( getSums()[j].getName(),
                    0 );
                // Plain mode places each summary's single value on the day of the epoch date.
                series.add( new Day( new Date( 0 ) ), (Number)results[j].getResult( 0 ), false );
                collection.addSeries( series );
            }
        }
        else if( mode == 1 )
        {
            while( rs.next() )
            {
                i = rs.getRowPosition();
                for( int j = 0; j < results.length; j++ )
                {
                    TimeSeries series = null;
                    if( collection.getSeriesCount() <= j )
                    {
                        series = createTimeSeries( getSums()[j].getName(), 0 );
                        collection.addSeries( series );
                    }
                    series = collection.getSeries( j );
                    // Rows become consecutive days from the epoch: row 3 gives 3 * 86400000 =
                    // 259200000 ms; the long literal keeps the product from overflowing int.
                    period = new Day( new Date( i * 86400000L ) );
                    series.add( period, (Number)results[j].getResult( i ), false );
                }
            }
        }
        else
        {
            groupNameValues = new GroupNameValuesContainer();
            // Group 0's getSectionWillBePrinted value selects the period class for both series and
            // points through createTimePeriod.
            Group group = getGroup( 0 );
            if( getGroupCount() == 1 )
            {
                while( rs.next() )
                {
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        // A group without a date is skipped completely and does not advance i, so
                        // i counts only dated groups.
                        Date tmp = getGroupDateValue( 0, i );
                        if( tmp == null )
                        {
                            continue; /*do not add a date, only constants*/
                        }
                        for( int j = 0; j < results.length; j++ )
                        {
                            TimeSeries series = null;
                            if( collection.getSeriesCount() <= j )
                            {
                                series = createTimeSeries( getSums()[j].getName(),
                                    group.getSectionWillBePrinted() );
                                collection.addSeries( series );
                            }
                            series = collection.getSeries( j );
                            period = createTimePeriod( tmp, group.getSectionWillBePrinted() );
                            series.add( period, (Number)results[j].getResult( rs.getRowPosition() ), false );
                            // Labels are stored under the group counter i as item index.
                            groupNameValues.add( j, i, getGroupLabel( 0 ).toString() );
                        }
                        i++;
                    }
                }
            }
            else if( getGroupCount() == 2 )
            {
                // With two groups the period follows the outer group at mark 1; a null date there
                // leaves period at the previous outer group's value, and rows are only skipped
                // while no period exists yet.
                while( rs.next() )
                {
                    switch( rs.getGroupChangeMarksElement( rs.getRowPosition() ) )
                    {
                        case 1:
                            Date tmp = getGroupDateValue( 0, i );
                            if( tmp != null )
                            {
                                period = createTimePeriod( tmp, group.getSectionWillBePrinted() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }
                    if( period == null )
                    {
                        continue;
                    }
                    // foundIndex defaults to the series count, the index a new series gets when
                    // the inner label has no series yet.
                    int foundIndex = collection.getSeriesCount();
                    TimeSeries series = null;
                    Comparable<?> category = getGroupLabel( 1 );
                    for( int j = 0; j < collection.getSeriesCount(); j++ )
                    {
                        if( category.equals( collection.getSeriesKey( j ) ) )
                        {
                            series = collection.getSeries( j );
                            foundIndex = j;
                            break;
                        }
                    }
                    if( series == null )
                    {
                        series = createTimeSeries(
                            category.toString(),
                            group.getSectionWillBePrinted() );
                        collection.addSeries( series );
                    }
                    series.add( period, (Number)results[0].getResult( rs.getRowPosition() ), false );
                    // The item index is the last position in the series after the add.
                    groupNameValues.add(
                        foundIndex,
                        series.getItemCount() - 1,
                        getGroupLabel( 0 ).toString() );
                    i++;
                }
            }
            // Only the date line style, matched by identity, replaces additive series by histogram
            // series built from the series and its label map; other styles keep the collection.
            if( style == ContinuousLineStyle.LINE_DATE )
            {
                TimeSeriesCollection histogramTimeSeriesCollection = new TimeSeriesCollection(
                    null, properties.getTimeZone(),
                    properties.getLocale(), properties.getFirstDayOfWeek() );

                for( int j = 0; j < collection.getSeriesCount(); j++ )
                {
                    if( isAdditiveSummary( j ) )
                    {
                        histogramTimeSeriesCollection.addSeries( new HistogramTimeSeries(
                            collection.getSeries( j ), groupNameValues.getSeries( j ) ) );
                    }
                    else
                    {
                        // series of other summary operations are taken unchanged
                        histogramTimeSeriesCollection.addSeries( collection.getSeries( j ) );
                    }
                }
                collection = histogramTimeSeriesCollection;
            }
        }
        return collection;
    }

    /**
     * Checks whether the summary operation of a time series is one of the additive operations.
     * @param row the index of the time series
     * @return true if the summary operation is 0, 6 or 9
     */
    private boolean isAdditiveSummary( int row )
    {
        // With one group series j belongs to summary j; otherwise the series are inner groups that
        // all show the first summary.
        int summaryOp;
        if( getGroupCount() == 1 )
        {
            summaryOp = getSums()[row].getSummaryOperation();
        }
        else
        {
            summaryOp = getSums()[0].getSummaryOperation();
        }
        return ( summaryOp == 0 || summaryOp == 6 || summaryOp == 9 );
    }

    private Dataset buildTimeTableDataset() throws ReportException
    {
        TimeTableXYDataset ds = new TimeTableXYDataset();

        setRowPosition( 0 );

        RowSource rs = getRowSource();

        RegularTimePeriod period = null;
        int i = 0;
        SummaryResults[] results = getSummaryResults();

        if( mode == 0 )
        {
            for( int j = 0; j < results.length; j++ )
            {
                // Plain mode adds each summary under its own name at the epoch day.
                period = new Day( new Date( 0 ) );
                ds.add( period, (Number)results[j].getResult( 0 ), getSums()[j].getName(), true );
            }
        }
        else if( mode == 1 )
        {
            while( rs.next() )
            {
                i = rs.getRowPosition();
                for( int j = 0; j < results.length; j++ )
                {
                    // The same synthetic day per row as in the time series collection: row i maps
                    // to i days after the epoch.
                    period = new Day( new Date( i * 86400000L ) );
                    ds.add( period, (Number)results[j].getResult( i ), getSums()[j].getName(), true );
                }
            }
        }
        else
        {
            Group group = getGroup( 0 );
            groupNameValues = new GroupNameValuesContainer();
            if( getGroupCount() == 1 )
            {
                while( rs.next() )
                {
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        // Groups without a date are skipped and do not advance the counter i.
                        Date tmp = getGroupDateValue( 0, i );
                        if( tmp == null )
                        {
                            continue; /*do not add a date, only constants*/
                        }
                        for( int j = 0; j < results.length; j++ )
                        {
                            // Each summary becomes a series named by the summary, all sharing the
                            // group's period.
                            period = createTimePeriod( tmp, group.getSectionWillBePrinted() );
                            ds.add( period, (Number)results[j].getResult( rs.getRowPosition() ),
                                getSums()[j].getName(), true );
                            groupNameValues.add( j, i, getGroupLabel( 0 ).toString() );
                        }
                        i++;
                    }
                }
            }
            else if( getGroupCount() == 2 )
            {
                while( rs.next() )
                {
                    switch( rs.getGroupChangeMarksElement( rs.getRowPosition() ) )
                    {
                        case 1:
                            Date tmp = getGroupDateValue( 0, i );
                            if( tmp != null )
                            {
                                period = createTimePeriod( tmp, group.getSectionWillBePrinted() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }
                    if( period == null )
                    {
                        continue;
                    }
                    // The series key is the inner group label as text; after adding, the loop
                    // finds that series' index for the label map, falling back to 0.
                    String category = getGroupLabel( 1 ).toString();
                    ds.add( period, (Number)results[0].getResult( rs.getRowPosition() ), category, true );
                    int seriesIndex = 0;
                    for( int j = 0; j < ds.getSeriesCount(); j++ )
                    {
                        if( ds.getSeriesKey( j ).equals( category ) )
                        {
                            seriesIndex = j;
                            break;
                        }
                    }
                    // The item index is the last period of the table, as getItemCount counts the
                    // table's periods.
                    groupNameValues.add( seriesIndex, ds.getItemCount() - 1, getGroupLabel( 0 ).toString() );
                    i++;
                }
            }
            // Group mode passes through addZeroPeriods, which inserts zero points into additive
            // series.
            ds = addZeroPeriods( ds );
        }
        return ds;
    }

    private TimeTableXYDataset addZeroPeriods( TimeTableXYDataset original )
    {
        // The new table uses the chart's time zone and locale.
        FormatingProperties properties = ChartUtils.createFormatingProperties( chart );

        TimeTableXYDataset newDS = new TimeTableXYDataset(
            properties.getTimeZone(),
            properties.getLocale() );
        // For each additive series a zero point is inserted one period before and one after each
        // item whose neighbour is not adjacent; monthly items in January and April gain February
        // and March at 0.
        for( int i = 0; i < original.getSeriesCount(); i++ )
        {
            HashMap<Integer, String> values = groupNameValues.getSeries( i );
            HashMap<Integer, String> newValues = null;
            // seriesCount is the index each original item gets in the new table, used to move the
            // label entries from old to new indexes.
            int seriesCount = 0;
            for( int j = 0; j < original.getItemCount(); j++ )
            {
                if( isAdditiveSummary( i ) )//only additive summaries need zero points
                {
                    RegularTimePeriod currentPeriod = (RegularTimePeriod)original.getTimePeriod( j );
                    if( j > 0 )/*previous*/
                    {
                        RegularTimePeriod expectedPeriod = currentPeriod.previous();
                        if( original.getTimePeriod( j - 1 ).compareTo( expectedPeriod ) < 0 )
                        {
                            // When the gap is exactly one period, the zero point after item j
                            // equals the one before item j+1, so it is counted only once: January
                            // and March share February.
                            if( !expectedPeriod.equals( newDS.getTimePeriod( newDS.getItemCount() - 1 ) ) )//only add new points.
                            {
                                seriesCount++;
                            }
                            newDS.add( expectedPeriod, Double.valueOf( 0.0 ), (String)original.getSeriesKey( i ), true );
                        }
                    }
                    // The label of an old item index is moved to its new index.
                    if( values.containsKey( j ) )
                    {
                        String categoryName = values.get( j );
                        if( newValues == null )
                        {
                            newValues = new HashMap<Integer, String>();
                        }
                        newValues.put( seriesCount, categoryName );
                    }
                    newDS.add( original.getTimePeriod( j ), original.getY( i, j ),
                        (String)original.getSeriesKey( i ), true );
                    seriesCount++;
                    if( j < original.getItemCount() - 1 )/*next time segment*/
                    {
                        RegularTimePeriod nextPeriod = currentPeriod.next();
                        if( original.getTimePeriod( j + 1 ).compareTo( nextPeriod ) > 0 )
                        {
                            if( !nextPeriod.equals( newDS.getTimePeriod( newDS.getItemCount() - 1 ) ) )//only add new points.
                            {
                                seriesCount++;
                            }
                            newDS.add( nextPeriod, Double.valueOf( 0.0 ), (String)original.getSeriesKey( i ), true );
                        }
                    }
                }
                else/*no zero point problem*/
                {
                    // Series of other summary operations are copied point by point without zero
                    // points.
                    newDS.add( original.getTimePeriod( j ), original.getY( i, j ),
                        (String)original.getSeriesKey( i ), true );
                }
            }
            if( newValues != null )
            {
                // The existing map is cleared and refilled in place, so the container returned by
                // getGroupNameValues sees the new indexes.
                values.keySet().clear();
                values.putAll( newValues );
            }
        }
        return newDS;
    }

    private TimeSeries createTimeSeries( String seriesName, int period )
    {
        // The current date only serves to obtain the period class the series will hold.
        RegularTimePeriod time = createTimePeriod( new Date(), period );

        return new TimeSeries( seriesName, time.getClass() );
    }

    private RegularTimePeriod createTimePeriod( Date date, int period )
    {
        RegularTimePeriod time;
        FormatingProperties properties = ChartUtils.createFormatingProperties( chart );

        // Period codes map to JFree classes: 1 to 3 give weeks, 4 and 6 months, 5 quarters, 7
        // years, 8 seconds, 9 minutes, 10 and 11 hours, and 0 or any other code days.
        switch( period )
        {
            case 0:
                time = new Day( date, properties.getTimeZone() );
                break;
            case 1:
                time = new Week( date, properties.getTimeZone(),
                    properties.getLocale(), properties.getFirstDayOfWeek() );
                break;
            case 2:
                time = new Week( date, properties.getTimeZone(),
                    properties.getLocale(), properties.getFirstDayOfWeek() );
                break;
            case 3:
                time = new Week( date, properties.getTimeZone(),
                    properties.getLocale(), properties.getFirstDayOfWeek() );
                break;
            case 4:
                time = new Month( date, properties.getTimeZone(),
                    properties.getLocale() );
                break;
            case 5:
                time = new Quarter( date, properties.getTimeZone(),
                    properties.getLocale() );
                break;
            case 6:
                time = new Month( date, properties.getTimeZone(),
                    properties.getLocale() );
                break;
            case 7:
                time = new Year( date, properties.getTimeZone(), properties.getLocale() );
                break;
            case 8:
                time = new Second( date, properties.getTimeZone() );
                break;
            case 9:
                time = new Minute( date, properties.getTimeZone() );
                break;
            case 10:
                time = new Hour( date, properties.getTimeZone() );
                break;
            case 11:
                time = new Hour( date, properties.getTimeZone() );
                break;
            default:
                time = new Day( date, properties.getTimeZone() );
        }
        return time;
    }

    private Dataset buildPolarDataset() throws ReportException
    {
        // The polar dataset stacks its series only for the stacked polar style.
        PolarXYDataset dataset = new PolarXYDataset(
            style.equals( PolarStyle.POLAR_STACKED ) );

        setRowPosition( 0 );

        RowSource rs = getRowSource();

        SummaryResults[] results = getSummaryResults();

        if( mode == 0 )
        {
            for( int i = 0; i < results.length; i++ )
            {
                XYSeries series = new XYSeries( getSums()[i].getName() );
                // In plain mode each series has one point with the summary value passed as x and 0
                // as y.
                series.add( (Number)results[i].getResult( 0 ), new Double( 0 ) );
                dataset.addSeries( series );
            }
        }
        else if( mode == 1 )
        {
            int i = 0;
            for( int j = 0; j < results.length; j++ )
            {
                XYSeries series = null;
                series = new XYSeries( getSums()[j].getName() );
                // In every-record mode each summary is a series over all rows, with the angle of
                // row i computed from i and the row count; the row position is reset so each
                // summary walks the rows from the start.
                double nr = rs.getRowCount();
                setRowPosition( 0 );
                while( rs.next() )
                {
                    i = rs.getRowPosition();
                    series.add( ChartUtils.toAngle( i, nr ), (Number)results[j].getResult( i ) );
                }
                dataset.addSeries( series );
            }

            // One category label per row: the label field's value from the row source column, an
            // empty string for null, or the row index when there is no label field.
            String[] labels = new String[rs.getRowCount()];
            Field labelField = null;
            if( this.dataset instanceof ForEachRecordDataset )
            {
                labelField = ( (ForEachRecordDataset)this.dataset ).getLabelField();
            }

            if( labelField != null )
            {
                // The column index comes from the report's data handler and is read directly from
                // the chart row source.
                int fieldColIndex = chart.report.getDataHandler().getColumnIdx( labelField );
                rs.setRowPosition( 0 );
                for( i = 0; i < labels.length; i++ )
                {
                    rs.setRowPosition( i );
                    Object tmp = rs.getObject( fieldColIndex );
                    String text = "";
                    if( tmp != null )
                    {
                        text = String.valueOf( tmp );
                    }

                    labels[i] = text;
                }
            }
            else
            {
                for( i = 0; i < labels.length; i++ )
                {
                    labels[i] = String.valueOf( i );
                }
            }
            dataset.setCategories( labels );
        }
        else if( getGroupCount() == 1 )
        {
            // One group: the first pass collects group labels so their count is known before the
            // angles are computed.
            StringList groupNames = new StringList();
            while( rs.next() )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                if( data == 1 )
                {
                    groupNames.addElement( getGroupLabel( 0 ).toString() );
                }
            }
            double nr = groupNames.size();
            for( int j = 0; j < results.length; j++ )
            {
                XYSeries series = null;
                series = new XYSeries( getSums()[j].getName() );
                setRowPosition( 0 );
                int i = 0;
                while( rs.next() )
                {
                    int row = rs.getRowPosition();
                    byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                    if( data == 1 )
                    {
                        // Angles are numbered by group, not by row, so i counts only rows with
                        // change mark 1.
                        series.add( ChartUtils.toAngle( i++, nr ), (Number)results[j].getResult( row ) );
                    }
                }
                dataset.addSeries( series );
            }
            dataset.setCategories( groupNames.toArray() );
        }
        else if( getGroupCount() == 2 )
        {
            // Two groups: the first pass records, for each contributing row, the inner label, the
            // row and the index of its outer group.
            StringList allGroupNames = new StringList();
            ArrayList<Comparable<?>> allgroupValues = new ArrayList<Comparable<?>>();
            IntList allRows = new IntList();
            IntList colValues = new IntList();
            int colValue = -1;
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                switch( data )
                {
                    case 1:
                        allGroupNames.addElement( getGroupLabel( 0 ).toString() );
                        colValue++;
                        break;
                    case 2:
                        break;
                    default:
                        continue;
                }
                allgroupValues.add( getGroupLabel( 1 ) );
                allRows.addElement( row );
                colValues.addElement( colValue );
            }
            setRowPosition( 0 );

            double nr = allGroupNames.size();
            for( int i = 0; i < allgroupValues.size(); i++ )
            {
                // One series per inner label, with the angle from the outer group index: with 4
                // outer groups the angles come from toAngle(0..3, 4).
                XYSeries series = getOrCreateSeries( allgroupValues.get( i ), dataset );
                int row = allRows.elementAt( i );
                series.add(
                    ChartUtils.toAngle( colValues.elementAt( i ), nr ),
                    (Number)results[0].getResult( row ) );
            }
            Double[] xValues = new Double[allGroupNames.size()];
            // Every series then gets a zero point at each angle it lacks, so each inner series has
            // one point per outer category.
            for( int i = 0; i < nr; i++ )
            {
                xValues[i] = ChartUtils.toAngle( i, nr );
            }
            for( int i = 0; i < dataset.getSeriesCount(); i++ )
            {
                XYSeries series = dataset.getSeries( i );
                for( int j = 0; j < xValues.length; j++ )
                {
                    if( !ChartUtils.containsX( series, xValues[j] ) )
                    {
                        series.add( xValues[j], new Double( 0 ) );
                    }
                }
            }
            dataset.setCategories( allGroupNames.toArray() );
        }
        return dataset;

    }

    private Dataset buildScatterDataset() throws ReportException
    {
        // The scatter style builds a two-value dataset; any other XY style builds a bubble dataset
        // with a third value.
        boolean isScatterDataset = style.equals( XYStyle.SCATTER );

        InetSeriesDataset res = isScatterDataset
            ? new ScatterXYDataset()
            : new BubbleXYZDataset();

        setRowPosition( 0 );

        RowSource rs = getRowSource();
        XYSeries series;
        if( mode == 0 )
        {
            // Plain mode gives one series named after the resolved header title, holding a single
            // point.
            series = ChartUtils.createSeries(
                isScatterDataset,
                ReportChartBuilder.resolveTitle( chart.getHeaderTitle() ) );
            addXYValues( isScatterDataset, series, getSummaryResults(), 0 );
            res.addSeries( series );
        }
        else if( mode == 1 )
        {
            Field labelField = null;
            if( dataset instanceof XYForEachRecordDataset )
            {
                labelField = ( (XYForEachRecordDataset)dataset ).getLabelField();
            }

            while( rs.next() )
            {
                int row = rs.getRowPosition();
                if( labelField != null )
                {
                    // The label column index is looked up for every row and read directly from the
                    // chart row source.
                    int fieldColIndex = chart.report.getDataHandler().getColumnIdx( labelField );
                    Object tmp = rs.getObject( fieldColIndex );
                    String text = "";
                    if( tmp != null )
                    {
                        text = String.valueOf( tmp );
                    }
                    // Each row is its own series; LabelKey shows the label text and compares by
                    // row index.
                    series = ChartUtils.createSeries( isScatterDataset, new LabelKey( row, text ) );
                }
                else
                {
                    series = ChartUtils.createSeries( isScatterDataset, Integer.valueOf( row ) );
                }
                addXYValues( isScatterDataset, series, getSummaryResults(), row );
                res.addSeries( series );
            }
        }
        else if( getGroupCount() == 1 )
        {
            // One group gives one series per group, read at its first row; with two groups no
            // branch applies and the dataset stays empty.
            while( rs.next() )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                if( data == 1 )
                {
                    series = ChartUtils.createSeries( isScatterDataset, getGroupLabel( 0 ).toString() );
                    addXYValues( isScatterDataset, series, getSummaryResults(), rs.getRowPosition() );
                    res.addSeries( series );
                }
            }
        }
        return (Dataset)res;
    }

    private Dataset buildGanttDataset() throws ReportException
    {
        TaskSeriesCollection dataset = new TaskSeriesCollection();
        setRowPosition( 0 );

        RowSource rs = getRowSource();

        TaskSeries series;
        if( mode == 1 )
        {
            // Every-record mode puts one task per row, named by its row index, into a single
            // series.
            series = new TaskSeries( "Gantt" );
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                addTask( series, getSummaryResults(), String.valueOf( row ), row );
            }
            dataset.add( series );
        }
        else if( getGroupCount() == 1 )
        {
            // The series is named after the group field: the short name for database fields, the
            // field name otherwise.
            Field group = getGroup( 0 ).getField();
            String groupLabel = "";
            if( group instanceof DatabaseField )
            {
                groupLabel = ( (DatabaseField)group ).getShortName();
            }
            else
            {
                groupLabel = group.getName();
            }
            series = new TaskSeries( groupLabel );

            while( rs.next() )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                if( data == 1 )
                {
                    addTask( series, getSummaryResults(), getGroupLabel( 0 ).toString(),
                        rs.getRowPosition() );
                }
            }
            dataset.add( series );
        }
        else if( getGroupCount() == 2 )
        {
            // With two groups each outer group starts a new series; addTask runs for every row,
            // naming the task by the inner group label.
            series = null;
            while( rs.next() )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                if( data == 1 )
                {
                    series = new TaskSeries( getGroupLabel( 0 ).toString() );
                    dataset.add( series );
                }
                addTask( series, getSummaryResults(), getGroupLabel( 1 ).toString(),
                    rs.getRowPosition() );
            }
        }
        // For an inverted category axis series and their tasks are rebuilt in reverse order.
        if( ( (GanttPlot)chart.getPlot() ).getCategoryAxis().isInverseOrder() )
        {
            TaskSeriesCollection inverseDataset = new TaskSeriesCollection();

            for( int i = dataset.getSeriesCount() - 1; i >= 0; i-- )
            {
                TaskSeries oldSeries = dataset.getSeries( i );
                TaskSeries newSeries = new TaskSeries( (String)oldSeries.getKey() );

                List<?> oldTasks = oldSeries.getTasks();
                for( int j = oldTasks.size() - 1; j >= 0; j-- )
                {
                    newSeries.add( (Task)oldTasks.get( j ) );
                }
                inverseDataset.add( newSeries );
            }
            dataset = inverseDataset;
        }
        return dataset;
    }

    private Dataset buildStockDataset() throws ReportException
    {
        // The high-low style keeps only low and high lists; the other styles also collect open and
        // close.
        boolean highLow = style.equals( StockStyle.STOCK_HIGH_LOW );

        ArrayList<Number> low = new ArrayList<Number>();
        ArrayList<Number> high = new ArrayList<Number>();
        ArrayList<Number> open = null;
        ArrayList<Number> close = null;

        if( !highLow )
        {
            open = new ArrayList<Number>();
            close = new ArrayList<Number>();
        }
        ArrayList<Comparable<?>> categories = new ArrayList<Comparable<?>>();

        setRowPosition( 0 );

        RowSource rs = getRowSource();

        if( mode == 0 )
        {
            // Plain mode gives a single category, the empty string, with one set of prices.
            categories.add( "" );//one price for the single category
            addStockValues( 0, getSummaryResults(), low, high, open, close );
        }
        else if( mode == 1 )
        {
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                categories.add( Integer.valueOf( row ) );
                addStockValues( row, getSummaryResults(), low, high, open, close );
            }
        }
        else if( getGroupCount() == 1 )
        {
            while( rs.next() )
            {
                int row = rs.getRowPosition();
                byte data = rs.getGroupChangeMarksElement( row );
                if( data == 1 )
                {
                    categories.add( getGroupLabel( 0 ) );
                    addStockValues( row, getSummaryResults(), low, high, open, close );
                }
            }
        }

        // For an inverted category axis every price list and the categories are reversed alike, so
        // values stay paired with their category.
        if( ( (StockPlot)chart.getPlot() ).getCategoryAxis().isInverseOrder() )
        {
            ArrayList<Number> reverseLow = new ArrayList<Number>( low.size() );
            for( int i = low.size() - 1; i >= 0; i-- )
            {
                reverseLow.add( low.get( i ) );
            }
            low = reverseLow;

            ArrayList<Number> reverseHigh = new ArrayList<Number>( high.size() );
            for( int i = high.size() - 1; i >= 0; i-- )
            {
                reverseHigh.add( high.get( i ) );
            }
            high = reverseHigh;

            if( open != null )
            {
                ArrayList<Number> reverseOpen = new ArrayList<Number>( open.size() );
                for( int i = open.size() - 1; i >= 0; i-- )
                {
                    reverseOpen.add( open.get( i ) );
                }
                open = reverseOpen;
            }
            if( close != null )
            {
                ArrayList<Number> reverseClose = new ArrayList<Number>( close.size() );
                for( int i = close.size() - 1; i >= 0; i-- )
                {
                    reverseClose.add( close.get( i ) );
                }
                close = reverseClose;
            }
            ArrayList<Comparable<?>> reverseCategories = new ArrayList<Comparable<?>>( categories.size() );
            for( int i = categories.size() - 1; i >= 0; i-- )
            {
                reverseCategories.add( categories.get( i ) );
            }
            categories = reverseCategories;
        }
        // Each array holds one row, so the stock dataset has a single series keyed by the first
        // summary's name.
        Number[][] data = new Number[1][low.size()];
        Number[][] data2 = new Number[1][high.size()];
        StockCategoryDataset dataset;

        if( highLow )
        {
            data[0] = low.toArray( new Number[low.size()] );
            data2[0] = high.toArray( new Number[high.size()] );
            dataset = new StockCategoryDataset( data, data2 );
        }
        else
        {
            data[0] = low.toArray( new Number[low.size()] );
            data2[0] = high.toArray( new Number[high.size()] );
            Number[][] data3 = new Number[1][open.size()];
            Number[][] data4 = new Number[1][close.size()];
            data3[0] = open.toArray( new Number[open.size()] );
            data4[0] = close.toArray( new Number[close.size()] );
            dataset = new StockCategoryDataset( data, data2, data3, data4 );
        }
        dataset.setCategoryKeys( categories.toArray( new Comparable[categories.size()] ) );
        dataset.setSeriesKeys( new String[]{getSums()[0].getName()} );
        return dataset;
    }

    private Dataset buildPieDataset() throws ReportException
    {
        DefaultPieDataset dataset = new DefaultPieDataset();
        setRowPosition( 0 );

        RowSource rs = getRowSource();
        SummaryResults results[] = getSummaryResults();
        int i;
        if( mode == 0 )
        {
            // Plain mode gives one slice per summary.
            for( i = 0; i < results.length; i++ )
            {
                dataset.setValue( getSums()[i].getName(), (Number)results[i].getResult( 0 ) );
            }
        }
        else if( mode == 1 )
        {
            // With several summaries in every-record mode each summary gives one slice with its
            // row 0 value; with one summary each row becomes a slice.
            if( getSums().length > 1 )
            {
                for( i = 0; i < results.length; i++ )
                {
                    dataset.setValue( getSums()[i].getName(), (Number)results[i].getResult( 0 ) );
                }
            }
            else
            {
                Field labelField = null;
                if( this.dataset instanceof ForEachRecordDataset )
                {
                    labelField = ( (ForEachRecordDataset)this.dataset ).getLabelField();
                }

                if( labelField != null )
                {
                    int fieldColIndex = chart.report.getDataHandler().getColumnIdx( labelField );

                    while( rs.next() )
                    {
                        int row = rs.getRowPosition();
                        Object value = rs.getObject( fieldColIndex );
                        String text = "";
                        if( value != null )
                        {
                            text = String.valueOf( value );
                        }
                        // LabelKey does not override equals, so rows with the same label text
                        // still form separate slices.
                        dataset.setValue( new LabelKey( row, text ), (Number)results[0].getResult( row ) );
                    }
                }
                else
                {
                    while( rs.next() )
                    {
                        int row = rs.getRowPosition();
                        dataset.setValue( Integer.valueOf( row ), (Number)results[0].getResult( row ) );
                    }
                }

            }
        }
        else if( getGroupCount() == 1 )
        {
            if( getSums().length > 1 )
            {
                for( i = 0; i < results.length; i++ )
                {
                    double sum = 0;
                    // With one group and several summaries each slice adds up the results of the
                    // groups that are not null; a group's result stands on each of its rows, so it
                    // is taken at the group's first row.
                    for( int j = 0; j < rs.getRowCount(); j++ )
                    {
                        if( rs.getGroupChangeMarksElement( j ) == 1 && results[i].getResult( j ) != null )
                        {
                            sum += ( (Number)results[i].getResult( j ) ).doubleValue();
                        }
                    }
                    dataset.setValue( getSums()[i].getName(), sum );
                }
            }
            else
            {
                // With one summary each group gives a slice keyed by its label; a repeated label
                // replaces the earlier slice's value.
                while( rs.next() )
                {
                    int row = rs.getRowPosition();
                    byte data = rs.getGroupChangeMarksElement( row );
                    if( data == 1 )
                    {
                        dataset.setValue( getGroupLabel( 0 ), (Number)results[0].getResult( row ) );
                    }
                }
            }
        }
        return dataset;
    }

    private static void addStockValues( int row, SummaryResults[] results, ArrayList<Number> low,
                                        ArrayList<Number> high,
                                        ArrayList<Number> open, ArrayList<Number> close )
    {
        // Summaries are read by position: the first is high, the second low, the third open and
        // the fourth close.
        high.add( (Number)results[0].getResult( row ) );
        low.add( (Number)results[1].getResult( row ) );
        if( open != null )
        {
            open.add( (Number)results[2].getResult( row ) );
        }
        if( close != null )
        {
            close.add( (Number)results[3].getResult( row ) );
        }
    }

    private static XYSeries getOrCreateSeries( Comparable<?> category, PolarXYDataset dataset )
    {
        // Series are matched by key with equals; a missing key adds a new series to the dataset.
        for( int i = 0; i < dataset.getSeriesCount(); i++ )
        {
            if( dataset.getSeries( i ).getKey().equals( category ) )
            {
                return dataset.getSeries( i );
            }
        }
        XYSeries series = new XYSeries( category );
        dataset.addSeries( series );
        return series;
    }

    /**
     * @param column the group index
     * @return the leaf node value of a group.
     * @throws ReportException if the get value throws an exception
     */
    private Comparable<?> getGroupLabel( int column ) throws ReportException
    {
        // Raw group value of the given group level, turned into a comparable label by ChartUtils.
        Object groupNameValue = getGroupNameValue( false, column );
        Comparable<?> label = ChartUtils.toComparable( groupNameValue, column, this );
        return label;
    }

    /**
     * @param column the group index
     * @param i the index of the group, used if the value is not a number
     * @return the leaf node value of a group as number.
     * @throws ReportException if the get value throws an exception
     */
    private Number getGroupNumberValue( int column, int i ) throws ReportException
    {
        // Unwraps the group value: an other-bucket sort key gives 0, a sort key gives its key, a
        // wrapped value its content; null stays null, numbers pass, anything else gives i, so a
        // text group at index 2 gives 2.0.
        Object groupValue = getGroupValue( false, column );
        if( groupValue instanceof SummarySortKey )
        {
            SummarySortKey summaryKey = (SummarySortKey)groupValue;
            if( summaryKey.isOther() )
            {
                groupValue = new Double( 0 );
            }
            else
            {
                groupValue = summaryKey.getKey();
            }
        }
        if( groupValue instanceof WrappedValue )
        {
            groupValue = ( (WrappedValue)groupValue ).getValue();
        }
        if( groupValue == null )
        {
            return null; //do not add a series with only null values
        }
        else if( groupValue instanceof Number )
        {
            return (Number)groupValue;
        }
        else
        {
            return new Double( i );//use the group index
        }
    }

    private Date getGroupDateValue( int column, int i ) throws ReportException
    {
        // Unwraps like getGroupNumberValue, but an other-bucket key gives null and date sort keys
        // give their key.
        Object groupValue = getGroupValue( false, column );
        if( groupValue instanceof SummarySortKey )
        {
            SummarySortKey summaryKey = (SummarySortKey)groupValue;
            if( summaryKey.isOther() )
            {
                groupValue = null;
            }
            else
            {
                groupValue = summaryKey.getKey();
            }
        }
        if( groupValue instanceof WrappedValue )
        {
            groupValue = ( (WrappedValue)groupValue ).getValue();
        }
        if( groupValue instanceof DateSortKey )
        {
            groupValue = ( (DateSortKey)groupValue ).getKey();
        }
        if( groupValue == null )
        {
            return null; //do not add a series with only null values
        }
        else if( groupValue instanceof Date )
        {
            return (Date)groupValue;
        }
        else
        {
            // Non-date values become a synthetic date of i steps from the epoch, with the step
            // chosen by the column argument: column 0, i = 5 gives 5 * 86400000 = 432000000 ms.
            long nej;
            switch( column )
            {
                case 0:
                    nej = 24L * 60 * 60 * 1000;//day
                    break;
                case 1:
                    nej = 7L * 24 * 60 * 60 * 1000;//week
                    break;
                case 2:
                    nej = 7L * 24 * 60 * 60 * 1000;//week
                    break;
                case 3:
                    nej = 7L * 24 * 60 * 60 * 1000;//week
                    break;
                case 4:
                    nej = 30L * 24 * 60 * 60 * 1000;//month
                    break;
                case 5:
                    nej = 90L * 24 * 60 * 60 * 1000;//quarter
                    break;
                case 6:
                    nej = 30L * 24 * 60 * 60 * 1000;//month
                    break;
                case 7:
                    nej = 365L * 24 * 60 * 60 * 1000;//year
                    break;
                case 8:
                    nej = 1000L;//second
                    break;
                case 9:
                    nej = 60L * 1000;//min
                    break;
                case 10:
                    nej = 60L * 60 * 1000;//hour
                    break;
                case 11:
                    nej = 60L * 60 * 1000;//hour
                    break;
                default:
                    nej = 24L * 60 * 60 * 1000;//day
                    break;
            }
            return new Date( i * nej );
        }

    }

    /**
     * @return the color map
     */
    public ChartColorMap getColorMap()
    {
        // Null until createDataset has run prepareColors with a usable colour rule.
        return colorMap;
    }

    /**
     * @return the groupNameValues
     */
    public GroupNameValuesContainer getGroupNameValues()
    {
        // Only set by the numeric and time builders in column-group mode; null otherwise.
        return groupNameValues;
    }

    /**
     * executes the color calculation.
     * @throws ReportException if the formula evaluation fails
     */
    private void prepareColors() throws ReportException
    {
        // Colours are only computed when a colour formula exists or shared group colours were
        // asked for.
        if( colorFormula != null || sameColorsForSameGroups )
        {
            HashMap<Comparable<?>, Color> sameColors = null;
            // Shared colours need at least one group, since they are keyed by group values.
            if( sameColorsForSameGroups && getGroupCount() != 0 )
            {
                sameColors = chart.getSameGroupColors();
            }
            boolean hasColorFormula = true;
            if( colorFormula == null )
            {
                hasColorFormula = false;
            }
            else
            {
                // The default attribute and current field are set before the emptiness and value
                // type check; evaluateColorFormula replaces both for each row.
                colorFormula.setDefaultAttribute( Integer.valueOf( 1 ) );
                colorFormula.setCurrentField( getSums()[0] );
                if( !colorFormula.isEmpty() && colorFormula.getValueType() == 6 )
                {
                    hasColorFormula = true;
                }
                else
                {
                    hasColorFormula = false;
                }
            }
            // colorMap is created only here, so it stays null when neither a formula nor shared
            // colours apply.
            if( hasColorFormula || sameColors != null )
            {
                colorMap = new ChartColorMap();
            }
            else
            {//skip formula
                return;
            }
            setRowPosition( 0 );
            // One group colours each group row, two groups colour each inner group once, and no
            // groups colours rows by index.
            if( getGroupCount() == 1 )
            {
                assignColorsPerRow( sameColors, hasColorFormula );
            }
            else if( getGroupCount() == 2 )
            {
                assignColorsPerGroup( sameColors, hasColorFormula );
            }
            else
            {
                assignFormulaColorsPerRow( hasColorFormula );
            }
        }
    }

    /**
     * assigns colors per row.
     * @param sameColors the shared colors of equal groups, or null
     * @param hasColorFormula true if the color formula should be evaluated
     * @throws ReportException if the formula evaluation fails
     */
    private void assignColorsPerRow( HashMap<Comparable<?>, Color> sameColors,
                                     boolean hasColorFormula ) throws ReportException
    {
        // row counts coloured rows and serves as series colour index for the formula default.
        int row = 0;
        Comparable groupValue;
        RowSource rs = getRowSource();

        while( rs.next() )
        {
            // In column-group mode only rows with change mark 1 or 2 are coloured.
            if( mode == 2 )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                if( data != 1
                    && data != 2 )
                {
                    continue;
                }
            }

            // The key is the value of the innermost group; with one group that is group 0.
            groupValue = (Comparable)getGroupValue( false, getGroupCount() - 1 );

            if( sameColors != null && sameColors.containsKey( groupValue ) )
            {//already have the color
                Color color = sameColors.get( groupValue );
                putColor( color, groupValue );
            }
            else
            {
                if( hasColorFormula )
                {
                    PromptField field = createPromptField( row );

                    // A skipped zero row leaves row unchanged, so the next row takes this colour
                    // index.
                    if( ignoreZeroValues )
                    {
                        Object value = field.getValue();
                        if( value == null
                            || ( value instanceof Number && ( (Number)value ).doubleValue() == 0 ) )
                        {
                            continue;//skip
                        }
                    }

                    // The formula's default colour is the series colour at the current row
                    // counter.
                    int colorValue = evaluateColorFormula( row, field );
                    Color color = ColorUtils.toJavaColor( colorValue );
                    putColor( color, groupValue );
                    if( sameColors != null )
                    {
                        // Storing the colour in the chart's map makes later charts reuse it for
                        // the same group value.
                        sameColors.put( groupValue, ColorUtils.toJavaColor( colorValue ) );
                    }
                }
                else
                {//no color formula, we need to init the map
                    if( sameColors != null )
                    {
                        // Without a formula the chart hands out the next colour index, so each new
                        // group value gets the next colour of the sequence.
                        Color color = getSeriesColor( chart.nextColorIndex() );
                        sameColors.put( groupValue, color );
                        putColor( color, groupValue );
                    }
                }
            }
            row++;
            if( mode == 0 )
            {
                break;//only the first row is used in plain mode
            }
        }
    }

    /**
     * assigns colors per group.
     * @param sameColors the shared colors of equal groups, or null
     * @param hasColorFormula true if the color formula should be evaluated
     * @throws ReportException if the formula evaluation fails
     */
    private void assignColorsPerGroup( HashMap<Comparable<?>, Color> sameColors,
                                       boolean hasColorFormula ) throws ReportException
    {
        // row resets at each outer group, so the colour index counts inner groups within one outer
        // group.
        int row = 0;
        Comparable groupValue;
        RowSource rs = getRowSource();

        // usedGroups makes each inner group value get a colour only once in this chart.
        ArrayList<Comparable<?>> usedGroups = new ArrayList<Comparable<?>>();
        while( rs.next() )
        {
            if( mode == 2 )
            {
                byte data = rs.getGroupChangeMarksElement( rs.getRowPosition() );
                // A change mark of 1 starts a new outer group, restarting the colour index at 0.
                if( getGroupCount() > 1 && data == 1 )
                {
                    row = 0;
                }

                if( data != 1
                    && data != 2 )
                {
                    continue;
                }
            }

            groupValue = (Comparable)getGroupValue( false, getGroupCount() - 1 );

            if( sameColors != null && sameColors.containsKey( groupValue )
                && !usedGroups.contains( groupValue ) )
            {//already have the color
                Color color = sameColors.get( groupValue );
                putColor( color, groupValue );
                usedGroups.add( groupValue );
            }
            else
            {//the first or not found
                // color stays null only when the group was already used, and then nothing is
                // stored.
                Color color = null;

                // With a formula the colour is evaluated even for a group that already has one,
                // and the result is only kept for a new group.
                if( hasColorFormula )
                {
                    PromptField field = createPromptField( row );
                    int color32 = evaluateColorFormula( row, field );
                    color = ColorUtils.toJavaColor( color32 );
                }
                else if( sameColors != null && !sameColors.containsKey( groupValue ) )
                {//no color formula, we need to init the map
                    color = getSeriesColor( chart.nextColorIndex() );
                }
                if( !usedGroups.contains( groupValue ) )
                {
                    putColor( color, groupValue );
                    usedGroups.add( groupValue );
                    if( sameColors != null )
                    {
                        sameColors.put( groupValue, color );
                    }
                }
            }
            row++;
            if( mode == 0 )
            {
                break;//only the first row is used in plain mode
            }
        }
    }

    /**
     * assigns a color for each row.
     * @param hasColorFormula true if the color formula should be evaluated
     * @throws ReportException if the formula evaluation fails
     */
    private void assignFormulaColorsPerRow( boolean hasColorFormula ) throws ReportException
    {
        // With no groups only a colour formula can colour rows, so without one nothing is stored.
        if( !hasColorFormula )
        {
            return;
        }
        RowSource rs = getRowSource();

        while( rs.next() )
        {
            int row = rs.getRowPosition();
            PromptField field = createPromptField( row );
            int color32 = evaluateColorFormula( row, field );
            Color color = ColorUtils.toJavaColor( color32 );

            // The key is a text sort key holding the row index, as no group value exists to key
            // by.
            TextSortKey key = new TextSortKey();
            key.setText( String.valueOf( row ) );
            putColor( color, key );
            if( mode == 0 )
            {
                break;//only the first row is used in plain mode
            }
        }
    }

    /**
     * creates a PromptField with the first summary value of the current row.
     * @param row the index of the row
     * @return a PromptField for a row.
     * @throws ReportException if the value can not be set
     */
    private @Nonnull PromptField createPromptField( int row ) throws ReportException
    {
        // The prompt value is the first summary's result at the row source's current position;
        // Gantt styles use prompt type 15, others 6, as a single discrete value.
        PromptField field = new PromptField( getReport() );
        if( style instanceof GanttStyle )
        {
            field.setPromptType( 15 );
        }
        else
        {
            field.setPromptType( 6 );
        }
        field.setAllowMultipleValues( false );
        field.setDiscreteOrRangeType( 0 );
        field.setPromptValue( getSummaryResults()[0].getResult( getRowSource().getRowPosition() ) );
        return field;
    }

    /**
     * Evaluates color formula.
     * A negative result selects the series color at the negated index.
     * @param seriesColorIndex index of the default series color
     * @param valueField the prompt field with the correct value.
     * @return colorformula value.
     */
    private int evaluateColorFormula( int seriesColorIndex, Field valueField )
    {
        // The formula's default is the series colour at the given index in the report colour
        // format; a result of -2 selects colour sequence index 2.
        int cc = ColorUtils.toCcColor( getSeriesColor( seriesColorIndex ) );
        colorFormula.setDefaultAttribute( Integer.valueOf( cc ) );
        colorFormula.setCurrentField( valueField );

        int res = evaluateIntFormula( colorFormula, this, getReport() );
        if( res < 0 )
        {
            cc = ColorUtils.toCcColor( getSeriesColor( -res ) );
            return cc;
        }
        return res;
    }

    /**
     * Evaluates an integer formula field.
     * @param field the formula to be evaluated.
     * @param sf the summary report to use for the formula.
     * @param report the report
     * @return evaluated integer value
     */
    private int evaluateIntFormula( FormulaField field,
                                    AbstractSummaryReport sf, ReportRenderer<?> report )
    {
        // A null formula gives 0; otherwise the default attribute, which must be a number, is the
        // fallback result.
        if( field == null )
        {
            return 0;
        }
        Number defaultValue = ( (Number)field.getDefaultAttribute() );
        int defaultIntValue = defaultValue.intValue();
        try
        {
            // Only non-empty formula text is evaluated; an empty formula returns the default.
            if( field.getFormula() != null && field.getFormula().length() > 0 )
            {
                FormulaEvaluator2 ffv = new FormulaEvaluator2(
                    sf, report, field.getCurrentField(),
                    defaultValue );
                ffv.setFormula( field );
                ffv.initialize();
                Object value = field.evaluate( field.getCurrentField(), defaultValue, ffv );

                // A non-number result is logged and replaced by the default; a null result or
                // missing formula tree also gives the default.
                if( field.getFormulaTree() != null && value != null )
                {
                    if( value instanceof Number )
                    {
                        return ( (Number)value ).intValue();
                    }
                    else
                    {
                        BaseUtils.info( Msg.getMsg( "InvalidFormInteger", field, value ) );
                        return defaultIntValue;
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Evaluation errors are printed and the default is returned instead of failing the
            // chart.
            BaseUtils.printStackTrace( e );
        }
        return defaultIntValue;
    }

    /**
     * @param index the series index
     * @return get the color of a series.
     */
    private Color getSeriesColor( int index )
    {
        // Indexes wrap around the sequence: with 8 colours index 10 gives colour 2.
        return colorSequence[index % colorSequence.length];
    }

    /**
     * @param color the color to store.
     * @param seriesKey the key of a series.
     */
    private void putColor( Color color, Comparable<Object> seriesKey )
    {
        // Needs the colour map created by prepareColors.
        colorMap.setColor( seriesKey, color );
    }

    /**
     * Add a valuePair to a Dataset.
     * @param isScatter true for a 2D series, false for a XYZ series
     * @param series the series to fill
     * @param results the summary results
     * @param row idx
     */
    private static void addXYValues( boolean isScatter, XYSeries series, SummaryResults[] results,
                                     int row )
    {
        // With two or more results x, y and z come from summaries 0, 1 and 2; with fewer, all
        // three come from summary 0.
        int i = 1;
        int k = 2;
        if( results.length < 2 )
        {
            i = 0;
            k = 0;
        }
        // A null value is plotted as 0 rather than skipped.
        Number x = (Number)results[0].getResult( row );
        if( x == null )
        {
            x = new Double( 0 );
        }
        Number y = (Number)results[i].getResult( row );
        if( y == null )
        {
            y = new Double( 0 );
        }
        if( isScatter )
        {
            series.add( x, y );
        }
        else
        {
            Number z = (Number)results[k].getResult( row );
            if( z == null )
            {
                z = new Double( 0 );
            }
            ( (XYZSeries)series ).add( x, y, z );
        }
    }

    /**
     * Add a task to a Gantt-Series.
     * @param series the series
     * @param results the summary results
     * @param taskDesc the task description
     * @param row the row index
     */
    private static void addTask( TaskSeries series, SummaryResults[] results, String taskDesc,
                                 int row )
    {
        // The first two summaries give start and finish; a null on either side adds no task.
        Object start = results[0].getResult( row );
        Object finish = results[1].getResult( row );

        if( start == null || finish == null )
        {
            return;
        }
        Date date1 = (Date)start;
        Date date2 = (Date)finish;
        // Reversed dates are swapped so the task period always runs from the earlier to the later
        // date.
        if( !date1.before( date2 ) )
        {
            Date tmp = date1;
            date1 = date2;
            date2 = tmp;
        }
        Task newTask = new Task( taskDesc, new SimpleTimePeriod( date1,
            date2 ) );
        // A third summary, when present, gives the percent complete.
        if( results.length > 2 )
        {
            newTask.setPercentComplete( ChartUtils.toDouble( results[2].getResult( row ) ) );
        }

        series.add( newTask );
    }

    /**
     * @param in summaryresults
     * @param currentGroupLevel the highest group level that is counted
     * @return the percent values of the summary results.
     */
    private SummaryResults calcPercentages( SummaryResults in, int currentGroupLevel )
    {
        // First pass sums all counted rows, second pass divides each by that total: values 20, 30
        // and 50 give 20, 30 and 50 percent.
        RowSource rs = getRowSource();
        int nr = rs.getRowCount();

        // The output starts empty, so rows skipped in column-group mode keep no percent value.
        SummaryResults out = in.createEmpty();

        double total = 0;
        byte data;
        for( int i = 0; i < nr; i++ )
        {
            if( mode == 2 )
            {
                data = rs.getGroupChangeMarksElement( i );
                // In column-group mode only rows with a change mark from 1 up to the given level
                // count, one row per group.
                if( data == 0
                    || data > currentGroupLevel )
                {
                    continue;
                }
            }

            total += ChartUtils.toDouble( in.getResult( i ) );
        }

        for( int i = 0; i < nr; i++ )
        {
            if( mode == 2 )
            {
                data = rs.getGroupChangeMarksElement( i );
                if( data == 0
                    || data > currentGroupLevel )
                {
                    continue;
                }
            }

            out.setResult( new Double( ChartUtils.toDouble( in.getResult( i ) ) / total * 100 ), i );
        }
        return out;
    }

    /**
     * Summaries are computed in createDataset, so this inherited hook does nothing.
     */
    @Override
    public void runSummary( SummaryRun run )
                    throws ReportException
    {
    }

    /**
     * @return the number of the current group
     * @see com.inet.report.AbstractSummaryReport#getCurrentGroupNumber()
     */
    @Override
    public int getCurrentGroupNumber()
    {
        // In column-group mode the group number counts group starts up to the current row: row 0
        // always counts and so does every row whose change mark lies from 1 to the group count.
        RowSource rs = getRowSource();
        if( mode == 2 )
        {
            byte data;
            int nr = rs.getRowPosition();
            int gc = getGroupCount();
            int cgn = 0;
            // Marks [1, 0, 2, 0, 1] with two groups and position 4 count rows 0, 2 and 4, giving
            // 3.
            for( int i = 0; i <= nr; i++ )
            {
                data = rs.getGroupChangeMarksElement( i );
                if( ( data > 0 && data <= gc ) || i == 0 )
                {
                    cgn++;
                }
            }
            return cgn;
        }
        else
        {
            // Outside column-group mode all rows belong to one group.
            return 1;
        }
    }

    /**
     * Series or slice key that displays label text but orders by row index; equality is not
     * overridden, so two keys are equal only when they are the same object.
     */
    private class LabelKey implements Comparable
    {
        private final String label;

        private final int index;

        public LabelKey( int newIndex, String newLabel )
        {
            index = newIndex;
            label = newLabel;
        }

        /**
         * Compares the row indexes of two keys.
         * @param o the key to be compared.
         * @return a negative integer, zero, or a positive integer as this index
         * is less than, equal to, or greater than the other index.
         */
        public int compareIndex( LabelKey o )
        {
            return Integer.compare( index, o.index );
        }

        /**
         * @return the label.
         */
        @Override
        public String toString()
        {
            return label;
        }

        @Override
        public int compareTo( Object o1 )
        {
            // Only other LabelKey objects can be compared; any other type fails the cast.
            return compareIndex( (LabelKey)o1 );
        }
    }
}
