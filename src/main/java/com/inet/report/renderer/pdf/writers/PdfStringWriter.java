package com.inet.report.renderer.pdf.writers;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.sec.PdfEncryption;
import com.inet.shared.utils.MemoryStream;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes PDF string objects: literal strings, hex strings of encrypted data, text strings and dates.
 */
public class PdfStringWriter
{
    /**
     * Upper-case hex digits, indexed by a 4-bit value.
     */
    private static final byte[] HEX = "0123456789ABCDEF".getBytes( StandardCharsets.US_ASCII );

    /**
     * No instances.
     */
    private PdfStringWriter()
    {
    }

    /**
     * Writes a string value of an object. If the document is encrypted the bytes are encrypted with the key of the
     * object and written as hex string, else they are written as literal string.
     *
     * @param bytes the bytes of the string
     * @param out the target stream
     * @param objectNumber the number of the indirect object that holds the string
     * @param context the document, for the encryption
     */
    public static void writeString( @Nonnull byte[] bytes, @Nonnull MemoryStream out, int objectNumber, @Nullable PdfContext context )
    {
        PdfEncryption encryption = context != null ? context.getEncryption() : null;
        // Object number 0 is a direct object that is never encrypted, as in PdfObject.
        if( encryption != null && objectNumber != 0 )
        {
            // The key is set for this object right before encrypting, so the string is never
            // encrypted with the key of the object written before it.
            encryption.initObjectKey( objectNumber, 0 );
            // Encrypted bytes can take any value; the hex form writes them without escaping.
            writeHex( encryption.encrypt( bytes ).toByteArray(), out );
        }
        else
        {
            writeLiteral( bytes, out );
        }
    }

    /**
     * Writes a date string in the PDF form D:YYYYMMDDHHmmSSOHH'mm' with the offset of the default time zone.
     *
     * @param date the date
     * @param out the target stream
     * @param objectNumber the number of the indirect object that holds the string
     * @param context the document, for the encryption
     */
    public static void writeDate( @Nonnull Date date, @Nonnull MemoryStream out, int objectNumber, @Nullable PdfContext context )
    {
        // The date is formatted as ASCII and then written like any other string, encrypted under
        // the same rules.
        writeString( PdfSignature.formatPdfDate( date, false ).getBytes( StandardCharsets.US_ASCII ), out, objectNumber, context );
    }

    /**
     * Writes a text string without encryption. Text with characters above Latin-1 is written as UTF-16BE with
     * byte order mark.
     *
     * @param text the text
     * @param out the target stream
     */
    public static void writeTextString( @Nonnull String text, @Nonnull MemoryStream out )
    {
        writeLiteral( toTextBytes( text ), out );
    }

    /**
     * Returns the bytes of a PDF text string: Latin-1 if all characters fit, else UTF-16BE with byte order mark.
     *
     * @param text the text
     * @return the bytes
     */
    public static byte[] toTextBytes( @Nonnull String text )
    {
        for( int i = 0; i < text.length(); i++ )
        {
            // Surrogates are above 0xFF too, so characters outside the BMP also select UTF-16. "é"
            // (0xE9) stays one Latin-1 byte; "€" (0x20AC) turns the whole text into FE FF 20 AC.
            if( text.charAt( i ) > 0xFF )
            {
                byte[] utf16 = text.getBytes( StandardCharsets.UTF_16BE );
                // Two extra bytes for the byte order mark FE FF that marks a UTF-16BE text string.
                byte[] result = new byte[utf16.length + 2];
                result[0] = (byte)0xFE;
                result[1] = (byte)0xFF;
                System.arraycopy( utf16, 0, result, 2, utf16.length );
                return result;
            }
        }
        return text.getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * Writes the bytes as literal string in parentheses. Parentheses, backslash and line breaks are escaped.
     *
     * @param bytes the bytes
     * @param out the target stream
     */
    public static void writeLiteral( @Nonnull byte[] bytes, @Nonnull MemoryStream out )
    {
        out.write( '(' );
        for( byte b : bytes )
        {
            // Parentheses and backslash must be escaped to keep the string delimited. A raw CR or
            // CR LF inside a literal string is read back as a single LF, so line breaks are
            // escaped too. All other bytes, including 0 and bytes above 0x7F, are written as they
            // are.
            switch( b )
            {
                case '(':
                case ')':
                case '\\':
                    out.write( '\\' );
                    out.write( b );
                    break;
                case '\r':
                    out.write( '\\' );
                    out.write( 'r' );
                    break;
                case '\n':
                    out.write( '\\' );
                    out.write( 'n' );
                    break;
                default:
                    out.write( b );
            }
        }
        out.write( ')' );
    }

    /**
     * Writes the bytes as hex string in angle brackets.
     *
     * @param bytes the bytes
     * @param out the target stream
     */
    public static void writeHex( @Nonnull byte[] bytes, @Nonnull MemoryStream out )
    {
        out.write( '<' );
        for( byte b : bytes )
        {
            // b >> 4 sign-extends negative bytes; the mask keeps the index in 0 to 15, so 0xAB
            // gives "AB".
            out.write( HEX[( b >> 4 ) & 0x0F] );
            out.write( HEX[b & 0x0F] );
        }
        out.write( '>' );
    }
}
