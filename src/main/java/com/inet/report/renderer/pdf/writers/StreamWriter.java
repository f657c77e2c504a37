package com.inet.report.renderer.pdf.writers;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the basic PDF tokens: names, strings of objects, text strings, dates and the strings of content streams.
 */
public class StreamWriter
{
    /**
     * No instances.
     */
    private StreamWriter()
    {
    }

    /**
     * Writes a name without the leading slash. Characters outside the printable ASCII range, the number sign and the
     * PDF delimiters are written as #xx of their UTF-8 bytes.
     *
     * @param name the name
     * @param out the target stream
     */
    public static void writeName( @Nonnull String name, @Nonnull MemoryStream out )
    {
        byte[] bytes = name.getBytes( StandardCharsets.UTF_8 );
        for( byte b : bytes )
        {
            int c = b & 0xFF;
            if( c < 0x21 || c > 0x7E || "#()<>[]{}/%".indexOf( c ) >= 0 )
            {
                out.write( '#' );
                out.write( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) );
                out.write( Character.toUpperCase( Character.forDigit( c & 0x0F, 16 ) ) );
            }
            else
            {
                out.write( c );
            }
        }
    }

    /**
     * Writes a string value of an indirect object, encrypted if the document is encrypted.
     *
     * @param bytes the bytes of the string
     * @param out the target stream
     * @param objectNumber the number of the object that holds the string
     * @param context the document
     */
    public static void writeString( @Nonnull byte[] bytes, @Nonnull MemoryStream out, int objectNumber, @Nullable PdfContext context )
    {
        PdfStringWriter.writeString( bytes, out, objectNumber, context );
    }

    /**
     * Writes a text string, as UTF-16BE if the text has characters above Latin-1.
     *
     * @param text the text
     * @param out the target stream
     */
    public static void writeString( @Nonnull String text, @Nonnull MemoryStream out )
    {
        PdfStringWriter.writeTextString( text, out );
    }

    /**
     * Writes a date string, encrypted if the document is encrypted.
     *
     * @param date the date
     * @param out the target stream
     * @param objectNumber the number of the object that holds the date
     * @param context the document
     */
    public static void writeDate( @Nonnull Date date, @Nonnull MemoryStream out, int objectNumber, @Nullable PdfContext context )
    {
        PdfStringWriter.writeDate( date, out, objectNumber, context );
    }

    /**
     * Writes encoded text of a content stream as literal string. The content stream is encrypted as a whole, so the
     * string is not.
     *
     * @param bytes the encoded text
     * @param out the target stream
     */
    public static void writeBytes( @Nonnull byte[] bytes, @Nonnull MemoryStream out )
    {
        PdfStringWriter.writeLiteral( bytes, out );
    }
}
