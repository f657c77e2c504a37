package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatting;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The data style of a time value.
 */
class OdsTimeFormat extends AbstractDateTimeFormat
{

    private final List<DateFormatParser.PatternPart> timePart;

    /**
     * Creates the time style. Type 2 is the user defined format, type 0 the long and 1 the short format of the locale.
     *
     * @param context The render context.
     * @param locale the locale
     * @param time The time specification.
     */
    OdsTimeFormat( OdsRenderContext context, Locale locale, TimeFormatting time )
    {
        super( context, "time", locale );
        // Only type 2 builds the parts from the user's own pattern; every other value falls back
        // to a pattern of the locale.
        if( time.getTimeFormatType() == 2 )
        {
            timePart = createTimeParts( time );
        }
        else
        {
            // Type 1 selects SHORT; 0 and any other value select LONG.
            int style = time.getTimeFormatType() == 1 ? DateFormat.SHORT : DateFormat.LONG;
            // The cast requires the time instance of the locale to be a SimpleDateFormat,
            // otherwise construction ends with a ClassCastException.
            timePart = DateFormatParser.parsePattern( (SimpleDateFormat)DateFormat.getTimeInstance( style, locale ) );
        }
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeParts( writer, timePart );
        super.writeXml( writer );
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() * 31 + Objects.hashCode( timePart );
    }

    @Override
    public boolean equals( Object obj )
    {
        // The cast is reached only after super.equals returned true, so it relies on the base
        // class rejecting objects of other classes.
        return super.equals( obj ) && Objects.equals( timePart, ( (OdsTimeFormat)obj ).timePart );
    }
}
