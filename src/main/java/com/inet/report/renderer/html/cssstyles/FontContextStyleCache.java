package com.inet.report.renderer.html.cssstyles;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache a styles for the FontContext.
 */
public class FontContextStyleCache extends StyleCache {

    /**
     * A null key is accepted by LinkedHashMap, so a null FontContext also gets a name and is later
     * passed to the style writer.
     */
    private final LinkedHashMap<FontContext, String> fontContextStyles = new LinkedHashMap<FontContext, String>();

    /**
     * If the style is not already in the cache then it is added in the cache.
     * Returns the style name of the style.
     *
     * @param textprops Font style
     * @return Returns the style name of the style
     */
    public String getFontContextStyleName( FontContext textprops )
    {
        String styleName = fontContextStyles.get( textprops );
        if( styleName == null )
        {
            // Example: four cached contexts and a counter of ten give "fc14".
            styleName = StylePrefix.FONT_CONTEXT_STYLE_PREFIX.createName( fontContextStyles.size() + getCounter() );
            fontContextStyles.put( textprops, styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( fontContextStyles.size() );
        fontContextStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        for (Map.Entry<FontContext, String> entry : fontContextStyles.entrySet())
        {
            HtmlStyleWriter.writeClassID( null, entry.getValue(), outputStream );
            HtmlStyleWriter.writeTextPropertyAsStyle( entry.getKey(), outputStream );
            outputStream.write( '}' );
        }
    }

}
