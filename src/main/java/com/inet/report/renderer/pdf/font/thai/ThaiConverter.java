package com.inet.report.renderer.pdf.font.thai;

import com.inet.font.truetype.SubFontTT;

import javax.annotation.Nonnull;

/**
 * Places the Thai marks for fonts without glyph positioning. PDF shows the glyphs of a text one after the other, so
 * tone marks and vowels above and below a consonant must be replaced by the shifted forms that Thai fonts hold in
 * the private use area (U+F700 to U+F71A, the layout of the Windows Thai fonts).
 */
public class ThaiConverter
{
    /**
     * The index of the layout of the shifted forms in the private use area.
     */
    private static final byte WINDOWS_PUA = 0;

    /**
     * The low tone mark MAI EK shifted down, the first glyph that a font with shifted forms holds.
     */
    private static final int PROBE = 0xF70A;

    /**
     * No instances.
     */
    private ThaiConverter()
    {
    }

    /**
     * Returns the layout of the shifted forms of a font.
     *
     * @param subFont the font
     * @return the index of the layout, or -1 if the font has no shifted forms
     */
    public static byte getScriptIndex( @Nonnull SubFontTT subFont )
    {
        // Glyph 0 is the missing glyph. Without KO KAI (U+0E01) the font has no Thai.
        if( subFont.getTTFont().getGlyph( 0x0E01 ) == 0 )
        {
            return -1; // no Thai font
        }
        return subFont.getTTFont().getGlyph( PROBE ) != 0 ? WINDOWS_PUA : -1;
    }

    /**
     * Replaces the marks of a Thai text by their shifted forms.
     *
     * @param text the text
     * @param scriptIndex the layout from {@link #getScriptIndex(SubFontTT)}
     * @return the converted text
     */
    public static @Nonnull String convert( @Nonnull String text, byte scriptIndex )
    {
        // Any other layout, including -1, leaves the text unchanged.
        if( scriptIndex != WINDOWS_PUA )
        {
            return text;
        }
        char[] chars = text.toCharArray();
        // Marks before the first consonant stay unchanged.
        int base = -1; // index of the last consonant
        boolean upperVowel = false; // an upper vowel follows the consonant
        for( int i = 0; i < chars.length; i++ )
        {
            char c = chars[i];
            if( isConsonant( c ) )
            {
                base = i;
                // Each consonant starts a new cluster, so an upper vowel seen earlier no longer
                // counts.
                upperVowel = false;
                continue;
            }
            if( base < 0 )
            {
                continue;
            }
            // Reads the original text, not chars, so a consonant already replaced below still
            // tests as itself.
            char consonant = text.charAt( base );
            // PO PLA, FO FA, FO FAN and LO CHULA have tall ascenders, so marks above them are
            // shifted left.
            boolean tall = consonant == '\u0E1B' || consonant == '\u0E1D' || consonant == '\u0E1F' || consonant == '\u0E2C';
            if( isUpperVowel( c ) )
            {
                upperVowel = true;
                if( tall )
                {
                    chars[i] = shiftUpperVowelLeft( c );
                }
            }
            else if( c >= '\u0E48' && c <= '\u0E4C' )
            {
                int mark = c - 0x0E48;
                // SARA AM after a tone mark counts like an upper vowel, so the mark stays above.
                if( upperVowel || ( i + 1 < chars.length && chars[i + 1] == '\u0E33' ) )
                {
                    if( tall )
                    {
                        // Marks U+0E48 to U+0E4C map to U+F713 to U+F717. Over a normal consonant
                        // they are left as they are.
                        chars[i] = (char)( 0xF713 + mark ); // above the vowel, shifted left
                    }
                }
                else
                {
                    // MAI EK (U+0E48) becomes U+F70A over a normal consonant and U+F705 over a
                    // tall one.
                    chars[i] = (char)( ( tall ? 0xF705 : 0xF70A ) + mark ); // down to the vowel position
                }
            }
            else if( c >= '\u0E38' && c <= '\u0E3A' )
            {
                if( consonant == '\u0E0E' || consonant == '\u0E0F' )
                {
                    // Below DO CHADA and TO PATAK, U+0E38 to U+0E3A become U+F718 to U+F71A.
                    chars[i] = (char)( 0xF718 + ( c - 0x0E38 ) ); // below the descender
                }
                else if( consonant == '\u0E0D' )
                {
                    // This replaces the consonant, not the vowel. Later marks of the cluster still
                    // see the original through text.charAt.
                    chars[base] = '\uF70F'; // YO YING without its lower part
                }
                else if( consonant == '\u0E10' )
                {
                    chars[base] = '\uF700'; // THO THAN without its lower part
                }
            }
        }
        return new String( chars );
    }

    private static boolean isConsonant( char c )
    {
        return c >= '\u0E01' && c <= '\u0E2E';
    }

    private static boolean isUpperVowel( char c )
    {
        return c == '\u0E31' || ( c >= '\u0E34' && c <= '\u0E37' ) || c == '\u0E47' || c == '\u0E4D';
    }

    private static char shiftUpperVowelLeft( char c )
    {
        switch( c )
        {
            case '\u0E31':
                return '\uF710';
            case '\u0E47':
                return '\uF712';
            case '\u0E4D':
                return '\uF711';
            default:
                // Only reached for U+0E34 to U+0E37, which map to U+F701 to U+F704.
                return (char)( 0xF701 + ( c - 0x0E34 ) );
        }
    }
}
