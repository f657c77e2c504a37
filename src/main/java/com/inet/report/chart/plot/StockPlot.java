package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stock plot: for each category the range from the low to the high value, optionally with the open and close values.
 */
@PublicApi
public class StockPlot extends AbstractPlot {

    /**
     * Never null: both the constructor and setStyle reject null. The plot always keeps one of the
     * stock styles.
     */
    private StockStyle style;

    /**
     * A new plot starts with its own default axes. The setters and readAxis replace the whole axis
     * object.
     */
    private GroupAxis categoryAxis = new GroupAxis();

    private ContinuousNumberAxis dataAxis = new ContinuousNumberAxis();

    /**
     * Values outside the range are rejected both by the setter and when the value is read back
     * from XML.
     */
    private int itemLabelPosition = StandardPlot.ITEM_LABEL_POSITION_DEFAULT;

    private int itemLabelAlignment = 0;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public StockPlot( @Nonnull StockStyle style ) {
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
     * Sets the style.
     *
     * @param style the style
     */
    public void setStyle( @Nonnull StockStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    /**
     * @return the category axis
     */
    public GroupAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * @param axis the category axis
     */
    public void setCategoryAxis( @Nonnull GroupAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.categoryAxis = axis;
    }

    /**
     * @return the data axis of the prices
     */
    public ContinuousNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * @param axis the data axis of the prices
     */
    public void setDataAxis( @Nonnull ContinuousNumberAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.dataAxis = axis;
    }

    /**
     * Returns the place of the item labels relative to the items: 10 default, 11 to 13 the other places.
     *
     * @return the position code
     */
    public int getItemLabelPosition() {
        return itemLabelPosition;
    }

    /**
     * @param position the place of the item labels, 10 to 13
     */
    public void setItemLabelPosition( int position ) {
        ChartUtils.checkPosition( position );
        this.itemLabelPosition = position;
    }

    /**
     * Returns the alignment of the item labels: 0 by the style, 1 rotated, 2 along the series.
     *
     * @return the alignment
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * @param alignment the alignment of the item labels: 0 by the style, 1 rotated, 2 along the series
     */
    public void setItemLabelAlignment( int alignment ) {
        ChartUtils.checkAlignment( alignment );
        this.itemLabelAlignment = alignment;
    }

    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        super.refreshAutoTitles( chart );
        // The second auto title name goes to the category axis and the first to the data axis. If
        // the array has fewer than two entries, this throws ArrayIndexOutOfBoundsException.
        String[] names = getAutoTitleNames();
        ReportChartBuilder.setAutoTitle( categoryAxis.getTitle(), names[1] );
        ReportChartBuilder.setAutoTitle( dataAxis.getTitle(), names[0] );
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        // These element names must match the names that readProperties looks for, or the values
        // are lost on a round trip.
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelPosition", String.valueOf( itemLabelPosition ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelAlignment", String.valueOf( itemLabelAlignment ) );
        return sb;
    }

    @Override
    protected void saveAxes( PrintWriter pw, int indent ) {
        // The element names written here are the names that readAxis matches. Renaming one on only
        // one side makes the saved axis fall through to super.readAxis.
        categoryAxis.save( pw, indent, "CategoryAxis" );
        dataAxis.save( pw, indent, "DataAxis" );
    }

    @Override
    protected void readAxis( String name, Element element, Chart2 chart ) {
        BaseAxis axis = BaseAxis.read( element, chart );
        // An axis of the wrong type under a known name does not replace the current axis. It goes
        // to super.readAxis like any unknown name.
        if( "CategoryAxis".equals( name ) && axis instanceof GroupAxis ) {
            setCategoryAxis( (GroupAxis)axis );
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
            if( nodes.item( i ) instanceof Element ) {
                Element child = (Element)nodes.item( i );
                String value = ChartXmlUtils.value( child );
                // An empty value keeps the current setting. A value that is not a number throws
                // NumberFormatException. A number out of range is rejected by the same check the
                // setter uses.
                if( "ItemLabelPosition".equals( child.getNodeName() ) && value.length() > 0 ) {
                    setItemLabelPosition( Integer.parseInt( value ) );
                } else if( "ItemLabelAlignment".equals( child.getNodeName() ) && value.length() > 0 ) {
                    setItemLabelAlignment( Integer.parseInt( value ) );
                }
            }
        }
    }

    @Override
    public List getReferencedObject() {
        // The axes' referenced objects are appended to the list that super returns, after the
        // plot's own entries.
        List list = super.getReferencedObject();
        list.addAll( categoryAxis.getReferencedObjects() );
        list.addAll( dataAxis.getReferencedObjects() );
        return list;
    }
}
