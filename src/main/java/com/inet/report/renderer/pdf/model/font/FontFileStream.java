package com.inet.report.renderer.pdf.model.font;

import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfObject;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Subclass of the class PdfObject for font streams. Stream is compressed.
 */
public class FontFileStream extends PdfObject
{
    /**
     * The sub font whose data is embedded.
     */
    private final SubFontTT subFont;

    /**
     * Create a new FontFileStream.
     * 
     * @param ctx {@link PdfContext}
     * @param font {@link SubFontTT}
     */
    public FontFileStream( PdfContext ctx, @Nonnull SubFontTT font )
    {
        super( ctx, ObjectType.StorageType.INDIRECT_FOOT );
        this.subFont = font;
    }

    @Override
    protected byte[] buildContent()
    {
        try
        {
            // The sub font bytes are returned as is; compression is applied by the stream through
            // isCompression.
            return subFont.toByteArray( false, true );
        }
        catch( IOException e )
        {
            // The checked exception is wrapped because buildContent cannot declare it; the font
            // name is included to identify the failing file.
            throw new IllegalStateException( "Cannot access font file:" + subFont.getTTFont().f_name, e );
        }
    }

    @Override
    protected boolean isCompression()
    {
        return true;
    }

    /**
     * Check if the font collection of the font is a Type1 font.
     * 
     * @return true, if the font is a Type1 font
     */
    public boolean isType1()
    {
        return subFont.getTTFont().getFontCollection().isType1();
    }
}
