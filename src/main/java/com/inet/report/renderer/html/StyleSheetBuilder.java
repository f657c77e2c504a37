/*
 * Gathers CSS styles for an HTML page and writes them out. Each name lookup method hands its value
 * to one of ten style caches and returns the style name that cache gives back. Each write method
 * writes the styles of exactly one cache to a stream. Group nodes queued by groupNodeCss are kept
 * apart in a plain list and written by writeGroupNodeCss. resetStyles resets the ten caches and
 * drops that list, so one builder can be used again.
 */
package com.inet.report.renderer.html;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.cssstyles.AdornmentStyleCache;
import com.inet.report.renderer.html.cssstyles.CellAdornmentStyleCache;
import com.inet.report.renderer.html.cssstyles.CurrencySuffixStyleCache;
import com.inet.report.renderer.html.cssstyles.ElementSizeStyleCache;
import com.inet.report.renderer.html.cssstyles.FontContextStyleCache;
import com.inet.report.renderer.html.cssstyles.GlyphPropertyStyleCache;
import com.inet.report.renderer.html.cssstyles.HeightStyleCache;
import com.inet.report.renderer.html.cssstyles.MainSectionStyleCache;
import com.inet.report.renderer.html.cssstyles.ParagraphStyleCache;
import com.inet.report.renderer.html.cssstyles.PositionStyleCache;
import com.inet.report.renderer.html.cssstyles.StyleCache;
import com.inet.report.renderer.html.tree.GroupNode;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class StyleSheetBuilder
{

    private AdornmentStyleCache adornmentStyles;
    private CellAdornmentStyleCache cellStyles;
    private CurrencySuffixStyleCache columnStyles;
    private ElementSizeStyleCache groupStyleWriter;
    private FontContextStyleCache fontStyles;
    private GlyphPropertyStyleCache colorStyles;
    private HeightStyleCache imageStyles;
    private MainSectionStyleCache lineStyles;
    private ParagraphStyleCache hyperlinkStyles;
    private PositionStyleCache textStyles;

    /**
     * Created on first use. This list is not a StyleCache, so resetStyles drops it separately.
     */
    private List<GroupNode> groupStyles;

    /**
     * Holds the same ten caches as the fields above so that resetStyles can loop over them. A
     * cache added as a field but left out of this array is not reset.
     */
    private StyleCache allStyleWriters[];

    /**
     * Create builder
     */
    private StyleSheetBuilder()
    {
        adornmentStyles = new AdornmentStyleCache();
        cellStyles = new CellAdornmentStyleCache();
        columnStyles = new CurrencySuffixStyleCache();
        groupStyleWriter = new ElementSizeStyleCache();
        fontStyles = new FontContextStyleCache();
        colorStyles = new GlyphPropertyStyleCache();
        imageStyles = new HeightStyleCache();
        lineStyles = new MainSectionStyleCache();
        hyperlinkStyles = new ParagraphStyleCache();
        textStyles = new PositionStyleCache();

        allStyleWriters = new StyleCache[] {
            adornmentStyles, cellStyles, columnStyles, groupStyleWriter, fontStyles, colorStyles, imageStyles, lineStyles,
            hyperlinkStyles, textStyles
        };
    }

    /**
     * Create new instance.
     * 
     * @return builder
     */
    static @Nonnull StyleSheetBuilder create()
    {
        // The constructor is private, so this factory is the only way to get a builder, and each
        // call builds its own set of caches.
        return new StyleSheetBuilder();
    }

    /**
     * @param adornment
     *            the adornment
     * @return css for this
     */
    String adornmentCss( Adornment adornment )
    {
        return adornmentStyles.getAdornmentStyleName( adornment );
    }

    /**
     * @param format
     *            table cell border rendering style
     * @return css style name
     */
    String cellCss( CellAdornment format )
    {
        return cellStyles.getCellAdornmentStyleName( format );
    }

    /**
     * @param rowId
     *            uniq id
     * @return css style name
     */
    String hyperlinkCss( RowId rowId )
    {
        return textStyles.getPositionStyleName( rowId );
    }

    /**
     * @param group
     *            the current group
     * @return the css style name of the group
     */
    @Nonnull String addGroupStyle( GroupSection group )
    {
        // The section goes to the cache unchanged; since GroupSection.equals ignores the label,
        // sections that differ only by label compare as equal.
        return groupStyleWriter.getElementSizeStyleName( group );
    }

    /**
     * @param columnNo
     *            number of the column
     * @return the css style name of the column
     */
    String columnCss( int columnNo )
    {
        return columnStyles.getCurrencySuffixStyleName( columnNo );
    }

    void writeAdornmentCss( MemoryStream dataOut )
    {
        adornmentStyles.writeStyles( dataOut );
    }

    String fontCss( FontContext fontContext )
    {
        return fontStyles.getFontContextStyleName( fontContext );
    }

    void writeCellCss( MemoryStream dataOut )
    {
        cellStyles.writeStyles( dataOut );
    }

    void writeLocationCss( MemoryStream dataOut )
    {
        textStyles.writeStyles( dataOut );
    }

    void writeGroupCss( MemoryStream dataOut )
    {
        groupStyleWriter.writeStyles( dataOut );
    }

    void writeParagraphCss( MemoryStream dataOut )
    {
        hyperlinkStyles.writeStyles( dataOut );
    }

    void writeFontCss( MemoryStream dataOut )
    {
        fontStyles.writeStyles( dataOut );
    }

    void writeColumnCss( MemoryStream dataOut )
    {
        columnStyles.writeStyles( dataOut );
    }

    void writeSectionCss( MemoryStream dataOut )
    {
        lineStyles.writeStyles( dataOut );
    }

    void writeBoxCss( MemoryStream dataOut )
    {
        imageStyles.writeStyles( dataOut );
    }

    String sectionCss( CellMetrics cellMetrics )
    {
        return lineStyles.getMainSectionStyleName( cellMetrics );
    }

    String paragraphCss( HtmlLayout.ParagraphState state )
    {
        return hyperlinkStyles.getParagraphStyleName( state );
    }

    /**
     * The three ints go straight to the glyph property cache, and writeRotationCss later writes
     * from that same cache.
     */
    String rotatedCss( int italic, int dOffset, int twipsSize )
    {
        return colorStyles.getGlyphPropertyStyleName( italic, dOffset, twipsSize );
    }

    void writeRotationCss( MemoryStream dataOut )
    {
        colorStyles.writeStyles( dataOut );
    }

    /**
     * Called from GroupTracker.closeGroups, which pops the innermost open group first. Nodes are
     * appended in arrival order, so inner groups are queued ahead of the groups that contain them.
     */
    void groupNodeCss( GroupNode gNode )
    {
        if( groupStyles == null )
        {
            groupStyles = new ArrayList<>();
        }
        HtmlDocumentWriter.debugLog( "addGroupStyle: ", gNode.getStyleName() );
        // add to writing a style for the whole group box.
        groupStyles.add( gNode );
    }

    void writeGroupNodeCss( MemoryStream dataOut )
    {
        // A null list means no group node was queued since creation or the last reset, so the loop
        // runs zero times and nothing is written.
        int size = groupStyles != null ? groupStyles.size() : 0;
        for( int i = 0; i < size; i++ )
        {
            // Writing a group box style props to the top
            HtmlDocumentWriter.writeNewline( dataOut );
            GroupNode gNode = groupStyles.get( i );
            // Each node yields one rule named by its group style name, opened here and closed by
            // the brace after the top value, with a newline written before the rule and after the
            // opening brace.
            dataOut.writeASCII( "." + gNode.getGroupStyleName() + "{" );
            HtmlDocumentWriter.writeNewline( dataOut );

            HtmlStyleWriter.writeMarginAndWidth( 0, gNode.getWidth(), gNode.getHeight(), dataOut, true );
            // The top position is held in twips and converted by dividing by 15 and rounding. A
            // top of 300 twips is written as 20, and a top of 22 twips as 1.
            HtmlStyleWriter.writeIntStyle( "top", HtmlUtils.twipsToPixel( gNode.getTop() ), true, dataOut, true );
            dataOut.write( '}' );
        }
    }

    /**
     * Clear all memory for reuse
     */
    public void resetStyles()
    {
        // Every cache is reset in place rather than replaced, so the field references and the
        // array stay valid.
        for( StyleCache writer: allStyleWriters )
        {
            writer.reset();
        }
        // Setting the list to null instead of clearing it makes writeGroupNodeCss write nothing
        // until groupNodeCss creates a new list.
        groupStyles = null;
    }

}
