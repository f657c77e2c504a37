package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Represents an internal data container which knows how to write its data to an output stream.
 *
 * @see MemoryStream
 */
public interface StreamWritable
{

    /**
     * Writes this stream's contents to the given stream.
     *
     * @param out the target stream where this stream's data is written to
     */
    public void write( MemoryStream out );

}
