// Small working replacement for the utility library's FastStringReader: an unsynchronized Reader over a string.
package com.inet.lib.json;

import java.io.Reader;

/**
 * A Reader over a string without locking.
 */
public class FastStringReader extends Reader {

    private final String str;

    private int          pos;

    private int          mark;

    /**
     * Creates the reader.
     * @param str the text to read
     */
    public FastStringReader( String str ) {
        this.str = str;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        return pos < str.length() ? str.charAt( pos++ ) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        if( pos >= str.length() ) {
            return -1;
        }
        int n = Math.min( len, str.length() - pos );
        str.getChars( pos, pos + n, cbuf, off );
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark( int readAheadLimit ) {
        mark = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        pos = mark;
    }

    /**
     * Releases nothing: the string needs no closing; reading continues to work.
     */
    @Override
    public void close() {
        mark = 0;
    }
}
