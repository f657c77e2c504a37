package com.inet.report.renderer.od;

import java.awt.geom.AffineTransform;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Turns report measures, colors and values into the strings of the OpenDocument spreadsheet and
 * text writers. Lengths come in two units: twips (1/1440 inch) as the report gives them, and
 * document lengths (1/15 twips, a screen pixel) as the drawing shapes keep them. Colors keep red in
 * the low byte as the report does.
 */
public final class ColorBlend {

    private ColorBlend() {
        // static helpers only
    }

    /**
     * Converts a length in twips into a document length.
     *
     * @param twips the length in twips
     * @return the document length (pixels)
     */
    public static float convertTwips( float twips ) {
        // One document length is 15 twips, so 1440 twips (one inch) give 96.
        return twips / 15f;
    }

    /**
     * Converts a report length (twips) into a document length.
     *
     * @param length the length in twips
     * @return the document length (pixels)
     */
    public static float convertLength( int length ) {
        // The int is widened to float, so lengths beyond 2^24 twips can lose their last digits.
        return convertTwips( length );
    }

    /**
     * Formats a document length (pixels) as a length in cm.
     *
     * @param length the document length
     * @return e.g. "1.0cm"
     */
    public static @Nonnull String formatLength( double length ) {
        return com.inet.report.renderer.opendocument.ColorBlend.formatScaledCm( length );
    }

    /**
     * Formats a length in twips as cm.
     *
     * @param twips the length in twips
     * @return e.g. "2.0cm" for 1134 twips
     */
    public static @Nonnull String formatTwips( float twips ) {
        return com.inet.report.renderer.opendocument.ColorBlend.formatTwipsCmString( twips );
    }

    /**
     * Formats a length in twips as cm.
     *
     * @param twips the length in twips
     * @return e.g. "2.0cm" for 1134 twips
     */
    public static @Nonnull String twipsToString( int twips ) {
        // The int is widened to float before formatting.
        return formatTwips( twips );
    }

    /**
     * Formats a report color (red in the low byte) as "#rrggbb"; -1 gives "transparent".
     *
     * @param color the color
     * @return the color string
     */
    public static @Nonnull String formatColor( int color ) {
        // -1 passes through unchanged so it can still mean transparent. Any other value keeps only
        // its low 24 bits, so 0x80FF0000 becomes 0xFF0000 and the top byte is dropped.
        return com.inet.report.renderer.opendocument.ColorBlend.toHexColor( color == -1 ? -1 : color & 0xFFFFFF );
    }

    /**
     * Formats a fraction 0..1 as a percentage.
     *
     * @param fraction the fraction
     * @return e.g. "50%" for 0.5
     */
    public static @Nonnull String formatFraction( float fraction ) {
        // Math.round rounds halves up, so 0.125 gives "13%". Values outside 0..1 are not clamped,
        // so 1.5 gives "150%".
        return Math.round( fraction * 100 ) + "%";
    }

    /**
     * Formats a percentage.
     *
     * @param percent the percentage
     * @return e.g. "120%"
     */
    public static @Nonnull String formatPercent( int percent ) {
        return percent + "%";
    }

    /**
     * Formats a font size in points.
     *
     * @param points the size
     * @return e.g. "12pt"
     */
    public static @Nonnull String formatPoints( float points ) {
        return com.inet.report.renderer.opendocument.ColorBlend.formatPoints( points );
    }

    /**
     * Formats an integer value.
     *
     * @param value the value
     * @return the decimal string
     */
    public static @Nonnull String formatInteger( int value ) {
        return String.valueOf( value );
    }

    /**
     * Formats a font family name for svg:font-family; names with a space are quoted.
     *
     * @param name the family name
     * @return the attribute value
     */
    public static @Nonnull String formatFontFamily( @Nonnull String name ) {
        // Names with a comma are quoted as well as those with a space. Single quotes are removed
        // rather than escaped, so "Tom's Font" becomes 'Toms Font'.
        if( name.indexOf( ' ' ) >= 0 || name.indexOf( ',' ) >= 0 ) {
            return '\'' + name.replace( "'", "" ) + '\'';
        }
        return name;
    }

    /**
     * Formats a font family name for svg:font-family; names with a space are quoted.
     *
     * @param name the family name
     * @return the attribute value
     */
    public static @Nonnull String fontFamily( @Nonnull String name ) {
        return formatFontFamily( name );
    }

    /**
     * Formats a transformation of document lengths as "matrix(...)".
     *
     * @param transform the transformation
     * @return the attribute value
     */
    public static @Nonnull String formatTransform( @Nonnull AffineTransform transform ) {
        return com.inet.report.renderer.opendocument.ColorBlend.toMatrixString( transform );
    }

    /**
     * Formats a date with its time as ISO local date time, e.g. "2024-01-31T13:45:00".
     *
     * @param value the date
     * @return the attribute value
     */
    public static @Nonnull String formatDateTime( @Nonnull Date value ) {
        return com.inet.report.renderer.opendocument.ColorBlend.formatIsoDate( value );
    }

    /**
     * Composites the front color over the back color; -1 is transparent.
     *
     * @param colorBack the back color
     * @param colorFront the front color, the top byte holds the inverted alpha
     * @return the blended color
     */
    public static int blend( int colorBack, int colorFront ) {
        // This calls the opendocument class, not the method below. That is what keeps the pair
        // from recursing into each other.
        return com.inet.report.renderer.opendocument.ColorBlend.blendColors( colorBack, colorFront );
    }

    /**
     * Composites the front color over the back color; -1 is transparent.
     *
     * @param colorBack the back color
     * @param colorFront the front color, the top byte holds the inverted alpha
     * @return the blended color
     */
    public static int blendColors( int colorBack, int colorFront ) {
        // Goes through blend, which leaves this class. If blend were changed to call blendColors
        // here, the two would recurse without end.
        return blend( colorBack, colorFront );
    }
}
