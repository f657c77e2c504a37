package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfObject;

/**
 * Stream with the CID set of a font subset.
 * 
 */
public class CidSetStream extends PdfObject
{

    private SubFontTT subFont;

    /**
     * Create a new instance
     * 
     * @param context the PdfContext
     * @param subFont the SubFontTT
     */
    public CidSetStream( PdfContext context, SubFontTT subFont )
    {
        super( context, ObjectType.StorageType.INDIRECT_FOOT );
        this.subFont = subFont;
    }

    @Override
    protected byte[] buildContent()
    {
        return subFont.getCidSetStream().toByteArray();
    }
}
