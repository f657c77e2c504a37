package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A style of line charts: plain, stacked or as percent of the total, with or without markers.
 */
@PublicApi
public class LineStyle extends ChartStyle {

    /** The style LINE. */
    public static final LineStyle LINE = new LineStyle( "LineStyle.LINE" );

    /** The style LINE_MARKER. */
    public static final LineStyle LINE_MARKER = new LineStyle( "LineStyle.LINE_MARKER" );

    /** The style LINE_PERCENT. */
    public static final LineStyle LINE_PERCENT = new LineStyle( "LineStyle.LINE_PERCENT" );

    /** The style LINE_MARKER_PERCENT. */
    public static final LineStyle LINE_MARKER_PERCENT = new LineStyle( "LineStyle.LINE_MARKER_PERCENT" );

    /** The style LINE_STACKED. */
    public static final LineStyle LINE_STACKED = new LineStyle( "LineStyle.LINE_STACKED" );

    /** The style LINE_MARKER_STACKED. */
    public static final LineStyle LINE_MARKER_STACKED = new LineStyle( "LineStyle.LINE_MARKER_STACKED" );

    /**
     * This array must be declared after the constants. Otherwise, static initialization would fill
     * it with nulls. It must also list every constant, because readResolve only maps the listed
     * ones back.
     */
    private static final LineStyle[] ALL_VALUES = { LINE, LINE_MARKER, LINE_PERCENT, LINE_MARKER_PERCENT, LINE_STACKED, LINE_MARKER_STACKED };

    /**
     * The constructor is private, so the constants and the deserialized copies are the only
     * instances.
     */
    private LineStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new LinePlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        List list = new ArrayList( 4 );
        list.add( new ForAllRecordsDataset( chart ) );
        list.add( new ForEachRecordDataset( chart ) );
        list.add( new OneGroupDataset( chart ) );
        list.add( new TwoGroupsDataset( chart ) );
        return list;
    }

    /**
     * @return whether the lines have markers at the values
     */
    public boolean isMarkerLine() {
        // The marker flag is independent of the other three checks. Each of the six styles is
        // exactly one of simple, stacked or percent.
        return equals( LINE_MARKER ) || equals( LINE_MARKER_PERCENT ) || equals( LINE_MARKER_STACKED );
    }

    /**
     * @return whether the lines are neither stacked nor percent
     */
    public boolean isSimpleLine() {
        return equals( LINE ) || equals( LINE_MARKER );
    }

    /**
     * @return whether the lines are stacked
     */
    public boolean isStackedLine() {
        return equals( LINE_STACKED ) || equals( LINE_MARKER_STACKED );
    }

    /**
     * @return whether the lines are stacked as percent of the total
     */
    public boolean isPercentLine() {
        return equals( LINE_PERCENT ) || equals( LINE_MARKER_PERCENT );
    }

    /**
     * Replaces a deserialized copy with the constant it equals, so comparisons against the
     * constants keep working. If no constant equals it, the copy itself is returned.
     */
    private Object readResolve() throws ObjectStreamException {
        for( LineStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
