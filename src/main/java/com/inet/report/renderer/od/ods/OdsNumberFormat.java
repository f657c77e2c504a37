package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.doc.NumberFormatting;

import java.io.IOException;
import java.util.Currency;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The data style of a percentage: the value is shown multiplied by 100 with a percent sign.
 */
class OdsNumberFormat extends AbstractNumberFormat
{

    /**
     * @param context The render context
     * @param locale The locale
     * @param cur The currency
     * @param format The format specification
     */
    OdsNumberFormat( OdsRenderContext context, Locale locale, Currency cur, NumberFormatting format )
    {
        super( context, "percentage", locale, cur, format );
    }

    @Override
    void writeSuffix( @Nonnull FastXmlUtf8Writer writer ) throws IOException
    {
        writer.writeStartElement( "number:text" );
        writer.writeCharacters( "%" );
        writer.writeEndElement();
    }
}
