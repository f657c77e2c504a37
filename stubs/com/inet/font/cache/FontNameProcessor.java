// Small working replacement for the font library's FontNameProcessor: keys of fonts from a name and a style, with
// style words in the name ("Arial Bold Italic", "Arial,Bold") taken into the style.
package com.inet.font.cache;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Builds font keys.
 */
public class FontNameProcessor {

    private static final String[][] STYLE_WORDS = { { "bolditalic", "3" }, { "boldoblique", "3" }, { "bold", "1" }, { "italic", "2" },
                    { "oblique", "2" }, { "regular", "0" }, { "plain", "0" }, { "normal", "0" }, { "book", "0" } };

    private FontNameProcessor() {
    }

    /**
     * Returns the key of a font as requested: the lower case name, a comma and the style.
     * @param name the font name
     * @param style the style
     * @return the key
     */
    public static String getCompositeName( @Nonnull String name, int style ) {
        return name.toLowerCase( Locale.ROOT ) + ',' + ( style & 3 );
    }

    /**
     * Returns the lower case family name followed by exactly one style digit; style words at the end of the name are
     * removed and added to the style. "Arial Bold" with style 2 gives "arial3".
     * @param name the font name
     * @param style the style
     * @return the composed name
     */
    public static String getComposedName( @Nonnull String name, int style ) {
        String family = name.trim().toLowerCase( Locale.ROOT );
        boolean found = true;
        while( found ) {
            found = false;
            for( String[] word : STYLE_WORDS ) {
                if( family.endsWith( word[0] ) && family.length() > word[0].length() ) {
                    String rest = family.substring( 0, family.length() - word[0].length() );
                    char sep = rest.charAt( rest.length() - 1 );
                    if( sep == ' ' || sep == ',' || sep == '-' ) {
                        family = rest.substring( 0, rest.length() - 1 ).trim();
                        style |= Integer.parseInt( word[1] );
                        found = true;
                        break;
                    }
                }
            }
        }
        return family + ( style & 3 );
    }
}
