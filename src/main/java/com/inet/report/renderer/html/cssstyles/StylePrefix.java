package com.inet.report.renderer.html.cssstyles;

import javax.annotation.Nonnull;

/**
 * Each prefix must differ from the others so names from different caches never clash; for example
 * "cs" and "cas" stay distinct because their letters differ.
 */
public enum StylePrefix {

    /**
     * Adornment style prefix
     */
    ADORNMENT_STYLE_PREFIX( "as" ),

    /**
     * CellAdornment style prefix
     */
    CELL_ADORNMENT_STYLE_PREFIX( "cas" ),

    /**
     * Position style prefix
     */
    POSITION_STYLE_PREFIX_NEW( "po" ),

    /**
     * ElementSize style prefix
     */
    ELEM_SIZE_STYLE_PREFIX( "sz" ),

    /**
     * Paragraph style prefix
     */
    PARAGRAPH_STYLE_PREFIX( "pp" ),

    /**
     * FontContext style prefix
     */
    FONT_CONTEXT_STYLE_PREFIX( "fc" ),

    /**
     * MainSection style prefix
     */
    MAIN_SECTION_STYLE_PREFIX( "sec" ),

    /**
     * Height style prefix
     */
    HEIGHT_STYLE_PREFIX( "hs" ),

    /**
     * Document glyph property style prefix
     */
    GLYPH_PROP_PREFIX( "bl" ),

    /**
     * CurrencySuffix style prefix
     */
    CURRENCY_SUFFIX_STYLE_PREFIX( "cs" );

    private final String prefix;

    private StylePrefix( String prefix )
    {
        this.prefix = prefix;
    }

    /**
     * Create a style name with the prefix and the count
     *
     * @param count the element count
     * @return new stylename with prefix
     */
    public @Nonnull String createName( int count )
    {
        // Plain concatenation, e.g. "sz" with 3 gives "sz3"; a negative count would yield "sz-3".
        return prefix + count;
    }
}
