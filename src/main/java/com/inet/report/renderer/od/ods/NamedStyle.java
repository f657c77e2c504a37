package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A style:style element of a style family, for example "table-cell", "graphic" or "table-row". Subclasses add their
 * properties in {@link #writeContent(FastXmlUtf8Writer)}.
 */
abstract class NamedStyle extends AbstractStyle
{

    private final String family;

    /**
     * Creates a new style.
     *
     * @param context the render context
     * @param family the style family, can be null for styles that are not a style:style element
     */
    NamedStyle( OdsRenderContext context, String family )
    {
        super( context, null );
        this.family = family;
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // Only opens the element and leaves the start tag open. writeXml writes the end tag after
        // the content, so writeContent can still add attributes.
        writeHeader( writer );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeContent( writer );
        writer.writeEndElement();
    }

    /**
     * Opens the style:style element with the name and the family.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeHeader( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "style:style" );
        writer.writeAttribute( "style:name", getName() );
        writer.writeAttribute( "style:family", family );
    }

    /**
     * Writes the property elements of the style. The start tag is still open, so attributes can be added first. Cell
     * styles inherit from the "Default" cell style of styles.xml.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // Only the table-cell family gets a parent style. Other families, and a null family, get
        // no parent attribute.
        if( "table-cell".equals( family ) )
        {
            writer.writeAttribute( "style:parent-style-name", "Default" );
        }
    }

    /**
     * Styles are equal if they have the same class and family; subclasses compare their properties.
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals: the class and the family. A subclass that compares more
        // properties in equals must also mix them into hashCode, or ObjectCache lookups will miss.
        return getClass().hashCode() * 31 + ( family == null ? 0 : family.hashCode() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // Requires the exact same class rather than instanceof. Two different subclasses with the
        // same family are therefore never equal and are never merged into one style.
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        NamedStyle other = (NamedStyle)obj;
        return family == null ? other.family == null : family.equals( other.family );
    }
}
