package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The style of Gantt charts: a bar from the start to the end date of each task.
 */
@PublicApi
public class GanttStyle extends ChartStyle {

    /** The style GANTT. */
    public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );

    /**
     * There is a single Gantt constant, and readResolve maps deserialized copies back to it.
     */
    private static final GanttStyle[] ALL_VALUES = { GANTT };

    private GanttStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new GanttPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Gantt charts accept only the three Gantt dataset kinds, not the general datasets of the
        // other styles.
        List list = new ArrayList( 3 );
        list.add( new GanttForEachRecordDataset( chart ) );
        list.add( new GanttOneGroupDataset( chart ) );
        list.add( new GanttTwoGroupsDataset( chart ) );
        return list;
    }

    private Object readResolve() throws ObjectStreamException {
        for( GanttStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
