package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache a styles for the Currency Symbol.
 */
public class CurrencySuffixStyleCache extends StyleCache {

    /**
     * Keyed by pixel width; each distinct width gets one rule, written in first-use order.
     */
    private final LinkedHashMap<Integer, String> currencySuffixStyles = new LinkedHashMap<Integer, String>();

    /**
     * Adds the style (width) into the cache and returns the style name.
     *
     *  @param width the width in pixels
     *  @return String
     */
    public String getCurrencySuffixStyleName( int width )
    {
        Integer keyObj = Integer.valueOf( width );
        String styleName = currencySuffixStyles.get( keyObj );
        if( styleName == null )
        {
            // Example: one cached width and a counter of zero give "cs1".
            styleName = StylePrefix.CURRENCY_SUFFIX_STYLE_PREFIX.createName( currencySuffixStyles.size() + getCounter() );
            currencySuffixStyles.put( keyObj, styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( currencySuffixStyles.size() );
        currencySuffixStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        for (Map.Entry<Integer, String> entry : currencySuffixStyles.entrySet())
        {
            int width = entry.getKey().intValue();
            HtmlStyleWriter.writeClassID( null, entry.getValue(), outputStream );
            // Emits a right-aligned, non-wrapping rule of fixed pixel width, e.g. width 12 gives
            // "text-align:right;width:12px;white-space:nowrap;}".
            outputStream.writeASCII( "text-align:right;width:" );
            outputStream.writeIntAsString( width );
            outputStream.writeASCII( "px;white-space:nowrap;}" );
        }
    }
}
