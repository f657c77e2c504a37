// Small working replacement for the HTML engine's CssParser: adds the rules of a CSS text to a style sheet, with the
// @media blocks for the target medium and optionally the @import rules.
package com.inet.html.parser;

import java.io.IOException;
import java.net.URL;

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
        styles.addRule( Styles.selectRules( css, print ? "print" : "screen", imports ) );
    }
}
