// Small working replacement for the font library's FontMetricsFromLayout: java.awt.FontMetrics in pixels (15 twips)
// taken from a font layout, so that Swing text views measure as the report renderer does.
package com.inet.font.layout;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Font metrics of a font layout.
 */
public class FontMetricsFromLayout extends FontMetrics {

    private static final long serialVersionUID = 1L;

    private final transient FontLayout layout;

    /**
     * Creates the metrics.
     * @param layout the layout, in twips
     * @param font the font the metrics are for
     */
    public FontMetricsFromLayout( @Nonnull FontLayout layout, Font font ) {
        super( font );
        this.layout = layout;
    }

    private static int px( int twips ) {
        return Math.round( twips / 15f );
    }

    @Override
    public int getAscent() {
        return px( layout.getAscent() );
    }

    @Override
    public int getDescent() {
        return px( layout.getDescent() );
    }

    @Override
    public int getLeading() {
        return px( layout.getLeading() );
    }

    @Override
    public int charWidth( int codePoint ) {
        return px( layout.charWidth( codePoint ) );
    }

    @Override
    public int charWidth( char ch ) {
        return px( layout.charWidth( ch ) );
    }

    @Override
    public int stringWidth( String str ) {
        return px( layout.stringWidth( str ) );
    }

    @Override
    public int charsWidth( char[] data, int off, int len ) {
        return px( layout.stringWidth( new String( data, off, len ) ) );
    }
}
