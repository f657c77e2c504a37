package com.inet.report.renderer.pdf.font;

import javax.annotation.Nonnull;

/**
 * The Chinese, Japanese and Korean fonts that PDF viewers provide without embedding, each with the Unicode CMap
 * that maps two byte UCS-2 codes to its CIDs.
 */
public enum AsianFont
{
    /** Japanese, code page 932. */
    JAPANESE( 932, "HeiseiMin-W3", "UniJIS-UCS2-H", "Japan1", 2 ),

    /** Simplified Chinese, code page 936. */
    CHINESE_SIMPLIFIED( 936, "STSong-Light", "UniGB-UCS2-H", "GB1", 2 ),

    /** Traditional Chinese, code page 950. */
    CHINESE_TRADITIONAL( 950, "MSung-Light", "UniCNS-UCS2-H", "CNS1", 0 ),

    /** Korean, code page 949. */
    KOREAN( 949, "HYSMyeongJo-Medium", "UniKS-UCS2-H", "Korea1", 1 );

    /**
     * The Windows code page used by forCodePage; each constant has a different one.
     */
    private final int codePage;

    private final String name;

    private final String encoding;

    private final String ordering;

    /**
     * The supplement of the Adobe character collection that the CMap needs, for example 0 for the
     * Traditional Chinese CMap.
     */
    private final int supplement;

    private AsianFont( int codePage, String name, String encoding, String ordering, int supplement )
    {
        this.codePage = codePage;
        this.name = name;
        this.encoding = encoding;
        this.ordering = ordering;
        this.supplement = supplement;
    }

    /**
     * Returns the font for a Windows code page.
     *
     * @param codePage the code page: 932, 936, 949 or 950
     * @return the font; Japanese for an unknown code page
     */
    public static @Nonnull AsianFont forCodePage( int codePage )
    {
        // A linear search over the four constants.
        for( AsianFont font : values() )
        {
            if( font.codePage == codePage )
            {
                return font;
            }
        }
        // Any code page not listed falls back to Japanese, so the result is never null.
        return JAPANESE;
    }

    /**
     * @return the PostScript name of the font
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * @return the name of the CMap
     */
    public @Nonnull String getEncoding()
    {
        return encoding;
    }

    /**
     * @return the ordering of the character collection of Adobe
     */
    public @Nonnull String getOrdering()
    {
        return ordering;
    }

    /**
     * @return the supplement of the character collection that the CMap needs
     */
    public int getSupplement()
    {
        return supplement;
    }
}
