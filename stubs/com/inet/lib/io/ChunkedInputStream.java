// Small working replacement for the utility library's ChunkedInputStream: an input stream over byte chunks that a subclass delivers one by one.
package com.inet.lib.io;

import java.io.InputStream;

/**
 * An input stream that reads a sequence of byte arrays. The subclass delivers the next array in
 * {@link #nextChunk()}; null ends the stream.
 */
public abstract class ChunkedInputStream extends InputStream {

    private byte[] chunk;

    private int    pos;

    private boolean end;

    /**
     * Creates a stream whose first chunk comes from {@link #nextChunk()}.
     */
    protected ChunkedInputStream() {
        this( null );
    }

    /**
     * Creates a stream with a first chunk.
     * @param firstChunk the first data, or null to ask {@link #nextChunk()}
     */
    protected ChunkedInputStream( byte[] firstChunk ) {
        chunk = firstChunk;
    }

    /**
     * Returns the next chunk of data.
     * @return the data or null at the end of the stream
     */
    protected abstract byte[] nextChunk();

    /**
     * Makes sure that the current chunk has unread bytes.
     * @return false at the end of the stream
     */
    private boolean fill() {
        while( !end && ( chunk == null || pos >= chunk.length ) ) {
            chunk = nextChunk();
            pos = 0;
            if( chunk == null ) {
                end = true;
            }
        }
        return !end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        if( !fill() ) {
            return -1;
        }
        return chunk[pos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        if( !fill() ) {
            return -1;
        }
        int count = Math.min( len, chunk.length - pos );
        System.arraycopy( chunk, pos, b, off, count );
        pos += count;
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        return chunk == null || end ? 0 : chunk.length - pos;
    }
}
