package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartXmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The value range of a number axis: automatic, or fixed with a lower and an upper bound.
 */
@PublicApi
public class NumberRange implements Serializable {

    /**
     * A new range is automatic and has no bounds.
     */
    private boolean autoRange = true;

    private Double lowerBound;

    private Double upperBound;

    /**
     * Creates an automatic range.
     */
    public NumberRange() {
    }

    /**
     * Creates a fixed range.
     *
     * @param lower the lower bound
     * @param upper the upper bound
     */
    public NumberRange( double lower, double upper ) {
        // Equal bounds are allowed; only lower greater than upper is rejected.
        if( lower > upper ) {
            throw new IllegalArgumentException( "The lower bound is greater than the upper bound." );
        }
        this.autoRange = false;
        this.lowerBound = Double.valueOf( lower );
        this.upperBound = Double.valueOf( upper );
    }

    /**
     * @return whether the range follows the data
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * @param autoRange whether the range follows the data
     */
    public void setAutoRange( boolean autoRange ) {
        // Switching this keeps the bounds, so they still apply when auto range is turned off
        // again.
        this.autoRange = autoRange;
    }

    /**
     * @return the lower bound, null if not set
     */
    public Double getLowerBound() {
        return lowerBound;
    }

    /**
     * @param lower the lower bound
     */
    public void setLowerBound( double lower ) {
        // Each setter checks only against the other bound, and only if that bound is set. Moving
        // the fixed range 0..10 to 20..30 needs setUpperBound(30) before setLowerBound(20).
        if( upperBound != null && lower > upperBound.doubleValue() ) {
            throw new IllegalArgumentException( "The lower bound is greater than the upper bound." );
        }
        this.lowerBound = Double.valueOf( lower );
    }

    /**
     * @return the upper bound, null if not set
     */
    public Double getUpperBound() {
        return upperBound;
    }

    /**
     * @param upper the upper bound
     */
    public void setUpperBound( double upper ) {
        if( lowerBound != null && upper < lowerBound.doubleValue() ) {
            throw new IllegalArgumentException( "The upper bound is less than the lower bound." );
        }
        this.upperBound = Double.valueOf( upper );
    }

    /**
     * @return whether both bounds are set
     */
    public boolean hasBounds() {
        return lowerBound != null && upperBound != null;
    }

    /**
     * Appends the range as RangeNumber element; an automatic range writes nothing.
     *
     * @param sb the builder
     * @param indent the indentation level
     */
    void saveProperties( StringBuilder sb, int indent ) {
        // A fixed range that lacks a bound writes nothing, so it reads back as automatic.
        if( !isAutoRange() && hasBounds() ) {
            sb.append( BaseUtils.getIndent( indent ) ).append( "<RangeNumber " );
            ChartXmlUtils.appendAttribute( sb, "lowerBound", lowerBound.toString() );
            ChartXmlUtils.appendAttribute( sb, "upperBound", upperBound.toString() );
            sb.append( "/>\n" );
        }
    }

    /**
     * Reads the range from a RangeNumber element; its presence means a fixed range.
     *
     * @param element the element
     */
    void readProperties( Element element ) {
        // The element's presence alone makes the range fixed, even when both attributes are empty.
        setAutoRange( false );
        String attr = element.getAttribute( "lowerBound" );
        if( attr.length() > 0 ) {
            // The lower bound is assigned without a check. The upper bound is then checked against
            // it, and a smaller one throws IllegalArgumentException.
            lowerBound = Double.valueOf( attr );
        }
        attr = element.getAttribute( "upperBound" );
        if( attr.length() > 0 ) {
            setUpperBound( Double.parseDouble( attr ) );
        }
    }
}
