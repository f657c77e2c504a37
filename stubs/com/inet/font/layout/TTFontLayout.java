// Small working replacement for the font library's TTFontLayout: text metrics of an installed TrueType face read
// from its hmtx table; measured characters are registered with the document's instance of the face for embedding.
package com.inet.font.layout;

import java.awt.Font;

import javax.annotation.Nonnull;

import com.inet.font.FontPool;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.TTFont;

/**
 * A font layout of an installed TrueType font.
 */
public class TTFontLayout extends FontLayout {

    private final InstalledFontTT installedFont;

    private final TTFont face;

    /**
     * Creates a layout.
     * @param name the requested font name
     * @param style the requested style
     * @param sizeTwips the size in twips
     * @param installedFont the document's instance of the face
     */
    public TTFontLayout( @Nonnull String name, int style, int sizeTwips, @Nonnull InstalledFontTT installedFont ) {
        super( name, style, sizeTwips );
        this.installedFont = installedFont;
        this.face = installedFont.getTTFont();
    }

    private int scale( int units ) {
        return Math.round( (float)units * getSizeTwips() / face.getUnitsPerEm() );
    }

    /**
     * Returns the width of a character and registers its glyph with the font.
     */
    @Override
    public int charWidth( int c ) {
        return scale( face.getAdvance( installedFont.getCharCID( c ) ) );
    }

    @Override
    public int getAscent() {
        return scale( face.getAscent() );
    }

    @Override
    public int getDescent() {
        return scale( face.getDescent() );
    }

    @Override
    public int getLeading() {
        return scale( face.getLineGap() );
    }

    @Override
    protected float getItalicSlant() {
        int angle = face.getItalicAngle();
        return angle != 0 ? (float)Math.tan( Math.toRadians( -angle ) ) : super.getItalicSlant();
    }

    @Override
    public boolean canDisplay( char c ) {
        return face.canDisplay( c );
    }

    @Override
    public boolean isSymbolCodePage() {
        return face.isSymbol();
    }

    @Override
    public Font getJavaFont() {
        return FontPool.getFont( getName(), getStyle() & 3, getSizePoints() );
    }

    @Override
    public int stringWidthSpecial( String str ) {
        return registerCharactersAndCalculateWidth( str, false );
    }

    /**
     * Registers the glyphs of a string with the font and returns its width.
     * @param str the string
     * @param glyphIds true if the chars of the string are glyph ids instead of characters
     * @return the width in twips
     */
    public int registerCharactersAndCalculateWidth( String str, boolean glyphIds ) {
        if( !glyphIds ) {
            return stringWidth( str );
        }
        int units = 0;
        for( int i = 0; i < str.length(); i++ ) {
            units += face.getAdvance( str.charAt( i ) );
        }
        return scale( units );
    }

    /**
     * Returns whether the font may be embedded.
     * @return true if embeddable
     */
    public boolean isEmbedded() {
        return installedFont.isEmbedded();
    }

    /**
     * Returns the document's instance of the face.
     * @return the installed font
     */
    public InstalledFontTT getInstalledFontTT() {
        return installedFont;
    }

    /**
     * Returns the style that the face has itself; the rest of the requested style must be emulated.
     * @return the style of the face
     */
    public int getNativeStyle() {
        return face.getStyle();
    }
}
