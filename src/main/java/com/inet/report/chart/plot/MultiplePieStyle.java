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
 * The style of charts with one 3D pie for each series.
 */
@PublicApi
public class MultiplePieStyle extends ChartStyle {

    /** The style PIE3D_MULTIPLE. */
    public static final MultiplePieStyle PIE3D_MULTIPLE = new MultiplePieStyle( "MultiplePieStyle.PIE3D_MULTIPLE" );

    /**
     * Must be declared after the constant and list it, because readResolve only maps the listed
     * values back.
     */
    private static final MultiplePieStyle[] ALL_VALUES = { PIE3D_MULTIPLE };

    private MultiplePieStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // PiePlot accepts this style as well as PieStyle, so multiple pies share the pie plot
        // settings.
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
        for( MultiplePieStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
