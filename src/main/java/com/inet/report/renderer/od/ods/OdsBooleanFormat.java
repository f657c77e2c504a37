package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormatting;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The data style of a boolean value. The output type 0 (true/false) is shown as boolean of the spreadsheet; the other
 * output types (T/F, yes/no, Y/N, 1/0) show the text of the report.
 */
class OdsBooleanFormat extends OdsFormatter
{

    private final boolean textOutput;

    /**
     * @param context The render context
     * @param locale The locale
     * @param format The format specification
     */
    OdsBooleanFormat( OdsRenderContext context, Locale locale, BooleanFormatting format )
    {
        // A null format is treated like output type 0 and becomes the boolean data style.
        this( context, locale, format != null && format.getOutputType() != 0 );
    }

    private OdsBooleanFormat( OdsRenderContext context, Locale locale, boolean textOutput )
    {
        // The data style family follows the output: "text" when the report text is shown,
        // "boolean" otherwise.
        super( context, textOutput ? "text" : "boolean", locale );
        this.textOutput = textOutput;
    }

    /**
     * Returns whether the value is shown as the text of the report.
     *
     * @return true for a text output
     */
    boolean isTextOutput()
    {
        return textOutput;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // text-content shows the cell's own text. boolean lets the spreadsheet display its own
        // true and false.
        writer.writeEmptyElement( textOutput ? "number:text-content" : "number:boolean" );
        super.writeXml( writer );
    }
}
