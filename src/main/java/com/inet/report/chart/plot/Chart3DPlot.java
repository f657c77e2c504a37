package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A 3D plot that shows the series in depth: the categories along the width, the series along
 * the depth and the values along the height.
 */
@PublicApi
public class Chart3DPlot extends StandardPlot {

    private Chart3DStyle style;

    private GroupAxis seriesAxis = new GroupAxis();

    private int wallBackColor = 0xE0E0E0;

    /**
     * The defaults are a rotation of 30 degrees, an elevation of 20 degrees and a distance of 0,
     * which gives a parallel projection.
     */
    private double[] viewParams = { 30, 20, 0 };

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public Chart3DPlot( @Nonnull Chart3DStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
        // The data axis is replaced by a DiscreteNumberAxis, because setDataAxis below accepts no
        // other type.
        setDataAxis( new DiscreteNumberAxis() );
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * @param style the style
     */
    public void setStyle( @Nonnull Chart3DStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    @Override
    public DiscreteNumberAxis getDataAxis() {
        // The cast relies on setDataAxis only ever storing a DiscreteNumberAxis.
        return (DiscreteNumberAxis)super.getDataAxis();
    }

    @Override
    public void setDataAxis( @Nonnull BaseAxis axis ) {
        // A null axis also fails instanceof, so it is rejected with the same exception.
        if( !( axis instanceof DiscreteNumberAxis ) ) {
            throw new IllegalArgumentException( "This chart type supports only DiscreteNumberAxis as data axis" );
        }
        super.setDataAxis( axis );
    }

    /**
     * @return the axis of the series, along the depth
     */
    public GroupAxis getSeriesAxis() {
        return seriesAxis;
    }

    /**
     * @param axis the axis of the series, along the depth
     */
    public void setSeriesAxis( @Nonnull GroupAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.seriesAxis = axis;
    }

    /**
     * @return the color of the walls as report color
     */
    public int getWallBackColor() {
        return wallBackColor;
    }

    /**
     * @param color the color of the walls as report color
     */
    public void setWallBackColor( int color ) {
        this.wallBackColor = color;
    }

    /**
     * Returns the view: the rotation around the vertical axis and the elevation in degrees, and
     * the viewing distance as a multiple of the scene size (0 for a parallel projection).
     *
     * @return a copy of the three view parameters
     */
    public double[] getViewParams() {
        return viewParams.clone();
    }

    /**
     * @param params the rotation, the elevation and the viewing distance, see {@link #getViewParams()}
     */
    public void setViewParams( @Nonnull double[] params ) {
        if( params == null || params.length != 3 ) {
            throw new IllegalArgumentException( "Three view parameters are required." );
        }
        // The array is copied in both directions, so a caller cannot change the view after setting
        // or getting it.
        this.viewParams = params.clone();
    }

    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        super.refreshAutoTitles( chart );
        // Index 2 of the automatic title names is the title of the series axis. The other axes are
        // set by the super call.
        ReportChartBuilder.setAutoTitle( seriesAxis.getTitle(), getAutoTitleNames()[2] );
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        ChartXmlUtils.appendValueElement( sb, indent, "WallBackColor", String.valueOf( wallBackColor ) );
        // This is written as three comma-separated numbers, for example "30.0,20.0,0.0", which
        // readProperties splits again.
        ChartXmlUtils.appendValueElement( sb, indent, "ViewParams", viewParams[0] + "," + viewParams[1] + "," + viewParams[2] );
        return sb;
    }

    @Override
    protected void saveAxes( PrintWriter pw, int indent ) {
        super.saveAxes( pw, indent );
        // The series axis is written after the inherited axes and is read back by the name
        // "SeriesAxis".
        seriesAxis.save( pw, indent, "SeriesAxis" );
    }

    @Override
    protected void readAxis( String name, Element element, Chart2 chart ) {
        if( "SeriesAxis".equals( name ) ) {
            BaseAxis axis = BaseAxis.read( element, chart );
            // A SeriesAxis element of any other axis type is ignored silently, and the current
            // series axis is kept.
            if( axis instanceof GroupAxis ) {
                setSeriesAxis( (GroupAxis)axis );
            }
        } else {
            super.readAxis( name, element, chart );
        }
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element child = (Element)nodes.item( i );
                String value = ChartXmlUtils.value( child );
                if( "WallBackColor".equals( child.getNodeName() ) ) {
                    setWallBackColor( Integer.parseInt( value ) );
                } else if( "ViewParams".equals( child.getNodeName() ) ) {
                    String[] parts = value.split( "," );
                    // A value that does not have exactly three parts is ignored and the current
                    // view is kept. A part that is not a number still throws
                    // NumberFormatException.
                    if( parts.length == 3 ) {
                        setViewParams( new double[] { Double.parseDouble( parts[0] ), Double.parseDouble( parts[1] ), Double.parseDouble( parts[2] ) } );
                    }
                }
            }
        }
    }

    @Override
    public List getReferencedObject() {
        List list = super.getReferencedObject();
        list.addAll( seriesAxis.getReferencedObjects() );
        return list;
    }
}
