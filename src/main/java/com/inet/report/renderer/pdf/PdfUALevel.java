/*
 * Maps a text setting to one of the PDF/UA levels, each of which pairs a part number with a year
 * string.
 */
package com.inet.report.renderer.pdf;

import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum PdfUALevel
{
    UA_1( 1, "2014" ),
    UA_2( 2, "2024" );

    private final int level;

    @Nonnull
    private final String year;

    PdfUALevel( int level, String year )
    {
        this.level = level;
        this.year = year;
    }

    public static @Nullable PdfUALevel fromString( String levelAsString )
    {
        if( StringFunctions.isEmpty( levelAsString ) )
        {
            return null;
        }
        PdfUALevel[] values = values();
        try
        {
            // The value is trimmed before parsing, so " 2 " gives UA_2; a number with no matching
            // level, such as 3, falls through to the boolean check and ends as null.
            int level = Integer.valueOf( levelAsString.trim() );
            for( PdfUALevel pdfUALevel : values )
            {
                if( pdfUALevel.level == level )
                {
                    return pdfUALevel;
                }
            }
        }
        catch( NumberFormatException e )
        {
            // not a number, check for a boolean below
        }
        // This parse is untrimmed, so only "true" in any letter case, with no surrounding spaces,
        // selects the last and highest level, UA_2.
        if( Boolean.parseBoolean( levelAsString ) )
        {
            return values[values.length - 1];
        }
        return null;
    }

    public int getLevel()
    {
        return level;
    }

    public String getYear()
    {
        return year;
    }

}
