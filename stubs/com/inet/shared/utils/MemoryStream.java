// Small working replacement for the utility library's MemoryStream: a growing byte buffer with writers for binary values, numbers as text, UTF-8 and hex.
package com.inet.shared.utils;

import java.io.OutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An output stream into a growing byte array. Besides the bytes it writes binary values (big endian
 * like DataOutput, and little endian "inverse" forms), numbers as decimal text, strings as ASCII,
 * UTF-8 or Java chars, hex digits and variable length ints. The bytes stay readable after close.
 */
public class MemoryStream extends OutputStream {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private byte[]              buf;

    private int                 count;

    /**
     * Creates an empty stream.
     */
    public MemoryStream() {
        this( 256 );
    }

    /**
     * Creates an empty stream.
     * @param capacity the initial capacity
     */
    public MemoryStream( int capacity ) {
        buf = new byte[Math.max( capacity, 16 )];
    }

    private void ensure( int min ) {
        if( min > buf.length ) {
            buf = Arrays.copyOf( buf, Math.max( min, buf.length * 2 ) );
        }
    }

    /**
     * Writes the low byte of the value.
     * @param b the value
     */
    @Override
    public void write( int b ) {
        ensure( count + 1 );
        buf[count++] = (byte)b;
    }

    /**
     * Writes all bytes of the array.
     * @param b the bytes
     */
    @Override
    public void write( byte[] b ) {
        write( b, 0, b.length );
    }

    /**
     * Writes a part of the array.
     * @param b the bytes
     * @param off the start
     * @param len the count
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        ensure( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Writes the low byte of the value.
     * @param b the value
     */
    public void writeByte( int b ) {
        write( b );
    }

    /**
     * Writes a boolean as one byte, 1 for true.
     * @param b the value
     */
    public void writeBoolean( boolean b ) {
        write( b ? 1 : 0 );
    }

    /**
     * Writes a short in big endian order.
     * @param v the value
     */
    public void writeShort( short v ) {
        write( v >> 8 );
        write( v );
    }

    /**
     * Writes an int in big endian order.
     * @param v the value
     */
    public void writeInt( int v ) {
        ensure( count + 4 );
        putInt( count, v );
        count += 4;
    }

    /**
     * Writes a long in big endian order.
     * @param v the value
     */
    public void writeLong( long v ) {
        writeInt( (int)( v >>> 32 ) );
        writeInt( (int)v );
    }

    /**
     * Writes a float as its int bits in big endian order.
     * @param v the value
     */
    public void writeFloat( float v ) {
        writeInt( Float.floatToIntBits( v ) );
    }

    /**
     * Writes a double as its long bits in big endian order.
     * @param v the value
     */
    public void writeDouble( double v ) {
        writeLong( Double.doubleToLongBits( v ) );
    }

    /**
     * Writes a string in the modified UTF-8 of DataOutput.writeUTF, with a 2 byte length.
     * @param s the string
     */
    public void writeUTF( String s ) {
        int start = count;
        writeInversShort( 0 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            if( c >= 1 && c < 0x80 ) {
                write( c );
            } else if( c < 0x800 ) {
                write( 0xC0 | ( c >> 6 ) );
                write( 0x80 | ( c & 0x3F ) );
            } else {
                write( 0xE0 | ( c >> 12 ) );
                write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
                write( 0x80 | ( c & 0x3F ) );
            }
        }
        int len = count - start - 2;
        if( len > 0xFFFF ) {
            throw new IllegalArgumentException( "String too long for writeUTF: " + len + " bytes" );
        }
        buf[start] = (byte)( len >> 8 );
        buf[start + 1] = (byte)len;
    }

    /**
     * Writes a short in little endian order.
     * @param v the value
     */
    public void writeInversShort( int v ) {
        write( v );
        write( v >> 8 );
    }

    /**
     * Writes an int in little endian order.
     * @param v the value
     */
    public void writeInverseInt( int v ) {
        write( v );
        write( v >> 8 );
        write( v >> 16 );
        write( v >> 24 );
    }

    /**
     * Reserves 4 bytes for an int that is set later with {@link #replaceInt(int, int)}.
     */
    public void skipInt() {
        writeInt( 0 );
    }

    private void putInt( int pos, int v ) {
        buf[pos] = (byte)( v >> 24 );
        buf[pos + 1] = (byte)( v >> 16 );
        buf[pos + 2] = (byte)( v >> 8 );
        buf[pos + 3] = (byte)v;
    }

    /**
     * Replaces 4 bytes with an int in big endian order.
     * @param value the value
     * @param pos the position of the int
     */
    public void replaceInt( int value, int pos ) {
        checkRange( pos, 4 );
        putInt( pos, value );
    }

    /**
     * Replaces 4 bytes with an int in little endian order.
     * @param value the value
     * @param pos the position of the int
     */
    public void replaceDWord( int value, int pos ) {
        checkRange( pos, 4 );
        buf[pos] = (byte)value;
        buf[pos + 1] = (byte)( value >> 8 );
        buf[pos + 2] = (byte)( value >> 16 );
        buf[pos + 3] = (byte)( value >> 24 );
    }

    /**
     * Replaces 2 bytes with a short in little endian order.
     * @param value the value
     * @param pos the position of the short
     */
    public void replaceWord( int value, int pos ) {
        checkRange( pos, 2 );
        buf[pos] = (byte)value;
        buf[pos + 1] = (byte)( value >> 8 );
    }

    private void checkRange( int pos, int len ) {
        if( pos < 0 || pos + len > count ) {
            throw new ArrayIndexOutOfBoundsException( "Position " + pos + " + " + len + " outside of " + count );
        }
    }

    /**
     * Writes an int of variable length: the highest set bit of the first byte marks the count of
     * bytes (0x80 one byte up to 0x10 four bytes, 0x08 to 0x01 for negative values of one to four
     * bytes), the bits below it and the following bytes hold the value, high byte first.
     * @param v the value, from -2^24 to 2^28-1
     */
    public void writeUTF8Int( int v ) {
        if( v >= 0 ) {
            if( v < 0x80 ) {
                write( 0x80 | v );
            } else if( v < 0x4000 ) {
                write( 0x40 | ( v >> 8 ) );
                write( v );
            } else if( v < 0x200000 ) {
                write( 0x20 | ( v >> 16 ) );
                write( v >> 8 );
                write( v );
            } else if( v < 0x10000000 ) {
                write( 0x10 | ( v >> 24 ) );
                write( v >> 16 );
                write( v >> 8 );
                write( v );
            } else {
                throw new IllegalArgumentException( "Value too large for a compressed int: " + v );
            }
        } else {
            if( v >= -8 ) {
                write( 0x08 | ( v & 0x07 ) );
            } else if( v >= -1024 ) {
                write( 0x04 | ( ( v >> 8 ) & 0x03 ) );
                write( v );
            } else if( v >= -0x20000 ) {
                write( 0x02 | ( ( v >> 16 ) & 0x01 ) );
                write( v >> 8 );
                write( v );
            } else if( v >= -0x1000000 ) {
                write( 0x01 );
                write( v >> 16 );
                write( v >> 8 );
                write( v );
            } else {
                throw new IllegalArgumentException( "Value too small for a compressed int: " + v );
            }
        }
    }

    /**
     * Inserts an int of variable length, see {@link #writeUTF8Int(int)}.
     * @param pos the position to insert at
     * @param v the value
     */
    public void insertUTF8Int( int pos, int v ) {
        MemoryStream encoded = new MemoryStream( 16 );
        encoded.writeUTF8Int( v );
        insertBytes( pos, encoded );
    }

    /**
     * Writes a boolean as a variable length int, 1 for true.
     * @param b the value
     */
    public void writeUTF8Boolean( boolean b ) {
        writeUTF8Int( b ? 1 : 0 );
    }

    /**
     * Writes a string as its length as variable length int followed by 2 bytes per char, high byte
     * first. Null is written as a single 0.
     * @param s the string or null
     */
    public void writeStringJava2( CharSequence s ) {
        if( s == null ) {
            write( 0 );
            return;
        }
        int len = s.length();
        writeUTF8Int( len );
        ensure( count + 2 * len );
        for( int i = 0; i < len; i++ ) {
            char c = s.charAt( i );
            buf[count++] = (byte)( c >> 8 );
            buf[count++] = (byte)c;
        }
    }

    /**
     * Writes the low byte of each char.
     * @param s the string
     */
    public void writeASCII( String s ) {
        int len = s.length();
        ensure( count + len );
        for( int i = 0; i < len; i++ ) {
            buf[count++] = (byte)s.charAt( i );
        }
    }

    /**
     * Writes a string as UTF-8.
     * @param s the string
     */
    public void writeUTF8( String s ) {
        write( s.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes a Unicode code point as UTF-8.
     * @param c the code point
     */
    public void writeCharUtf8( int c ) {
        if( c < 0x80 ) {
            write( c );
        } else if( c < 0x800 ) {
            write( 0xC0 | ( c >> 6 ) );
            write( 0x80 | ( c & 0x3F ) );
        } else if( c < 0x10000 ) {
            write( 0xE0 | ( c >> 12 ) );
            write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
            write( 0x80 | ( c & 0x3F ) );
        } else {
            write( 0xF0 | ( c >> 18 ) );
            write( 0x80 | ( ( c >> 12 ) & 0x3F ) );
            write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
            write( 0x80 | ( c & 0x3F ) );
        }
    }

    /**
     * Writes an int as decimal text.
     * @param v the value
     */
    public void writeIntAsString( int v ) {
        writeASCII( Integer.toString( v ) );
    }

    /**
     * Writes a float as short decimal text without exponent.
     * @param v the value
     */
    public void writeFloatAsString( float v ) {
        if( Float.isNaN( v ) || Float.isInfinite( v ) ) {
            write( '0' );
            return;
        }
        writeDecimal( new BigDecimal( Float.toString( v ) ) );
    }

    /**
     * Writes a double as decimal text with at most the given count of fraction digits, rounded.
     * @param v the value
     * @param decimals the maximal count of fraction digits
     */
    public void writeDoubleAsString( double v, int decimals ) {
        writeDoubleAsString( v, decimals, true );
    }

    /**
     * Writes a double as decimal text with at most the given count of fraction digits. Trailing
     * zeros are left out.
     * @param v the value
     * @param decimals the maximal count of fraction digits
     * @param round true to round half up, false to cut the further digits
     */
    public void writeDoubleAsString( double v, int decimals, boolean round ) {
        if( Double.isNaN( v ) || Double.isInfinite( v ) ) {
            write( '0' );
            return;
        }
        BigDecimal d = new BigDecimal( v ).setScale( decimals, round ? RoundingMode.HALF_UP : RoundingMode.DOWN );
        writeDecimal( d );
    }

    /**
     * Writes a length in twips as points, 20 twips a point.
     * @param twips the length in twips
     */
    public void writeTwipsAsPoints( int twips ) {
        writeDecimal( BigDecimal.valueOf( twips ).divide( BigDecimal.valueOf( 20 ) ) );
    }

    private void writeDecimal( BigDecimal d ) {
        if( d.signum() == 0 ) {
            write( '0' );
            return;
        }
        writeASCII( d.stripTrailingZeros().toPlainString() );
    }

    /**
     * Writes the low byte of the value as 2 hex digits.
     * @param b the value
     */
    public void writeByteAsHexString( int b ) {
        write( HEX[( b >> 4 ) & 0xF] );
        write( HEX[b & 0xF] );
    }

    /**
     * Writes all bytes as hex digits.
     * @param bytes the bytes
     */
    public void writeBytesAsHexString( byte[] bytes ) {
        for( byte b : bytes ) {
            writeByteAsHexString( b );
        }
    }

    /**
     * Inserts the content of another stream.
     * @param pos the position to insert at
     * @param other the bytes to insert
     */
    public void insertBytes( int pos, MemoryStream other ) {
        if( pos < 0 || pos > count ) {
            throw new ArrayIndexOutOfBoundsException( "Position " + pos + " outside of " + count );
        }
        int len = other.count;
        ensure( count + len );
        System.arraycopy( buf, pos, buf, pos + len, count - pos );
        System.arraycopy( other.buf, 0, buf, pos, len );
        count += len;
    }

    /**
     * Returns the internal buffer; the valid bytes go from 0 to {@link #size()}.
     * @return the buffer
     */
    public byte[] getBuffer() {
        return buf;
    }

    /**
     * Returns the count of written bytes.
     * @return the size
     */
    public int size() {
        return count;
    }

    /**
     * Returns the count of written bytes.
     * @return the size
     */
    public int getLength() {
        return count;
    }

    /**
     * Sets the count of valid bytes; new bytes are zero.
     * @param length the new length
     */
    public void setLength( int length ) {
        if( length > count ) {
            ensure( length );
            Arrays.fill( buf, count, length, (byte)0 );
        }
        count = length;
    }

    /**
     * Removes all bytes.
     */
    public void reset() {
        count = 0;
    }

    /**
     * Returns a copy of the written bytes.
     * @return the bytes
     */
    public byte[] toByteArray() {
        return Arrays.copyOf( buf, count );
    }

    /**
     * Appends the bytes of this stream to another stream.
     * @param other the target
     */
    public void writeTo( MemoryStream other ) {
        other.write( buf, 0, count );
    }

    /**
     * Writes the bytes of this stream to an output stream.
     * @param out the target
     * @throws IOException if writing fails
     */
    public void writeTo( OutputStream out ) throws IOException {
        out.write( buf, 0, count );
    }

    /**
     * Writes a part of the bytes of this stream to an output stream.
     * @param out the target
     * @param off the start
     * @param len the count of bytes
     * @throws IOException if writing fails
     */
    public void writeTo( OutputStream out, int off, int len ) throws IOException {
        if( off < 0 || off + len > count ) {
            throw new ArrayIndexOutOfBoundsException( "Range " + off + " + " + len + " outside of " + count );
        }
        out.write( buf, off, len );
    }

    /**
     * Returns the bytes as text, one char per byte (ISO-8859-1), which reverses {@link #writeASCII(String)}.
     * @return the text
     */
    @Override
    public String toString() {
        return new String( buf, 0, count, StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the bytes as hex dump, 16 bytes a line with their ASCII form.
     * @return the dump
     */
    public String toHexDump() {
        StringBuilder sb = new StringBuilder();
        for( int line = 0; line < count; line += 16 ) {
            sb.append( String.format( "%08x  ", Integer.valueOf( line ) ) );
            StringBuilder ascii = new StringBuilder();
            for( int i = line; i < line + 16; i++ ) {
                if( i < count ) {
                    int b = buf[i] & 0xFF;
                    sb.append( HEX[b >> 4] ).append( HEX[b & 0xF] ).append( ' ' );
                    ascii.append( b >= 0x20 && b < 0x7F ? (char)b : '.' );
                } else {
                    sb.append( "   " );
                }
            }
            sb.append( ' ' ).append( ascii ).append( '\n' );
        }
        return sb.toString();
    }

    /**
     * Does nothing but keep the bytes: a memory stream holds no resource, and its content stays
     * readable after closing, like a ByteArrayOutputStream.
     */
    @Override
    public void close() throws IOException {
        flush();
    }

    /**
     * A memory stream has nothing to flush; the bytes are in the buffer at once.
     */
    @Override
    public void flush() {
        ensure( count );
    }
}
