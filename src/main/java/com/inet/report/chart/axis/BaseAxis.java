package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The common settings of all chart axes: title, tick labels, axis line, gridlines, position and
 * order.
 */
@PublicApi
public abstract class BaseAxis implements Serializable {

    /** The category (group) axis of a plot. */
    public static final int CATEGORY_AXIS = 0;

    /** The series axis of a 3D plot. */
    public static final int SERIES_AXIS = 1;

    /** The data (value) axis of a plot. */
    public static final int DATA_AXIS = 2;

    private ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 10 ) );

    private Font tickLabelFont = new Font( "SansSerif", Font.PLAIN, 8 );

    private int tickLabelColor = 0;

    private int axisLineColor = 0x808080;

    private int gridlineColor = 0xC0C0C0;

    private boolean gridlinesVisible = true;

    private AxisPosition axisPosition = AxisPosition.ON_MIN;

    private boolean inverseOrder;

    private ChartFormat tickLabelFormat;

    /**
     * Set while a plot is drawn whose value axis runs across zero in the other direction; not saved.
     */
    private transient boolean invertedDirection;

    /**
     * @return the title of the axis
     */
    @Nonnull
    public ChartTitle getTitle() {
        return title;
    }

    /**
     * @param title the title of the axis
     */
    public void setTitle( @Nonnull ChartTitle title ) {
        this.title = title;
    }

    /**
     * @return the font of the tick labels
     */
    @Nonnull
    public Font getTickLabelFont() {
        return tickLabelFont;
    }

    /**
     * @param font the font of the tick labels
     */
    public void setTickLabelFont( @Nonnull Font font ) {
        this.tickLabelFont = font;
    }

    /**
     * @return the color of the tick labels as report color
     */
    public int getTickLabelColor() {
        return tickLabelColor;
    }

    /**
     * @param color the color of the tick labels as report color
     */
    public void setTickLabelColor( int color ) {
        this.tickLabelColor = color;
    }

    /**
     * @return the color of the axis line as report color
     */
    public int getAxisLineColor() {
        return axisLineColor;
    }

    /**
     * @param color the color of the axis line as report color
     */
    public void setAxisLineColor( int color ) {
        this.axisLineColor = color;
    }

    /**
     * @return the color of the gridlines as report color
     */
    public int getGridlineColor() {
        return gridlineColor;
    }

    /**
     * @param color the color of the gridlines as report color
     */
    public void setGridlineColor( int color ) {
        this.gridlineColor = color;
    }

    /**
     * @return whether gridlines are drawn at the ticks
     */
    public boolean isGridlinesVisible() {
        return gridlinesVisible;
    }

    /**
     * @param visible whether gridlines are drawn at the ticks
     */
    public void setGridlinesVisible( boolean visible ) {
        this.gridlinesVisible = visible;
    }

    /**
     * @return the position of the axis
     */
    @Nonnull
    public AxisPosition getAxisPosition() {
        return axisPosition;
    }

    /**
     * @param position the position of the axis
     */
    public void setAxisPosition( @Nonnull AxisPosition position ) {
        this.axisPosition = position;
    }

    /**
     * @return whether the values run in reverse order
     */
    public boolean isInverseOrder() {
        return inverseOrder;
    }

    /**
     * @param inverse whether the values run in reverse order
     */
    public void setInverseOrder( boolean inverse ) {
        this.inverseOrder = inverse;
    }

    /**
     * @return the format of the tick labels, null for the default format
     */
    @Nullable
    public ChartFormat getTickLabelFormat() {
        return tickLabelFormat;
    }

    /**
     * @param format the format of the tick labels, null for the default format
     */
    public void setTickLabelFormat( @Nullable ChartFormat format ) {
        this.tickLabelFormat = format;
    }

    /**
     * @return whether the direction of the axis is inverted for drawing
     */
    public boolean isInvertedDirection() {
        return invertedDirection;
    }

    /**
     * @param inverted whether the direction of the axis is inverted for drawing
     */
    public void setInvertedDirection( boolean inverted ) {
        this.invertedDirection = inverted;
    }

    /**
     * Copies the common settings of this axis to another axis, e.g. when the style of a plot
     * changes and the plot gets a new kind of axis.
     *
     * @param axis the target
     */
    public void copyTo( @Nonnull BaseAxis axis ) {
        // Title, tick label font and format are assigned by reference, so both axes share the same
        // objects afterwards. A change to one axis's title is also visible on the other axis.
        axis.title = title;
        axis.tickLabelFont = tickLabelFont;
        axis.tickLabelColor = tickLabelColor;
        axis.axisLineColor = axisLineColor;
        axis.gridlineColor = gridlineColor;
        axis.gridlinesVisible = gridlinesVisible;
        axis.axisPosition = axisPosition;
        axis.inverseOrder = inverseOrder;
        // invertedDirection is not copied; it is transient drawing state.
        axis.tickLabelFormat = tickLabelFormat;
    }

    /**
     * Returns all the properties to save for this axis.
     *
     * @param indent indentation level
     * @return the built string of all properties
     */
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = new StringBuilder();
        title.saveProperties( sb, indent, "Title" );
        ChartXmlUtils.writeFont( sb, indent, "TickLabelFont", tickLabelFont );
        ChartXmlUtils.appendValueElement( sb, indent, "TickLabelColor", String.valueOf( tickLabelColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "AxisLineColor", String.valueOf( axisLineColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "GridlineColor", String.valueOf( gridlineColor ) );
        ChartXmlUtils.appendValueElement( sb, indent, "GridlinesVisible", String.valueOf( gridlinesVisible ) );
        ChartXmlUtils.appendValueElement( sb, indent, "AxisPosition", axisPosition.toString() );
        // InverseOrder is written only when true. If the element is absent, the field keeps its
        // default of false.
        if( inverseOrder ) {
            ChartXmlUtils.appendValueElement( sb, indent, "InverseOrder", "true" );
        }
        ChartXmlUtils.writeFormat( sb, indent, "TickLabelFormat", tickLabelFormat );
        return sb;
    }

    /**
     * Writes the properties of this axis, inside the element that the plot writes for it.
     *
     * @param pw the writer
     * @param indent indentation level
     */
    protected void saveProperties( PrintWriter pw, int indent ) {
        // Subclasses override this to write more properties. save calls it between the opening and
        // closing tags.
        pw.print( buildProperties( indent ) );
    }

    /**
     * Writes the axis as element of the given name, with its kind as attribute.
     *
     * @param pw the writer
     * @param indent indentation level
     * @param name the element name, e.g. "CategoryAxis"
     */
    public void save( @Nonnull PrintWriter pw, int indent, @Nonnull String name ) {
        String spaces = BaseUtils.getIndent( indent );
        StringBuilder attributes = new StringBuilder();
        ChartXmlUtils.appendAttribute( attributes, "type", getClass().getSimpleName() );
        ChartXmlUtils.writeTag( pw, spaces, name, attributes, false );
        // Properties are nested one indentation level below the axis element.
        saveProperties( pw, indent + 1 );
        ChartXmlUtils.writeTag( pw, spaces, name, null, true );
    }

    /**
     * Creates an axis from an element written by {@link #save(PrintWriter, int, String)}.
     *
     * @param element the element
     * @param chart the chart
     * @return the axis
     */
    @Nonnull
    public static BaseAxis read( @Nonnull Element element, Chart2 chart ) {
        // save writes getClass().getSimpleName() here, so each case label must match a subclass
        // name exactly.
        String type = element.getAttribute( "type" );
        BaseAxis axis;
        switch( type ) {
            case "ContinuousNumberAxis":
                axis = new ContinuousNumberAxis();
                break;
            case "ContinuousDateAxis":
                axis = new ContinuousDateAxis();
                break;
            case "DiscreteNumberAxis":
                axis = new DiscreteNumberAxis();
                break;
            // A missing or unrecognised type falls back to GroupAxis instead of failing.
            default:
                axis = new GroupAxis();
        }
        axis.readProperties( element, chart );
        return axis;
    }

    /**
     * Read all properties from chart file for this axis.
     *
     * @param element the element of the axis
     * @param chart <code>Chart2</code>
     */
    public void readProperties( Element element, Chart2 chart ) {
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            String value = ChartXmlUtils.value( child );
            // Unlike markers, this loop does not skip empty values. An empty colour throws
            // NumberFormatException, and an empty boolean reads as false.
            switch( child.getNodeName() ) {
                case "Title":
                    // The title is read into the existing ChartTitle, not replaced. If copyTo made
                    // another axis share this title, that axis changes too.
                    title.readProperties( child, chart );
                    break;
                case "TickLabelFont":
                    setTickLabelFont( ChartXmlUtils.readFont( child, tickLabelFont ) );
                    break;
                case "TickLabelColor":
                    // A non-numeric value throws NumberFormatException and stops reading the
                    // remaining properties.
                    setTickLabelColor( Integer.parseInt( value ) );
                    break;
                case "AxisLineColor":
                    setAxisLineColor( Integer.parseInt( value ) );
                    break;
                case "GridlineColor":
                    setGridlineColor( Integer.parseInt( value ) );
                    break;
                case "GridlinesVisible":
                    setGridlinesVisible( Boolean.parseBoolean( value ) );
                    break;
                case "AxisPosition":
                    AxisPosition position = AxisPosition.forName( value );
                    // An unknown position name leaves the current position unchanged instead of
                    // setting null.
                    if( position != null ) {
                        setAxisPosition( position );
                    }
                    break;
                case "InverseOrder":
                    setInverseOrder( Boolean.parseBoolean( value ) );
                    break;
                case "TickLabelFormat":
                    setTickLabelFormat( ChartXmlUtils.readFormat( child ) );
                    break;
                // Unknown child elements are ignored, so subclasses can read their own properties
                // from the same element.
                default:
            }
        }
    }

    /**
     * Returns the formulas and other objects this axis refers to.
     *
     * @return a mutable list
     */
    public List<Object> getReferencedObjects() {
        // A new list is built on each call, so callers may add to it. Only a non-null title
        // formula is included.
        List<Object> objects = new ArrayList<Object>();
        if( title.getTitleFormula() != null ) {
            objects.add( title.getTitleFormula() );
        }
        return objects;
    }
}
