package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * A range between a lower and an upper value; each end can be included in the range or not.
 */
@PublicApi
@JsonData
public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ends are untyped and never checked. A bound may be null, the two bounds may be of
     * different types, and the lower bound may be greater than the upper one.
     */
    private Object            lowerValue;

    private Object            upperValue;

    private boolean           includeLower;

    private boolean           includeUpper;

    /**
     * Creates a range.
     *
     * @param lowerValue the lower value
     * @param upperValue the upper value
     * @param includeLower if the lower value is included
     * @param includeUpper if the upper value is included
     */
    public Range( Object lowerValue, Object upperValue, boolean includeLower, boolean includeUpper ) {
        // The given objects are stored as they are, without validation. The setters can change any
        // part of the range later.
        this.lowerValue = lowerValue;
        this.upperValue = upperValue;
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    /**
     * @return the lower value
     */
    public Object getLowerValue() {
        return lowerValue;
    }

    /**
     * @param lowerValue the lower value
     */
    public void setLowerValue( Object lowerValue ) {
        this.lowerValue = lowerValue;
    }

    /**
     * @return the upper value
     */
    public Object getUpperValue() {
        return upperValue;
    }

    /**
     * @param upperValue the upper value
     */
    public void setUpperValue( Object upperValue ) {
        this.upperValue = upperValue;
    }

    /**
     * @return true if the lower value is included
     */
    public boolean isIncludeLower() {
        return includeLower;
    }

    /**
     * @param includeLower true if the lower value is included
     */
    public void setIncludeLower( boolean includeLower ) {
        this.includeLower = includeLower;
    }

    /**
     * @return true if the upper value is included
     */
    public boolean isIncludeUpper() {
        return includeUpper;
    }

    /**
     * @param includeUpper true if the upper value is included
     */
    public void setIncludeUpper( boolean includeUpper ) {
        this.includeUpper = includeUpper;
    }
}
