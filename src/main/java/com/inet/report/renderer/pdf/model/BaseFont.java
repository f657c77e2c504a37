package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.FontLayout;
import com.inet.shared.utils.MemoryStream;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class is the base for all fonts. The PDF export has different resource pools. One of them is the font pool. It contains the
 * fonts, the style and the name of the font.
 */
public abstract class BaseFont extends ResourceDictionary
{
    private long id;

    private int style;

    private String key;

    /**
     * Aliases are stored lower-cased; the constructor always registers the font name.
     */
    private Set<String> aliases = new HashSet<String>();

    private boolean metricsOnly;

    private boolean subsetOnly;

    private String name;

    protected BaseFont( PdfContext context, long id, int style, String name )
    {
        super( context, StorageType.INDIRECT_FOOT );
        this.id = id;
        this.style = style;
        // A null name throws here, in toLowerCase.
        addAlias( name );
        this.name = name;
    }

    /**
     * @param fontName font name
     * @return true if this font could be used instead of a font with the name fontName
     */
    public abstract boolean isCompatible( String fontName );

    /**
     * This method provides an unique identification of the internal font.
     *
     * @return the font identifier
     */
    public long getId()
    {
        return id;
    }

    /**
     * Get the type of this font.
     *
     * @return the type of the font.
     */
    public abstract int getType();

    public void addAlias( @Nonnull String alias )
    {
        aliases.add( alias.toLowerCase() );
    }

    /**
     * @param alias the name to test, compared case-insensitively
     * @param strict not evaluated
     * @return true if the alias is registered for this font
     */
    public boolean hasAlias( String alias, boolean strict )
    {
        // Lower-cases with the same default locale as addAlias, so the two stay consistent. The
        // strict flag has no effect.
        alias = alias.toLowerCase();
        for( String test : aliases )
        {
            if( test.equals( alias ) )
                return true;
        }
        return false;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    protected void writeDictBody( MemoryStream os )
    {
        // The subclass writes the subtype value and its font data, then the resource entries
        // follow.
        os.write( PdfTokens.fontType );
        os.write( PdfTokens.subtypeKey );
        writeProgram( os );
        os.write( ' ' );
        super.writeDictBody( os );
    }

    /**
     * Write the actual data of the font to the PDF file.
     *
     * @param os OutputStream to write data to.
     */
    protected abstract void writeProgram( @Nonnull MemoryStream os );

    /**
     * Returns the style.
     *
     * @return the style
     */
    public int getStyle()
    {
        return this.style;
    }

    /**
     * Calculates the layout of the given string with this font.
     *
     * @param s the string for which the layout needs to be calculated
     * @param size size
     * @return the layout of the text
     */
    public abstract FontLayout layoutText( @Nonnull String s, int size );

    /**
     * Write a string to the output stream in the appropriate encoding.
     *
     * @param glyphIds glyph ids to write as string
     * @param os OutputStream where to write to
     */
    public abstract void writeGlyphs( String glyphIds, MemoryStream os );

    /**
     * @return if data has been excluded to display this font
     */
    public boolean isMetricsOnly()
    {
        return metricsOnly;
    }

    /**
     * @return if a font subset should be stored in case of an embedded font
     */
    public boolean isSubsetOnly()
    {
        return subsetOnly;
    }

    /**
     * @return whether the font is symbolic; false by default
     */
    public boolean isSymbolic()
    {
        return false;
    }

    /**
     * create a sub font for this font instead of the role substitution
     *
     * @param role role
     * @param fontSize font size
     * @return a new font based on this font with the given role or null if no substitution is possible
     */
    public BaseFont deriveVariant( String role, int fontSize )
    {
        // Null means this font has no variant for the role.
        return null;
    }

    /**
     * @param flags flags.
     */
    public void setFlags( int flags )
    {
        // 1 sets metrics-only, 2 sets subset-only, and 3 sets both through the fall-through. Flags
        // are never cleared, so other values keep earlier settings.
        switch( flags )
        {
            case 1:
                metricsOnly = true;
                break;
            case 3:
                metricsOnly = true;
            case 2:
                subsetOnly = true;
                break;
            default:
                break;
        }
    }

    public String getFontName()
    {
        return name;
    }
}
