package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Special {@link ObjectType} that only contains PDF dictionary data including dictionary start and end tags.
 */
public abstract class PdfStructure extends ObjectType
{
    /**
     * <code>ObjectType</code> implementations must call this constructor and store the model reference.
     *
     * @param document Owning model.
     * @param storage Defines storage type - either {@link StorageType#DIRECT} or {@link StorageType#INDIRECT}.
     * This will affect reference management.
     */
    protected PdfStructure( PdfContext document, StorageType storage )
    {
        super( document, storage );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#writeBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream stream1 )
    {
        // The << and >> delimiters are added here, so writeDictBody must write only entries.
        // PdfAnnotation.writeAnnotation relies on this to emit the bare body.
        stream1.write( PdfTokens.dictStart );
        writeDictBody( stream1 );
        stream1.write( PdfTokens.dictEnd );
    }

    /**
     * Write the body of the dict.
     *
     * @param stream the target stream
     */
    protected abstract void writeDictBody( MemoryStream stream );
}
