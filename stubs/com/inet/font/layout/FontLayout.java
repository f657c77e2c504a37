// Small working replacement for the font library's FontLayout: the measuring of text with one font in one style
// and size; all lengths are in twips (1/1440 inch, so 20 twips are one point and 15 twips one pixel at 96 dpi).
package com.inet.font.layout;

import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.font.FontPool;

/**
 * Measures text of a font. Subclasses give the metrics of single characters.
 */
public abstract class FontLayout {

    private final String name;

    private final int style;

    private final int sizeTwips;

    private int extraLeading;

    /**
     * Characters that this layout takes from another font, with the layout of that font.
     */
    protected final HashMap<Character, FontLayout> charToFontLayout = new HashMap<>();

    /**
     * Creates a layout.
     * @param name the font name
     * @param style the style, java.awt.Font.BOLD and ITALIC with 4 underline and 8 strikethrough
     * @param sizeTwips the font size in twips
     */
    protected FontLayout( @Nonnull String name, int style, int sizeTwips ) {
        this.name = name;
        this.style = style;
        this.sizeTwips = sizeTwips;
    }

    /**
     * Returns the advance width of a character.
     * @param c the character
     * @return the width in twips
     */
    public abstract int charWidth( int c );

    /**
     * Returns the ascent.
     * @return the ascent in twips
     */
    public abstract int getAscent();

    /**
     * Returns the descent.
     * @return the descent in twips
     */
    public abstract int getDescent();

    /**
     * Returns the leading between two lines.
     * @return the leading in twips
     */
    public abstract int getLeading();

    /**
     * Returns the width of a string.
     * @param str the string
     * @return the width in twips
     */
    public int stringWidth( String str ) {
        int width = 0;
        for( int i = 0; i < str.length(); ) {
            int cp = str.codePointAt( i );
            width += charWidth( cp );
            i += Character.charCount( cp );
        }
        return width;
    }

    /**
     * Returns the width of a string as written into the document; layouts that embed fonts register the characters
     * with the font first.
     * @param str the string
     * @return the width in twips
     */
    public int stringWidthSpecial( String str ) {
        return stringWidth( str );
    }

    /**
     * Returns whether the font has a glyph for the character.
     * @param c the character
     * @return true if it can be displayed
     */
    public boolean canDisplay( char c ) {
        return getJavaFont().canDisplay( c );
    }

    /**
     * Returns the font name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the style.
     * @return the style
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the size.
     * @return the size in twips
     */
    public int getSizeTwips() {
        return sizeTwips;
    }

    /**
     * Returns the size rounded to points.
     * @return the size in points
     */
    public int getSizePoints() {
        return Math.round( sizeTwips / 20f );
    }

    /**
     * Returns how far the top of an italic glyph leans out over its advance width; right aligned text keeps this
     * room at the line end.
     * @return the indent in twips, 0 for upright fonts
     */
    public int getItalicIndent() {
        if( ( style & Font.ITALIC ) == 0 ) {
            return 0;
        }
        return Math.round( getAscent() * getItalicSlant() );
    }

    /**
     * Returns the horizontal lean of italic glyphs per unit of height.
     * @return the slant; the synthetic oblique of Java leans by about 0.21
     */
    protected float getItalicSlant() {
        return 0.21f;
    }

    /**
     * Returns the additional leading that a writer adds between lines.
     * @return the extra leading in twips
     */
    public int getExtraLeading() {
        return extraLeading;
    }

    /**
     * Sets the additional leading that a writer adds between lines.
     * @param extraLeading the extra leading in twips
     */
    public void setExtraLeading( int extraLeading ) {
        this.extraLeading = extraLeading;
    }

    /**
     * Returns the Java font of this layout.
     * @return the font
     */
    public Font getJavaFont() {
        return FontPool.getFont( name, style & 3, getSizePoints() );
    }

    /**
     * Returns whether the font is a symbol font whose glyphs lie in the private range 0xF020 to 0xF0FF instead of at
     * their Latin character codes.
     * @return true for symbol code page fonts
     */
    public boolean isSymbolCodePage() {
        Font font = getJavaFont();
        return !font.canDisplay( 'a' ) && font.canDisplay( '\uF061' );
    }

    /**
     * Returns the characters this layout takes from other fonts.
     * @return the characters with the layouts of their fonts
     */
    public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
        return charToFontLayout;
    }

    /**
     * Returns the layout that this layout wraps, or this layout itself.
     * @return the wrapped layout
     */
    public FontLayout unwrap() {
        return this;
    }

    /**
     * Checks whether this layout has the given name, style and size.
     * @param name the font name, compared ignoring case
     * @param style the style
     * @param size the size in twips
     * @return true if all match
     */
    public boolean equals( String name, int style, int size ) {
        return this.name.equalsIgnoreCase( name ) && this.style == style && this.sizeTwips == size;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        FontLayout other = (FontLayout)obj;
        return name.equals( other.name ) && style == other.style && sizeTwips == other.sizeTwips;
    }

    @Override
    public int hashCode() {
        return ( name.toLowerCase( Locale.ROOT ).hashCode() * 31 + style ) * 31 + sizeTwips;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + name + ',' + style + ',' + sizeTwips + ']';
    }
}
