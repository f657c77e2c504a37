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
 * A style of 3D charts that show the series in depth: bars and other solids, areas, surfaces and floating cubes.
 */
@PublicApi
public class Chart3DStyle extends ChartStyle {

    /** The style BAR. */
    public static final Chart3DStyle BAR = new Chart3DStyle( "Chart3DStyle.BAR" );

    /** The style PYRAMID. */
    public static final Chart3DStyle PYRAMID = new Chart3DStyle( "Chart3DStyle.PYRAMID" );

    /** The style OCTAGON. */
    public static final Chart3DStyle OCTAGON = new Chart3DStyle( "Chart3DStyle.OCTAGON" );

    /** The style CUTCORNER. */
    public static final Chart3DStyle CUTCORNER = new Chart3DStyle( "Chart3DStyle.CUTCORNER" );

    /** The style CYLINDER. */
    public static final Chart3DStyle CYLINDER = new Chart3DStyle( "Chart3DStyle.CYLINDER" );

    /** The style CONE. */
    public static final Chart3DStyle CONE = new Chart3DStyle( "Chart3DStyle.CONE" );

    /** The style FLOATING_CUBES. */
    public static final Chart3DStyle FLOATING_CUBES = new Chart3DStyle( "Chart3DStyle.FLOATING_CUBES" );

    /** The style AREA_CONNECTED_SERIES. */
    public static final Chart3DStyle AREA_CONNECTED_SERIES = new Chart3DStyle( "Chart3DStyle.AREA_CONNECTED_SERIES" );

    /** The style AREA_CONNECTED_GROUPS. */
    public static final Chart3DStyle AREA_CONNECTED_GROUPS = new Chart3DStyle( "Chart3DStyle.AREA_CONNECTED_GROUPS" );

    /** The style SURFACE. */
    public static final Chart3DStyle SURFACE = new Chart3DStyle( "Chart3DStyle.SURFACE" );

    /** The style SURFACE_SOLID. */
    public static final Chart3DStyle SURFACE_SOLID = new Chart3DStyle( "Chart3DStyle.SURFACE_SOLID" );

    /** The style SURFACE_HONEYCOMB. */
    public static final Chart3DStyle SURFACE_HONEYCOMB = new Chart3DStyle( "Chart3DStyle.SURFACE_HONEYCOMB" );

    /**
     * All twelve constants must be listed here, or readResolve returns a detached copy for a
     * missing one.
     */
    private static final Chart3DStyle[] ALL_VALUES = { BAR, PYRAMID, OCTAGON, CUTCORNER, CYLINDER, CONE, FLOATING_CUBES, AREA_CONNECTED_SERIES, AREA_CONNECTED_GROUPS, SURFACE, SURFACE_SOLID, SURFACE_HONEYCOMB };

    private Chart3DStyle( String name ) {
        super( name );
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // Every Chart3DStyle, whether bars, areas, surfaces or cubes, uses the same plot class,
        // and each call creates a new plot.
        return new Chart3DPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // All 3D styles allow the same four kinds of dataset.
        List list = new ArrayList( 4 );
        list.add( new ForAllRecordsDataset( chart ) );
        list.add( new ForEachRecordDataset( chart ) );
        list.add( new OneGroupDataset( chart ) );
        list.add( new TwoGroupsDataset( chart ) );
        return list;
    }

    /**
     * A deserialized style is never registered in the name map. It is replaced by the constant
     * with the same name so that comparisons with the constants hold.
     */
    private Object readResolve() throws ObjectStreamException {
        for( Chart3DStyle style : ALL_VALUES ) {
            if( style.equals( this ) ) {
                return style;
            }
        }
        return this;
    }
}
