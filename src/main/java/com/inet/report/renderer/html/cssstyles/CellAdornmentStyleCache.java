package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache a styles for the CellAdornment.
 */
public class CellAdornmentStyleCache extends StyleCache {

    /**
     * A HashMap is used here, so rule order in writeStyles is not defined by insertion.
     */
    private final HashMap<CellAdornment, String> cellAdornmentStyles = new HashMap<CellAdornment, String>();

    /**
     * Review style and generate a new name
     *
     * @param adornment Adornment
     * @return style name
     */
    public String getCellAdornmentStyleName( CellAdornment adornment )
    {
        if( adornment == null )
            return "";
        String styleName = cellAdornmentStyles.get( adornment );
        if( styleName == null )
        {
            // Example: two cached entries and a counter of four yield "cas6".
            styleName = StylePrefix.CELL_ADORNMENT_STYLE_PREFIX.createName( cellAdornmentStyles.size() + getCounter() );
            cellAdornmentStyles.put( adornment, styleName );
        }
        return styleName;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    @Override
    public void reset()
    {
        // Raising the counter first keeps later names distinct from those issued before the reset.
        addToCounter( cellAdornmentStyles.size() );
        cellAdornmentStyles.clear();
    }

    /**
     * Writes the styles to the stream.
     *
     * @param outputStream MemoryStream
     */
    public void writeStyles( MemoryStream outputStream )
    {
        for (Map.Entry<CellAdornment, String> entry : cellAdornmentStyles.entrySet())
        {
            CellAdornment adornment = entry.getKey();
            if( adornment != null )
            {
                HtmlStyleWriter.writeClassID( null, entry.getValue(), outputStream );
                HtmlStyleWriter.writeAllCellAdornmentAttributes( adornment, outputStream );
                outputStream.write( '}' );
            }
        }
    }
}
