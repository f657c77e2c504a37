package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A cell with a boolean value.
 */
class BooleanCell extends OdsTextSink
{

    private final Boolean value;

    /**
     * @param context The render context.
     * @param style The style of the cell, can be null.
     * @param value The value.
     * @param text The complete text of this cell.
     */
    BooleanCell( OdsRenderContext context, NamedStyle style, Boolean value, String text )
    {
        super( context, style, text );
        this.value = value;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // A null format fails the instanceof test, so the cell is written as a boolean value.
        OdsFormatter format = getCellStyle();
        if( format instanceof OdsBooleanFormat && ( (OdsBooleanFormat)format ).isTextOutput() )
        {
            // the report shows its own words for the values, the cell keeps them as text
            writer.writeAttribute( "office:value-type", "string" );
        }
        else
        {
            writer.writeAttribute( "office:value-type", "boolean" );
            // A null value is written as false.
            writer.writeAttribute( "office:boolean-value", Boolean.TRUE.equals( value ) ? "true" : "false" );
        }
        // The value attributes come first and the shared cell attributes after them, all while the
        // start tag is still open; the text follows in super.writeXml.
        writeCellAttributes( writer );
        super.writeXml( writer );
    }
}
