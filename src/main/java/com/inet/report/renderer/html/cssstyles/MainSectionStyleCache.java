package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.CellMetrics;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache a styles for the MainSection.
 */
public class MainSectionStyleCache extends StyleCache {

    /**
     * The name is also stored on the properties object, so the same instance is looked up only
     * once.
     */
    private final HashMap<CellMetrics, String> mainSectionStyles = new HashMap<CellMetrics, String>();

    /**
     * Review style, generate a new name and save the name into the style object.
     *
     * @param area the main section properties
     * @return a new name or the name from the style object
     */
    public String getMainSectionStyleName( CellMetrics area )
    {
        // An object already carrying a name bypasses the map; that name is not re-registered after
        // a reset.
        String styleName = area.getContent();
        if( styleName == null )
        {
            styleName = mainSectionStyles.get( area );
            if( styleName == null )
            {
                styleName = StylePrefix.MAIN_SECTION_STYLE_PREFIX.createName( mainSectionStyles.size() + getCounter() );
                mainSectionStyles.put( area, styleName );
            }
            // Caches the name on the object so later calls return without hashing.
            area.setContent( styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( mainSectionStyles.size() );
        mainSectionStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        // The base ".section" rule with relative positioning is always written, even when no
        // section styles exist, since each per-entry rule below is qualified by the "section"
        // class.
        outputStream.write( '.' );
        outputStream.writeASCII( "section" );
        outputStream.write( '{' );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.writeASCII( "position:relative;" );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.write( '}' );
        for (Map.Entry<CellMetrics, String> style : mainSectionStyles.entrySet())
        {
            CellMetrics lay = style.getKey();
            // Each rule is tied to the "section" class, so it applies only to elements that also
            // carry that class.
            HtmlStyleWriter.writeClassID( "section", style.getValue(), outputStream );
            HtmlStyleWriter.writeMainSectionPropAsStyle( lay, outputStream );
            outputStream.write( '}' );
        }
    }
}
