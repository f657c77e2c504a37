package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.HasEncodingDifferences;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * This class represents an encoding in a pdf document.
 */
public class DifferencesEncoding extends PdfStructure
{

    private HasEncodingDifferences encodingDifferences;

    /**
     * Create a new instance of DifferencesEncoding.
     * 
     * @param ctx {@link PdfContext}
     * @param encodingDifferences the source of the encoding differences
     */
    public DifferencesEncoding( PdfContext ctx, @Nonnull HasEncodingDifferences encodingDifferences )
    {
        super( ctx, ObjectType.StorageType.DIRECT );
        this.encodingDifferences = encodingDifferences;
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        // Only the differences from WinAnsiEncoding are listed; the array content comes from the
        // encoding source.
        out.write( FontUtils.getBytes( " /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" ) );
        encodingDifferences.getDifferences().writeTo( out );
        out.write( ']' );
    }
}
