package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The data style of cells without a value format: the text is shown as it is.
 */
class DefaultStyleFactory extends OdsFormatter
{

    /**
     * Creates the default data style.
     *
     * @param context the render context
     * @param locale the locale of the report
     */
    DefaultStyleFactory( OdsRenderContext context, Locale locale )
    {
        super( context, "text", locale );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The empty text-content element stands for the cell text itself, so the text is shown
        // exactly as it is.
        writer.writeEmptyElement( "number:text-content" );
        super.writeXml( writer );
    }
}
