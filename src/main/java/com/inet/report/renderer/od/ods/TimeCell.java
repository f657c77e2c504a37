package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * A cell with a time value.
 */
class TimeCell extends OdsTextSink
{

    private final Date value;

    /**
     * @param context The render context.
     * @param style The style of the cell, can be null.
     * @param value The time value.
     * @param text The complete text of this cell.
     */
    TimeCell( OdsRenderContext context, NamedStyle style, Date value, String text )
    {
        super( context, style, text );
        this.value = value;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeAttribute( "office:value-type", "time" );
        // office:time-value holds the value in the form formatTime gives; the cell text shows the
        // formatted time.
        writer.writeAttribute( "office:time-value", OdsFormatUtils.formatTime( value ) );
        // Type and value come before the common cell attributes and before the text written by the
        // base class.
        writeCellAttributes( writer );
        super.writeXml( writer );
    }
}
