package com.inet.report.renderer.rtf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts characters into the bytes of the Windows code page of an RTF character set, as RTF
 * writes them with {@code \'hh} escapes.
 */
class CodePageConverter {

    /**
     * The encoder keeps state between calls, so convert is synchronized and resets it before each
     * character.
     */
    private final CharsetEncoder encoder;

    /**
     * @param charset the Java character set of the code page
     */
    private CodePageConverter( Charset charset ) {
        // With REPLACE, a character the code page can't hold becomes the code page's replacement
        // bytes instead of an exception. A lone surrogate char counts as malformed and is replaced
        // the same way.
        encoder = charset.newEncoder().onMalformedInput( CodingErrorAction.REPLACE ).onUnmappableCharacter( CodingErrorAction.REPLACE );
    }

    /**
     * The converter for an RTF character set ({@code \fcharsetN}).
     *
     * @param rtfCharset the RTF character set, e.g. 136 for Big5
     * @return the converter
     */
    static CodePageConverter getConverter( int rtfCharset ) {
        String name;
        switch( rtfCharset ) {
            case 128:
                name = "MS932";
                break;
            case 129:
                name = "MS949";
                break;
            case 134:
                name = "GBK";
                break;
            case 136:
                name = "MS950";
                break;
            case 161:
                name = "windows-1253";
                break;
            case 162:
                name = "windows-1254";
                break;
            case 177:
                name = "windows-1255";
                break;
            case 178:
                name = "windows-1256";
                break;
            case 186:
                name = "windows-1257";
                break;
            case 204:
                name = "windows-1251";
                break;
            case 238:
                name = "windows-1250";
                break;
            default:
                name = "windows-1252";
                break;
        }
        // An installed Java may lack the extended East Asian charsets; the converter then falls
        // back to windows-1252 rather than failing.
        Charset charset = Charset.isSupported( name ) ? Charset.forName( name ) : Charset.forName( "windows-1252" );
        return new CodePageConverter( charset );
    }

    /**
     * The bytes of a character in the code page, the first byte highest; a character that the code page
     * can't hold gives the code page's replacement.
     *
     * @param ch the character
     * @return the code, e.g. 0xA4A4 for a two byte character
     */
    synchronized int convert( char ch ) {
        try {
            // reset clears what the previous character left in the encoder; without it the result
            // could depend on the character before.
            ByteBuffer bytes = encoder.reset().encode( CharBuffer.wrap( new char[] { ch } ) );
            int code = 0;
            while( bytes.hasRemaining() ) {
                // The mask stops a signed byte from sign extending. For example, the bytes 0xA4
                // 0x40 give (0xA4 << 8) | 0x40 = 0xA440, first byte highest.
                code = ( code << 8 ) | ( bytes.get() & 0xFF );
            }
            return code;
        } catch( CharacterCodingException e ) {
            // Only reached if the encoder still throws despite REPLACE; the character is then
            // written as '?'.
            return '?';
        }
    }
}
