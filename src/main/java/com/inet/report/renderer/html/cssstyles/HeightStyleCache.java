package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache a styles for the height of div elements.
 */
public class HeightStyleCache extends StyleCache {

    /**
     * Nothing in this class adds entries, so names here come only from the counter kept by reset.
     */
    private final HashMap<Integer, String> heightStyles = new HashMap<Integer, String>();

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( heightStyles.size() );
        heightStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        // The newline is written even when no height rules follow.
        HtmlDocumentWriter.writeNewline( outputStream );

        for (Map.Entry<Integer, String> style : heightStyles.entrySet())
        {
            Integer height = style.getKey();
            HtmlStyleWriter.writeClassID( null, style.getValue(), outputStream );
            HtmlStyleWriter.writeHeightAsStyle( height, outputStream, true );
            outputStream.write( '}' );
        }
    }
}
