package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlLayout;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.ParagraphStyle;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Cache a styles for paragraph.
 */
public class ParagraphStyleCache extends StyleCache {

    /**
     * A list rather than a map: matching goes through ParagraphStyle.matches instead of
     * equals and hashCode, and each lookup is a linear scan.
     */
    private final List<ParagraphStyle> paragraphStyles = new ArrayList<ParagraphStyle>();

    /**
     * If the style is not already in the cache then it is added in the cache.
     * Returns the style name of the style.
     *
     * @param li Styling information
     * @return Returns the style name of the style
     */
    public String getParagraphStyleName( HtmlLayout.ParagraphState li )
    {
        int lineSpacingAbsolute = li.getLineSpacingAbsolute();
        double lineSpacingRelative = li.getLineSpacingRelative();
        // The spacing type is derived from both spacing values and then passed to matches along with
        // them.
        int spacingType = ParagraphStyle.computeSpacingType( lineSpacingAbsolute, lineSpacingRelative );
        int leftIndent = li.getLeftIndent();
        int rightIndent = li.getRightIndent();
        int firstLineLeftIndent = li.getFirstLineIndent();
        int alignment = li.getAlignment();

        String res = null;
        // search from the newest entry backwards
        int cnt = paragraphStyles.size();

        // Scans newest first because recent paragraphs are the most likely to repeat; a match ends
        // the scan early.
        for( int i = cnt - 1 ; i >= 0; i-- )
        {
            ParagraphStyle info = paragraphStyles.get( i );
            if( info.matches( spacingType, leftIndent, rightIndent, firstLineLeftIndent, lineSpacingAbsolute, lineSpacingRelative, alignment ) )
            {
                res = info.getStyleName();
                break;
            }
        }

        if( res == null )
        {
            // cnt is the list size before insertion, so with five entries and a counter of two the
            // name is "pp7".
            res = StylePrefix.PARAGRAPH_STYLE_PREFIX.createName( cnt + getCounter() );
            ParagraphStyle info = new ParagraphStyle( res, spacingType, leftIndent, rightIndent, firstLineLeftIndent, lineSpacingAbsolute, lineSpacingRelative, alignment );
            paragraphStyles.add( info );
        }
        return res;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        addToCounter( paragraphStyles.size() );
        paragraphStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( @Nonnull MemoryStream outputStream )
    {
        for( ParagraphStyle pi : paragraphStyles )
        {
            // Rules are scoped to the p element, unlike the other caches, which pass null.
            HtmlStyleWriter.writeClassID( "p", null, pi.getStyleName(), outputStream );
            HtmlStyleWriter.writeParagaraphPropertyAsStyle( pi, outputStream );
            outputStream.write( '}' );
        }
    }
}
