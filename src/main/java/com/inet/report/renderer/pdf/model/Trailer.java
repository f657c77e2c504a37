package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PDF document trailer for a specified document.
 */
public class Trailer
{
    /**
     * Optional Info dictionary; /Info is omitted when this is null.
     */
    private ObjectType infoRef;

    /* reference to encryption-object if the document is encrypted */
    private EncryptionObject encryptRef;

    /* reference to catalog */
    private final DocumentCatalog rootRef;

    /* byte offset of the xref table, written after startxref */
    private int size;

    /* document identity */
    private byte[] fileId;

    private PdfContext document;

    /**
     * Creates a new Trailer.
     *
     * @param document the document for which the Trailer is written
     * @param infoRef reference to the information-object
     * @param encryptRef reference to the encryption-object
     * @param rootRef reference to the document-catalog
     * @param size the byte offset of the xref table
     * @param fileId optional
     */
    public Trailer( PdfContext document, @Nullable ObjectType infoRef, @Nullable EncryptionObject encryptRef, @Nonnull DocumentCatalog rootRef, int size, byte[] fileId )
    {
        this.document = document;
        this.infoRef = infoRef;
        this.encryptRef = encryptRef;
        this.rootRef = rootRef;
        this.size = size;
        this.fileId = fileId;
    }

    /**
     * Writes the trailer contents to stream out.
     */
    public void writeTrailer( final MemoryStream out )
    {
        out.write( PdfTokens.trailerStart );
        out.write( PdfTokens.sizeKey );

        // /Size counts object 0, the free head entry, hence the +1. It must equal the count
        // written in the xref header.
        out.writeIntAsString( document.getObjectRegistry().getObjectCounter().get() + 1 );
        out.write( ' ' );
        if( infoRef != null )
        {
            out.write( PdfTokens.infoKey );
            out.write( infoRef.getReferenceBytes() );
        }

        out.write( PdfTokens.rootKey );
        out.write( rootRef.getReferenceBytes() );
        if( encryptRef != null )
        {
            out.write( PdfTokens.encryptKey );
            out.write( encryptRef.getReferenceBytes() );
        }

        // The same identifier is written twice, as both the first and the second ID element. /ID
        // is omitted when fileId is null.
        if( fileId != null )
        {
            out.write( PdfTokens.idKey );
            out.write( FontUtils.getBytes( "[<" ) );
            out.writeBytesAsHexString( fileId );
            out.write( FontUtils.getBytes( ">\n<" ) ); //$NON-NLS-1$
            out.writeBytesAsHexString( fileId );
            out.write( FontUtils.getBytes( ">] " ) ); //$NON-NLS-1$
        }

        // Here size is used as the xref byte offset, not as an object count.
        out.write( PdfTokens.startXref );
        out.writeIntAsString( size );
        out.write( PdfTokens.eofMarker );
    }
}
