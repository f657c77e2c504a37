/*
 * Builds the XMP metadata packet of a PDF as an uncompressed XML stream. buildContent takes title,
 * author, subject, producer, keywords and dates from the DocumentMetaData, then adds a PDF/A block
 * and a PDF/UA block when the config sets those levels, and a Factur-X extension schema when the
 * meta data has a "facturx-level" property. PdfObject.writeBody calls buildContent first and
 * writeDictEntries later, so this class only adds the type entries to the stream dictionary. Text
 * values pass through escapeXml, and dates are written by writeDate in ISO 8601 form with a
 * numeric zone offset.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PdfALevel;
import com.inet.report.renderer.pdf.PdfUALevel;
import com.inet.shared.utils.MemoryStream;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * XMP metadata for a PDF document.
 */
public class XmpMetadata extends PdfObject
{
    /**
     * Source of every text and date value; it is read only when buildContent runs, not in the
     * constructor.
     */
    private DocumentMetaData metaData;

    /**
     * Creates the metadata stream for the given document meta data.
     *
     * @param document the owning document
     * @param metaData the meta data to write
     */
    public XmpMetadata( PdfContext document, DocumentMetaData metaData )
    {
        super( document, StorageType.INDIRECT );
        this.metaData = metaData;
    }

    @Override
    protected void writeDictEntries( MemoryStream stream )
    {
        // The base implementation is empty, so the only entries added here are the two type names;
        // /Length and any filter have already been written by PdfObject.writeBody.
        super.writeDictEntries( stream );
        stream.writeASCII( "/Type /Metadata /Subtype /XML\n" );
    }

    @Override
    protected byte[] buildContent()
    {
        MemoryStream stream = new MemoryStream();
        stream.writeASCII( "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>" );
        // writeLine puts the newline before its text, so the xpacket header stays on the first
        // line. Each element goes on its own line, indented two spaces per nesting level.
        writeLine( stream, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">", 0 );
        writeLine( stream, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">", 2 );
        writeLine( stream, "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">", 4 );
        writeLine( stream, "<dc:format>application/pdf</dc:format>", 6 ); //$NON-NLS-1$
        writeLine( stream, "<dc:title>", 6 );
        writeLine( stream, "<rdf:Alt>", 8 );
        // The title element is always written; a null title gives an empty rdf:li because
        // escapeXml returns "" for null.
        writeLine( stream, "<rdf:li xml:lang=\"x-default\">" + escapeXml( metaData.getTitle() ) + "</rdf:li>", 10 );
        writeLine( stream, "</rdf:Alt>", 8 );
        writeLine( stream, "</dc:title>", 6 );
        String author = metaData.getAuthor();
        // Author is left out when null or empty. Subject below is only null-checked, so an empty
        // subject still produces an empty description. Keywords are left out when they are only
        // whitespace.
        if( author != null && author.length() != 0 )
        {
            writeLine( stream, "<dc:creator>", 6 );
            writeLine( stream, "<rdf:Seq>", 8 );
            writeLine( stream, "<rdf:li>" + escapeXml( author ) + "</rdf:li>", 10 );
            writeLine( stream, "</rdf:Seq>", 8 );
            writeLine( stream, "</dc:creator>", 6 );
        }
        String subject = metaData.getSubject();
        if( subject != null )
        {
            writeLine( stream, "<dc:description>", 6 );
            writeLine( stream, "<rdf:Alt>", 8 );
            writeLine( stream, "<rdf:li xml:lang=\"x-default\">" + escapeXml( subject ) + "</rdf:li>", 10 );
            writeLine( stream, "</rdf:Alt>", 8 );
            writeLine( stream, "</dc:description>", 6 );
        }
        writeLine( stream, "</rdf:Description>", 4 );
        writeLine( stream, "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">", 4 );
        // The producer entry takes its value from getCreator.
        writeLine( stream, "<pdf:Producer>" + escapeXml( metaData.getCreator() ) + "</pdf:Producer>", 6 );
        String keywords = metaData.getKeyWords();
        if( keywords != null && keywords.trim().length() != 0 )
        {
            writeLine( stream, "<pdf:Keywords>" + escapeXml( keywords ) + "</pdf:Keywords>", 6 );
        }
        writeLine( stream, "</rdf:Description>", 4 );
        writeLine( stream, "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">", 4 );
        writeLine( stream, "<xmp:CreateDate>", 6 );
        // Both dates use the print time. Each closing tag is written with writeASCII rather than
        // writeLine, so the value sits on the same line as its tags with no whitespace inside the
        // element. A null time leaves the element empty because writeDate then writes nothing.
        writeDate( metaData.getPrintTime(), stream );
        stream.writeASCII( "</xmp:CreateDate>" );
        writeLine( stream, "<xmp:ModifyDate>", 6 );
        writeDate( metaData.getPrintTime(), stream );
        stream.writeASCII( "</xmp:ModifyDate>" );
        writeLine( stream, "</rdf:Description>", 4 );

        PDFConfig config = getDocument().getConfig();
        PdfALevel pdfa = config.getPdfA();
        if( pdfa != null )
        {
            writeLine( stream, "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">", 4 );
            // The part number comes from the level. A conformance letter is written only for a
            // non-empty suffix, and a revision year only for level 4 and above.
            writeLine( stream, "<pdfaid:part>" + pdfa.getLevel() + "</pdfaid:part>", 6 );
            String suffix = pdfa.getSuffix();
            if( !StringFunctions.isEmpty( suffix ) )
            {
                writeLine( stream, "<pdfaid:conformance>" + suffix + "</pdfaid:conformance>", 6 );
            }
            if( pdfa.getLevel() >= 4 )
            {
                writeLine( stream, "<pdfaid:rev>" + pdfa.getYear() + "</pdfaid:rev>", 6 );
            }
            writeLine( stream, "</rdf:Description>", 4 );
        }

        PdfUALevel pdfUA = config.getPdfUA();
        if( pdfUA != null )
        {
            writeLine( stream, "<rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">", 4 );
            writeLine( stream, "<pdfuaid:part>" + pdfUA.getLevel() + "</pdfuaid:part>", 6 );
            // Unlike the PDF/A block, PDF/UA always writes its revision year.
            writeLine( stream, "<pdfuaid:rev>" + pdfUA.getYear() + "</pdfuaid:rev>", 6 );
            writeLine( stream, "</rdf:Description>", 4 );
        }

        String levelFacturX = metaData.getProperty( "facturx-level" );
        if( levelFacturX != null )
        {
            // The Factur-X block has two parts: this description declares an extension schema with
            // prefix fx and its four properties, and the next one gives their values.
            writeLine( stream,
                       "<rdf:Description xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\" rdf:about=\"\">",
                       4 );
            writeLine( stream, "<pdfaExtension:schemas>", 6 );
            writeLine( stream, "<rdf:Bag>", 8 );
            writeLine( stream, "<rdf:li rdf:parseType=\"Resource\">", 10 );
            writeLine( stream, "<pdfaSchema:schema>Factur-X PDFA Extension Schema</pdfaSchema:schema>", 12 );
            writeLine( stream,
                       "<pdfaSchema:namespaceURI>urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#</pdfaSchema:namespaceURI>",
                       12 );
            writeLine( stream, "<pdfaSchema:prefix>fx</pdfaSchema:prefix>", 12 );
            writeLine( stream, "<pdfaSchema:property>", 12 );
            writeLine( stream, "<rdf:Seq>", 14 );

            // Each property is written by writeProperty at indents 16 and 18, nested inside the
            // rdf:Seq opened at indent 14.
            writeProperty( stream,
                           "DocumentFileName", //$NON-NLS-1$
                           "Text", //$NON-NLS-1$
                           "external", //$NON-NLS-1$
                           "name of the embedded XML invoice file" ); //$NON-NLS-1$
            writeProperty( stream,
                           "DocumentType", //$NON-NLS-1$
                           "Text", //$NON-NLS-1$
                           "external", //$NON-NLS-1$
                           "INVOICE" ); //$NON-NLS-1$
            writeProperty( stream,
                           "Version", //$NON-NLS-1$
                           "Text", //$NON-NLS-1$
                           "external", //$NON-NLS-1$
                           "The actual version of the Factur-X XML schema" ); //$NON-NLS-1$
            writeProperty( stream,
                           "ConformanceLevel", //$NON-NLS-1$
                           "Text", //$NON-NLS-1$
                           "external", //$NON-NLS-1$
                           "The conformance level of the embedded Factur-X data" ); //$NON-NLS-1$

            writeLine( stream, "</rdf:Seq>", 14 );
            writeLine( stream, "</pdfaSchema:property>", 12 );
            writeLine( stream, "</rdf:li>", 10 );
            writeLine( stream, "</rdf:Bag>", 8 );
            writeLine( stream, "</pdfaExtension:schemas>", 6 );
            writeLine( stream, "</rdf:Description>", 4 );

            writeLine( stream,
                       "<rdf:Description xmlns:fx=\"urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#\" rdf:about=\"\">",
                       4 );
            writeLine( stream, "<fx:DocumentType>INVOICE</fx:DocumentType>", 6 );
            writeLine( stream, "<fx:DocumentFileName>factur-x.xml</fx:DocumentFileName>", 6 );
            writeLine( stream, "<fx:Version>1.0</fx:Version>", 6 );
            // The level property is upper-cased for output, for example "basic" becomes "BASIC".
            // The other three values are fixed text.
            writeLine( stream, "<fx:ConformanceLevel>" + metaData.getProperty( "facturx-level" ).toUpperCase() + "</fx:ConformanceLevel>", 6 );

            writeLine( stream, "</rdf:Description>", 4 );
        }

        writeLine( stream, "</rdf:RDF>", 2 );
        writeLine( stream, "</x:xmpmeta>", 0 );
        writeLine( stream, "<?xpacket end=\"w\"?>", 0 );
        return stream.toByteArray();
    }

    private void writeProperty( MemoryStream stream, String name, String valueType, String category, String description )
    {
        // Name, type, category and description are inserted without escapeXml, so they must
        // already be valid XML text; the four calls above pass plain ASCII words.
        writeLine( stream, "<rdf:li rdf:parseType=\"Resource\">", 16 );
        writeLine( stream, "<pdfaProperty:name>" + name + "</pdfaProperty:name>", 18 );
        writeLine( stream, "<pdfaProperty:valueType>" + valueType + "</pdfaProperty:valueType>", 18 );
        writeLine( stream, "<pdfaProperty:category>" + category + "</pdfaProperty:category>", 18 );
        writeLine( stream, "<pdfaProperty:description>" + description + "</pdfaProperty:description>", 18 );
        writeLine( stream, "</rdf:li>", 16 );
    }

    /**
     * line break and indent.
     *
     * @param stream must not be null
     * @param line the text to write
     * @param indent the number of spaces before the text
     */
    private static void writeLine( MemoryStream stream, String line, int indent )
    {
        // Because the newline comes first, the packet ends right after the closing xpacket tag
        // with no trailing newline.
        stream.write( '\n' );
        for( int i = 0; i < indent; i++ )
        {
            stream.write( ' ' );
        }
        stream.writeASCII( line );
    }

    @Override
    protected boolean isCompression()
    {
        // Compression is turned off whatever the config says, so the packet bytes are stored as
        // built. PdfObject.writeBody still encrypts them when the document has encryption.
        return false;
    }

    /**
     * Escapes the signs &lt; &gt; &amp; and all characters outside of printable ASCII as numeric character references.
     *
     * @param s string
     * @return the string
     */
    public static @Nonnull String escapeXml( @Nullable String s )
    {
        if( s == null )
        {
            // A null input maps to an empty string, so callers can pass optional meta data fields
            // directly.
            return "";
        }
        int len = s.length();
        boolean change = false;
        StringBuffer b = new StringBuffer();
        for( int i = 0; i < len; i++ )
        {
            char c = s.charAt( i );
            // Control characters, everything above '~', and < & > become decimal references, e.g.
            // 'ü' becomes "&#252;". Quotes are kept, so results suit element content.
            if( c < 32 || c > 126 || c == '<' || c == '&' || c == '>' )
            {
                // codePointAt joins a surrogate pair into one code point, and i then skips the low
                // surrogate. For example, U+1F600 becomes "&#128512;", not two separate
                // references.
                int cp = s.codePointAt( i );
                b.append( "&#" + cp + ";" );
                i += Character.charCount( cp ) - 1;
                change = true;
            }
            else
            {
                b.append( c );
            }
        }
        if( !change )
        {
            // When nothing needed escaping, the same instance is returned and the buffer is
            // discarded.
            return s;
        }
        return b.toString();
    }

    /**
     * the format must be:<br>
     * YYYY=four digits representing a year, 2004<br>
     * MM=two digits representing a month (zero padded), 02 for February<br>
     * DD=two digits representing a day (zero padded), for example, 09<br>
     * T=literal indicating start of the time element<br>
     * hh=two digits representing hour in 24-hour format, for example, 19<br>
     * mm=two digits representing a minute (zero padded), for example, 30<br>
     * ss=two digits representing a second (zero padded), for example, 45<br>
     * TZD=time zone designator, +hh:mm or -hh:mm<br>
     * for example "2004-02-09T19:30:45+01:00".
     *
     * @param date to write
     * @param stream to write to
     */
    public void writeDate( @Nullable Date date, MemoryStream stream )
    {
        if( date == null )
        {
            return;
        }
        // The calendar uses the JVM default time zone, so fields and offset describe local time at
        // that date.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );
        DecimalFormat df = new DecimalFormat( "00" ); //$NON-NLS-1$
        stream.writeIntAsString( cal.get( Calendar.YEAR ) );
        stream.write( '-' );
        // Calendar months start at 0, hence the +1; DecimalFormat "00" pads, for example February
        // becomes "02". The year is written unpadded.
        stream.write( FontUtils.getBytes( df.format( cal.get( Calendar.MONTH ) + 1 ) ) );
        stream.write( '-' );
        stream.write( FontUtils.getBytes( df.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
        stream.write( 'T' );
        stream.write( FontUtils.getBytes( df.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
        stream.write( ':' );
        stream.write( FontUtils.getBytes( df.format( cal.get( Calendar.MINUTE ) ) ) );
        stream.write( ':' );
        stream.write( FontUtils.getBytes( df.format( cal.get( Calendar.SECOND ) ) ) );
        // The offset includes daylight saving in effect at that date, for example 3600000 +
        // 3600000 ms in summer gives "+02:00".
        int zoneOffset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
        // the sign is written separately, so hours and minutes are formatted without it
        int absOffset = Math.abs( zoneOffset );
        // Worked example: zoneOffset -5400000 gives absOffset 5400000, hour 1, minutes (5400000 %
        // 3600000) / 60000 = 30, written as "-01:30".
        int hour = absOffset / ( 60 * 60 * 1000 );
        int minutes = ( absOffset % ( 60 * 60 * 1000 ) ) / ( 60 * 1000 );
        stream.write( zoneOffset >= 0 ? '+' : '-' );
        stream.write( FontUtils.getBytes( df.format( hour ) ) );
        stream.write( ':' );
        stream.write( FontUtils.getBytes( df.format( minutes ) ) );
    }
}
