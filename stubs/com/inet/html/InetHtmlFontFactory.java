// Small working replacement for the HTML engine's InetHtmlFontFactory: the fonts that the HTML views set their text
// in.
package com.inet.html;

import java.awt.Font;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.FontFamily;
import com.inet.font.FontPool;

/**
 * Creates the fonts of HTML text.
 */
public interface InetHtmlFontFactory {

    /**
     * Returns a font.
     * @param name the family name
     * @param style the style
     * @param size the size in pixels
     * @param text the text that is set in the font if the factory requires it, else null
     * @return the font
     */
    Font getFont( String name, int style, float size, @Nullable String text );

    /**
     * Returns whether getFont wants the text that is set in the font.
     * @return true if the text is passed to getFont
     */
    default boolean requiresText() {
        return false;
    }

    /**
     * Searches a font that can display all characters of a text, for text the font of its style can not display.
     * @param text the text
     * @param style the style
     * @param size the size in pixels
     * @return a font of an installed family that has all characters, else the logical dialog font
     */
    default Font searchFontFor( @Nonnull String text, int style, float size ) {
        for( FontFamily family : FontPool.getFontInstalled() ) {
            boolean all = true;
            for( int i = 0; i < text.length() && all; i++ ) {
                all = family.getTTFont().canDisplay( text.charAt( i ) ) || Character.isWhitespace( text.charAt( i ) );
            }
            if( all ) {
                return getFont( family.getName(), style, size, requiresText() ? text : null );
            }
        }
        return getFont( Font.DIALOG.toLowerCase( Locale.ROOT ), style, size, requiresText() ? text : null );
    }
}
