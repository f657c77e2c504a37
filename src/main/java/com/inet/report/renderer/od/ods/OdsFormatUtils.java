package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Formatting helpers for ODS content.
 *
 */
class OdsFormatUtils
{
    /**
     * This method returns an ISO8601 date: "yyyy-MM-dd"
     * 
     * @param date date
     * @return an ISO8601 date string
     */
    static @Nonnull String formatDate( Date date )
    {
        // the returned string of the date format is "yyyy-MM-dd"
        return new SimpleDateFormat( "yyyy-MM-dd" ).format( date );
    }

    /**
     * This method returns an ISO8601 duration: "PT00H00M00S"
     *
     * @param date the time
     * @return an ISO8601 duration string
     */
    static @Nonnull String formatTime( Date date )
    {
        // the returned string of the time format is "PT00H00M00S"
        return new SimpleDateFormat( "'PT'HH'H'mm'M'ss'S'" ).format( date );
    }

    /**
     * Returns the column letters of a zero based column index, for example "A" for 0 and "AA" for 26.
     *
     * @param zeroBasedCol the column index
     * @return the letters or null for a negative index
     */
    static String columnLetters( int zeroBasedCol )
    {
        StringBuilder sb = new StringBuilder();
        // A negative index returns null, as documented.
        if( zeroBasedCol < 0 )
        {
            return null;
        }
        do
        {
            // Letters are a base-26 system with no zero digit. For example, 27 gives 'B' here,
            // then 27 / 26 - 1 = 0 gives 'A', so the result is "AB".
            char val = (char)((zeroBasedCol % 26) + 'A');
            sb.append( val );
        }
        while( (zeroBasedCol = zeroBasedCol / 26 - 1) >= 0 );
        // Letters are collected least significant first, so they are reversed.
        return sb.reverse().toString();
    }

}
