package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The style of a table column with a fixed width.
 */
class ColumnStyle extends NamedStyle
{

    private final int columnWidth;

    /**
     * Creates a column style.
     *
     * @param context the render context
     * @param columnWidth the width of the column in twips
     */
    ColumnStyle( OdsRenderContext context, int columnWidth )
    {
        super( context, "table-column" );
        this.columnWidth = columnWidth;
    }

    @Override
    void applyIndex( int index )
    {
        // The name comes from the running index of the cache, for example index 2 gives co2.
        setName( "co" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "style:table-column-properties" );
        writer.writeAttribute( "fo:break-before", "auto" );
        // The width is kept in twips and is only converted for output.
        writer.writeAttribute( "style:column-width", ColorBlend.formatTwips( columnWidth ) );
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // Columns of equal width are equal, so the cache lets them share one style.
        return super.hashCode() * 31 + columnWidth;
    }

    @Override
    public boolean equals( Object obj )
    {
        return super.equals( obj ) && columnWidth == ( (ColumnStyle)obj ).columnWidth;
    }
}
