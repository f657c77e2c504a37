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
 * A style of bar charts: 2D or 3D, side by side, stacked or as percent of the total, and the box plot.
 */
@PublicApi
public class BarStyle extends ChartStyle {

    /** The style BAR2D. */
    public static final BarStyle BAR2D = new BarStyle( "BarStyle.BAR2D" );

    /** The style BAR2D_BOXED. */
    public static final BarStyle BAR2D_BOXED = new BarStyle( "BarStyle.BAR2D_BOXED" );

    /** The style BAR2D_PERCENT. */
    public static final BarStyle BAR2D_PERCENT = new BarStyle( "BarStyle.BAR2D_PERCENT" );

    /** The style BAR2D_STACKED. */
    public static final BarStyle BAR2D_STACKED = new BarStyle( "BarStyle.BAR2D_STACKED" );

    /** The style BAR3D. */
    public static final BarStyle BAR3D = new BarStyle( "BarStyle.BAR3D" );

    /** The style BAR3D_PERCENT. */
    public static final BarStyle BAR3D_PERCENT = new BarStyle( "BarStyle.BAR3D_PERCENT" );

    /** The style BAR3D_STACKED. */
    public static final BarStyle BAR3D_STACKED = new BarStyle( "BarStyle.BAR3D_STACKED" );

    /**
     * This must list all seven constants, or readResolve keeps a detached copy of the missing one.
     */
    private static final BarStyle[] ALL_VALUES = { BAR2D, BAR2D_BOXED, BAR2D_PERCENT, BAR2D_STACKED, BAR3D, BAR3D_PERCENT, BAR3D_STACKED };

    private BarStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new BarPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Each call builds a new list with new, empty datasets, so a caller may change the list
        // without affecting other callers.
        List list = new ArrayList( 4 );
        list.add( new ForAllRecordsDataset( chart ) );
        list.add( new ForEachRecordDataset( chart ) );
        list.add( new OneGroupDataset( chart ) );
        list.add( new TwoGroupsDataset( chart ) );
        return list;
    }

    /**
     * @return whether the bars are side by side
     */
    public boolean isSimpleBar() {
        // BAR2D_BOXED counts as a simple bar, but is3D does not include it.
        return equals( BAR2D ) || equals( BAR3D ) || equals( BAR2D_BOXED );
    }

    /**
     * @return whether the bars are stacked
     */
    public boolean isStackedBar() {
        return equals( BAR2D_STACKED ) || equals( BAR3D_STACKED );
    }

    /**
     * @return whether the bars are stacked as percent of the total
     */
    public boolean isPercentBar() {
        return equals( BAR2D_PERCENT ) || equals( BAR3D_PERCENT );
    }

    /**
     * @return whether the bars are drawn in 3D
     */
    public boolean is3D() {
        return equals( BAR3D ) || equals( BAR3D_STACKED ) || equals( BAR3D_PERCENT );
    }

    /**
     * This returns the shared constant that has the same name, because a deserialized copy was
     * never registered.
     */
    private Object readResolve() throws ObjectStreamException {
        for( BarStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
