/*
 * Maps a requested base font onto one of three embedded standard families. The face name is picked
 * from FAMILY_NAMES by family index and the low two style bits. The Type1 dictionary is built from
 * a Type1CEFont, and the constructor adds the font descriptor, differences encoding, widths array
 * and ToUnicode stream as entries. Measuring, encoding checks and text encoding all go through the
 * same Type1CEFont, and writeDictionary adds the BaseFont name and the FirstChar/LastChar range
 * that font reports.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.Type1CEFont;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfTokens;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * Implementation of a PDF standard base font.
 */
public class StandardFont extends PdfFont
{

    private Type1CEFont cffFont;

    private FontDescriptor fontDescriptor;

    private DifferencesEncoding encoding;

    private ObjectType widths;

    private ToUnicodeStream toUnicode;

    /**
     * The face name, already encoded as a PDF name token, shared by the descriptor and the
     * BaseFont entry.
     */
    private byte[] fontFileBytes;

    private int familyIndex;

    /**
     * Rows are indexed by family index and columns by the style bits: 0 regular, 1 bold, 2 italic,
     * 3 bold italic.
     */
    private static String[][] FAMILY_NAMES = { { "MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", //
            "MinionPro-BoldIt" }, //
            { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" }, //
            { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique" } };

    /**
     * Creates a new PdfStandardFont object.
     * 
     * @param ctx {@link PdfContext}
     * @param objectId id of the font
     * @param fontFlags style flags from awt
     * @param fontBaseName name of the Font
     * @param size value for the font layout of the descriptor
     */
    public StandardFont( PdfContext ctx, long objectId, int fontFlags, String fontBaseName, int size )
    {
        super( ctx, objectId, fontFlags, fontBaseName );
        // Example: flags 3 (bold italic) with family index 1 select MyriadPro-BoldIt.
        int styleIdx = fontFlags & 3;
        familyIndex = PdfFontUtils.getFamilyIndex( fontBaseName, objectId );
        String name = FAMILY_NAMES[familyIndex][styleIdx];
        cffFont = new Type1CEFont( fontBaseName, styleIdx, familyIndex );
        MemoryStream mem = new MemoryStream( name.length() + 10 );
        StreamWriter.writeName( name, mem );
        fontFileBytes = mem.toByteArray();
        // The descriptor takes its metrics from the Type1CEFont layout at the given size.
        fontDescriptor = new FontDescriptor( ctx, fontFileBytes, cffFont.getLayout( size ) );
        addEntry( "FontDescriptor", fontDescriptor );
        encoding = new DifferencesEncoding( ctx, cffFont );
        addEntry( "Encoding", encoding );
        // Widths is an indirect object whose body is the widths stream of cffFont in brackets, and
        // it is read only when that body is written.
        widths = new ObjectType( ctx, ObjectType.StorageType.INDIRECT_FOOT )
        {

            @Override
            protected void writeBody( MemoryStream out )
            {
                out.write( '[' );
                cffFont.getWidthsStream().writeTo( out );
                out.write( ']' );
            }
        };
        addEntry( "Widths", widths );
        toUnicode = new ToUnicodeStream( ctx, cffFont );
        addEntry( "ToUnicode", toUnicode );
    }

    @Override
    public boolean canEncode( String s )
    {
        return cffFont.textCanBeWritten( s );
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public FontLayout getLayout( String text, int size )
    {
        return cffFont.getLayout( size );
    }

    @Override
    public void encodeText( String text, MemoryStream out )
    {
        StreamWriter.writeBytes( cffFont.encodeText( text ), out );
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        out.write( PdfTokens.baseFontKey );
        out.write( fontFileBytes );
        // FirstChar and LastChar take the code range that cffFont reports, and viewers use that
        // range to index the Widths array.
        out.write( FontUtils.getBytes( " \n/FirstChar " ) );
        out.writeIntAsString( cffFont.getMinChar() );
        out.write( FontUtils.getBytes( " /LastChar " ) );
        out.writeIntAsString( cffFont.getMaxChar() );
    }

    /**
     * @return the familyIndex
     */
    public int getFamilyIndex()
    {
        return familyIndex;
    }

}
