package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A cell with a currency value, or a plain number if no currency is known.
 */
class NumericCell extends OdsTextSink
{

    private final Number value;

    private final CellFormat cellFormat;

    /**
     * @param context The render context.
     * @param style The style of the cell, can be null.
     * @param value The value.
     * @param text The complete text of this cell.
     * @param cellFormat The currency of the value, can be null.
     */
    NumericCell( OdsRenderContext context, NamedStyle style, Number value, String text, CellFormat cellFormat )
    {
        super( context, style, text );
        this.value = value;
        this.cellFormat = cellFormat;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // With a format, the cell is a currency value and takes its code from the format. Without
        // one, the same number is written as a plain float.
        if( cellFormat != null )
        {
            writer.writeAttribute( "office:value-type", "currency" );
            writer.writeAttribute( "office:currency", cellFormat.getCurrencyCode() );
        }
        else
        {
            writer.writeAttribute( "office:value-type", "float" );
        }
        // The numeric value goes into an attribute. It is separate from the cell text that
        // super.writeXml writes.
        writer.writeAttribute( "office:value", ValueCell.formatNumber( value ) );
        // All attributes must be written before super.writeXml, while the start tag is still open.
        writeCellAttributes( writer );
        super.writeXml( writer );
    }
}
