// Small working replacement for the HTML engine's Styles: a named Swing style sheet whose fonts come from the font
// pool, so that fonts of the configured font path are found too.
package com.inet.html.css;

import java.awt.Font;

import javax.swing.text.html.StyleSheet;

import com.inet.font.FontPool;

/**
 * A named set of CSS rules.
 */
public class Styles extends StyleSheet {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Creates an empty style sheet that measures lengths in CSS units (96 pixels per inch).
     * @param name the name of the style sheet
     */
    public Styles( String name ) {
        this.name = name;
        addRule( "W3C_LENGTH_UNITS_ENABLE" );
    }

    /**
     * Returns the name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public Font getFont( String family, int style, int size ) {
        return FontPool.getFont( family, style, size );
    }

    @Override
    public String toString() {
        return "Styles[" + name + ']';
    }
}
