package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontEncoder;
import com.inet.report.renderer.pdf.PdfNameObject;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.ObjectFactory;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfFont;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * Base class for TrueType fonts.
 */
public abstract class TrueTypeFont extends PdfFont
{
    /** Style suffixes appended to the base font name. */
    protected static final String[] STYLE_SUFFIXES = new String[]{ "", "Bold", "Italic", "BoldItalic" };

    private final String fontName;

    private FontDescriptor fontDescriptor;

    private PdfStructure encodingObject;

    private ObjectType widthsObject;

    private FontEncoder fontEncoder;

    private boolean standardFont;

    private String styledName;

    private int type;

    /**
     * Creates a new TrueType font.
     *
     * @param ctx the ctx
     * @param objectId the id of the font
     * @param fontFlags style flags of the font
     * @param type the type
     * @param fontName the font name
     */
    public TrueTypeFont( PdfContext ctx, long objectId, int fontFlags, int type, @Nonnull String fontName )
    {
        super( ctx, objectId, fontFlags, fontName );
        this.type = type;
        this.fontName = fontName;
    }

    /**
     * Initializes the entries of the font dictionary.
     *
     * @param fs the font source
     */
    protected void init( @Nonnull ObjectFactory fs )
    {
        String fontBaseName = fontName;
        // The "_NOT_EMB_" suffix is stripped before the style is appended, so it never reaches the
        // BaseFont name.
        if( fontName.endsWith( "_NOT_EMB_" ) )
        {
            fontBaseName = fontName.substring( 0, fontName.length() - "_NOT_EMB_".length() );
        }
        this.styledName = appendStyle( fontBaseName );
        addEntry( "BaseFont", new PdfNameObject( this.styledName ) );
        widthsObject = new ObjectType( getDocument(), ObjectType.StorageType.INDIRECT_FOOT )
        {
            @Override
            protected void writeBody( MemoryStream out )
            {
                out.write( '[' );
                // Standard fonts take widths from buildWidths; others from the encoder, which
                // exists only for non-standard fonts.
                if( isStandardFont() )
                {
                    out.write( buildWidths() );
                }
                else
                {
                    fontEncoder.getWidthsStream().writeTo( out );
                }
                out.write( ']' );
            }
        };
        addEntry( "Widths", widthsObject );
        fontDescriptor = createFontDescriptor();
        addEntry( "FontDescriptor", fontDescriptor );
        // standardFont is set after the widths object is created but before it is written, since
        // writeContent reads it lazily.
        standardFont = PdfFontUtils.isStandardFont( fontName );
        if( !standardFont )
        {
            fontEncoder = createEncoder();
            // a plain Symbol font with the symbol id gets no encoding entry
            if( !this.styledName.startsWith( "Symbol" ) || getFontId() != 1L || this.styledName.length() != "Symbol".length() && getFontFlags() == 0 )
            {
                encodingObject = new DifferencesEncoding( getDocument(), fontEncoder );
                addEntry( "Encoding", encodingObject );
            }
        }
        else
        {
            addEntry( "Encoding", new PdfNameObject( "WinAnsiEncoding" ) );
        }
    }

    /**
     * Append style.
     *
     * @param fontBaseName the font base name
     * @return the font base name with the style suffix
     */
    protected String appendStyle( String fontBaseName )
    {
        // Bits 0 and 1 pick the suffix, e.g. flags 3 give ",BoldItalic"; plain style adds nothing.
        if( (getFontFlags() & 3) != 0 )
        {
            fontBaseName = fontBaseName + "," + STYLE_SUFFIXES[getFontFlags() & 3];
        }
        return fontBaseName;
    }

    @Override
    public int getType()
    {
        return type;
    }

    /**
     * Builds the widths stream.
     *
     * @return the byte[]
     */
    protected abstract byte[] buildWidths();

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        out.write( FontUtils.getBytes( " /FirstChar " ) );
        // Standard fonts always cover codes 32 to 255; other fonts use the range the encoder
        // collected.
        if( standardFont )
        {
            out.writeIntAsString( 32 );
        }
        else
        {
            out.writeIntAsString( fontEncoder.getMinChar() );
        }
        out.write( FontUtils.getBytes( " /LastChar " ) );
        if( standardFont )
        {
            out.writeIntAsString( 255 );
        }
        else
        {
            out.writeIntAsString( fontEncoder.getMaxChar() );
        }
        super.writeDictionary( out );
    }

    @Override
    protected void writeSubtype( MemoryStream out )
    {
        out.write( FontUtils.getBytes( "TrueType" ) );
    }

    /**
     * Creates the font descriptor.
     *
     * @return the font descriptor
     */
    protected abstract FontDescriptor createFontDescriptor();

    /**
     * Creates the font encoder.
     *
     * @return the font encoder
     */
    protected abstract FontEncoder createEncoder();

    @Override
    public boolean canEncode( String text )
    {
        if( isStandardFont() )
        {
            return true;
        }
        return fontEncoder.textCanBeWritten( text );
    }

    /**
     * Gets the font name without style information.
     *
     * @return the fontName
     */
    public String getFontName()
    {
        return fontName;
    }

    /**
     * Gets the name for the pdf.
     *
     * @return the encoded name with style extension
     */
    public byte[] getNameBytes()
    {
        // The stripped name is only used to size the buffer; the full styled name is what gets
        // written.
        String name = styledName;
        if( styledName.endsWith( "_NOT_EMB_" ) )
        {
            name = styledName.substring( 0, styledName.length() - "_NOT_EMB_".length() );
        }
        MemoryStream out = new MemoryStream( name.length() + 10 );
        StreamWriter.writeName( styledName, out );
        return out.toByteArray();
    }

    /**
     * Checks if is standard font.
     *
     * @return true, if is standard font
     */
    public final boolean isStandardFont()
    {
        return standardFont;
    }

    /**
     * Gets the font encoder.
     *
     * @return the encoder
     */
    protected final FontEncoder getEncoder()
    {
        return fontEncoder;
    }

    @Override
    public void encodeText( String text, MemoryStream out )
    {
        byte[] textBytes;
        if( isStandardFont() )
        {
            try
            {
                // Cp1252 matches the WinAnsiEncoding declared for standard fonts; the platform
                // default is only the fallback.
                textBytes = text.getBytes( "Cp1252" );
            }
            catch( UnsupportedEncodingException e )
            {
                textBytes = text.getBytes();
            }
        }
        else
        {
            textBytes = getEncoder().encodeText( text );
        }
        StreamWriter.writeBytes( textBytes, out );
    }

}
