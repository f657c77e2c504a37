// Small working replacement for the font library's UnicodeCharBlock: the Unicode blocks of the basic multilingual
// plane (as the JDK's Character.UnicodeBlock draws them) plus one block for all supplementary planes, grouped by script.
package com.inet.font.unicode;

import java.util.Arrays;

/**
 * A Unicode block. Blocks of related scripts share a group id; the CJK blocks form the group 59.
 */
public enum UnicodeCharBlock {
    BASIC_LATIN( 0x0, 0, 0 ),
    LATIN_1_SUPPLEMENT( 0x80, 1, 0 ),
    LATIN_EXTENDED_A( 0x100, 2, 0 ),
    LATIN_EXTENDED_B( 0x180, 3, 0 ),
    IPA_EXTENSIONS( 0x250, 4, 0 ),
    SPACING_MODIFIER_LETTERS( 0x2B0, 5, 0 ),
    COMBINING_DIACRITICAL_MARKS( 0x300, 6, 0 ),
    GREEK( 0x370, 7, 0 ),
    CYRILLIC( 0x400, 8, 0 ),
    CYRILLIC_SUPPLEMENTARY( 0x500, 9, 0 ),
    ARMENIAN( 0x530, 10, 0 ),
    HEBREW( 0x590, 11, 0 ),
    ARABIC( 0x600, 12, 0 ),
    SYRIAC( 0x700, 13, 0 ),
    ARABIC_SUPPLEMENT( 0x750, 14, 0 ),
    THAANA( 0x780, 15, 0 ),
    NKO( 0x7C0, 16, 0 ),
    SAMARITAN( 0x800, 17, 0 ),
    MANDAIC( 0x840, 18, 0 ),
    SYRIAC_SUPPLEMENT( 0x860, 19, 0 ),
    ARABIC_EXTENDED_B( 0x870, 20, 0 ),
    ARABIC_EXTENDED_A( 0x8A0, 21, 0 ),
    DEVANAGARI( 0x900, 22, 0 ),
    BENGALI( 0x980, 23, 0 ),
    GURMUKHI( 0xA00, 24, 0 ),
    GUJARATI( 0xA80, 25, 0 ),
    ORIYA( 0xB00, 26, 0 ),
    TAMIL( 0xB80, 27, 0 ),
    TELUGU( 0xC00, 28, 0 ),
    KANNADA( 0xC80, 29, 0 ),
    MALAYALAM( 0xD00, 30, 0 ),
    SINHALA( 0xD80, 31, 0 ),
    THAI( 0xE00, 32, 0 ),
    LAO( 0xE80, 33, 0 ),
    TIBETAN( 0xF00, 34, 0 ),
    MYANMAR( 0x1000, 35, 0 ),
    GEORGIAN( 0x10A0, 36, 0 ),
    HANGUL_JAMO( 0x1100, 59, 0 ),
    ETHIOPIC( 0x1200, 37, 0 ),
    ETHIOPIC_SUPPLEMENT( 0x1380, 38, 0 ),
    CHEROKEE( 0x13A0, 39, 0 ),
    UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS( 0x1400, 40, 0 ),
    OGHAM( 0x1680, 41, 0 ),
    RUNIC( 0x16A0, 42, 0 ),
    TAGALOG( 0x1700, 43, 0 ),
    HANUNOO( 0x1720, 44, 0 ),
    BUHID( 0x1740, 45, 0 ),
    TAGBANWA( 0x1760, 46, 0 ),
    KHMER( 0x1780, 47, 0 ),
    MONGOLIAN( 0x1800, 48, 0 ),
    UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS_EXTENDED( 0x18B0, 49, 0 ),
    LIMBU( 0x1900, 50, 0 ),
    TAI_LE( 0x1950, 51, 0 ),
    NEW_TAI_LUE( 0x1980, 52, 0 ),
    KHMER_SYMBOLS( 0x19E0, 53, 0 ),
    BUGINESE( 0x1A00, 54, 0 ),
    TAI_THAM( 0x1A20, 55, 0 ),
    COMBINING_DIACRITICAL_MARKS_EXTENDED( 0x1AB0, 56, 0 ),
    BALINESE( 0x1B00, 57, 0 ),
    SUNDANESE( 0x1B80, 58, 0 ),
    BATAK( 0x1BC0, 60, 0 ),
    LEPCHA( 0x1C00, 61, 0 ),
    OL_CHIKI( 0x1C50, 62, 0 ),
    CYRILLIC_EXTENDED_C( 0x1C80, 63, 0 ),
    GEORGIAN_EXTENDED( 0x1C90, 64, 0 ),
    SUNDANESE_SUPPLEMENT( 0x1CC0, 65, 0 ),
    VEDIC_EXTENSIONS( 0x1CD0, 66, 0 ),
    PHONETIC_EXTENSIONS( 0x1D00, 67, 0 ),
    PHONETIC_EXTENSIONS_SUPPLEMENT( 0x1D80, 68, 0 ),
    COMBINING_DIACRITICAL_MARKS_SUPPLEMENT( 0x1DC0, 69, 0 ),
    LATIN_EXTENDED_ADDITIONAL( 0x1E00, 70, 0 ),
    GREEK_EXTENDED( 0x1F00, 71, 0 ),
    GENERAL_PUNCTUATION( 0x2000, 72, 0 ),
    SUPERSCRIPTS_AND_SUBSCRIPTS( 0x2070, 73, 0 ),
    CURRENCY_SYMBOLS( 0x20A0, 74, 0 ),
    COMBINING_MARKS_FOR_SYMBOLS( 0x20D0, 75, 0 ),
    LETTERLIKE_SYMBOLS( 0x2100, 76, 0 ),
    NUMBER_FORMS( 0x2150, 77, 0 ),
    ARROWS( 0x2190, 78, 0 ),
    MATHEMATICAL_OPERATORS( 0x2200, 79, 0 ),
    MISCELLANEOUS_TECHNICAL( 0x2300, 80, 0 ),
    CONTROL_PICTURES( 0x2400, 81, 0 ),
    OPTICAL_CHARACTER_RECOGNITION( 0x2440, 82, 0 ),
    ENCLOSED_ALPHANUMERICS( 0x2460, 83, 0 ),
    BOX_DRAWING( 0x2500, 84, 0 ),
    BLOCK_ELEMENTS( 0x2580, 85, 0 ),
    GEOMETRIC_SHAPES( 0x25A0, 86, 0 ),
    MISCELLANEOUS_SYMBOLS( 0x2600, 87, 0 ),
    DINGBATS( 0x2700, 88, 0 ),
    MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A( 0x27C0, 89, 0 ),
    SUPPLEMENTAL_ARROWS_A( 0x27F0, 90, 0 ),
    BRAILLE_PATTERNS( 0x2800, 91, 0 ),
    SUPPLEMENTAL_ARROWS_B( 0x2900, 92, 0 ),
    MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B( 0x2980, 93, 0 ),
    SUPPLEMENTAL_MATHEMATICAL_OPERATORS( 0x2A00, 94, 0 ),
    MISCELLANEOUS_SYMBOLS_AND_ARROWS( 0x2B00, 95, 0 ),
    GLAGOLITIC( 0x2C00, 96, 0 ),
    LATIN_EXTENDED_C( 0x2C60, 97, 0 ),
    COPTIC( 0x2C80, 98, 0 ),
    GEORGIAN_SUPPLEMENT( 0x2D00, 99, 0 ),
    TIFINAGH( 0x2D30, 100, 0 ),
    ETHIOPIC_EXTENDED( 0x2D80, 101, 0 ),
    CYRILLIC_EXTENDED_A( 0x2DE0, 102, 0 ),
    SUPPLEMENTAL_PUNCTUATION( 0x2E00, 103, 0 ),
    CJK_RADICALS_SUPPLEMENT( 0x2E80, 59, 1 ),
    KANGXI_RADICALS( 0x2F00, 59, 2 ),
    UNASSIGNED_2FE0( 0x2FE0, 104, 0 ),
    IDEOGRAPHIC_DESCRIPTION_CHARACTERS( 0x2FF0, 59, 3 ),
    CJK_SYMBOLS_AND_PUNCTUATION( 0x3000, 59, 4 ),
    HIRAGANA( 0x3040, 59, 5 ),
    KATAKANA( 0x30A0, 59, 6 ),
    BOPOMOFO( 0x3100, 59, 7 ),
    HANGUL_COMPATIBILITY_JAMO( 0x3130, 59, 8 ),
    KANBUN( 0x3190, 59, 9 ),
    BOPOMOFO_EXTENDED( 0x31A0, 59, 10 ),
    CJK_STROKES( 0x31C0, 59, 11 ),
    KATAKANA_PHONETIC_EXTENSIONS( 0x31F0, 59, 12 ),
    ENCLOSED_CJK_LETTERS_AND_MONTHS( 0x3200, 59, 13 ),
    CJK_COMPATIBILITY( 0x3300, 59, 14 ),
    CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A( 0x3400, 59, 15 ),
    YIJING_HEXAGRAM_SYMBOLS( 0x4DC0, 105, 0 ),
    CJK_UNIFIED_IDEOGRAPHS( 0x4E00, 59, 16 ),
    YI_SYLLABLES( 0xA000, 59, 17 ),
    YI_RADICALS( 0xA490, 59, 18 ),
    LISU( 0xA4D0, 106, 0 ),
    VAI( 0xA500, 107, 0 ),
    CYRILLIC_EXTENDED_B( 0xA640, 108, 0 ),
    BAMUM( 0xA6A0, 109, 0 ),
    MODIFIER_TONE_LETTERS( 0xA700, 110, 0 ),
    LATIN_EXTENDED_D( 0xA720, 111, 0 ),
    SYLOTI_NAGRI( 0xA800, 112, 0 ),
    COMMON_INDIC_NUMBER_FORMS( 0xA830, 113, 0 ),
    PHAGS_PA( 0xA840, 114, 0 ),
    SAURASHTRA( 0xA880, 115, 0 ),
    DEVANAGARI_EXTENDED( 0xA8E0, 116, 0 ),
    KAYAH_LI( 0xA900, 117, 0 ),
    REJANG( 0xA930, 118, 0 ),
    HANGUL_JAMO_EXTENDED_A( 0xA960, 59, 19 ),
    JAVANESE( 0xA980, 119, 0 ),
    MYANMAR_EXTENDED_B( 0xA9E0, 120, 0 ),
    CHAM( 0xAA00, 121, 0 ),
    MYANMAR_EXTENDED_A( 0xAA60, 122, 0 ),
    TAI_VIET( 0xAA80, 123, 0 ),
    MEETEI_MAYEK_EXTENSIONS( 0xAAE0, 124, 0 ),
    ETHIOPIC_EXTENDED_A( 0xAB00, 125, 0 ),
    LATIN_EXTENDED_E( 0xAB30, 126, 0 ),
    CHEROKEE_SUPPLEMENT( 0xAB70, 127, 0 ),
    MEETEI_MAYEK( 0xABC0, 128, 0 ),
    HANGUL_SYLLABLES( 0xAC00, 59, 20 ),
    HANGUL_JAMO_EXTENDED_B( 0xD7B0, 59, 21 ),
    HIGH_SURROGATES( 0xD800, 129, 0 ),
    HIGH_PRIVATE_USE_SURROGATES( 0xDB80, 130, 0 ),
    LOW_SURROGATES( 0xDC00, 131, 0 ),
    PRIVATE_USE_AREA( 0xE000, 132, 0 ),
    CJK_COMPATIBILITY_IDEOGRAPHS( 0xF900, 59, 22 ),
    ALPHABETIC_PRESENTATION_FORMS( 0xFB00, 133, 0 ),
    ARABIC_PRESENTATION_FORMS_A( 0xFB50, 134, 0 ),
    VARIATION_SELECTORS( 0xFE00, 135, 0 ),
    VERTICAL_FORMS( 0xFE10, 136, 0 ),
    COMBINING_HALF_MARKS( 0xFE20, 137, 0 ),
    CJK_COMPATIBILITY_FORMS( 0xFE30, 59, 23 ),
    SMALL_FORM_VARIANTS( 0xFE50, 138, 0 ),
    ARABIC_PRESENTATION_FORMS_B( 0xFE70, 139, 0 ),
    HALFWIDTH_AND_FULLWIDTH_FORMS( 0xFF00, 59, 24 ),
    SPECIALS( 0xFFF0, 140, 0 ),
    /** every code point outside the basic multilingual plane */
    NON_PLAIN_0( 0x10000, 200, 0 );

    private static final UnicodeCharBlock[] BLOCKS = values();

    private static final int[] STARTS = new int[BLOCKS.length];

    static {
        for( int i = 0; i < BLOCKS.length; i++ ) {
            STARTS[i] = BLOCKS[i].start;
        }
    }

    private final int start;

    private final int group;

    private final int indexInGroup;

    private UnicodeCharBlock( int start, int group, int indexInGroup ) {
        this.start = start;
        this.group = group;
        this.indexInGroup = indexInGroup;
    }

    /**
     * Returns the block of a code point.
     * @param codePoint the code point
     * @return the block, NON_PLAIN_0 for all code points above 0xFFFF
     */
    public static UnicodeCharBlock getUnicodeBlock( int codePoint ) {
        int idx = Arrays.binarySearch( STARTS, codePoint );
        if( idx < 0 ) {
            idx = -idx - 2;
        }
        return BLOCKS[Math.max( 0, idx )];
    }

    /**
     * Returns a counter array with one slot per block ordinal.
     * @return a new zero filled array
     */
    public static int[] getArrayForOrdinalCount() {
        return new int[BLOCKS.length];
    }

    /**
     * Returns the id of the script group of this block; 59 is the CJK group.
     * @return the group id
     */
    public int getBlockGroupID() {
        return group;
    }

    /**
     * Returns an id unique over all blocks: the index inside the group in the high 16 bits and the group id in the low.
     * @return the unique id
     */
    public int getUniqueBlockID() {
        return ( indexInGroup << 16 ) | group;
    }

    /**
     * Returns the first code point of this block.
     * @return the first code point
     */
    public int getStart() {
        return start;
    }

    /**
     * Returns the last code point of this block.
     * @return the last code point
     */
    public int getEnd() {
        int next = ordinal() + 1;
        return next < BLOCKS.length ? BLOCKS[next].start - 1 : Character.MAX_CODE_POINT;
    }
}
