package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A prompt value that describes a range between a start and an end value.
 */

@PublicApi
@JsonData
public class RangePromptValue extends PromptValue{
    
    private static final long serialVersionUID = 92387615822531l;

    private Range range;
    
    /**
     * @param type the technical type of this parameter
     */
    RangePromptValue( int type ) {
        // The super constructor calls initValue while range is still null; that call does nothing,
        // so initValue is called again below once range exists.
        super( type );
        // Both ends start null and exclusive, and are replaced at once by typed empty values.
        range = new Range( null, null, false, false );
        initValue();
    }

    /**
     * @param start the start value
     * @param end the end value
     * @param includeLow if the start value is included
     * @param includeHigh if the end value is included
     * @param type the technical type of this parameter
     */
    RangePromptValue( SinglePromptValue start, SinglePromptValue end, boolean includeLow, boolean includeHigh, int type ) {
        super("", type);
        // The shared empty description skips initValue, so null start or end values stay null.
        range = new Range( start, end, includeLow, includeHigh );
    }
    
    /**
     * Creates a range prompt value for the given range.
     * 
     * @param range the range
     * @param type the technical type of this parameter
     */
    public RangePromptValue( Range range, int type){
        super("", type);
        // The given range is kept as is, so later setter calls change the caller's Range too.
        this.range = range;
    }

    /**
     * Gets the include high.
     *
     * @return the include high
     */
    public final boolean isIncludeHigh() {
        return range.isIncludeUpper();
    }

    /**
     * Sets the include high.
     *
     * @param includeHigh the new include high
     */
    public final void setIncludeHigh( boolean includeHigh ) {
        range.setIncludeUpper( includeHigh );
    }

    /**
     * Gets the include low.
     *
     * @return the include low
     */
    public final boolean isIncludeLow() {
        return range.isIncludeLower();
    }

    /**
     * Sets the include low.
     *
     * @param includeLow the new include low
     */
    public final void setIncludeLow( boolean includeLow ) {
        range.setIncludeLower( includeLow );
    }

    /**
     * Gets the end value.
     *
     * @return the end value
     */
    public SinglePromptValue getEndValue() {
        // The cast assumes the range only ever holds SinglePromptValue ends.
        return (SinglePromptValue) range.getUpperValue();
    }

    /**
     * Sets the end value.
     *
     * @param endHigh the new end value
     */
    public void setEndValue( SinglePromptValue endHigh ) {
        range.setUpperValue( endHigh );
    }

    /**
     * Gets the start value.
     *
     * @return the start value
     */
    public SinglePromptValue getStartValue() {
        return (SinglePromptValue) range.getLowerValue();
    }

    /**
     * Sets the start value.
     *
     * @param startLow the new start value
     */
    public void setStartValue( SinglePromptValue startLow ) {
        range.setLowerValue( startLow );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    void initValue() {
        // Guards against the call made from the super constructor, when range is not yet assigned.
        if( range != null ) {
            range.setLowerValue( new SinglePromptValue( getType() ) );
            range.setUpperValue( new SinglePromptValue( getType() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        // The range itself serves as the value, since there is no single scalar to return.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getValueString() {
        // Display form, e.g. "1 to 5" when both ends are included and "1 _to_ 5" when both are
        // excluded.
        String msg ="";
        msg += range.getLowerValue().toString()+ " ";
        if(!isIncludeLow()){
            msg+="_";
        }
        msg+= "to";
        if(!isIncludeHigh()){
            msg+="_";
        }
        msg+=" ";
        msg+= range.getUpperValue().toString();
        return msg;
    }

    /** {@inheritDoc} */
    @Override
    public String getStringRepresentation() {
        // When both ends carry no value the whole range is represented by the literal "null".
        if( getStartValue().getValue() == null && getEndValue().getValue() == null ) {
            return "null";
        } else {
            String msg = getStartValue().getStringRepresentation();
            // An excluded end adds an underscore next to "to", e.g. "1 _to 5" for an excluded
            // start.
            msg += " " + (isIncludeLow()?"":"_") + "to" + (isIncludeHigh()?"":"_") + " " ;
            msg += getEndValue().getStringRepresentation();
            return msg;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object getSQLTypedValue() {
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof RangePromptValue ) {
            RangePromptValue other = (RangePromptValue) obj;
            // Description and display mode count toward equality, so equal ranges with different
            // descriptions differ; hashCode mixes in the same fields to stay consistent.
            return ( other.isIncludeHigh() == isIncludeHigh() && other.isIncludeLow() == isIncludeLow()
                && other.getEndValue().equals( getEndValue() ) && other.getStartValue().equals( getStartValue() )
                && other.getDescription().equals( getDescription() ) && other.isOnlyDescription() == isOnlyDescription() );
        }
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Built from the string forms of the same fields that equals compares.
        return ( getDescription() + isOnlyDescription() + getStartValue() + getEndValue() + isIncludeLow() + isIncludeHigh() ).hashCode();
    }
}
