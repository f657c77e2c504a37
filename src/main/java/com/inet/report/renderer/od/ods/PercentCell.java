package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A cell with a percentage; the value 0.5 is shown as 50%.
 */
class PercentCell extends OdsTextSink
{

    private final Number value;

    /**
     * @param context The render context.
     * @param style The style of the cell, can be null.
     * @param value The value.
     * @param text The complete text of this cell.
     */
    PercentCell( OdsRenderContext context, NamedStyle style, Number value, String text )
    {
        super( context, style, text );
        this.value = value;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // office:value holds the fraction, not the shown percent: 0.5 is written as "0.5". A null
        // value is written as "0" by formatNumber.
        writer.writeAttribute( "office:value-type", "percentage" );
        writer.writeAttribute( "office:value", ValueCell.formatNumber( value ) );
        // All attributes are written before the base class writes the cell text.
        writeCellAttributes( writer );
        super.writeXml( writer );
    }
}
