package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * Represents the output intent dictionary and the sRGB profile stream.
 */
public class OutputIntent extends PdfStructure
{

    /**
     * Loads the sRGB profile data once, when the class is initialized.
     */
    static
    {
        // loads the sRGB profile data once when the class is initialized
        ICC_Profile.getInstance( ColorSpace.CS_sRGB ).getData();
    }

    private IccProfileStream iccProfile;

    /**
     * Creates a new OutputIntent instance for the specified document.
     *
     * @param document {@link PdfContext}, the document. Not null.
     */
    public OutputIntent( PdfContext document )
    {
        super( document, StorageType.INDIRECT );
        // Each intent creates its own sRGB profile stream for /DestOutputProfile.
        this.iccProfile = new IccProfileStream( getDocument(), ICC_Profile.getInstance( ColorSpace.CS_sRGB ) );
    }

    /**
     * Write the output intent body.
     *
     * @see com.inet.report.renderer.pdf.model.PdfStructure#writeDictBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        stream.writeASCII( "/RegistryName (http://www.color.org)\n" );
        stream.writeASCII( "/Type /OutputIntent\n" );
        // The PDF/A output intent subtype; the identifiers name the same sRGB space as the
        // embedded profile.
        stream.writeASCII( "/S /GTS_PDFA1\n" );
        stream.writeASCII( "/OutputConditionIdentifier (sRGB IEC61966-2.1)\n" );
        stream.writeASCII( "/Info (sRGB IEC61966-2.1)\n" );

        stream.writeASCII( "/DestOutputProfile " );
        // The profile stream writes the value for the key written just before.
        iccProfile.write( stream );
    }
}
