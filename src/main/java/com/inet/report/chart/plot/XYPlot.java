package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.FormatingProperties;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plot of x and y values: scatter points, or bubbles whose size is a third value.
 */
@PublicApi
public class XYPlot extends AbstractPlot {

    /**
     * Never null: both the constructor and setStyle reject null.
     */
    private XYStyle style;

    /**
     * Both axes are number axes here. Only the element name tells them apart when reading.
     */
    private ContinuousNumberAxis categoryAxis = new ContinuousNumberAxis();

    private ContinuousNumberAxis dataAxis = new ContinuousNumberAxis();

    /**
     * Stays greater than 0. The setter rejects 0 and negative values, and so does reading from
     * XML.
     */
    private double sizeCoefficient = 1.0;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public XYPlot( @Nonnull XYStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * @param style the style
     */
    public void setStyle( @Nonnull XYStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    /**
     * @return the axis of the x values
     */
    public ContinuousNumberAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * @param axis the axis of the x values
     */
    public void setCategoryAxis( @Nonnull ContinuousNumberAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.categoryAxis = axis;
    }

    /**
     * @return the axis of the y values
     */
    public ContinuousNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * @param axis the axis of the y values
     */
    public void setDataAxis( @Nonnull ContinuousNumberAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.dataAxis = axis;
    }

    /**
     * @return the factor of the bubble sizes
     */
    public double getSizeCoefficient() {
        return sizeCoefficient;
    }

    /**
     * @param coefficient the factor of the bubble sizes, greater than 0
     */
    public void setSizeCoefficient( double coefficient ) {
        if( coefficient <= 0 ) {
            throw new IllegalArgumentException( "The size coefficient must be greater than 0." );
        }
        this.sizeCoefficient = coefficient;
    }

    /**
     * Creates the item label generator for the label settings: the series name for the label, the
     * x and y values for the value.
     *
     * @param locale the locale of the numbers
     * @return the generator, null if no labels are shown
     */
    @Nullable
    public XYItemLabelGenerator createItemLabelGenerator( Locale locale ) {
        // Returns null when neither the label nor the value is shown, so callers must handle a
        // missing generator.
        if( !isShowLabel() && !isShowValue() ) {
            return null;
        }
        NumberFormat format = NumberFormat.getNumberInstance( locale );
        if( getItemLabelFormat() instanceof NumberFormat ) {
            // This changes the plot's own format object. On each call it gets the given locale and
            // the default time zone, and keeps them afterwards. Any other kind of label format is
            // ignored and the locale's number format is used instead.
            getItemLabelFormat().setFormatingProperties( new FormatingProperties( TimeZone.getDefault(), locale, -1 ) );
            format = (NumberFormat)getItemLabelFormat();
        }
        // Example patterns: label and value give "{0} ({1}, {2})", value only gives "({1}, {2})",
        // label only gives "{0}". {0} is the series name, {1} the x value and {2} the y value.
        StringBuilder pattern = new StringBuilder();
        if( isShowLabel() ) {
            pattern.append( "{0}" );
        }
        if( isShowValue() ) {
            pattern.append( pattern.length() > 0 ? " " : "" ).append( "({1}, {2})" );
        }
        // The same format object is used for both x and y.
        return new StandardXYItemLabelGenerator( pattern.toString(), format, format );
    }

    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        super.refreshAutoTitles( chart );
        List<String> names = getDataFieldNames();
        // The first data field names the x axis and the second names the y axis. A missing field
        // gives an empty title instead of an exception.
        ReportChartBuilder.setAutoTitle( categoryAxis.getTitle(), names.size() > 0 ? names.get( 0 ) : "" );
        ReportChartBuilder.setAutoTitle( dataAxis.getTitle(), names.size() > 1 ? names.get( 1 ) : "" );
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // Written with String.valueOf, e.g. "1.0". readProperties parses it back with
        // Double.parseDouble.
        ChartXmlUtils.appendValueElement( sb, indent, "SizeCoefficient", String.valueOf( sizeCoefficient ) );
        return sb;
    }

    @Override
    protected void saveAxes( PrintWriter pw, int indent ) {
        categoryAxis.save( pw, indent, "CategoryAxis" );
        dataAxis.save( pw, indent, "DataAxis" );
    }

    @Override
    protected void readAxis( String name, Element element, Chart2 chart ) {
        BaseAxis axis = BaseAxis.read( element, chart );
        // Both axes have the same type, so a swapped name would silently swap the axes.
        if( "CategoryAxis".equals( name ) && axis instanceof ContinuousNumberAxis ) {
            setCategoryAxis( (ContinuousNumberAxis)axis );
        } else if( "DataAxis".equals( name ) && axis instanceof ContinuousNumberAxis ) {
            setDataAxis( (ContinuousNumberAxis)axis );
        } else {
            super.readAxis( name, element, chart );
        }
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            // Unlike the stock plot, an empty value is not skipped. It throws
            // NumberFormatException, and 0 or a negative value throws IllegalArgumentException
            // from the setter.
            if( nodes.item( i ) instanceof Element && "SizeCoefficient".equals( nodes.item( i ).getNodeName() ) ) {
                setSizeCoefficient( Double.parseDouble( ChartXmlUtils.value( (Element)nodes.item( i ) ) ) );
            }
        }
    }

    @Override
    public List getReferencedObject() {
        List list = super.getReferencedObject();
        list.addAll( categoryAxis.getReferencedObjects() );
        list.addAll( dataAxis.getReferencedObjects() );
        return list;
    }
}
