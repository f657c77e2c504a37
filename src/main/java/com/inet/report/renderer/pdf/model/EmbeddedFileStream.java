/*
 * Writes an embedded file as a PDF stream object. The stream's dictionary holds the EmbeddedFile
 * type, the subtype as a name, and a Params dictionary with the modification date. The raw data
 * passed to the constructor follows as the stream content. That content goes through
 * StreamContentWriter together with the configured compression flag, the document encryption and
 * this object's number.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.StreamContentWriter;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * An embedded file
 */
public class EmbeddedFileStream extends PdfObject
{
    private byte[] data;

    private String subtype;

    private Date modificationDate;

    public EmbeddedFileStream( PdfContext context, byte @Nonnull [] data, @Nonnull String subtype, Date modificationDate )
    {
        super( context, StorageType.INDIRECT );
        this.data = data;
        this.subtype = subtype;
        this.modificationDate = modificationDate;
    }

    @Override
    protected void writeBody( MemoryStream os )
    {
        os.write( PdfTokens.dictStart );
        os.writeASCII( "\n/Type /EmbeddedFile " ); //$NON-NLS-1$
        os.writeASCII( "\n/Subtype /" ); //$NON-NLS-1$
        StreamWriter.writeName( subtype, os );
        os.writeASCII( "\n/Params <<" ); //$NON-NLS-1$
        os.write( PdfTokens.modDateKey );
        StreamWriter.writeDate( modificationDate, os, getObjectNumber(), getDocument() );
        os.writeASCII( ">>\n" ); //$NON-NLS-1$
        StreamContentWriter.writeStream( os, buildContent(), getDocument().getConfig().isCompression(), getDocument().getEncryption(),
            getObjectNumber() );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfObject#buildContent()
     */
    @Override
    protected byte[] buildContent()
    {
        // Returns the stored array itself without copying it, so later changes to the caller's
        // array reach the output.
        return data;
    }

}
