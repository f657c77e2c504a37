// Small working replacement for the utility library's DiskBufferedOutputStream: an output stream kept in memory that moves to a temporary file when it grows large.
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Collects written bytes in memory; beyond a threshold the bytes move to a temporary file. The
 * collected data can be copied to another stream with {@link #writeTo(OutputStream)}, also after
 * the stream was closed; closing only ends writing.
 */
public class DiskBufferedOutputStream extends OutputStream {

    private static final int          THRESHOLD = 4 * 1024 * 1024;

    private FastByteArrayOutputStream memory    = new FastByteArrayOutputStream();

    private File                      file;

    private OutputStream              fileOut;

    private int                       size;

    private boolean                   closed;

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        target( 1 ).write( b );
        size++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b ) throws IOException {
        write( b, 0, b.length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        target( len ).write( b, off, len );
        size += len;
    }

    /**
     * Returns the stream for the next bytes and moves the data to a file if it grows too large.
     * @param len the count of bytes to write
     * @return the target stream
     * @throws IOException if the file can't be created
     */
    private OutputStream target( int len ) throws IOException {
        if( closed ) {
            throw new IOException( "Stream is closed" );
        }
        if( fileOut != null ) {
            return fileOut;
        }
        if( size + len > THRESHOLD ) {
            file = File.createTempFile( "dbos", ".tmp" );
            file.deleteOnExit();
            fileOut = new BufferedOutputStream( Files.newOutputStream( file.toPath() ), 65536 );
            memory.writeTo( fileOut );
            memory = null;
            return fileOut;
        }
        return memory;
    }

    /**
     * Returns the count of written bytes.
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * Copies the written bytes to another stream.
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public void writeTo( OutputStream out ) throws IOException {
        if( file != null ) {
            if( fileOut != null ) {
                fileOut.flush();
            }
            try( InputStream in = Files.newInputStream( file.toPath() ) ) {
                in.transferTo( out );
            }
        } else {
            memory.writeTo( out );
        }
    }

    /**
     * Ends writing; the data stays readable through {@link #writeTo(OutputStream)}.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        if( fileOut != null ) {
            fileOut.close();
            fileOut = null;
        }
    }
}
