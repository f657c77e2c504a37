package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.FontLayout;
import com.inet.shared.utils.MemoryStream;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Base class of the simple and CID fonts that write their dictionary from entries and a subtype. It maps the
 * {@link BaseFont} calls of the font manager to the font specific parts: {@link #canEncode(String)},
 * {@link #getLayout(String, int)} and {@link #encodeText(String, MemoryStream)}.
 */
public abstract class PdfFont extends BaseFont
{
    /**
     * Kept here as well as passed to the base class, because the style queries below test its
     * bits.
     */
    private final int fontFlags;

    /**
     * Creates a font.
     *
     * @param context the document
     * @param objectId the id of the font, a hash of the font name and the text
     * @param fontFlags the style flags of {@link java.awt.Font}
     * @param fontName the name of the font
     */
    protected PdfFont( PdfContext context, long objectId, int fontFlags, String fontName )
    {
        // The object id passed on is a hash of the font name and the text. Two fonts with the same
        // name and text therefore get the same id.
        super( context, objectId, fontFlags, fontName );
        this.fontFlags = fontFlags;
    }

    /**
     * @return the id of the font
     */
    public long getFontId()
    {
        return getId();
    }

    /**
     * @return the style flags of {@link java.awt.Font}: bit 0 bold, bit 1 italic
     */
    public int getFontFlags()
    {
        return fontFlags;
    }

    /**
     * Adds an entry to the font dictionary.
     *
     * @param key the key without slash
     * @param value the value, a reference for indirect objects
     */
    protected void addEntry( @Nonnull String key, @Nonnull PdfWritable value )
    {
        // The entry is stored as a resource of the base object, so it is written with the other
        // dictionary entries.
        putResource( key, value );
    }

    @Override
    public boolean isCompatible( String text )
    {
        return canEncode( text );
    }

    @Override
    public FontLayout layoutText( @Nonnull String text, int size )
    {
        return getLayout( text, size );
    }

    @Override
    public void writeGlyphs( String text, MemoryStream os )
    {
        encodeText( text, os );
    }

    /**
     * The order matters: the subtype value, then a separating space, then the remaining dictionary
     * entries.
     */
    @Override
    protected void writeProgram( @Nonnull MemoryStream os )
    {
        writeSubtype( os );
        os.write( ' ' );
        writeDictionary( os );
    }

    /**
     * Writes the entries of the font dictionary that are not added with {@link #addEntry(String, PdfWritable)}. The
     * base class writes the resource name of the font.
     *
     * @param out the target stream
     */
    protected void writeDictionary( MemoryStream out )
    {
        // Without a resource key the /Name entry is left out.
        if( getKey() != null )
        {
            out.writeASCII( " /Name /" + getKey() + ' ' );
        }
    }

    /**
     * A subclass that overrides collectObjects must call the super method, or the references of
     * the base class are lost.
     */
    @Override
    public void collectReferences( Set<ObjectType> objects )
    {
        collectObjects( objects );
    }

    /**
     * Collects the indirect objects that this font references, like descriptor, widths and font file.
     *
     * @param collector the set to fill
     */
    public void collectObjects( Set<ObjectType> collector )
    {
        super.collectReferences( collector );
    }

    /**
     * @return true if the viewer must simulate bold or italic because the font has no such style
     */
    public boolean isSimulated()
    {
        // True for bold, italic or both. For example, flags 2 (italic) and flags 3 both give true.
        return ( fontFlags & 3 ) != 0;
    }

    /**
     * @return true if the font is italic
     */
    public boolean isItalic()
    {
        return ( fontFlags & java.awt.Font.ITALIC ) != 0;
    }

    /**
     * @return true if the text is written as two byte CIDs
     */
    public boolean isCidKeyed()
    {
        return getType() == 5;
    }

    /**
     * Checks whether the font can write all characters of the text.
     *
     * @param text the text
     * @return true if the text can be written
     */
    public abstract boolean canEncode( String text );

    /**
     * Writes the value of /Subtype without slash.
     *
     * @param out the target stream
     */
    protected abstract void writeSubtype( MemoryStream out );

    /**
     * Returns the layout of the font for measuring text.
     *
     * @param text the text or the font name
     * @param size the size
     * @return the layout
     */
    public abstract FontLayout getLayout( String text, int size );

    /**
     * Writes the text as string of the content stream in the encoding of the font.
     *
     * @param text the text
     * @param out the target stream
     */
    public abstract void encodeText( String text, MemoryStream out );
}
