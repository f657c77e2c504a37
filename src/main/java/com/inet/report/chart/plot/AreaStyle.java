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
 * A style of area charts: 2D or 3D, stacked or as percent of the total.
 */
@PublicApi
public class AreaStyle extends ChartStyle {

    /** The style AREA2D_STACKED. */
    public static final AreaStyle AREA2D_STACKED = new AreaStyle( "AreaStyle.AREA2D_STACKED" );

    /** The style AREA2D_PERCENT. */
    public static final AreaStyle AREA2D_PERCENT = new AreaStyle( "AreaStyle.AREA2D_PERCENT" );

    /** The style AREA3D_STACKED. */
    public static final AreaStyle AREA3D_STACKED = new AreaStyle( "AreaStyle.AREA3D_STACKED" );

    /** The style AREA3D_PERCENT. */
    public static final AreaStyle AREA3D_PERCENT = new AreaStyle( "AreaStyle.AREA3D_PERCENT" );

    /**
     * Every constant must be listed here. A constant missing from this list would come back from
     * deserialization as a separate copy.
     */
    private static final AreaStyle[] ALL_VALUES = { AREA2D_STACKED, AREA2D_PERCENT, AREA3D_STACKED, AREA3D_PERCENT };

    private AreaStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new AreaPlot( this );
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
     * @return whether the areas are stacked as percent of the total
     */
    public boolean isPercentArea() {
        // equals compares style names, so this also matches a deserialized copy that readResolve
        // kept.
        return equals( AREA2D_PERCENT ) || equals( AREA3D_PERCENT );
    }

    /**
     * @return whether the areas are drawn in 3D
     */
    public boolean is3D() {
        return equals( AREA3D_STACKED ) || equals( AREA3D_PERCENT );
    }

    /**
     * Deserialization does not run the constructor, so the copy is never registered. It is swapped
     * for the constant with the same name, which keeps identity comparisons with the constants
     * working.
     */
    private Object readResolve() throws ObjectStreamException {
        for( AreaStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
