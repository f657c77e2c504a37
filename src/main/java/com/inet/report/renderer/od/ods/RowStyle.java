package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The style of a table row with a fixed height.
 */
class RowStyle extends NamedStyle
{

    private final int rowHeight;

    /**
     * Creates a row style.
     *
     * @param context the render context
     * @param rowHeight the height of the row in twips
     */
    RowStyle( OdsRenderContext context, int rowHeight )
    {
        super( context, "table-row" );
        this.rowHeight = rowHeight;
    }

    @Override
    void applyIndex( int index )
    {
        // Index 3 gives the name "ro3"; distinct indexes give distinct row style names.
        setName( "ro" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "style:table-row-properties" );
        writer.writeAttribute( "style:row-height", ColorBlend.formatTwips( rowHeight ) );
        // Optimal height is turned off so the application keeps the fixed height instead of
        // fitting the row to its content.
        writer.writeAttribute( "style:use-optimal-row-height", "false" );
        writer.writeAttribute( "fo:break-before", "auto" );
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // Equal heights give equal styles, so rows of the same height can share one style.
        return super.hashCode() * 31 + rowHeight;
    }

    @Override
    public boolean equals( Object obj )
    {
        return super.equals( obj ) && rowHeight == ( (RowStyle)obj ).rowHeight;
    }
}
