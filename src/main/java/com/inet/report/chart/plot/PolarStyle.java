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
 * A style of polar charts: the values as radii at angles, plain or stacked.
 */
@PublicApi
public class PolarStyle extends ChartStyle {

    /** The style POLAR. */
    public static final PolarStyle POLAR = new PolarStyle( "PolarStyle.POLAR" );

    /** The style POLAR_STACKED. */
    public static final PolarStyle POLAR_STACKED = new PolarStyle( "PolarStyle.POLAR_STACKED" );

    /**
     * Must be declared after the constants and list both, because readResolve only maps the listed
     * ones back.
     */
    private static final PolarStyle[] ALL_VALUES = { POLAR, POLAR_STACKED };

    private PolarStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // Each polar style starts with a new PolarPlot bound to that style.
        return new PolarPlot( this );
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
     * Replaces a deserialized copy with the constant it equals. If none matches, the copy itself
     * is returned.
     */
    private Object readResolve() throws ObjectStreamException {
        for( PolarStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
