// Small working replacement for the utility library's FastByteArrayOutputStream: an unsynchronized byte array output stream.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream; the inherited methods do the work.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Creates the stream with a default capacity.
     */
    public FastByteArrayOutputStream() {
        super( 1024 );
    }
}
