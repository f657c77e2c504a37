// Small working replacement for the utility library's UTF8StreamWriter: a Writer that encodes UTF-8 straight into an output stream.
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer that encodes chars as UTF-8 into an output stream. A high surrogate is kept until its low
 * surrogate arrives; {@link #flushSurrogate()} writes a pending lone high surrogate as '?'.
 */
public class UTF8StreamWriter extends Writer {

    private final OutputStream out;

    private char               highSurrogate;

    /**
     * Creates the writer.
     * @param out the stream to write to
     */
    public UTF8StreamWriter( OutputStream out ) {
        this.out = out;
    }

    /**
     * Writes one char.
     * @param ch the char
     * @throws IOException if writing fails
     */
    public void write( char ch ) throws IOException {
        if( Character.isHighSurrogate( ch ) ) {
            flushSurrogate();
            highSurrogate = ch;
            return;
        }
        if( Character.isLowSurrogate( ch ) ) {
            if( highSurrogate != 0 ) {
                writeCodePoint( Character.toCodePoint( highSurrogate, ch ) );
                highSurrogate = 0;
            } else {
                out.write( '?' );
            }
            return;
        }
        flushSurrogate();
        writeCodePoint( ch );
    }

    /**
     * Writes a pending high surrogate that got no low surrogate as '?'.
     * @throws IOException if writing fails
     */
    public void flushSurrogate() throws IOException {
        if( highSurrogate != 0 ) {
            highSurrogate = 0;
            out.write( '?' );
        }
    }

    private void writeCodePoint( int c ) throws IOException {
        if( c < 0x80 ) {
            out.write( c );
        } else if( c < 0x800 ) {
            out.write( 0xC0 | ( c >> 6 ) );
            out.write( 0x80 | ( c & 0x3F ) );
        } else if( c < 0x10000 ) {
            out.write( 0xE0 | ( c >> 12 ) );
            out.write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
            out.write( 0x80 | ( c & 0x3F ) );
        } else {
            out.write( 0xF0 | ( c >> 18 ) );
            out.write( 0x80 | ( ( c >> 12 ) & 0x3F ) );
            out.write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
            out.write( 0x80 | ( c & 0x3F ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int c ) throws IOException {
        write( (char)c );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str ) throws IOException {
        for( int i = 0; i < str.length(); i++ ) {
            write( str.charAt( i ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        for( int i = off; i < off + len; i++ ) {
            write( cbuf[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        flushSurrogate();
        out.close();
    }
}
