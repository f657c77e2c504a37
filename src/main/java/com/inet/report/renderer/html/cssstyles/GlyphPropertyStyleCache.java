package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache a styles for the GlyphPropertyStyle.
 */
public class GlyphPropertyStyleCache extends StyleCache {

    /**
     * Value key for three ints; equals and hashCode must stay consistent so equal triples map to
     * one style name.
     */
    private static class GlyphKey {
        private final int glyphProp1;
        private final int glyphProp2;
        private final int glyphProp3;

        public GlyphKey( int glyphProp1, int glyphProp2, int glyphProp3 )
        {
            this.glyphProp1 = glyphProp1;
            this.glyphProp2 = glyphProp2;
            this.glyphProp3 = glyphProp3;
        }

        @Override
        public int hashCode()
        {
            // Combines all three fields; the order differs from the constructor order but only
            // consistency with equals matters.
            return 31 * (31 * glyphProp2 + glyphProp1) + glyphProp3;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( obj == null || getClass() != obj.getClass() )
            {
                return false;
            }
            GlyphKey other = (GlyphKey)obj;
            if( glyphProp2 != other.glyphProp2 )
            {
                return false;
            }
            if( glyphProp1 != other.glyphProp1 )
            {
                return false;
            }
            if( glyphProp3 != other.glyphProp3 )
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Not final, hence the null check in reset; HashMap means write order is unspecified.
     */
    private HashMap<GlyphKey, String> glyphPropertyStyles = new HashMap<GlyphKey, String>();

    /**
     * If the style is not already in the cache then it is added in the cache.
     * Returns the style name of the style.
     *
     * @param cols			Number of columns
     * @param verticalAling	vertical alignment
     * @param hasIGNOREGLYPHORIENTATION_BITSET	Has GliphOrientation bitset
     * @return Returns the style name of the style.
     */
    public String getGlyphPropertyStyleName( int cols, int verticalAling, int hasIGNOREGLYPHORIENTATION_BITSET )
    {
        // The three arguments land in glyphProp1, glyphProp2 and glyphProp3 in this order, and
        // writeStyles passes them back in the same order.
        GlyphKey glPropKey = new GlyphKey( cols, verticalAling, hasIGNOREGLYPHORIENTATION_BITSET );
        String styleName = glyphPropertyStyles.get( glPropKey );
        if( styleName == null )
        {
            // Example: no cached keys and a counter of seven give "bl7".
            styleName = StylePrefix.GLYPH_PROP_PREFIX.createName( glyphPropertyStyles.size() + getCounter() );
            glyphPropertyStyles.put( glPropKey, styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        if( glyphPropertyStyles != null )
        {
            addToCounter( glyphPropertyStyles.size() );
            glyphPropertyStyles.clear();
        }
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        for (Map.Entry<GlyphKey, String> entry : glyphPropertyStyles.entrySet())
        {
            HtmlStyleWriter.writeClassID( null, entry.getValue(), outputStream );
            GlyphKey gk = entry.getKey();
            HtmlStyleWriter.writeGlyphPropertyAsStyle( gk.glyphProp1, gk.glyphProp2, gk.glyphProp3, outputStream );
            outputStream.write( '}' );
        }
    }
}
