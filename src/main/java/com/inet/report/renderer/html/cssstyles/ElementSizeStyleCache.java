package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.GroupSection;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Cache a style that defines the element size.
 */
public class ElementSizeStyleCache extends StyleCache {

    private final HashMap<GroupSection, String> elementSizeStyles = new HashMap<GroupSection, String>();

    /**
     * Review style, generate a new name and save the name into the style object.
     *
     * @param area the element size
     * @return a new name or the name from the style object
     */
    public @Nonnull String getElementSizeStyleName( GroupSection area )
    {
        // A name stored on the object skips the map lookup; it survives reset, so an object named
        // before a reset keeps that name even though its rule is no longer written by this cache.
        String styleName = area.getLabel();
        if( styleName == null )
        {
            // Equal sizes held in different objects share one name through the map.
            styleName = elementSizeStyles.get( area );
            if( styleName == null )
            {
                styleName = StylePrefix.ELEM_SIZE_STYLE_PREFIX.createName( elementSizeStyles.size() + getCounter() );
                elementSizeStyles.put( area, styleName );
            }

            // Storing the name on the object makes later calls for the same instance return at
            // once.
            area.setLabel( styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( elementSizeStyles.size() );
        elementSizeStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        // The leading newline is written even when the cache is empty.
        HtmlDocumentWriter.writeNewline( outputStream );

        for (Map.Entry<GroupSection, String> style : elementSizeStyles.entrySet())
        {
            GroupSection lay = style.getKey();
            HtmlStyleWriter.writeClassID( null, style.getValue(), outputStream );
            HtmlStyleWriter.writeElementSizeAsStyle( lay, outputStream );
            outputStream.write( '}' );
        }
    }

}
