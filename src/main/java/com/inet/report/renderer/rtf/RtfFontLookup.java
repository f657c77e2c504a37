package com.inet.report.renderer.rtf;

import java.util.Locale;

/**
 * Finds the character set of a font from its name, for the font table of an RTF document. The
 * result is the index into the font table's charset tags: 0 ANSI, 1 Eastern European, 2 Cyrillic,
 * 3 Greek, 4 Turkish, 5 Hebrew, 6 Arabic, 7 Baltic, 8 Shift-JIS, 9 GB2312, 10 Big5.
 */
class RtfFontLookup {

    /** Font names of the East Asian fonts with their charset index. */
    private static final String[][] EAST_ASIAN_FONTS = {
        { "ms mincho", "8" }, { "ms pmincho", "8" }, { "ms gothic", "8" }, { "ms pgothic", "8" }, { "ms ui gothic", "8" },
        { "meiryo", "8" }, { "yu gothic", "8" }, { "yu mincho", "8" },
        { "simsun", "9" }, { "nsimsun", "9" }, { "simhei", "9" }, { "microsoft yahei", "9" }, { "kaiti", "9" }, { "fangsong", "9" },
        { "mingliu", "10" }, { "pmingliu", "10" }, { "microsoft jhenghei", "10" }, { "dfkai-sb", "10" } };

    /** Name suffixes of the regional variants of the Windows core fonts with their charset index. */
    private static final String[][] SUFFIXES = {
        { " ce", "1" }, { " cyr", "2" }, { " greek", "3" }, { " tur", "4" }, { " (hebrew)", "5" }, { " (arabic)", "6" },
        { " baltic", "7" } };

    /**
     * No instances.
     */
    private RtfFontLookup() {
    }

    /**
     * The charset of a font.
     *
     * @param faceName the name of the font
     * @return the index into the charset tags, -1 if the name tells no charset
     */
    static int getCharsetIndex( String faceName ) {
        if( faceName == null ) {
            return -1;
        }
        // Trimmed and lowercased with Locale.ROOT, so a default locale such as Turkish can't
        // change how the letter i matches.
        String name = faceName.trim().toLowerCase( Locale.ROOT );
        // Exact East Asian names are tried before the suffixes; the first match wins.
        for( String[] font : EAST_ASIAN_FONTS ) {
            if( name.equals( font[0] ) ) {
                return Integer.parseInt( font[1] );
            }
        }
        for( String[] suffix : SUFFIXES ) {
            // The leading space or parenthesis keeps the match on a separate word, e.g. "Arial CE"
            // gives 1 and "Times New Roman Cyr" gives 2.
            if( name.endsWith( suffix[0] ) ) {
                return Integer.parseInt( suffix[1] );
            }
        }
        // Names without a known charset give -1, and a null name does too.
        return -1;
    }
}
