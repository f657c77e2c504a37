package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Writes one row of a band with its cells. Rows at which groups of the report start or end open and close row groups,
 * so the sheet gets an outline.
 */
class ElementRenderer
{

    private final OdsRenderContext context;

    private final int height;

    private final int groupStarts;

    private final int groupEnds;

    private final List<OdsTextSink> cells = new ArrayList<>();

    /**
     * Creates a row.
     *
     * @param context the render context
     * @param height the height of the row in twips
     * @param groupStarts the count of groups that start with this row
     * @param groupEnds the count of groups that end with this row
     */
    ElementRenderer( OdsRenderContext context, int height, int groupStarts, int groupEnds )
    {
        this.context = context;
        this.height = height;
        this.groupStarts = groupStarts;
        this.groupEnds = groupEnds;
    }

    /**
     * Adds the next cell of the row.
     *
     * @param cell the cell
     */
    void addCell( OdsTextSink cell )
    {
        cells.add( cell );
    }

    /**
     * Writes the row.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeTo( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        OdsContentWriter contentWriter = context.getContentWriter();
        // Groups that start here are opened before the row, so the row is the first row inside
        // them.
        for( int i = 0; i < groupStarts; i++ )
        {
            contentWriter.startRowGroup();
        }
        writer.writeStartElement( "table:table-row" );
        // The row style is looked up from the context by the height of the row.
        writer.writeAttribute( "table:style-name", context.getRowStyle( height ).getName() );
        for( OdsTextSink cell : cells )
        {
            // Cells are written in the order in which they were added.
            cell.writeElement( writer );
        }
        writer.writeEndElement();
        // Groups that end here are closed after the row, so the row is the last row inside them.
        for( int i = 0; i < groupEnds; i++ )
        {
            contentWriter.endRowGroup();
        }
    }
}
