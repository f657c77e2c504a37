// Small working replacement for the font library's CharMetricsProvider: per character widths of a font.
package com.inet.font;

/**
 * Provides the widths of single characters of a font.
 */
public interface CharMetricsProvider {

    /**
     * Returns the advance width of a character in 1/1000 em.
     * @param c the character
     * @return the width
     */
    int getCharWidth1000( char c );

    /**
     * Returns whether the font has a glyph for the character.
     * @param c the character
     * @return true if it can be displayed
     */
    boolean canDisplay( char c );
}
