// Small working replacement for the utility library's BidiString: puts text with right-to-left parts into display order.
package com.inet.shared.bidi;

import java.text.Bidi;

import javax.annotation.Nonnull;

/**
 * Reorders bidirectional text from logical order into visual (left to right display) order.
 */
public class BidiString {

    /**
     * Returns the text in visual order, with right-to-left runs reversed.
     * @param text the text in logical order
     * @return the text in display order
     */
    @Nonnull
    public static String reorder( @Nonnull String text ) {
        if( !Bidi.requiresBidi( text.toCharArray(), 0, text.length() ) ) {
            return text;
        }
        Bidi bidi = new Bidi( text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT );
        int count = bidi.getRunCount();
        byte[] levels = new byte[count];
        String[] runs = new String[count];
        for( int i = 0; i < count; i++ ) {
            levels[i] = (byte)bidi.getRunLevel( i );
            String run = text.substring( bidi.getRunStart( i ), bidi.getRunLimit( i ) );
            if( ( levels[i] & 1 ) != 0 ) {
                run = new StringBuilder( run ).reverse().toString();
            }
            runs[i] = run;
        }
        Bidi.reorderVisually( levels, 0, runs, 0, count );
        StringBuilder sb = new StringBuilder( text.length() );
        for( String run : runs ) {
            sb.append( run );
        }
        return sb.toString();
    }
}
