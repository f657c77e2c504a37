package com.inet.viewer;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * A format that formats with a default format and parses with the first of several formats that reads the
 * whole text, e.g. a date with a 2 or a 4 digit year.
 */
public class FormatSelector extends Format {

    private static final long serialVersionUID = 1L;

    private final Format[]    formats;

    private final Format      defaultFormat;

    /**
     * Creates the format.
     *
     * @param formats the formats to parse with, in this order
     * @param defaultFormat the format to format with
     */
    public FormatSelector( Format[] formats, Format defaultFormat ) {
        this.formats = formats;
        this.defaultFormat = defaultFormat;
    }

    /**
     * The format that formats the values.
     *
     * @return the default format
     */
    public Format getDefaultFormat() {
        return defaultFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        return defaultFormat.format( obj, toAppendTo, pos );
    }

    /**
     * Parses with the first format that reads the text up to its end; if none does, with the format that reads
     * the longest part.
     *
     * {@inheritDoc}
     */
    @Override
    public Object parseObject( String source, ParsePosition pos ) {
        int start = pos.getIndex();
        Object best = null;
        int bestEnd = -1;
        for( Format format : formats ) {
            // Each format starts at the same index, so one format's progress doesn't move the
            // next.
            ParsePosition position = new ParsePosition( start );
            Object value = format.parseObject( source, position );
            // Only a strictly longer match replaces the best one, so on a tie the earlier format
            // wins.
            if( value != null && position.getIndex() > bestEnd ) {
                best = value;
                bestEnd = position.getIndex();
                // Only reaching the end of the whole source stops the search early. A shorter
                // match keeps the later formats in the running.
                if( bestEnd == source.length() ) {
                    break;
                }
            }
        }
        if( best == null ) {
            // On failure only the error index is set. The index of pos stays at start.
            pos.setErrorIndex( start );
            return null;
        }
        pos.setIndex( bestEnd );
        return best;
    }
}
