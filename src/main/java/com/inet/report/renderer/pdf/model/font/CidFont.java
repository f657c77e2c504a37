/*
 * Builds the descendant CID-keyed font dictionary for an embedded subset. The constructor wires a
 * FontDescriptor that points at the given font file object and adds a CIDSet stream only for
 * PDF/A-1b output. writeDictionary later emits the subtype, an Adobe-Identity-0 CIDSystemInfo, a
 * default width of 1000 and a /W array of the widths that deviate from it. The subtype and the
 * widths both come from the shared SubFontTT, whose used-characters array is indexed by code slot,
 * with 0xffff marking an unused slot.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontLayout;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.renderer.pdf.PdfALevel;
import com.inet.report.renderer.pdf.PdfNameObject;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfTokens;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

/**
 * Implements a PDF CID keyed font (CIDFontType0 or CIDFontType2).
 */
public class CidFont extends PdfFont {

    /**
     * Opens the inline CIDSystemInfo dictionary; writeDictionary closes it with PdfTokens.dictEnd
     * after the supplement number.
     */
    private static final byte[] cidSystemInfoRegistry = FontUtils.getBytes( " /CIDSystemInfo << /Registry  " );

    private static final byte[] cidSystemInfoOrdering = FontUtils.getBytes( " /Ordering " );

    private static final byte[] cidSystemInfoSupplement = FontUtils.getBytes( " /Supplement " );

    /**
     * Default width for every CID, which is why writeWidths lists only widths other than 1000.
     */
    private static final byte[] defaultWidthEntry = FontUtils.getBytes( " /DW 1000 " );

    private String fontName; // the name of the sub fontFile

    private FontDescriptor fontDescriptor;

    private String registryName;

    private String orderingName;

    private int supplement;

    private SubFontTT subFont;

    /**
     * Create a new CID keyed font.
     * 
     * @param ctx {@link PdfContext}
     * @param objectId the id of the font
     * @param fontFlags font style flags
     * @param fontBaseName the font name use in pdf
     * @param subFont the subFont with the used characters
     * @param parent the parent {@link PdfObject}
     */
    public CidFont( PdfContext ctx, long objectId, int fontFlags, String fontBaseName, SubFontTT subFont, PdfObject parent )
    {
        super( ctx, objectId, fontFlags, fontBaseName );
        this.fontName = fontBaseName;
        this.subFont = subFont;
        addEntry( "BaseFont", new PdfNameObject( fontBaseName ) );
        // The name is written as a PDF name token into a buffer sized name length plus 10, and
        // those bytes become the font name the descriptor stores.
        MemoryStream ms = new MemoryStream( this.fontName.length() + 10 );
        StreamWriter.writeName( this.fontName, ms );
        byte[] fn = ms.toByteArray();
        fontDescriptor = new FontDescriptor( ctx, fn, subFont );
        // parent is the embedded font file object that the descriptor refers to.
        fontDescriptor.setFontFile( parent );
        // Only PDF/A-1b output gets a CIDSet stream listing the CIDs present in the subset.
        if( ctx.getConfig().getPdfA() == PdfALevel.A_1B )
        {
            CidSetStream helper = new CidSetStream( ctx, subFont );
            fontDescriptor.setCidSet( helper );
        }
        addEntry( "FontDescriptor", fontDescriptor );
        // These fields are only read later in writeDictionary, so setting them after the entries
        // are added does not change the output.
        this.orderingName = "Identity";
        this.registryName = "Adobe";
        this.supplement = 0;
    }

    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        // Type1 (CFF) outlines need CIDFontType0, and TrueType outlines need CIDFontType2.
        if( subFont.getTTFont().getFontCollection().isType1() )
        {
            out.write( FontUtils.getBytes( "CIDFontType0" ) );
        }
        else
        {
            out.write( FontUtils.getBytes( "CIDFontType2" ) );
        }
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        out.write( cidSystemInfoRegistry );
        StreamWriter.writeString( FontUtils.getBytes( registryName ), out, getObjectNumber(), getDocument() );
        out.write( cidSystemInfoOrdering );
        StreamWriter.writeString( FontUtils.getBytes( orderingName ), out, getObjectNumber(), getDocument() );
        out.write( cidSystemInfoSupplement );
        out.writeIntAsString( supplement );
        out.write( PdfTokens.dictEnd );
        out.write( defaultWidthEntry );
        writeWidths( out );
        // CIDToGIDMap applies only to CIDFontType2; Identity means each CID is used directly as
        // the glyph index.
        if( !subFont.getTTFont().getFontCollection().isType1() )
        {
            out.writeASCII( "/CIDToGIDMap /Identity\n" );
        }
    }

    /**
     * Writes a /W entry to the pdf file. Only non-default-widths (1000) are set.
     * 
     * @param out {@link MemoryStream}
     */
    private void writeWidths( MemoryStream out )
    {
        // Runs of consecutive slots share one bracketed list, and each run starts with its first
        // slot. Example: non-1000 widths 500, 600 and 700 at slots 3, 4 and 7 give [3 [500 600 ]7
        // [700 ]]. lastChar starts at -10 so that slot 0 never counts as a continuation. An unused
        // slot or a width of 1000 leaves lastChar untouched and so breaks the run.
        if( subFont != null )
        {
            StringBuffer sb = new StringBuffer( "[" );
            int lastChar = -10;
            boolean firstWidth = true;
            for( int i = 0; i < subFont.getCharsUsed().length; i++ )
            {
                int slot = i;
                if( subFont.getCharsUsed()[i] != 0xffff )
                {
                    int width = subFont.getGlyphWidth( (char)i );
                    if( width != 1000 )
                    {
                        if( slot == lastChar + 1 )
                        {
                            sb.append( " " ).append( width );
                        }
                        else
                        {
                            if( !firstWidth )
                            {
                                sb.append( " ]" );
                            }
                            firstWidth = false;
                            sb.append( slot ).append( " [" ).append( width );
                        }
                        lastChar = slot;
                    }
                }
            }
            // When no width deviates, sb still holds only the opening bracket, and no /W entry is
            // written at all.
            if( sb.length() > 1 )
            {
                sb.append( " ]]" );
                out.write( FontUtils.getBytes( "\n/W " ) );
                out.write( FontUtils.getBytes( sb.toString() ) );
            }
        }
    }

    @Override
    public boolean canEncode( String s )
    {
        return false;
    }

    @Override
    public FontLayout getLayout( String s, int fontStyle )
    {
        return null;
    }

    @Override
    public void encodeText( String s, MemoryStream out )
    {
    }

    @Override
    public void collectObjects( Set<ObjectType> collector )
    {
        super.collectObjects( collector );
        // The descriptor is added to the objects gathered by the superclass so it is collected for
        // output too.
        collectObjects( collector, fontDescriptor );
    }

    @Override
    public boolean isCidKeyed()
    {
        return true;
    }

}
