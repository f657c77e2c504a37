package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.sec.PdfEncryption;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * This object write an encyption dictionary entry.
 *
 */
public class EncryptionObject extends ObjectType
{

    private PdfEncryption encryption;

    /**
     * Create a new encryption dictionary object for the given PDF document.
     *
     * @param doc The document context.
     * @param encryption the stream encryption
     */
    protected EncryptionObject( PdfContext doc, @Nonnull PdfEncryption encryption )
    {
        // Uses DIRECT storage, unlike the other objects in this package, which use INDIRECT or
        // INDIRECT_FOOT.
        super( doc, StorageType.DIRECT );
        this.encryption = encryption;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#writeBody(MemoryStream)
     */
    @Override
    protected void writeBody( MemoryStream os )
    {
        // The whole body comes from the encryption; this class writes nothing itself.
        encryption.writeEncryptionDictionary( os );
    }

}
