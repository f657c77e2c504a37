package com.inet.report.renderer.pdf.writers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.shared.utils.MemoryStream;

/**
 * The string objects of the PDF writer.
 */
public class PdfStringWriterTest {

    private static String text( String value ) {
        MemoryStream out = new MemoryStream();
        PdfStringWriter.writeTextString( value, out );
        return new String( out.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    @Test
    public void textStringsEscapeAndChooseTheEncoding() {
        assertEquals( "(a\\(b\\) c\\\\d\\r\\n)", text( "a(b) c\\d\r\n" ) );
        assertEquals( "(Grüße)", text( "Grüße" ) ); // Latin-1 stays one byte a character
        // a character beyond Latin-1 makes the whole text UTF-16BE with byte order mark
        assertEquals( "(\u00FE\u00FF\u0000A\u0020\u00AC)", text( "A\u20AC" ) );

        MemoryStream hex = new MemoryStream();
        PdfStringWriter.writeHex( new byte[] { 0, (byte)0xAB, 0x7F }, hex );
        assertEquals( "<00AB7F>", new String( hex.toByteArray(), StandardCharsets.US_ASCII ) );
    }
}
