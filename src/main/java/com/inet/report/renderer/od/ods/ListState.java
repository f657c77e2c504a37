package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A cell that is covered by a spanned cell. It has no content of its own except the draw groups anchored in it.
 */
class ListState extends OdsTextSink
{

    private final int repeat;

    /**
     * @param context the render context
     * @param repeat the count of covered cells in a row that this node stands for
     */
    ListState( OdsRenderContext context, int repeat )
    {
        super( context, null );
        this.repeat = repeat;
    }

    @Override
    void writeHeader( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "table:covered-table-cell" );
        // A count of one or less writes a single covered cell with no repeat attribute.
        if( repeat > 1 )
        {
            writer.writeAttribute( "table:number-columns-repeated", ColorBlend.intToString( repeat ) );
        }
    }

    @Override
    void writeBody( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeAnnotation( writer );
        for( GroupShape group : getChildren() )
        {
            group.writeTo( writer );
        }
        // Closes the covered cell opened in writeHeader. The annotation and the anchored groups
        // must be written before this line so they end up inside the element.
        writer.writeEndElement();
    }
}
