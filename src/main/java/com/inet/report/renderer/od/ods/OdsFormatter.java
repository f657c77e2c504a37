package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A data style that formats the values of cells, for example number:number-style or number:date-style. Subclasses
 * write the parts of the format between {@link #writeStart(FastXmlUtf8Writer)} and the end of
 * {@link #writeXml(FastXmlUtf8Writer)}.
 */
abstract class OdsFormatter extends AbstractStyle
{

    private final String kind;

    private final Locale locale;

    /**
     * Creates a data style.
     *
     * @param context the render context
     * @param kind the kind of the data style: "number", "currency", "percentage", "date", "time", "boolean" or "text"
     * @param locale the locale of the format, can be null
     */
    OdsFormatter( OdsRenderContext context, String kind, Locale locale )
    {
        super( context, null );
        this.kind = kind;
        this.locale = locale;
    }

    @Override
    void applyIndex( int index )
    {
        // The name follows from the index, for example index 2 gives "N2".
        setName( "N" + index );
    }

    /**
     * Opens the data style element and writes its name and language.
     */
    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The kind builds the element name, for example "date" gives number:date-style.
        writer.writeStartElement( "number:" + kind + "-style" );
        writer.writeAttribute( "style:name", getName() );
        // A country is only written together with a language; a locale with an empty language
        // writes neither.
        if( locale != null && !locale.getLanguage().isEmpty() )
        {
            writer.writeAttribute( "number:language", locale.getLanguage() );
            if( !locale.getCountry().isEmpty() )
            {
                writer.writeAttribute( "number:country", locale.getCountry() );
            }
        }
    }

    /**
     * Closes the data style element; subclasses write their parts before.
     */
    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // This closes the element opened in writeStart, so subclasses must write their parts
        // before calling this.
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // The class is hashed as well: two subclasses with the same kind and locale stay
        // different, matching the getClass check in equals.
        return Objects.hash( getClass(), kind, locale );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        OdsFormatter other = (OdsFormatter)obj;
        return kind.equals( other.kind ) && Objects.equals( locale, other.locale );
    }
}
