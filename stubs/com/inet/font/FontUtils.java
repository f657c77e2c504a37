// Small working replacement for the font library's FontUtils: byte conversion for the PDF writer, the family type
// of a font name, the mapping of unavailable fonts to logical fonts and the font settings (native fonts, font path).
package com.inet.font;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigurationManager;

/**
 * Static helpers of the font library.
 */
public class FontUtils {

    private static final String[] SERIF_WORDS = { "serif", "times", "roman", "georgia", "garamond", "minion", "cambria", "palatino", "bookman", "century", "book antiqua", "song", "ming" };

    private static final String[] MONO_WORDS = { "mono", "courier", "consol", "typewriter", "fixed", "terminal", "code" };

    private static volatile FontSettings settings = new FontSettings();

    private static Set<String> javaFamilies;

    /**
     * The font settings: whether the fonts of the machine are used as they are and where additional fonts lie.
     */
    public static class FontSettings {

        /**
         * Returns whether fonts are used by their names without mapping to logical fonts.
         * @return true for native fonts; the default is false
         */
        public boolean isUseNativeFonts() {
            return false;
        }

        /**
         * Returns additional folders with font files, separated by ';' or the path separator.
         * @return the font path, null or empty for none
         */
        @Nullable
        public String getFontPath() {
            return null;
        }

        /**
         * Called when the native fonts setting changed; cached layouts depend on it and are dropped.
         * @param configuration the configuration with the new value
         */
        public void useNativeFontsChanged( ConfigurationManager configuration ) {
            com.inet.font.cache.FontCacheLocator.get().getFontCache().clear();
        }

        /**
         * Called when the font path changed; the installed fonts are searched again.
         * @param configuration the configuration with the new value
         */
        public void fontPathChanged( ConfigurationManager configuration ) {
            FontPool.reload();
            com.inet.font.cache.FontCacheLocator.get().getFontCache().clear();
        }
    }

    private FontUtils() {
    }

    /**
     * Returns the ISO-8859-1 bytes of a string, as PDF tokens are written.
     * @param str the string
     * @return the bytes
     */
    public static byte[] getBytes( @Nonnull String str ) {
        return str.getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the current font settings.
     * @return the settings
     */
    public static FontSettings getSettings() {
        return settings;
    }

    /**
     * Sets the font settings.
     * @param fontSettings the new settings
     */
    public static void setSettings( @Nonnull FontSettings fontSettings ) {
        settings = fontSettings;
    }

    /**
     * Returns the family type of a font name: 0 serif, 1 sans serif, 2 monospaced, the index into
     * FontConstants.LOGICAL_FONT_NAMES.
     * @param name the font name
     * @return the type id
     */
    public static int getFontFamilyTypeID( @Nullable String name ) {
        if( name == null ) {
            return 1;
        }
        String lower = name.toLowerCase( Locale.ROOT );
        for( String word : MONO_WORDS ) {
            if( lower.contains( word ) ) {
                return 2;
            }
        }
        if( lower.contains( "sans" ) || lower.contains( "gothic" ) ) {
            return 1;
        }
        for( String word : SERIF_WORDS ) {
            if( lower.contains( word ) ) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Maps a font name that is neither installed nor known to Java to the logical font of its family type. Logical
     * names are returned as the constants of FontConstants.LOGICAL_FONT_NAMES.
     * @param name the font name
     * @return the name itself if the font is available, else the logical font name
     */
    public static String getFontMapping( @Nullable String name ) {
        if( name == null || name.isEmpty() ) {
            return FontConstants.LOGICAL_FONT_NAMES[1];
        }
        String upper = name.toUpperCase( Locale.ROOT ).replace( " ", "" );
        for( String logical : FontConstants.LOGICAL_FONT_NAMES ) {
            if( logical.equals( upper ) ) {
                return logical;
            }
        }
        if( "DIALOG".equals( upper ) || "DIALOGINPUT".equals( upper ) || isAvailable( name ) ) {
            return name;
        }
        return FontConstants.LOGICAL_FONT_NAMES[getFontFamilyTypeID( name )];
    }

    /**
     * Checks whether a font family is installed or known to Java.
     */
    private static boolean isAvailable( String name ) {
        if( FontPool.findFace( name, 0 ) != null ) {
            return true;
        }
        Set<String> families;
        synchronized( FontUtils.class ) {
            if( javaFamilies == null ) {
                javaFamilies = new HashSet<>();
                for( String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames( Locale.ROOT ) ) {
                    javaFamilies.add( family.toLowerCase( Locale.ROOT ) );
                }
                javaFamilies.addAll( Arrays.asList( "symbol", "zapfdingbats" ) );
            }
            families = javaFamilies;
        }
        return families.contains( name.toLowerCase( Locale.ROOT ) );
    }
}
