package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.model.font.FontFileStream;
import com.inet.report.renderer.pdf.writers.Compression;
import com.inet.shared.utils.MemoryStream;

/**
 * This class contains functionality which is shared among all PDF objects which contain a PDF dictionary and a PDF stream.
 */
public abstract class PdfObject extends ObjectType
{
    protected PdfObject( PdfContext document, StorageType storage )
    {
        super( document, storage );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#writeBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream stream1 )
    {
        assert getDocument() != null : "Stream muss immer indirekt sein!";

        stream1.write( PdfTokens.dictStart );

        // Content is built before the dictionary so that /Length reflects the data after
        // compression and encryption. Compression runs first, encryption second.
        byte[] data = buildContent();
        if( isCompression() )
        {
            stream1.write( PdfTokens.flateFilter );
            data = Compression.compress( data );
        }

        // Object number 0 is never encrypted.
        if( getDocument().getEncryption() != null && getObjectNumber() != 0 )
        {
            getDocument().getEncryption().initObjectKey( getObjectNumber(), 0 );
            data = getDocument().getEncryption().encrypt( data ).toByteArray();
        }

        stream1.write( PdfTokens.lengthKey );
        // Empty content is replaced by the inUseFlag bytes, so the stream body is never empty and
        // /Length matches what follows.
        if( data.length == 0 )
        {
            stream1.writeIntAsString( PdfTokens.inUseFlag.length );
        }
        else
        {
            stream1.writeIntAsString( data.length );
        }

        if( this instanceof FontFileStream )
        {
            if( ( ( FontFileStream )this ).isType1() )
            {
                stream1.write( " /Subtype/CIDFontType0C".getBytes() );
            }
        }

        stream1.write( '\n' );

        // Subclass entries follow /Length and precede the closing >>.
        writeDictEntries( stream1 );

        stream1.write( PdfTokens.dictEnd );
        stream1.write( PdfTokens.streamStart );

        if( data.length == 0 )
        {
            stream1.write( PdfTokens.inUseFlag );
        }
        else
        {
            stream1.write( data );
        }

        stream1.write( PdfTokens.streamEnd );
    }

    /**
     * Builds the content for the object.
     *
     * @return the content as simple data structure.
     */
    protected abstract byte[] buildContent();

    /**
     * Override this and return <code>false</code> if the objects shall not be compressed.
     *
     * @return <code>true</code> for compression, <code>false</code> for writing without compression.
     */
    protected boolean isCompression()
    {
        return getDocument().getConfig().isCompression();
    }

    /**
     * Write the entries to the stream-dict.
     *
     * @param stream1 which the entries are written to
     */
    protected void writeDictEntries( MemoryStream stream1 )
    {
        // initial empty implementation
    }

}
