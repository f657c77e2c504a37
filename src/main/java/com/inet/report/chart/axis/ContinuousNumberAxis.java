package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentExceptions;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for a continuous axis specifically for numbers.
 */
@PublicApi
public class ContinuousNumberAxis extends DiscreteNumberAxis implements ContinuousAxis, MarkedAxis {

    private boolean logarithmicScale = false;
    private boolean automaticScale = false;
    private boolean rotateLabels = false;
    /**
     * Holds AbstractMarker instances only, because addMarker rejects null and getMarker casts
     * every element. readProperties replaces the whole list when the file has a Markers element,
     * so markers added before reading are dropped.
     */
    private ArrayList markers = new ArrayList();
    /**
     * Defaults to 90. The angle is written to the file only while rotateLabels is true, so an
     * angle set with rotation off is not saved.
     */
    private int labelAngle = 90;
    private boolean flag = false;

    /**
     * Returns whether the axis has logarithmic scale.
     * 
     * @return logarithmic scale
     */
    public boolean isLogarithmicScale() {
        return logarithmicScale;
    }

    /**
     * (Optional) Sets whether the axis has logarithmic scale.
     * 
     * @param isLogarithmicScale whether the axis has logarithmic scale
     */
    public void setLogarithmicScale( boolean isLogarithmicScale ) {
        this.logarithmicScale = isLogarithmicScale;
    }

    /**
     * Returns whether the axis is scaled automatically.
     * 
     * @return automatic scale
     */
    public boolean isAutomaticScale() {
        return automaticScale;
    }

    /**
     * (Optional) Sets whether the axis is scaled automatically.
     * 
     * @param isAutomaticScale whether the axis is scaled automatically
     */
    public void setAutomaticScale( boolean isAutomaticScale ) {
        this.automaticScale = isAutomaticScale;
    }

    /**
     * Returns whether the axis labels are rotated.
     * 
     * @return true if rotated ;false otherwise
     */
    public boolean isRotateLabels() {
        return rotateLabels;
    }

    /**
     * (Optional) Sets whether axis labels are rotated.
     * 
     * @param rotate whether axis labels are rotated
     */
    public void setRotateLabels( boolean rotate ) {
        this.rotateLabels = rotate;
    }

    /**
     * Returns the angle for the labels.
     * 
     * @return angle value
     */
    public int getLabelAngle() {
        return labelAngle;
    }

    /**
     * (Optional) Sets the angle for the labels.
     * 
     * @param labelAngle angle value
     */
    public void setLabelAngle( int labelAngle ) {
        this.labelAngle = labelAngle;
    }

    /**
     * Adding a marker.
     * 
     * @param marker to add.
     */
    public void addMarker( AbstractMarker marker ) {
        if( marker == null ) {
            // Rejecting null here lets saveProperties call saveProperties on every stored marker
            // without a null check.
            throw ArgumentExceptions.nullArgument( "marker" );
        }
        markers.add( marker );
    }

    /**
     * Returns markers.
     * 
     * @param index Marker number
     * @return Marker
     */
    public AbstractMarker getMarker( int index ) {
        AbstractMarker marker = null;
        // An index outside 0..getMarkersCount()-1 throws IndexOutOfBoundsException from the
        // ArrayList.
        marker = (AbstractMarker)markers.get( index );
        return marker;
    }

    /**
     * Remove the marker from position index.
     * 
     * @param index the index of the marker
     */
    public void removeMarker( int index ) {
        this.markers.remove( index );
    }

    /**
     * Returns the number of markers.
     * 
     * @return number of markers
     */
    public int getMarkersCount() {
        return markers.size();
    }

    /**
     * Returns the flag.
     * 
     * @return the flag
     */
    boolean isFlag() {
        return flag;
    }

    /**
     * Sets the flag.
     * 
     * @param flag the new flag value
     */
    void setFlag( boolean flag ) {
        this.flag = flag;
    }

    /**
     * Returns all the properties to save for (continuous) numeric axes.
     * 
     * @param indent indentation level (e.g 0=no indent...)
     * @return the build string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // Only a true value is written. A false value is left out, and on reading a missing
        // element leaves the field at its current value.
        if( isAutomaticScale() ) {
            ChartXmlUtils.appendValueElement( sb, indent, "AutomaticScale", String.valueOf( isAutomaticScale() ) );

        }
        if( this.rotateLabels ) {
            ChartXmlUtils.appendValueElement( sb, indent, "LabelVertical", String.valueOf( isRotateLabels() ) );
            ChartXmlUtils.appendValueElement( sb, indent, "LabelAngle", String.valueOf( getLabelAngle() ) );
        }
        if( isLogarithmicScale() ) {
            ChartXmlUtils.appendValueElement( sb, indent, "LogarithmicScale", String.valueOf( isLogarithmicScale() ) );
        }
        return sb;
    }

    /**
     * Saves all the properties to a <code>PrintWriter</code> to save for (continuous) numeric axes.
     * 
     * @param pw PrintWriter
     * @param indent indentation level (e.g 0=no indent...)
     */
    protected void saveProperties( PrintWriter pw, int indent ) {
        super.saveProperties( pw, indent );
        String spaces = BaseUtils.getIndent( indent );
        // The indent is raised after spaces is computed. The Markers wrapper therefore sits at the
        // axis level and each marker one level deeper, e.g. indent 2 gives the wrapper level 2 and
        // the markers level 3.
        indent++;
        // With no markers nothing is written, so no empty Markers block appears in the output.
        if( getMarkersCount() > 0 ) {
            // The int argument is only a capacity of 9, so the builder passed in is empty.
            ChartXmlUtils.writeTag( pw, spaces, "Markers", new StringBuilder( 4 + "count".length() ), false );
            for( int i = 0; i < getMarkersCount(); i++ ) {
                getMarker( i ).saveProperties( pw, indent );
            }
            ChartXmlUtils.writeTag( pw, spaces, "Markers", null, true );
        }
    }

    /**
     * Read all properties from chart file for this axis.
     * 
     * @param element which layout all properties for this states
     * @param chart <code>Chart2</code>
     */
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );

        NodeList nodeList0 = element.getChildNodes();
        // Child elements with other names are skipped here; super.readProperties has already
        // handled its own.
        for( int i = 0; i < nodeList0.getLength(); i++ ) {
            if( nodeList0.item( i ) instanceof Element ) {
                Element element2 = (Element)nodeList0.item( i );
                if( element2.getNodeName().equals( "AutomaticScale" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // Boolean.valueOf gives true only for "true" in any letter case, and false
                        // for any other text.
                        setAutomaticScale( Boolean.valueOf( attribute ).booleanValue() );
                    }
                } else if( element2.getNodeName().equals( "LabelVertical" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setRotateLabels( Boolean.valueOf( attribute ).booleanValue() );
                    }
                } else if( element2.getNodeName().equals( "LabelAngle" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // Non-numeric text throws NumberFormatException and stops the rest of the
                        // read.
                        setLabelAngle( Integer.valueOf( attribute ).intValue() );
                    }
                } else if( element2.getNodeName().equals( "LogarithmicScale" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setLogarithmicScale( Boolean.valueOf( attribute ).booleanValue() );
                    }
                } else if( element2.getNodeName().equals( "Markers" ) ) {
                    // Replaces the list object, so it does not merge with markers that already
                    // exist.
                    markers = ChartXmlUtils.readMarkers( element2, chart );
                }
            }
        }
    }
}
