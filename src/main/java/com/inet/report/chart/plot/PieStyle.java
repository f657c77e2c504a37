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
 * A style of pie charts: a 2D or 3D pie or ring.
 */
@PublicApi
public class PieStyle extends ChartStyle {

    /** The style PIE2D. */
    public static final PieStyle PIE2D = new PieStyle( "PieStyle.PIE2D" );

    /** The style PIE3D. */
    public static final PieStyle PIE3D = new PieStyle( "PieStyle.PIE3D" );

    /** The style RING2D. */
    public static final PieStyle RING2D = new PieStyle( "PieStyle.RING2D" );

    /** The style RING3D. */
    public static final PieStyle RING3D = new PieStyle( "PieStyle.RING3D" );

    /**
     * Must be declared after the constants and list all four, because readResolve only maps the
     * listed ones back.
     */
    private static final PieStyle[] ALL_VALUES = { PIE2D, PIE3D, RING2D, RING3D };

    private PieStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // PiePlot accepts this style as well as MultiplePieStyle.
        return new PiePlot( this );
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
        for( PieStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
