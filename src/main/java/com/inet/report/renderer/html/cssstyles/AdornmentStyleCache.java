package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache an adornment style
 */
public class AdornmentStyleCache extends StyleCache {

    /**
     * Insertion order is kept, so writeStyles emits rules in the order their names were first
     * handed out.
     */
    private LinkedHashMap<Adornment, String> adornmentStyles = new LinkedHashMap<Adornment, String>();

    /**
     * Returns the style name of the adornment and adds it to the cache if it is not already there.
     *
     * @param adornment Adornment
     * @return the style name or an empty string if the adornment is null
     */
    public String getAdornmentStyleName( Adornment adornment )
    {
        if( adornment == null )
            return "";
        String styleName = adornmentStyles.get( adornment );
        if( styleName == null )
        {
            // Size plus counter gives a fresh suffix; for example three entries after a reset that
            // counted five produce "as8".
            styleName = StylePrefix.ADORNMENT_STYLE_PREFIX.createName( adornmentStyles.size() + getCounter() );
            adornmentStyles.put( adornment, styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        // Counter must be raised before clearing, otherwise names after the reset would restart at
        // the old numbers and collide with rules already written.
        addToCounter( adornmentStyles.size() );
        adornmentStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        for (Map.Entry<Adornment, String> entry : adornmentStyles.entrySet())
        {
            Adornment adornment = entry.getKey();
            // Null keys never enter through getAdornmentStyleName, so this check only guards
            // against other writers.
            if( adornment != null )
            {
                HtmlStyleWriter.writeClassID( null, entry.getValue(), outputStream );
                HtmlStyleWriter.writeAllAdornmentAttributes( adornment, outputStream );
                outputStream.write( '}' );
            }
        }
    }

}
