package com.inet.report.renderer.docx.models;

/**
 * The styles of list bullets and list numbers, with the list type numbers of the layout chunks.
 */
public enum ListStyle
{
    /** filled disk */
    DISK( 0, "bullet" ),

    /** filled square */
    SQUARE( 1, "bullet" ),

    /** empty circle */
    CIRCLE( 2, "bullet" ),

    /** 1, 2, 3 */
    DECIMAL( 5, "decimal" ),

    /** I, II, III */
    UPPER_ROMAN( 6, "upperRoman" ),

    /** i, ii, iii */
    LOWER_ROMAN( 7, "lowerRoman" ),

    /** A, B, C */
    UPPER_LETTER( 8, "upperLetter" ),

    /** a, b, c */
    LOWER_LETTER( 9, "lowerLetter" );

    private final int type;

    private final String numberFormat;

    /**
     * new instance
     * 
     * @param type the list type of the chunks
     * @param numberFormat the value of w:numFmt
     */
    private ListStyle( int type, String numberFormat )
    {
        this.type = type;
        this.numberFormat = numberFormat;
    }

    /**
     * @param type list or bullet type of a chunk
     * @param fallback style for an unknown type
     * @return the style
     */
    public static ListStyle fromType( int type, ListStyle fallback )
    {
        // The lookup is a linear search over the constants. Types 3 and 4, and any other number
        // without a constant, return the fallback, which is null if the caller passes null.
        for( ListStyle style : values() )
        {
            if( style.type == type )
            {
                return style;
            }
        }
        return fallback;
    }

    /**
     * @return the value of w:numFmt
     */
    public String getNumberFormat()
    {
        return numberFormat;
    }

    /**
     * @return true, if the items are numbered
     */
    public boolean isNumbered()
    {
        // DISK, SQUARE and CIRCLE share the format "bullet"; every other format counts as
        // numbered.
        return !"bullet".equals( numberFormat );
    }
}
