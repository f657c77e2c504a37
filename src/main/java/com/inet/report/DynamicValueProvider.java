package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * This interface is used to provide values dynamically if they should be evaluated at runtime and be written to report
 * files also they may depend on data beyond a report field. e.g. some server access data.
 */
@PublicApi
public interface DynamicValueProvider extends Serializable
{

    /**
     * Add all dynamic values using a callback consumer.
     * 
     * @param consumer {@link Function} which gets each prompt of provided values. If it returns true then evaluation
     *            will be continued and if it returns false evaluation is aborted.
     */
    void getDefaultValues( Function<DefaultValue, Boolean> consumer );

    /**
     * Get all dynamic values. This methods calls {@link #getDefaultValues(Function)}. If there are more than 1000 values
     * you should use {@link #getDefaultValues(Function)}.
     * 
     * @return a new array of prompt of provided values.
     */
    public default DefaultValue[] getDefaultValues()
    {
        List<DefaultValue> col = new ArrayList<>();
        getDefaultValues( l -> {
            col.add( l );
            // Returning false stops the provider once 1000 values have been collected.
            return col.size() < 1000;
        } );
        // Exactly 1000 values are also reported as truncated. A provider that ignores false can
        // return more than 1000.
        if( col.size() >= 1000 )
        {
            BaseUtils.error( "truncating results because the number of default values exceeded 1000!" );
        }
        else if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "got " + col.size() + " default values from this query." );
        }
        return col.toArray( new DefaultValue[col.size()] );
    }
}
