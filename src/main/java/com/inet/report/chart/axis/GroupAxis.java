package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartPropertyFormulas;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartXmlUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for an axis which is dictated by groups in the chart.
 */
@PublicApi
public class GroupAxis extends BaseAxis {
    /**
     * Default maximum number of rows used by the tick labels.
     */
    public static final Integer DEFAULT_MAXIMUM_LINES = Integer.valueOf( 2 );

    /**
     * Default rotation angle of the tick labels.
     */
    public static final Double DEFAULT_ROTATION_ANGLE = new Double( 0.0 );

    /**
     * Default width ratio of the tick labels.
     */
    public static final Float DEFAULT_WIDTH_RATIO = Float.valueOf( 0 );

    /**
     * True means TickLabelAdjusting is not written. Reading sets it to false only when that
     * element is present.
     */
    private boolean autoFitTickLabel = true;
    /**
     * May be null. It is saved as the text "null", and readProperties maps that text back to null.
     */
    private Double tickLabelRotationAngle;
    private Float tickLabelWidthRatio = DEFAULT_WIDTH_RATIO;
    private Integer tickLabelMaximumLines = DEFAULT_MAXIMUM_LINES;
    /**
     * Kept at 1 or more: the constructor sets 1 and the setter rejects smaller values.
     */
    private int showEachNthTickLabel;
    private FormulaField showEachNthTickLabelFormula;

    /**
     * Default constructor
     */
    public GroupAxis() {
        this.tickLabelRotationAngle = DEFAULT_ROTATION_ANGLE;
        // Group axes start with gridlines hidden, unlike the base default that this call
        // overrides.
        setGridlinesVisible( false );
        this.showEachNthTickLabel = 1;
    }

    /**
     * Returns whether the gaps should be removed to optimize the tick markers.
     * 
     * @return whether the tick markers should be optimized
     */
    public boolean isAutoFitTickLabel() {
        return autoFitTickLabel;
    }

    /**
     * (Optional) Sets whether gaps should be removed to optimize the tick markers.
     * 
     * @param autoFitTickLabel whether the tick markers should be optimized
     */
    public void setAutoFitTickLabel( boolean autoFitTickLabel ) {
        this.autoFitTickLabel = autoFitTickLabel;
    }

    /**
     * Returns the set angle for the tick markers.
     * 
     * @return the angle for the tick markers
     */
    public Double getTickLabelRotationAngle() {
        return tickLabelRotationAngle;
    }

    /**
     * (Optional) (if autoFitTickLabel == false) Sets the angle for the tick markers.
     * 
     * @param tickLabelRotationAngle of the x axis
     */
    public void setTickLabelRotationAngle( Double tickLabelRotationAngle ) {
        this.tickLabelRotationAngle = tickLabelRotationAngle;
    }

    /**
     * Returns the width ratio of the tick markers.
     * 
     * @return width ratio of the tick markers (0..1), value can also be null
     */
    public Float getTickLabelWidthRatio() {
        return tickLabelWidthRatio;
    }

    /**
     * (Optional) Sets the width ratio of the tick markers.
     * 
     * @param tickLabelWidthRatio width ratio of the tick markers (0..1)
     */
    public void setTickLabelWidthRatio( Float tickLabelWidthRatio ) {
        this.tickLabelWidthRatio = tickLabelWidthRatio;
    }

    /**
     * Returns the maximum number of rows used by the labels.
     * 
     * @return maximum number of rows used by the labels
     */
    public Integer getTickLabelMaximumLines() {
        return tickLabelMaximumLines;
    }

    /**
     * (Optional) Sets the maximum number of rows used by the labels.
     * 
     * @param tickLabelMaximumLines maximum number of rows used by the labels
     */
    public void setTickLabelMaximumLines( Integer tickLabelMaximumLines ) {
        this.tickLabelMaximumLines = tickLabelMaximumLines;
    }

    /**
     * Returns the number N of tick labels which should be displayed.
     * 
     * @return the number N of tick labels which should be displayed.
     */
    public int getShowEachNthTickLabel() {
        return showEachNthTickLabel;
    }

    /**
     * (Optional) Sets the N of tick labels which should be displayed. if set to 1 all labels are displayed.
     * 
     * @param showEachN the N of tick labels which should be displayed.
     */
    public void setShowEachNthTickLabel( int showEachN ) {
        // Zero and negative values are rejected. 1 shows every label, and 3 shows every third.
        if( showEachN < 1 ) {
            throw new IllegalArgumentException( "Parameter 'showEachNthTickLabel' should be greater zero" );
        }
        this.showEachNthTickLabel = showEachN;
    }

    /**
     * Returns the Formula for ShowNthTickLabel
     * 
     * @return Formula for ShowNthTickLabel
     */
    public FormulaField getShowEachNthTickLabelFormula() {
        return this.showEachNthTickLabelFormula;
    }

    /**
     * Set Formula for ShowEachNthTickLabel.
     * 
     * @param ff Formula for ShowEachNthTickLabel.
     */
    public void setShowEachNthTickLabelFormula( FormulaField ff ) {
        if( showEachNthTickLabelFormula != null ) {
            showEachNthTickLabelFormula.resetReferences();
        }
        this.showEachNthTickLabelFormula = ff;
    }

    /**
     * Returns all the properties to save for axes related to groups.
     * 
     * @param indent indentation level (e.g 0=no indent...)
     * @return the build string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // Angle, width and lines are saved only while auto fit is off. With auto fit on they are
        // not written, so they are not restored from the file.
        if( !isAutoFitTickLabel() ) {
            sb.append( BaseUtils.getIndent( indent ) );
            sb.append( '<' );
            sb.append( "TickLabelAdjusting" );
            sb.append( ' ' );
            // String.valueOf turns a null value into "null", which readProperties recognises.
            ChartXmlUtils.appendAttribute( sb, "angle", String.valueOf( getTickLabelRotationAngle() ) );
            ChartXmlUtils.appendAttribute( sb, "width", String.valueOf( getTickLabelWidthRatio() ) );
            ChartXmlUtils.appendAttribute( sb, "lines", String.valueOf( getTickLabelMaximumLines() ) );
            sb.append( "/" );
            sb.append( ">\n" );
        }
        // The default of 1 is not written.
        if( getShowEachNthTickLabel() > 1 ) {
            ChartXmlUtils.appendValueElement( sb, indent, "ShowNthLabels", String.valueOf( getShowEachNthTickLabel() ) );
        }
        if( showEachNthTickLabelFormula != null ) {
            ChartPropertyFormulas.appendPropertyFormula( sb, indent, showEachNthTickLabelFormula, "chartAxisShowNthLabel" );
        }
        return sb;
    }

    /**
     * Read all properties from chart file for this axis.
     * 
     * @param element which layout all properties for this states
     * @param chart <code>Chart2</code>
     */
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        // Reset before the loop, so a file without TickLabelAdjusting means auto fit even if this
        // axis had it turned off.
        setAutoFitTickLabel( true );
        NodeList nodeList0 = element.getChildNodes();
        for( int i = 0; i < nodeList0.getLength(); i++ ) {
            if( nodeList0.item( i ) instanceof Element ) {
                Element element2 = (Element)nodeList0.item( i );
                if( element2.getNodeName().equals( "TickLabelAdjusting" ) ) {
                    setAutoFitTickLabel( false );
                    String dummy = element2.getAttribute( "angle" );
                    // An empty attribute leaves the current value unchanged, while the text "null"
                    // clears it.
                    if( dummy.length() > 0 ) {
                        if( dummy.equals( "null" ) ) {
                            setTickLabelRotationAngle( null );
                        } else {
                            // Non-numeric text throws NumberFormatException.
                            double f = Double.parseDouble( dummy );
                            setTickLabelRotationAngle( new Double( f ) );
                        }
                    }
                    dummy = element2.getAttribute( "width" );
                    if( dummy.length() > 0 ) {
                        if( dummy.equals( "null" ) ) {
                            setTickLabelWidthRatio( null );
                        } else {
                            final float value = Float.parseFloat( dummy );
                            // Ratios outside 0..1, and NaN, are silently ignored and the previous
                            // value stays.
                            if( value >= 0.0F && value <= 1.0F ) {
                                setTickLabelWidthRatio( new Float( value ) );
                            }
                        }
                    }
                    dummy = element2.getAttribute( "lines" );
                    if( dummy.length() > 0 ) {
                        if( dummy.equals( "null" ) ) {
                            setTickLabelMaximumLines( null );
                        } else {
                            final int value = Integer.parseInt( dummy );
                            setTickLabelMaximumLines( Integer.valueOf( value ) );
                        }
                    }
                }
                // This is a separate if rather than else-if. The names differ, so at most one
                // branch matches per element.
                if( element2.getNodeName().equals( "ShowNthLabels" ) ) {
                    String attribute = element2.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // A stored value below 1 throws IllegalArgumentException from the setter.
                        // Non-numeric text throws NumberFormatException.
                        setShowEachNthTickLabel( Integer.parseInt( attribute ) );
                    }
                }
            }
        }
        // updateReferences runs only when a formula was found.
        FormulaField ff = ChartPropertyFormulas.readPropertyFormula( nodeList0, chart, "chartAxisShowNthLabel" );
        if( ff != null ) {
            setShowEachNthTickLabelFormula( ff );
            chart.updateReferences();
        }
    }

    @Override
    public List<Object> getReferencedObjects() {
        // The formula is appended to the superclass list, so that list must be mutable.
        List<Object> objects = super.getReferencedObjects();
        if( showEachNthTickLabelFormula != null ) {
            objects.add( showEachNthTickLabelFormula );
        }
        return objects;
    }
}
