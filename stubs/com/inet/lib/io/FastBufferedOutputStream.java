// Small working replacement for the utility library's FastBufferedOutputStream: a buffered output stream.
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered output stream; the inherited methods do the work.
 */
public class FastBufferedOutputStream extends BufferedOutputStream {

    /**
     * Creates the stream with a buffer of 8 KB.
     * @param out the stream to write to
     */
    public FastBufferedOutputStream( OutputStream out ) {
        super( out, 8192 );
    }

    /**
     * Creates the stream.
     * @param out the stream to write to
     * @param size the buffer size
     */
    public FastBufferedOutputStream( OutputStream out, int size ) {
        super( out, size );
    }
}
