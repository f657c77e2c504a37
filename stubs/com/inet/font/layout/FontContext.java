// Small working replacement for the font library's FontContext: a font layout with the text color and the style
// flags (bold 1, italic 2, underline 4, strikethrough 8) a text run is drawn with.
package com.inet.font.layout;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The font settings of a text run.
 */
public class FontContext {

    private final FontLayout fontLayout;

    private final int color;

    private final int ccStyle;

    /**
     * Creates a font context.
     * @param fontLayout the font layout
     * @param color the text color as RGB
     * @param ccStyle the style flags: 1 bold, 2 italic, 4 underline, 8 strikethrough
     */
    public FontContext( @Nonnull FontLayout fontLayout, int color, int ccStyle ) {
        this.fontLayout = fontLayout;
        this.color = color;
        this.ccStyle = ccStyle;
    }

    /**
     * Returns the font layout.
     * @return the layout
     */
    public FontLayout getFontLayout() {
        return fontLayout;
    }

    /**
     * Returns the text color.
     * @return the color as RGB
     */
    public int getColor() {
        return color;
    }

    /**
     * Returns the style flags.
     * @return 1 bold, 2 italic, 4 underline, 8 strikethrough
     */
    public int getCcStyle() {
        return ccStyle;
    }

    /**
     * @return true if bold
     */
    public boolean isBold() {
        return ( ccStyle & 1 ) != 0;
    }

    /**
     * @return true if italic
     */
    public boolean isItalic() {
        return ( ccStyle & 2 ) != 0;
    }

    /**
     * @return true if underlined
     */
    public boolean isUnderline() {
        return ( ccStyle & 4 ) != 0;
    }

    /**
     * @return true if struck through
     */
    public boolean isStrikethrough() {
        return ( ccStyle & 8 ) != 0;
    }

    /**
     * Checks whether this context has the given settings. A font context holds no alignment, so the alignment
     * does not take part in the comparison.
     * @param layout the font layout
     * @param color the color
     * @param alignment the paragraph alignment of the caller
     * @param ccStyle the style flags
     * @return true if layout, color and style match
     */
    public boolean equals( FontLayout layout, int color, int alignment, int ccStyle ) {
        return fontLayout.equals( layout ) && this.color == color && this.ccStyle == ccStyle;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof FontContext ) ) {
            return false;
        }
        FontContext other = (FontContext)obj;
        return color == other.color && ccStyle == other.ccStyle && fontLayout.equals( other.fontLayout );
    }

    @Override
    public int hashCode() {
        return Objects.hash( fontLayout, color, ccStyle );
    }

    @Override
    public String toString() {
        return "FontContext[" + fontLayout + ",color=" + Integer.toHexString( color ) + ",style=" + ccStyle + ']';
    }
}
