package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A marker of a value axis: a line or an interval drawn across the plot, with its color and line.
 */
@PublicApi
public abstract class AbstractMarker implements Serializable {

    private int color = 0x0000FF;

    private int lineStyle = 1;

    private int lineWidth = 10;

    /**
     * @return the color as report color
     */
    public int getColor() {
        return color;
    }

    /**
     * @param color the color as report color
     */
    public void setColor( int color ) {
        this.color = color;
    }

    /**
     * @return the line style
     */
    public int getLineStyle() {
        return lineStyle;
    }

    /**
     * @param lineStyle the line style
     */
    public void setLineStyle( int lineStyle ) {
        this.lineStyle = lineStyle;
    }

    /**
     * @return the line width in twips
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * @param lineWidth the line width in twips
     */
    public void setLineWidth( int lineWidth ) {
        this.lineWidth = lineWidth;
    }

    /**
     * Returns all the properties to save for this marker.
     *
     * @param indent indentation level
     * @return the built string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = new StringBuilder();
        ChartXmlUtils.appendValueElement( sb, indent, "Color", String.valueOf( color ) );
        ChartXmlUtils.appendValueElement( sb, indent, "LineStyle", String.valueOf( lineStyle ) );
        ChartXmlUtils.appendValueElement( sb, indent, "LineWidth", String.valueOf( lineWidth ) );
        return sb;
    }

    /**
     * Writes the marker as Marker element with its kind as type attribute.
     *
     * @param pw the writer
     * @param indent indentation level
     */
    public void saveProperties( PrintWriter pw, int indent ) {
        String spaces = BaseUtils.getIndent( indent );
        StringBuilder attributes = new StringBuilder();
        // The type attribute is the simple name of the concrete subclass, so renaming a subclass
        // changes what is written to chart files.
        ChartXmlUtils.appendAttribute( attributes, "type", getClass().getSimpleName() );
        ChartXmlUtils.writeTag( pw, spaces, "Marker", attributes, false );
        // Properties are nested one indentation level below the Marker tags.
        pw.print( buildProperties( indent + 1 ) );
        ChartXmlUtils.writeTag( pw, spaces, "Marker", null, true );
    }

    /**
     * Reads the properties of the marker from its element.
     *
     * @param element the Marker element
     * @param chart the chart
     */
    public void readProperties( Element element, Chart2 chart ) {
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element child = (Element)nodes.item( i );
                String value = ChartXmlUtils.value( child );
                // Empty values are skipped so the current value stays; Integer.parseInt would
                // throw NumberFormatException on an empty string.
                if( value.length() == 0 ) {
                    continue;
                }
                switch( child.getNodeName() ) {
                    case "Color":
                        // A non-numeric value throws NumberFormatException, which stops reading
                        // the remaining children of this marker.
                        setColor( Integer.parseInt( value ) );
                        break;
                    case "LineStyle":
                        setLineStyle( Integer.parseInt( value ) );
                        break;
                    case "LineWidth":
                        setLineWidth( Integer.parseInt( value ) );
                        break;
                    // Child elements with other names are ignored, so a subclass can read its own
                    // properties from the same element.
                    default:
                }
            }
        }
    }
}
