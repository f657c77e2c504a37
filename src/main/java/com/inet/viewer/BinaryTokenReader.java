package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

import java.util.zip.Adler32;

/**
 * Reads the binary documents that the report server sends to the viewer: the
 * {@link ViewerHeaders#MAGIC_HEADER magic header}, the total length, a list of tokens and the Adler32 checksum.
 * Every token is its tag and its length as UTF8 ints, followed by its content. A token with the tag 1 is an
 * error of the server and is thrown as {@link ViewerException}; a subclass handles the tokens it knows in
 * {@link #handleToken(int, int)}, the others are skipped.
 */
public class BinaryTokenReader {

    /**
     * The tag of the document header with the version of the server.
     */
    static final int TAG_HEADER = 0;

    /**
     * The tag of an error of the server.
     */
    static final int TAG_ERROR  = 1;

    /**
     * The tag of a prompt request.
     */
    static final int TAG_PROMPT = 80;

    /**
     * The document to read.
     */
    protected byte[] data;

    /**
     * The position of the next byte to read.
     */
    protected int    pos;

    /**
     * The version of the server from the document header, null if the document had none.
     */
    private String   serverVersion;

    /**
     * The count of prompts that the server requests, -1 if the document was no prompt request.
     */
    private int      promptCount = -1;

    /**
     * Reads all tokens of the document.
     *
     * @throws ViewerException if the document is damaged or holds an error of the server
     */
    public void readTokens() throws ViewerException {
        byte[] magic = ViewerHeaders.MAGIC_HEADER;
        // The smallest document is the magic header, the 4 byte length and the 4 byte checksum,
        // with no tokens.
        if( data == null || data.length < magic.length + 8 ) {
            throw new ViewerException( Messages.getMsg( "error.renderdata.wrong_packet_size_received" ) + " " + ( data == null ? 0 : data.length ) );
        }
        for( int i = 0; i < magic.length; i++ ) {
            if( data[i] != magic[i] ) {
                // At most 200 bytes are shown, e.g. the start of an HTML error page that was sent
                // in place of the document.
                throw new ViewerException( "unknown data from the server: " + bytesToString( data, 0, Math.min( data.length, 200 ) ) );
            }
        }
        pos = magic.length;
        int length = readInt();
        // The length read here counts the whole document, magic header and checksum included.
        if( length != data.length ) {
            throw new ViewerException( Messages.getMsg( "error.renderdata.wrong_packet_size_received" ) + " " + data.length + " "
                + Messages.getMsg( "error.renderdata.bytes_expected" ) + " " + length );
        }
        // The checksum covers every byte before the last 4. For a 100 byte document that is bytes
        // 0 to 95, and the checksum is in 96 to 99, high byte first.
        int end = length - 4;
        Adler32 checksum = new Adler32();
        checksum.update( data, 0, end );
        int expected = ( ( data[end] & 0xff ) << 24 ) | ( ( data[end + 1] & 0xff ) << 16 ) | ( ( data[end + 2] & 0xff ) << 8 ) | ( data[end + 3] & 0xff );
        // getValue returns a long, so only its low 32 bits are compared with the stored int.
        if( (int)checksum.getValue() != expected ) {
            throw new ViewerException( "Checksum error in the data from the server" );
        }
        while( pos < end ) {
            int tag = readUTF8Int();
            int tokenLength = readUTF8Int();
            int tokenEnd = pos + tokenLength;
            // A token that would run into the checksum or backwards stops the reading. Tokens
            // before it have already been handled.
            if( tokenLength < 0 || tokenEnd > end ) {
                throw new ViewerException( "Damaged token " + tag + " in the data from the server" );
            }
            handleToken( tag, tokenEnd );
            // pos is set from the token length, not from what the handler read, so unknown tokens
            // and partly read tokens are skipped exactly.
            pos = tokenEnd;
        }
    }

    /**
     * Handles one token. The header, errors and prompt requests are read here; a subclass reads its own
     * tokens and calls this method for the others.
     *
     * @param tag the tag of the token
     * @param tokenEnd the position behind the token
     * @throws ViewerException if the token is an error of the server
     */
    protected void handleToken( int tag, int tokenEnd ) throws ViewerException {
        // A handler need not read the whole token, because readTokens moves on to tokenEnd.
        switch( tag ) {
            case TAG_HEADER:
                serverVersion = readStringJava2();
                break;
            case TAG_ERROR:
                // The error is thrown at once, so tokens after it are never handled.
                throw readError();
            case TAG_PROMPT:
                promptCount = readUTF8Int();
                break;
            default:
                // not needed by this reader
        }
    }

    /**
     * Reads the content of an error token.
     *
     * @return the error of the server
     */
    private ViewerException readError() {
        // The fields must be read in the order that the server writes them.
        int errorCode = readInt();
        String message = readStringJava2();
        String exportFormat = readStringJava2();
        String version = readStringJava2();
        String javaVersion = readStringJava2();
        String osVersion = readStringJava2();
        int cacheType = readUTF8Int();
        String stacktrace = readStringJava2();
        return new ViewerException( errorCode, message, exportFormat, version, javaVersion, osVersion, cacheType, stacktrace );
    }

    /**
     * The version of the server.
     *
     * @return the version from the document header, null if the document had none
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * The count of prompts that the server requests before it renders the report.
     *
     * @return the count, -1 if the document was no prompt request
     */
    public int getPromptCount() {
        return promptCount;
    }

    /**
     * Reads an int of 4 bytes, high byte first.
     *
     * @return the value
     */
    protected int readInt() {
        int value = ( ( data[pos] & 0xff ) << 24 ) | ( ( data[pos + 1] & 0xff ) << 16 ) | ( ( data[pos + 2] & 0xff ) << 8 ) | ( data[pos + 3] & 0xff );
        pos += 4;
        return value;
    }

    /**
     * Reads an int of variable length: the highest set bit of the first byte tells the count of bytes, 0x80 one
     * byte up to 0x10 four bytes, and 0x08 to 0x01 one to four bytes of a negative value.
     *
     * @return the value
     */
    protected int readUTF8Int() {
        // Examples: 0x85 gives 5; 0x41 0x02 gives 258; 0x0B gives 3 - 8 = -5; 0x05 0x00 gives 256
        // - 1024 = -768.
        int first = data[pos++] & 0xff;
        if( ( first & 0x80 ) != 0 ) {
            return first & 0x7f;
        }
        if( ( first & 0x40 ) != 0 ) {
            return ( ( first & 0x3f ) << 8 ) | ( data[pos++] & 0xff );
        }
        if( ( first & 0x20 ) != 0 ) {
            return ( ( first & 0x1f ) << 16 ) | readBytes( 2 );
        }
        if( ( first & 0x10 ) != 0 ) {
            return ( ( first & 0x0f ) << 24 ) | readBytes( 3 );
        }
        if( ( first & 0x08 ) != 0 ) {
            return ( first & 0x07 ) - 8;
        }
        if( ( first & 0x04 ) != 0 ) {
            return ( ( ( first & 0x03 ) << 8 ) | ( data[pos++] & 0xff ) ) - 1024;
        }
        if( ( first & 0x02 ) != 0 ) {
            return ( ( ( first & 0x01 ) << 16 ) | readBytes( 2 ) ) - 0x20000;
        }
        if( first == 0x01 ) {
            return readBytes( 3 ) - 0x1000000;
        }
        // A first byte of 0 has no length bit.
        throw new IllegalStateException( "Invalid compressed int at position " + ( pos - 1 ) );
    }

    /**
     * Reads some bytes as an unsigned value, high byte first.
     *
     * @param count the count of bytes
     * @return the value
     */
    private int readBytes( int count ) {
        int value = 0;
        for( int i = 0; i < count; i++ ) {
            value = ( value << 8 ) | ( data[pos++] & 0xff );
        }
        return value;
    }

    /**
     * Reads a string: its length as UTF8 int and 2 bytes for every char, high byte first. A single 0 byte is
     * null.
     *
     * @return the string or null
     */
    protected String readStringJava2() {
        // No encoded length starts with a 0 byte, since length 0 is 0x80, so a 0 byte can mark
        // null apart from an empty string.
        if( data[pos] == 0 ) {
            pos++;
            return null;
        }
        int length = readUTF8Int();
        char[] chars = new char[length];
        for( int i = 0; i < length; i++ ) {
            // Each char is one UTF-16 unit, high byte first.
            chars[i] = (char)( ( ( data[pos] & 0xff ) << 8 ) | ( data[pos + 1] & 0xff ) );
            pos += 2;
        }
        return new String( chars );
    }

    /**
     * Converts bytes to a string, one char for every byte. Used to show data that the server sent in place of
     * a binary document.
     *
     * @param bytes the bytes
     * @param offset the first byte
     * @param length the count of bytes
     * @return the string
     */
    public static String bytesToString( byte[] bytes, int offset, int length ) {
        char[] chars = new char[length];
        for( int i = 0; i < length; i++ ) {
            // Each byte becomes the char of the same code 0 to 255, so text bytes above 127 show
            // as Latin-1 chars. offset + length must lie inside the array.
            chars[i] = (char)( bytes[offset + i] & 0xff );
        }
        return new String( chars );
    }
}
