package com.inet.report.renderer.pdf.model.font;

import com.inet.report.renderer.pdf.font.AsianFont;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The CIDFontType0 descendant of a {@link CompositeFont}: an Asian font that the viewer provides, with its font
 * descriptor written inline.
 */
public class DescendantFont extends PdfStructure
{
    private final int fontFlags;

    private final AsianFont asianFont;

    /**
     * Creates the descendant font.
     *
     * @param context the document
     * @param fontId the id of the composite font
     * @param fontFlags the style flags of {@link java.awt.Font}
     * @param fontName the name of the report font
     * @param asianFont the Asian font
     */
    public DescendantFont( PdfContext context, long fontId, int fontFlags, String fontName, @Nonnull AsianFont asianFont )
    {
        super( context, ObjectType.StorageType.INDIRECT_FOOT );
        this.fontFlags = fontFlags;
        this.asianFont = asianFont;
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        String name = asianFont.getName();
        // the viewer simulates bold and italic of the font it provides
        String style = ( fontFlags & 3 ) == 3 ? ",BoldItalic" : ( fontFlags & 1 ) != 0 ? ",Bold" : ( fontFlags & 2 ) != 0 ? ",Italic" : "";
        out.writeASCII( "/Type /Font /Subtype /CIDFontType0 /BaseFont /" + name + style );
        out.writeASCII( "\n/CIDSystemInfo << /Registry (Adobe) /Ordering (" + asianFont.getOrdering() + ") /Supplement "
                        + asianFont.getSupplement() + " >>" );
        out.writeASCII( "\n/FontDescriptor << /Type /FontDescriptor /FontName /" + name + style );
        // flags: symbolic (4), serif (2); the italic flag (64) for italic styles
        out.writeASCII( " /Flags " + ( ( fontFlags & 2 ) != 0 ? 70 : 6 ) );
        out.writeASCII( " /FontBBox [-150 -150 1100 1000] /ItalicAngle " + ( ( fontFlags & 2 ) != 0 ? -11 : 0 ) );
        // A bold style gets the wider stem value, 140 instead of 80.
        out.writeASCII( " /Ascent 880 /Descent -120 /CapHeight 700 /StemV " + ( ( fontFlags & 1 ) != 0 ? 140 : 80 ) + " >>" );
        // the Latin CIDs 1 to 95 are half an em wide, all others one em
        out.writeASCII( "\n/DW 1000 /W [1 95 500]" );
    }
}
