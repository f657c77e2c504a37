package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtils;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A bar plot with a category axis and a data axis.
 */
@PublicApi
public class BarPlot extends StandardPlot {

    private BarStyle style;

    /**
     * By default, 20% of the category width is left as a gap between the bars.
     */
    private double barMarginPercent = 0.2;

    private double barWidth = 1.0;

    private boolean showTotal;

    private boolean showCumulativeValues;

    private int itemLabelAlignment = 0;

    /**
     * Creates a plot of the given style.
     *
     * @param style the style
     */
    public BarPlot( @Nonnull BarStyle style ) {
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
    public void setStyle( @Nonnull BarStyle style ) {
        if( style == null ) {
            throw new IllegalArgumentException( "Parameter 'style' is null." );
        }
        this.style = style;
    }

    /**
     * @return the gap between the bars of a category as fraction of the category width, 0 to 1
     */
    public double getBarMarginPercent() {
        return barMarginPercent;
    }

    /**
     * @param margin the gap between the bars of a category as fraction of the category width, 0 to 1
     */
    public void setBarMarginPercent( double margin ) {
        if( margin < 0 || margin > 1 ) {
            throw new IllegalArgumentException( "The bar margin must be between 0 and 1." );
        }
        this.barMarginPercent = margin;
    }

    /**
     * @return the largest width of a bar as fraction of the plot width, 0 to 1
     */
    public double getBarWidth() {
        return barWidth;
    }

    /**
     * @param width the largest width of a bar as fraction of the plot width, 0 to 1
     */
    public void setBarWidth( double width ) {
        // Unlike the margin, zero is rejected here, so a bar always has some width. The upper
        // bound of 1 is allowed for both.
        if( width <= 0 || width > 1 ) {
            throw new IllegalArgumentException( "The bar width must be greater than 0 and at most 1." );
        }
        this.barWidth = width;
    }

    /**
     * @return whether stacked bars show their total
     */
    public boolean isShowTotal() {
        return showTotal;
    }

    /**
     * @param show whether stacked bars show their total
     */
    public void setShowTotal( boolean show ) {
        this.showTotal = show;
    }

    /**
     * @return whether the item labels of stacked bars show the cumulated values
     */
    public boolean isShowCumulativeValues() {
        return showCumulativeValues;
    }

    /**
     * @param show whether the item labels of stacked bars show the cumulated values
     */
    public void setShowCumulativeValues( boolean show ) {
        this.showCumulativeValues = show;
    }

    /**
     * Returns the alignment of the item labels: 0 by the bar style, 1 rotated, 2 along the series.
     *
     * @return the alignment
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * @param alignment the alignment of the item labels: 0 by the bar style, 1 rotated, 2 along the series
     */
    public void setItemLabelAlignment( int alignment ) {
        ChartUtils.checkAlignment( alignment );
        this.itemLabelAlignment = alignment;
    }

    @Override
    protected StringBuilder buildProperties( int indent ) {
        // The inherited properties are written first and the bar settings after them.
        // readProperties matches elements by name, so their order does not matter when reading.
        StringBuilder sb = super.buildProperties( indent );
        ChartXmlUtils.appendValueElement( sb, indent, "BarMargin", String.valueOf( barMarginPercent ) );
        ChartXmlUtils.appendValueElement( sb, indent, "BarWidth", String.valueOf( barWidth ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ShowTotal", String.valueOf( showTotal ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ShowCumulativeValues", String.valueOf( showCumulativeValues ) );
        ChartXmlUtils.appendValueElement( sb, indent, "ItemLabelAlignment", String.valueOf( itemLabelAlignment ) );
        return sb;
    }

    @Override
    public void readProperties( Element element, Chart2 chart ) {
        super.readProperties( element, chart );
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            // Text and comment nodes, such as the whitespace between elements, are skipped.
            if( !( nodes.item( i ) instanceof Element ) ) {
                continue;
            }
            Element child = (Element)nodes.item( i );
            String value = ChartXmlUtils.value( child );
            switch( child.getNodeName() ) {
                case "BarMargin":
                    // Values are read through the setters, so an out-of-range number in the file
                    // throws IllegalArgumentException. Text that is not a number throws
                    // NumberFormatException.
                    setBarMarginPercent( Double.parseDouble( value ) );
                    break;
                case "BarWidth":
                    setBarWidth( Double.parseDouble( value ) );
                    break;
                case "ShowTotal":
                    // Boolean.parseBoolean yields false for anything but "true" in any case,
                    // including an empty value.
                    setShowTotal( Boolean.parseBoolean( value ) );
                    break;
                case "ShowCumulativeValues":
                    setShowCumulativeValues( Boolean.parseBoolean( value ) );
                    break;
                case "ItemLabelAlignment":
                    setItemLabelAlignment( Integer.parseInt( value ) );
                    break;
                // Unknown elements are ignored, including those that super.readProperties already
                // handled.
                default:
            }
        }
    }
}
