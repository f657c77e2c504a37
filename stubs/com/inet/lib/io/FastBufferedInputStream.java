// Small working replacement for the utility library's FastBufferedInputStream: a buffered input stream with mark support.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream; the inherited methods do the work.
 */
public class FastBufferedInputStream extends BufferedInputStream {

    /**
     * Creates the stream.
     * @param in the stream to read from
     */
    public FastBufferedInputStream( InputStream in ) {
        super( in, 8192 );
    }
}
