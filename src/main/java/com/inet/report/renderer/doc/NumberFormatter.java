package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The number format of a field element: it rounds the values as the format says.
 */
@InternalApi
public interface NumberFormatter extends ValueAdornment {

    /**
     * @return true if a zero value is not printed
     */
    boolean isZeroHidden();

    /**
     * Rounds the value as the format does.
     * @param value the value
     * @return the rounded value
     */
    Number formatNumber( Number value );
}
