package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartXmlUtils;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The common settings of line plots: whether lines bridge missing values, and how values out of
 * the axis range are drawn.
 */
@PublicApi
public abstract class AbstractLinePlot extends StandardPlot {

    private boolean drawConnectedLines;

    private DrawOutOfScale drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;

    /**
     * @return whether the lines bridge missing values
     */
    public boolean isDrawConnectedLines() {
        return drawConnectedLines;
    }

    /**
     * @param connected whether the lines bridge missing values
     */
    public void setDrawConnectedLines( boolean connected ) {
        this.drawConnectedLines = connected;
    }

    /**
     * @return how values out of the axis range are drawn
     */
    @Nonnull
    public DrawOutOfScale getDrawOutOfScale() {
        return drawOutOfScale;
    }

    /**
     * @param drawOutOfScale how values out of the axis range are drawn
     */
    public void setDrawOutOfScale( @Nonnull DrawOutOfScale drawOutOfScale ) {
        // The annotation is not checked at run time. A null value would otherwise fail later, when
        // buildProperties calls toString on it.
        if( drawOutOfScale == null ) {
            throw new IllegalArgumentException( "Parameter 'drawOutOfScale' is null." );
        }
        this.drawOutOfScale = drawOutOfScale;
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // These element names must match the ones readProperties looks for, or saved settings are
        // lost on reading.
        ChartXmlUtils.appendValueElement( sb, indent, "ConnectedLines", String.valueOf( drawConnectedLines ) );
        ChartXmlUtils.appendValueElement( sb, indent, "DrawOutOfScale", drawOutOfScale.toString() );
        return sb;
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        // The base class reads the common elements first. This loop picks only its own two names
        // and ignores all other children.
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element child = (Element)nodes.item( i );
                if( "ConnectedLines".equals( child.getNodeName() ) ) {
                    setDrawConnectedLines( Boolean.parseBoolean( ChartXmlUtils.value( child ) ) );
                } else if( "DrawOutOfScale".equals( child.getNodeName() ) ) {
                    DrawOutOfScale value = DrawOutOfScale.getDrawOutOfScale( child );
                    // When nothing is read from the element, the current setting stays.
                    if( value != null ) {
                        setDrawOutOfScale( value );
                    }
                }
            }
        }
    }
}
