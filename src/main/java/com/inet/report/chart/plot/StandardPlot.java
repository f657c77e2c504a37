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
 * A plot with a category axis and a data axis, e.g. a bar, line or area plot.
 */
@PublicApi
public abstract class StandardPlot extends AbstractPlot {

    /** Item labels at the default place of the style. */
    public static final int ITEM_LABEL_POSITION_DEFAULT = 10;

    /**
     * Both axes start with defaults, and their setters reject null, so the getters never return
     * null.
     */
    private BaseAxis categoryAxis = new GroupAxis();

    private BaseAxis dataAxis = new ContinuousNumberAxis();

    /**
     * A new plot starts with the default place of its style, code 10.
     */
    private int itemLabelPosition = ITEM_LABEL_POSITION_DEFAULT;

    /**
     * @return the category axis
     */
    public BaseAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets the category axis.
     *
     * @param axis the axis
     */
    public void setCategoryAxis( @Nonnull BaseAxis axis ) {
        if( axis == null ) {
            throw new IllegalArgumentException( "Parameter 'axis' is null." );
        }
        this.categoryAxis = axis;
    }

    /**
     * @return the data axis
     */
    public BaseAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets the data axis.
     *
     * @param axis the axis
     */
    public void setDataAxis( @Nonnull BaseAxis axis ) {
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
     * Sets the place of the item labels relative to the items.
     *
     * @param position the position code, 10 to 13
     */
    public void setItemLabelPosition( int position ) {
        // The check runs before the assignment, so if it throws, the old position stays.
        ChartUtils.checkPosition( position );
        this.itemLabelPosition = position;
    }

    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        // The base titles are refreshed first. Entry 0 of the names goes to the data axis title
        // and entry 1 to the category axis title, so this order must match getAutoTitleNames.
        super.refreshAutoTitles( chart );
        String[] names = getAutoTitleNames();
        ReportChartBuilder.setAutoTitle( getCategoryAxis().getTitle(), names[1] );
        ReportChartBuilder.setAutoTitle( getDataAxis().getTitle(), names[0] );
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        StringBuilder sb = super.buildProperties( indent );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelPosition", String.valueOf( itemLabelPosition ) );
        return sb;
    }

    @Override
    protected void saveAxes( PrintWriter pw, int indent ) {
        // These element names must match the names that readAxis checks. Otherwise, a saved axis
        // is not restored to its place.
        getCategoryAxis().save( pw, indent, "CategoryAxis" );
        getDataAxis().save( pw, indent, "DataAxis" );
    }

    @Override
    protected void readAxis( String name, Element element, Chart2 chart ) {
        if( "CategoryAxis".equals( name ) ) {
            setCategoryAxis( BaseAxis.read( element, chart ) );
        } else if( "DataAxis".equals( name ) ) {
            setDataAxis( BaseAxis.read( element, chart ) );
        } else {
            // Any other axis name is passed to the base class.
            super.readAxis( name, element, chart );
        }
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            // Only direct child elements are checked. An empty value is skipped and keeps the
            // current position, and a non-numeric value throws NumberFormatException.
            if( nodes.item( i ) instanceof Element && "ItemLabelPosition".equals( nodes.item( i ).getNodeName() ) ) {
                String value = ChartXmlUtils.value( (Element)nodes.item( i ) );
                if( value.length() > 0 ) {
                    setItemLabelPosition( Integer.parseInt( value ) );
                }
            }
        }
    }

    @Override
    public List getReferencedObject() {
        // The axis references are appended to the list returned by the base class, so that list
        // must allow addAll.
        List list = super.getReferencedObject();
        list.addAll( getCategoryAxis().getReferencedObjects() );
        list.addAll( getDataAxis().getReferencedObjects() );
        return list;
    }
}
