package com.inet.report.layout;

import com.inet.font.layout.FontLayout;

import javax.annotation.Nonnull;

/**
 * A font layout for text with a glyph orientation: the glyphs of a rotated text need the height of the font as
 * width. The metrics of the height are taken from the wrapped layout.
 */
public class FontLayoutWrapper extends FontLayout {

    /** the glyph orientation, 1 right, 2 left and 3 down */
    private final int mode;

    /** the layout of the font */
    private final FontLayout base;

    /**
     * Creates the wrapper.
     * @param base the layout of the font
     * @param mode the glyph orientation, 1 right, 2 left and 3 down
     */
    public FontLayoutWrapper( @Nonnull FontLayout base, int mode ) {
        // Name, style and size come from the base layout, so the wrapper reports the same font.
        super( base.getName(), base.getStyle(), base.getSizeTwips() );
        this.base = base;
        this.mode = mode;
    }

    /**
     * Returns the wrapped layout.
     * @return the layout of the font
     */
    public FontLayout getBaseLayout() {
        return base;
    }

    /**
     * Returns the glyph orientation.
     * @return 1 right, 2 left or 3 down
     */
    public int getMode() {
        return mode;
    }

    @Override
    public int charWidth( int c ) {
        // Orientations 1 and 2 turn the glyph sideways, so every character takes ascent plus
        // descent whatever c is, for example 160 + 40 = 200. Mode 3 and any other value keep the
        // normal width.
        if( mode == 1 || mode == 2 ) {
            // the glyph is turned, it needs the height of the font
            return base.getAscent() + base.getDescent();
        }
        return base.charWidth( c );
    }

    @Override
    public int getAscent() {
        return base.getAscent();
    }

    @Override
    public int getDescent() {
        return base.getDescent();
    }

    @Override
    public int getLeading() {
        return base.getLeading();
    }
}
