package com.inet.report.renderer.pdf;

import com.inet.lib.util.StringFunctions;

import javax.annotation.Nullable;

/**
 * Supported sub parts for PDF/A
 *
 */
public enum PdfALevel
{
    A_1B( 1, "B", 2005 ),
    A_2B( 2, "B", 2011 ),
    A_3B( 3, "B", 2012 ),
    A_4( 4, "", 2020 );

    private int level;

    private String suffix;

    private int year;

    private String label;

    PdfALevel( int level, String suffix, int year )
    {
        this.level = level;
        this.suffix = suffix;
        this.year = year;
        // The label joins the level and the suffix, for example "1B" for level 1; A_4 has an empty
        // suffix, so its label is "4".
        this.label = level + suffix;
    }

    /**
     * Get the PDF/A level for a format label.
     * <p>
     * Example for label: {@code 1b}
     *
     * @param label the format label
     * @return the matching level or null
     */
    public static @Nullable PdfALevel fromLabel( String label )
    {
        // An empty label means PDF/A is not selected.
        if( StringFunctions.isEmpty( label ) )
        {
            return null;
        }
        label = label.trim();
        PdfALevel[] values = values();
        for( PdfALevel pdfA : values )
        {
            if( pdfA.label.equalsIgnoreCase( label ) )
            {
                return pdfA;
            }
        }
        // a boolean true selects the latest level
        if( Boolean.parseBoolean( label ) )
        {
            // This relies on the last constant being the latest level, so new levels must be added
            // at the end.
            return values[values.length - 1];
        }
        return null;
    }

    /**
     * Get the PDF/A part number.
     *
     * @return level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Get the PDF/A suffix.
     *
     * @return the suffix
     */
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * Get the PDF/A year.
     *
     * @return the year
     */
    public int getYear()
    {
        return year;
    }

}
