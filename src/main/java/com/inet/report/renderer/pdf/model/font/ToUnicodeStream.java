package com.inet.report.renderer.pdf.model.font;

import com.inet.font.layout.Type1CEFont;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfObject;

import javax.annotation.Nonnull;

/**
 * This class represents a font mapping for text extraction.
 */
public class ToUnicodeStream extends PdfObject
{
    private Type1CEFont cffFont;

    /**
     * Create a new mapping.
     * 
     * @param ctx {@link PdfContext}
     * @param cffFont {@link Type1CEFont}
     */
    public ToUnicodeStream( PdfContext ctx, @Nonnull Type1CEFont cffFont )
    {
        super( ctx, ObjectType.StorageType.INDIRECT_FOOT );
        this.cffFont = cffFont;
    }

    @Override
    protected byte[] buildContent()
    {
        // The mapping stream comes from the CFF font and is compressed when written.
        return cffFont.getMappingStream().toByteArray();
    }

    @Override
    protected boolean isCompression()
    {
        return true;
    }
}
