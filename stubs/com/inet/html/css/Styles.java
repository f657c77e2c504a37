// Small working replacement for the HTML engine's Styles: a named Swing style sheet whose fonts come from the font
// pool, so that fonts of the configured font path are found too.
package com.inet.html.css;

import java.awt.Font;
import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nullable;

import javax.swing.text.html.StyleSheet;

import com.inet.font.FontPool;

/**
 * A named set of CSS rules.
 */
public class Styles extends StyleSheet {

    private static final long serialVersionUID = 1L;

    private final String name;

    private String medium;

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

    /**
     * Sets the medium whose @media rules apply to the CSS added later; the rules of other media are dropped.
     * @param medium the medium, e.g. "print" or "screen"; null keeps all @media rules out
     */
    public void setMedium( @Nullable String medium ) {
        this.medium = medium;
    }

    /**
     * Adds CSS rules; the content of @media blocks is kept for the medium of this style sheet.
     */
    @Override
    public void addRule( String rule ) {
        if( rule != null && rule.indexOf( '@' ) >= 0 ) {
            try {
                rule = selectRules( rule, medium, true );
            } catch( IOException e ) {
                com.inet.html.utils.Logger.warning( "Invalid CSS: " + e.getMessage() );
            }
        }
        super.addRule( rule );
    }

    /**
     * Keeps the content of the @media blocks for a medium, drops the other @media blocks and, unless imports are
     * kept, the @import rules.
     * @param text the CSS
     * @param medium the medium or null to drop all @media blocks
     * @param imports true to keep @import rules
     * @return the CSS without @media blocks
     * @throws IOException if the braces are not balanced
     */
    public static String selectRules( String text, @Nullable String medium, boolean imports ) throws IOException {
        StringBuilder out = new StringBuilder( text.length() );
        int i = 0;
        while( i < text.length() ) {
            int at = text.indexOf( '@', i );
            if( at < 0 ) {
                out.append( text, i, text.length() );
                break;
            }
            out.append( text, i, at );
            String rest = text.substring( at ).toLowerCase( Locale.ROOT );
            if( rest.startsWith( "@media" ) ) {
                int open = text.indexOf( '{', at );
                if( open < 0 ) {
                    throw new IOException( "@media without a block" );
                }
                int close = matchingBrace( text, open );
                String media = text.substring( at + 6, open ).toLowerCase( Locale.ROOT );
                if( media.contains( "all" ) || ( medium != null && media.contains( medium.toLowerCase( Locale.ROOT ) ) ) ) {
                    out.append( selectRules( text.substring( open + 1, close ), medium, imports ) );
                }
                i = close + 1;
            } else if( rest.startsWith( "@import" ) && !imports ) {
                int end = text.indexOf( ';', at );
                i = end < 0 ? text.length() : end + 1;
            } else {
                out.append( '@' );
                i = at + 1;
            }
        }
        return out.toString();
    }

    private static int matchingBrace( String text, int open ) throws IOException {
        int depth = 0;
        for( int i = open; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '{' ) {
                depth++;
            } else if( c == '}' && --depth == 0 ) {
                return i;
            }
        }
        throw new IOException( "Unbalanced braces in CSS" );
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
