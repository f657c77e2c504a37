package com.inet.report.layout;

import com.inet.font.layout.FontContext;

/**
 * A currency value whose parts are aligned separately: the left part with the currency symbol, the number and the
 * part after it, for example the sign.
 */
public class CurrencyChunk extends Chunk {

    private static final long serialVersionUID = 1L;

    private final String left;

    private final String value;

    private final String right;

    /** the width of the right part, the number is aligned to it */
    private final int pattern;

    /**
     * Transient, so the font is null after deserialization.
     */
    private final transient FontContext fontContext;

    /**
     * Creates the value.
     * @param left the left part, for example the currency symbol
     * @param value the number
     * @param right the part after the number, null if nothing follows it
     * @param pattern the width of the right part in twips
     * @param fontContext the font
     */
    public CurrencyChunk( String left, String value, String right, int pattern, FontContext fontContext ) {
        this.chunkType = CURRENCY_CHUNK;
        this.left = left;
        this.value = value;
        // A null right part becomes "", so getSuffix never returns null and toString never shows
        // "null" for it.
        this.right = right == null ? "" : right;
        this.pattern = pattern;
        this.fontContext = fontContext;
    }

    /**
     * Returns the left part.
     * @return the left part
     */
    public String getPrefix() {
        return left;
    }

    /**
     * Returns the number.
     * @return the number
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the part after the number.
     * @return the right part, empty if nothing follows the number
     */
    public String getSuffix() {
        return right;
    }

    /**
     * Returns the width of the right part.
     * @return the width in twips
     */
    public int getSuffixSize() {
        return pattern;
    }

    /**
     * Returns the font.
     * @return the font
     */
    public FontContext getFontContext() {
        return fontContext;
    }

    @Override
    public String toString() {
        // The three parts in order, for example "$" + "12.50" + "-" gives "$12.50-". The width in
        // pattern is not part of it.
        return left + value + right;
    }
}
