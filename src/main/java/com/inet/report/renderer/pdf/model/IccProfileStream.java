/*
 * Writes an ICC color profile as a PDF stream whose content is the profile's raw data.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.color.ICC_Profile;

public class IccProfileStream extends PdfObject
{
    private ICC_Profile iccProfile;

    public IccProfileStream( PdfContext context, ICC_Profile iccProfile )
    {
        super( context, StorageType.INDIRECT );
        this.iccProfile = iccProfile;
    }

    @Override
    protected void writeDictEntries( MemoryStream os )
    {
        // Adds /N 3 after the inherited entries, so the stream fits only profiles with three color
        // components, such as RGB.
        super.writeDictEntries( os );
        // The required number of color components of the ICC profile
        os.writeASCII( "/N 3" ); //$NON-NLS-1$
    }

    @Override
    protected byte[] buildContent()
    {
        return iccProfile.getData();
    }
}
