// Small working replacement for the HTML engine's CssParser: adds the rules of a CSS text to a style sheet, with the
// @media blocks for the target medium and optionally the @import rules.
package com.inet.html.parser;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.html.css.Styles;

/**
 * Parses CSS into a style sheet.
 */
public class CssParser {

    private final String css;

    private final Styles styles;

    private final URL base;

    private final boolean print;

    private final boolean imports;

    /**
     * Creates a parser.
     * @param css the CSS text
     * @param styles the style sheet that receives the rules
     * @param base the URL relative URLs are resolved against, or null
     * @param print true for the print medium, false for the screen
     * @param imports true to load the style sheets of @import rules, false to drop these rules
     */
    public CssParser( @Nonnull String css, @Nonnull Styles styles, @Nullable URL base, boolean print, boolean imports ) {
        this.css = css;
        this.styles = styles;
        this.base = base;
        this.print = print;
        this.imports = imports;
    }

    /**
     * Parses the CSS and adds its rules.
     * @throws IOException if the CSS has unbalanced braces
     */
    public void parse() throws IOException {
        if( base != null && styles.getBase() == null ) {
            styles.setBase( base );
        }
        styles.addRule( selectRules( css ) );
    }

    /**
     * Keeps the content of the @media blocks for the target medium, drops the other @media blocks and, unless
     * imports are followed, the @import rules.
     */
    private String selectRules( String text ) throws IOException {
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
                if( media.contains( "all" ) || media.contains( print ? "print" : "screen" ) ) {
                    out.append( selectRules( text.substring( open + 1, close ) ) );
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
}
