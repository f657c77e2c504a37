package com.inet.report.renderer.pdf.font;

import com.inet.font.FontUtils;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classifies fonts and texts for the PDF font manager. The font key of a text and a font name decides which PDF
 * font writes it:
 * <ul>
 * <li>{@link #KEY_WIN_ANSI}: text that WinAnsiEncoding holds, written with a standard Type 1 font,</li>
 * <li>{@link #KEY_SYMBOL}: the font "Symbol", written with SymbolEncoding,</li>
 * <li>{@link #KEY_GREEK_MATH}: Greek and mathematical text, written with the Symbol font,</li>
 * <li>{@link #KEY_SYMBOL_FONT}: text of a symbol font like Wingdings, written with the Symbol font,</li>
 * <li>{@link #KEY_CJK}: Chinese, Japanese and Korean text, written with a composite font,</li>
 * <li>{@link #KEY_OTHER}: any other text, written with a TrueType font of Java.</li>
 * </ul>
 */
public class PdfFontUtils
{
    /** Key of text that WinAnsiEncoding holds. */
    public static final long KEY_WIN_ANSI   = 0;

    /** Key of the font named "Symbol". */
    public static final long KEY_SYMBOL     = 1;

    /** Key of Greek and mathematical text. */
    public static final long KEY_GREEK_MATH = 2;

    /** Key of text in a symbol font. */
    public static final long KEY_SYMBOL_FONT = 4;

    /** Key of Chinese, Japanese and Korean text. */
    public static final long KEY_CJK        = 5;

    /** Key of any other text. */
    public static final long KEY_OTHER      = 7;

    /** Index of the symbol family in the family tables. */
    private static final int SYMBOL_FAMILY = 3;

    /**
     * Rows are families 0 serif, 1 sans serif and 2 monospaced. Columns are style & 3: plain,
     * bold, italic, bold italic.
     */
    private static final String[][] STANDARD_NAMES = { { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" },
                    { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" },
                    { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" } };

    /**
     * Lower case family names. They are compared with exact equality after lowering, so "Arial
     * Bold" does not match.
     */
    private static final String[] STANDARD_FAMILIES = { "times", "times-roman", "times new roman", "helvetica", "arial", "courier",
                    "courier new", "symbol", "zapfdingbats" };

    private static final String[] SYMBOL_FONTS = { "symbol", "wingdings", "wingdings 2", "wingdings 3", "webdings", "zapfdingbats", "marlett",
                    "mt extra" };

    /**
     * WinAnsiEncoding is matched with the windows-1252 charset.
     */
    private static final Charset WIN_ANSI = Charset.forName( "windows-1252" );

    /**
     * No instances.
     */
    private PdfFontUtils()
    {
    }

    /**
     * Computes the font key of a text for a font.
     *
     * @param text the text to write
     * @param name the font name
     * @return one of the KEY constants
     */
    public static long hashFontKey( @Nullable String text, @Nullable String name )
    {
        // The font name is checked before the text, so a symbol font gets its key whatever the
        // text holds.
        if( name != null )
        {
            String lower = name.toLowerCase( Locale.ROOT );
            // "symbol" also appears in SYMBOL_FONTS, so this test must come first or Symbol would
            // get KEY_SYMBOL_FONT.
            if( "symbol".equals( lower ) )
            {
                return KEY_SYMBOL;
            }
            if( isSymbolFont( name ) )
            {
                return KEY_SYMBOL_FONT;
            }
        }
        // Null or empty text is treated as WinAnsi text.
        if( text == null || text.isEmpty() )
        {
            return KEY_WIN_ANSI;
        }
        // The replacements are applied first, so text such as a non-breaking hyphen (U+2011) still
        // counts as WinAnsi.
        String converted = convertText( text );
        // A CharsetEncoder is not safe for concurrent use, so each call creates its own.
        CharsetEncoder encoder = WIN_ANSI.newEncoder();
        if( encoder.canEncode( converted ) )
        {
            return KEY_WIN_ANSI;
        }
        boolean greekMath = true;
        // The loop steps by code point, so a surrogate pair is classified as one character.
        for( int i = 0; i < converted.length(); )
        {
            int cp = converted.codePointAt( i );
            i += Character.charCount( cp );
            Character.UnicodeScript script = Character.UnicodeScript.of( cp );
            // The first Han, Kana or Hangul character decides the key, whatever the other
            // characters are.
            if( script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL )
            {
                return KEY_CJK;
            }
            // Digits, spaces and punctuation are neutral, but any letter that is not Greek makes
            // the text KEY_OTHER. "α+β=γ" gives KEY_GREEK_MATH, while "α a" gives KEY_OTHER.
            boolean latin = !Character.isLetter( cp ) && ( cp < 0x80 || encoder.canEncode( (char)cp ) );
            boolean greek = script == Character.UnicodeScript.GREEK;
            // U+2190 to U+22FF are the Arrows and Mathematical Operators blocks.
            boolean math = Character.getType( cp ) == Character.MATH_SYMBOL || ( cp >= 0x2190 && cp <= 0x22FF );
            if( !latin && !greek && !math )
            {
                greekMath = false;
            }
        }
        return greekMath ? KEY_GREEK_MATH : KEY_OTHER;
    }

    /**
     * Returns the PDF font type for a font key: 1 Type 1, 5 composite, 7 TrueType.
     *
     * @param fontKey the font key
     * @return the font type
     */
    public static int getFontType( long fontKey )
    {
        if( fontKey == KEY_CJK )
        {
            return 5;
        }
        if( fontKey == KEY_OTHER )
        {
            return 7;
        }
        // KEY_WIN_ANSI, the symbol keys and any unknown key all use Type 1.
        return 1;
    }

    /**
     * Returns the family of a font: 0 serif, 1 sans serif, 2 monospaced, 3 symbol.
     *
     * @param name the font name
     * @param fontKey the font key
     * @return the family index
     */
    public static int getFamilyIndex( @Nullable String name, long fontKey )
    {
        // Any symbol key or symbol font name maps to the symbol family before the name lookup is
        // asked.
        if( fontKey == KEY_SYMBOL || fontKey == KEY_GREEK_MATH || fontKey == KEY_SYMBOL_FONT || ( name != null && isSymbolFont( name ) ) )
        {
            return SYMBOL_FAMILY;
        }
        // getFontFileName uses this value as a row index into a three-row table, so any non-symbol
        // result outside 0 to 2 fails there.
        return FontUtils.getFontFamilyTypeID( name );
    }

    /**
     * Returns the family of a standard font, like {@link #getFamilyIndex(String, long)}.
     *
     * @param name the font name
     * @param fontKey the font key
     * @return the family index
     */
    public static int getStandardFamilyIndex( @Nullable String name, long fontKey )
    {
        return getFamilyIndex( name, fontKey );
    }

    /**
     * Returns the name of the standard Type 1 font that writes a font.
     *
     * @param name the font name
     * @param style the style of {@link java.awt.Font}, bit 0 bold, bit 1 italic
     * @param fontKey the font key
     * @return the PostScript name of the standard font
     */
    public static @Nonnull String getFontFileName( @Nullable String name, int style, long fontKey )
    {
        // ZapfDingbats is also in SYMBOL_FONTS, so it must be caught before the family check,
        // which would map it to Symbol.
        if( name != null && "zapfdingbats".equals( name.toLowerCase( Locale.ROOT ) ) )
        {
            return "ZapfDingbats";
        }
        int family = getFamilyIndex( name, fontKey );
        if( family == SYMBOL_FAMILY )
        {
            return "Symbol";
        }
        // Family 1 with style 3 gives Helvetica-BoldOblique.
        return STANDARD_NAMES[family][style & 3];
    }

    /**
     * Checks whether a font is one of the fonts that every PDF viewer has.
     *
     * @param name the font name
     * @return true for Times, Helvetica, Courier, Symbol, ZapfDingbats and their usual names
     */
    public static boolean isStandardFontName( @Nullable String name )
    {
        if( name == null )
        {
            return false;
        }
        String lower = name.toLowerCase( Locale.ROOT );
        for( String family : STANDARD_FAMILIES )
        {
            if( lower.equals( family ) )
            {
                return true;
            }
        }
        // Also accepts the PostScript names themselves, such as "Helvetica-Bold", ignoring case.
        for( String[] styles : STANDARD_NAMES )
        {
            for( String standard : styles )
            {
                if( standard.equalsIgnoreCase( name ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a TrueType font is written with the standard WinAnsiEncoding widths.
     *
     * @param name the font name
     * @return true for the standard fonts
     */
    public static boolean isStandardFont( @Nullable String name )
    {
        // Symbol and ZapfDingbats are in both lists, so they are standard names but not standard
        // fonts.
        return isStandardFontName( name ) && !isSymbolFont( name );
    }

    /**
     * Checks whether a font has symbols instead of letters.
     *
     * @param name the font name
     * @return true for Symbol, Wingdings, Webdings, ZapfDingbats and similar
     */
    public static boolean isSymbolFont( @Nullable String name )
    {
        if( name == null )
        {
            return false;
        }
        String lower = name.toLowerCase( Locale.ROOT );
        for( String symbol : SYMBOL_FONTS )
        {
            if( lower.equals( symbol ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the characters that WinAnsiEncoding does not hold by equivalent ones that it holds, like special spaces
     * and hyphens and compatibility forms.
     *
     * @param text the text
     * @return the converted text
     */
    public static @Nonnull String convertText( @Nonnull String text )
    {
        CharsetEncoder encoder = WIN_ANSI.newEncoder();
        // The builder is created only at the first character that cannot be encoded. Text that
        // needs no change is returned as the same instance.
        StringBuilder builder = null;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( encoder.canEncode( c ) )
            {
                if( builder != null )
                {
                    builder.append( c );
                }
                continue;
            }
            if( builder == null )
            {
                builder = new StringBuilder( text.length() );
                // Copies the unchanged prefix before the first replacement.
                builder.append( text, 0, i );
            }
            // Each half of a surrogate pair comes here on its own and is kept unchanged, because
            // neither half normalizes to something encodable.
            builder.append( replacement( c, encoder ) );
        }
        return builder != null ? builder.toString() : text;
    }

    /**
     * Returns the replacement of a character that WinAnsiEncoding does not hold.
     */
    private static String replacement( char c, CharsetEncoder encoder )
    {
        switch( c )
        {
            // Hyphens, the non-breaking hyphen, the figure dash and the minus sign become an ASCII
            // hyphen.
            case '\u2010':
            case '\u2011':
            case '\u2012':
            case '\u2212':
                return "-";
            case '\u2015':
                // The horizontal bar becomes an em dash, which windows-1252 holds.
                return "\u2014";
            case '\u2032':
                return "'";
            case '\u2033':
                return "\"";
            default:
        }
        // Any Unicode space separator, such as the em space U+2003, becomes a plain space.
        if( Character.isSpaceChar( c ) )
        {
            return " ";
        }
        // Compatibility decomposition turns U+0101 into "a" plus a combining macron, and the
        // ligature U+FB01 into "fi".
        String normalized = Normalizer.normalize( String.valueOf( c ), Normalizer.Form.NFKD );
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < normalized.length(); i++ )
        {
            char n = normalized.charAt( i );
            // combining marks of a decomposed letter are dropped, the base letter is kept
            if( Character.getType( n ) != Character.NON_SPACING_MARK && encoder.canEncode( n ) )
            {
                result.append( n );
            }
        }
        // If nothing encodable remains, the character is kept, so hashFontKey goes on to test it
        // by script.
        return result.length() > 0 ? result.toString() : String.valueOf( c );
    }
}
