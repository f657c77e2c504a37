package com.inet.report.util.zip;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.opendocument.PageBufferStream;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * A ZIP archive that is written in blocks to the pages of a document output, as the office formats
 * need it. An entry is buffered while it is written and goes into the archive when its stream is
 * closed, so several entries can be open at once.
 */
public class ZipArchiveOutput
{

    private final ZipOutputStream zip;

    /**
     * -1 means no time was set, so entries keep the time that ZipOutputStream gives them.
     */
    private long                  entryTime = -1;

    /**
     * @param output the document output that receives the archive
     */
    public ZipArchiveOutput( @Nonnull DocumentOutput output )
    {
        // All entries share this one stream. Entries appear in the archive in the order their
        // streams are closed.
        zip = new ZipOutputStream( new PageBufferStream( output ) );
    }

    /**
     * Sets the time of the entries that are added from now on.
     *
     * @param time the time in milliseconds
     */
    public void setEntryTime( long time )
    {
        entryTime = time;
    }

    /**
     * Creates a compressed entry.
     *
     * @param name the path of the entry in the archive
     * @return the stream of the content; the entry is added when it is closed
     */
    public DiskBufferedOutputStream createEntry( @Nonnull String name )
    {
        return createEntryStream( name, ZipEntry.DEFLATED );
    }

    /**
     * Creates an entry.
     *
     * @param name the path of the entry in the archive
     * @param method {@link ZipEntry#DEFLATED} or {@link ZipEntry#STORED}
     * @return the stream of the content; the entry is added when it is closed
     */
    public DiskBufferedOutputStream createEntryStream( @Nonnull String name, int method )
    {
        return new DiskBufferedOutputStream()
        {
            private boolean added;

            @Override
            public void close() throws IOException
            {
                // The buffer must be complete before its content is copied into the archive.
                super.close();
                // Closing twice, e.g. by try-with-resources after an explicit close, adds the
                // entry only once.
                if( !added )
                {
                    added = true;
                    addEntry( name, method, this );
                }
            }
        };
    }

    /**
     * Writes a buffered entry into the archive.
     */
    private synchronized void addEntry( String name, int method, DiskBufferedOutputStream content ) throws IOException
    {
        // Synchronized because several entry streams may be closed from different threads, while
        // ZipOutputStream takes only one entry at a time.
        ZipEntry entry = new ZipEntry( name );
        entry.setMethod( method );
        if( entryTime >= 0 )
        {
            entry.setTime( entryTime );
        }
        // ZipOutputStream rejects a STORED entry unless size, compressed size and CRC are set
        // before putNextEntry, so the buffered content is read once just for the CRC.
        if( method == ZipEntry.STORED )
        {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            content.writeTo( new java.io.OutputStream()
            {
                @Override
                public void write( int b )
                {
                    crc.update( b );
                }

                @Override
                public void write( byte[] b, int off, int len )
                {
                    crc.update( b, off, len );
                }
            } );
            entry.setSize( content.getSize() );
            entry.setCompressedSize( content.getSize() );
            entry.setCrc( crc.getValue() );
        }
        zip.putNextEntry( entry );
        content.writeTo( zip );
        zip.closeEntry();
    }

    /**
     * Finishes the archive and writes its last block to the document output.
     *
     * @throws IOException if writing fails
     */
    public synchronized void close() throws IOException
    {
        // This writes the central directory. Entries whose streams are not yet closed are not in
        // the archive.
        zip.close();
    }
}
