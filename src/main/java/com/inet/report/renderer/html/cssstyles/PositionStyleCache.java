package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.RowId;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache a styles for the RowId-Object.
 */
public class PositionStyleCache extends StyleCache {

    /**
     * The name is also stored on each RowId, so a given instance hits this map once.
     */
    private final HashMap<RowId, String> positionStyles = new HashMap<RowId, String>();

    /**
     * Adds the position to the cache if not already in the cache and returns the style name.
     * If a position has already a style name this method return the style name.
     *
     * @param loc RowId
     * @return the style name
     */
    public String getPositionStyleName( RowId loc )
    {
        // Cache the style name into the position
        String styleName = loc.getLabel();
        // A RowId named before a reset keeps that name, but its rule is no longer emitted from
        // this map.
        if( styleName == null )
        {
            styleName = positionStyles.get( loc );
            if( styleName == null ) // New loc, create a style name
            {
                // Example: three cached positions and a counter of nine give "po12".
                styleName = StylePrefix.POSITION_STYLE_PREFIX_NEW.createName( positionStyles.size() + getCounter() );
                positionStyles.put( loc, styleName );
            }
            loc.setLabel( styleName ); // Cache the stylename into the position (write only once)
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( positionStyles.size() );
        positionStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        Set<Map.Entry<RowId, String>> positions = positionStyles.entrySet();
        // With no positions the shared ".loc" base rule is skipped entirely.
        if( positions.size() == 0 )
            return;
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.write( '.' );
        outputStream.writeASCII( "loc" );
        // Write the loc class
        outputStream.write( '{' );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.writeASCII( "position:relative;" );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.writeASCII( "float:left;" ); // Set the div to float left
        HtmlDocumentWriter.writeNewline( outputStream );
        // Zero width with visible overflow lets the floated div hold its place without taking
        // space; max-width enforces the zero width.
        outputStream.writeASCII( "width:0px;" );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.writeASCII( "overflow:visible;" ); // The content may overflow the div
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.writeASCII( "max-width:0;" );
        HtmlDocumentWriter.writeNewline( outputStream );
        outputStream.write( '}' );

        for( Map.Entry<RowId, String> entry : positions )
        {
            RowId loc = entry.getKey();
            // Each rule is qualified by the "loc" class, so it only takes effect together with the
            // base rule above.
            HtmlStyleWriter.writeClassID( "loc", entry.getValue(), outputStream );
            HtmlStyleWriter.writePositionAsStyle2( loc, outputStream );
            outputStream.write( '}' );
        }
    }

}
