// Small working replacement for the utility library's FastByteArrayInputStream: an input stream over a byte array.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream that reads from a byte array; the inherited methods do the work.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Creates the stream over the whole array.
     * @param buf the data
     */
    public FastByteArrayInputStream( byte[] buf ) {
        super( buf );
    }

    /**
     * Creates the stream over a part of the array.
     * @param buf the data
     * @param offset the start in the array
     * @param length the count of bytes
     */
    public FastByteArrayInputStream( byte[] buf, int offset, int length ) {
        super( buf, offset, length );
    }
}
