package com.inet.report.renderer.pdf.writers;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses the data of PDF streams with the Flate (zlib) method that the filter /FlateDecode reads.
 */
public class Compression
{
    /**
     * No instances.
     */
    private Compression()
    {
    }

    /**
     * Compresses the data of a stream with the best compression.
     *
     * @param data the uncompressed data
     * @return the zlib compressed data
     */
    public static byte[] compress( byte[] data )
    {
        return deflate( data, Deflater.BEST_COMPRESSION );
    }

    /**
     * Compresses image data with the default compression, which is faster for large pixel data.
     *
     * @param data the uncompressed data
     * @return the zlib compressed data
     */
    public static byte[] deflate( byte[] data )
    {
        return deflate( data, Deflater.DEFAULT_COMPRESSION );
    }

    /**
     * Compresses the data in zlib format.
     *
     * @param data the uncompressed data
     * @param level the compression level
     * @return the compressed data
     */
    private static byte[] deflate( byte[] data, int level )
    {
        Deflater deflater = new Deflater( level );
        try
        {
            deflater.setInput( data );
            deflater.finish();
            // Starts at half the input size, at least 64 bytes; the stream grows if the compressed
            // data is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream( Math.max( 64, data.length / 2 ) );
            byte[] buffer = new byte[8192];
            // finish() was called, so deflate keeps giving output until the zlib trailer is
            // written; one call can stop after 8192 bytes.
            while( !deflater.finished() )
            {
                int count = deflater.deflate( buffer );
                out.write( buffer, 0, count );
            }
            return out.toByteArray();
        }
        finally
        {
            // In finally, so the native zlib memory is freed even when deflation throws.
            deflater.end();
        }
    }
}
