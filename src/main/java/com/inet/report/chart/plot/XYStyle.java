package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A style of charts of x and y values: scatter points, or bubbles with a size value.
 */
@PublicApi
public class XYStyle extends ChartStyle {

    /** The style SCATTER. */
    public static final XYStyle SCATTER = new XYStyle( "XYStyle.SCATTER" );

    /** The style BUBBLE. */
    public static final XYStyle BUBBLE = new XYStyle( "XYStyle.BUBBLE" );

    /**
     * readResolve only maps to the constants listed here. A new constant must be added to this
     * array as well.
     */
    private static final XYStyle[] ALL_VALUES = { SCATTER, BUBBLE };

    private XYStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new XYPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Every call builds new dataset instances bound to the given chart.
        List list = new ArrayList( 3 );
        list.add( new XYForAllRecordsDataset( chart ) );
        list.add( new XYForEachRecordDataset( chart ) );
        list.add( new XYOneGroupDataset( chart ) );
        return list;
    }

    /**
     * Replaces a deserialized copy with the equal constant, so identity checks against SCATTER or
     * BUBBLE keep working. A copy that matches no constant is returned as is.
     */
    private Object readResolve() throws ObjectStreamException {
        for( XYStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
