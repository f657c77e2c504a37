package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A continuous axis of dates, e.g. the category axis of a date line chart.
 */
@PublicApi
public class ContinuousDateAxis extends BaseAxis implements ContinuousAxis, MarkedAxis {

    /**
     * Never null: setDateRange rejects null, so the save and read code use the range without a
     * check.
     */
    private DateRange dateRange = new DateRange();

    /**
     * Null means automatic steps; no DateStepWidthType element is written then.
     */
    private Integer dateStepWidthType;

    /**
     * Null means one unit per step; no NumberOfDateSteps element is written then, and non-null
     * values are at least 1.
     */
    private Integer numberOfDateSteps;

    private boolean rotateLabels;

    private int labelAngle = 90;

    private ArrayList<AbstractMarker> markers = new ArrayList<AbstractMarker>();

    /**
     * @return the date range, never null
     */
    public DateRange getDateRange() {
        return dateRange;
    }

    /**
     * @param range the date range
     */
    public void setDateRange( DateRange range ) {
        if( range == null ) {
            throw new IllegalArgumentException( "Parameter 'range' is null." );
        }
        this.dateRange = range;
    }

    /**
     * Returns the unit of the steps between the ticks (1 second, 2 minute, 3 hour, 4 day, 5 month,
     * 6 year, 7 millisecond, 9 week), or null for automatic steps.
     *
     * @return the unit or null
     */
    public Integer getDateStepWidthType() {
        return dateStepWidthType;
    }

    /**
     * @param type the unit of the steps between the ticks, or null for automatic steps
     */
    public void setDateStepWidthType( Integer type ) {
        this.dateStepWidthType = type;
    }

    /**
     * @return the number of units between the ticks, or null for 1
     */
    public Integer getNumberOfDateSteps() {
        return numberOfDateSteps;
    }

    /**
     * @param steps the number of units between the ticks, or null for 1
     */
    public void setNumberOfDateSteps( Integer steps ) {
        if( steps != null && steps.intValue() <= 0 ) {
            throw new IllegalArgumentException( "Parameter 'numberOfDateSteps' less or equal 0." );
        }
        this.numberOfDateSteps = steps;
    }

    /**
     * @return whether the tick labels are rotated
     */
    public boolean isRotateLabels() {
        return rotateLabels;
    }

    /**
     * @param rotate whether the tick labels are rotated
     */
    public void setRotateLabels( boolean rotate ) {
        this.rotateLabels = rotate;
    }

    /**
     * @return the angle of rotated tick labels in degrees
     */
    public int getLabelAngle() {
        return labelAngle;
    }

    /**
     * @param angle the angle of rotated tick labels in degrees
     */
    public void setLabelAngle( int angle ) {
        this.labelAngle = angle;
    }

    @Override
    public void addMarker( AbstractMarker marker ) {
        if( marker == null ) {
            throw new IllegalArgumentException( "Parameter 'marker' is null." );
        }
        markers.add( marker );
    }

    @Override
    public AbstractMarker getMarker( int index ) {
        return markers.get( index );
    }

    @Override
    public void removeMarker( int index ) {
        markers.remove( index );
    }

    @Override
    public int getMarkersCount() {
        return markers.size();
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        dateRange.saveProperties( sb, indent );
        // Null values write no element, so reading such a file leaves the field null.
        if( dateStepWidthType != null ) {
            ChartXmlUtils.appendValueElement( sb, indent, "DateStepWidthType", dateStepWidthType.toString() );
        }
        if( numberOfDateSteps != null ) {
            ChartXmlUtils.appendValueElement( sb, indent, "NumberOfDateSteps", numberOfDateSteps.toString() );
        }
        // LabelAngle is written only together with LabelVertical. An angle set while rotation is
        // off is not saved, and it reads back as the default 90.
        if( rotateLabels ) {
            ChartXmlUtils.appendValueElement( sb, indent, "LabelVertical", "true" );
            ChartXmlUtils.appendValueElement( sb, indent, "LabelAngle", String.valueOf( labelAngle ) );
        }
        return sb;
    }

    /**
     * Markers are written here through the PrintWriter, not by buildProperties.
     */
    @Override
    protected void saveProperties( PrintWriter pw, int indent ) {
        super.saveProperties( pw, indent );
        if( getMarkersCount() > 0 ) {
            String spaces = BaseUtils.getIndent( indent );
            ChartXmlUtils.writeTag( pw, spaces, "Markers", null, false );
            for( AbstractMarker marker : markers ) {
                marker.saveProperties( pw, indent + 1 );
            }
            ChartXmlUtils.writeTag( pw, spaces, "Markers", null, true );
        }
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            String value = ChartXmlUtils.value( child );
            switch( child.getNodeName() ) {
                // The range is read only when a RangeDate element is present; otherwise the
                // current range is kept.
                case "RangeDate":
                    dateRange.readProperties( child, chart );
                    break;
                case "DateStepWidthType":
                    // Integer.valueOf throws NumberFormatException on non-numeric text, and
                    // nothing here catches it.
                    setDateStepWidthType( Integer.valueOf( value ) );
                    break;
                case "NumberOfDateSteps":
                    // This goes through the setter, so a stored value of 0 or less throws just as
                    // it would from the API.
                    setNumberOfDateSteps( Integer.valueOf( value ) );
                    break;
                case "LabelVertical":
                    setRotateLabels( Boolean.parseBoolean( value ) );
                    break;
                case "LabelAngle":
                    setLabelAngle( Integer.parseInt( value ) );
                    break;
                case "Markers":
                    // This replaces the whole list, so markers added before reading are dropped.
                    markers = ChartXmlUtils.readMarkers( child, chart );
                    break;
                default:
            }
        }
    }
}
