package com.inet.report.layout;

import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Reads the HTML markup of a styled text step by step for {@link StyledTextLayout}: text runs, tags with their
 * attributes and attribute values. Tags and attributes are returned as numbers:
 * <ul>
 * <li>tags: 1 span, 2 b, 3 strong, 4 i, 5 u, 6 s, 7 strike, 8 font, 9 em, 10 big, 11 small, 12 ins, 13 del, 14 tt,
 * 15 code, 16 kbd, 17 samp, 18 cite, 19 pre, 20 var, 21 dfn, 22 address, 26 p, 28 div, 29 br, 30 ol, 31 ul, 32 dir,
 * 33 menu, 34 dl, 35 li, 40 img, 60 head and title, 61 comment, 62 script, 63 style, 70 a, 101 to 106 h1 to h6,
 * 0 for any other tag and -1 if no tag follows;</li>
 * <li>attributes: 101 face, 102 color, 103 size, 104 align, 105 type, 106 start, 107 value, 108 src, 109 width,
 * 110 height, 111 href, 0 for any other attribute and 100 at the end of the tag.</li>
 * </ul>
 */
final class MarkupReader {

    /**
     * Filled once in the static block and only read afterwards. Keys are lower case, so names are
     * lower-cased with Locale.ROOT before lookup.
     */
    private static final HashMap<String, Short> TAGS = new HashMap<>();

    private static final HashMap<String, Short> ATTRIBUTES = new HashMap<>();

    /**
     * Keys are case sensitive, because "auml" and "Auml" are different characters.
     */
    private static final HashMap<String, Character> ENTITIES = new HashMap<>();

    private static final HashMap<String, Integer> COLORS = new HashMap<>();

    static {
        String[] tags = { "span", "b", "strong", "i", "u", "s", "strike", "font", "em", "big", "small", "ins", "del", "tt",
                        "code", "kbd", "samp", "cite", "pre", "var", "dfn", "address" };
        for( int i = 0; i < tags.length; i++ ) {
            // The first 22 tags get 1 to 22 in array order. Inserting a name into the array shifts
            // every number after it.
            TAGS.put( tags[i], (short)( i + 1 ) );
        }
        TAGS.put( "p", (short)26 );
        TAGS.put( "div", (short)28 );
        TAGS.put( "br", (short)29 );
        TAGS.put( "ol", (short)30 );
        TAGS.put( "ul", (short)31 );
        TAGS.put( "dir", (short)32 );
        TAGS.put( "menu", (short)33 );
        TAGS.put( "dl", (short)34 );
        TAGS.put( "li", (short)35 );
        TAGS.put( "img", (short)40 );
        TAGS.put( "head", (short)60 );
        // head and title share 60, so both are treated alike.
        TAGS.put( "title", (short)60 );
        TAGS.put( "script", (short)62 );
        TAGS.put( "style", (short)63 );
        TAGS.put( "a", (short)70 );
        // h1 to h6 become 101 to 106.
        for( int i = 1; i <= 6; i++ ) {
            TAGS.put( "h" + i, (short)( 100 + i ) );
        }

        String[] attributes = { "face", "color", "size", "align", "type", "start", "value", "src", "width", "height", "href" };
        for( int i = 0; i < attributes.length; i++ ) {
            // Attributes start at 101, which keeps 100 free for the end of a tag and 0 for an
            // unknown name.
            ATTRIBUTES.put( attributes[i], (short)( 101 + i ) );
        }

        String[] entities = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0", "copy", "\u00A9",
                        "reg", "\u00AE", "trade", "\u2122", "euro", "\u20AC", "auml", "\u00E4", "ouml", "\u00F6", "uuml", "\u00FC",
                        "Auml", "\u00C4", "Ouml", "\u00D6", "Uuml", "\u00DC", "szlig", "\u00DF", "deg", "\u00B0", "middot", "\u00B7",
                        "bull", "\u2022", "hellip", "\u2026", "ndash", "\u2013", "mdash", "\u2014", "laquo", "\u00AB", "raquo", "\u00BB" };
        for( int i = 0; i < entities.length; i += 2 ) {
            // The array holds pairs of name and character, so its length must stay even. Only the
            // first char of each value is kept, so every value must be a single char.
            ENTITIES.put( entities[i], entities[i + 1].charAt( 0 ) );
        }

        String[] colors = { "black", "000000", "silver", "C0C0C0", "gray", "808080", "white", "FFFFFF", "maroon", "800000",
                        "red", "FF0000", "purple", "800080", "fuchsia", "FF00FF", "green", "008000", "lime", "00FF00", "olive",
                        "808000", "yellow", "FFFF00", "navy", "000080", "blue", "0000FF", "teal", "008080", "aqua", "00FFFF" };
        for( int i = 0; i < colors.length; i += 2 ) {
            COLORS.put( colors[i], Integer.valueOf( colors[i + 1], 16 ) );
        }
    }

    private final String markup;

    /**
     * The current read position in the markup.
     */
    int position;

    /**
     * True if the attribute read last has a value that was not read yet.
     */
    private boolean valuePending;

    /**
     * Creates a reader.
     *
     * @param markup the markup
     */
    MarkupReader( String markup ) {
        // Null markup reads as empty, so isEnd is true at once.
        this.markup = markup == null ? "" : markup;
    }

    /**
     * Check if the whole markup was read.
     *
     * @return true at the end of the markup
     */
    boolean isEnd() {
        return position >= markup.length();
    }

    /**
     * Reads the text up to the next tag. Entities are decoded. Outside of preformatted text every run of white space
     * becomes one blank, and white space at a word boundary or after a blank is dropped.
     *
     * @param preformatted true inside preformatted text, white space is kept
     * @param atWordBoundary true if the text starts at a word boundary, for example after a block
     * @param endsWithSpace true if the previous text ends with a blank
     * @return the text or null if no text follows before the next tag
     */
    String readText( boolean preformatted, boolean atWordBoundary, boolean endsWithSpace ) {
        StringBuilder text = new StringBuilder();
        // Starting with lastSpace set drops leading white space after a block or after a blank.
        boolean lastSpace = atWordBoundary || endsWithSpace;
        int length = markup.length();
        while( position < length ) {
            char c = markup.charAt( position );
            // A '<' that starts no tag stays text, as in "a < b".
            if( c == '<' && isTagStart( position, preformatted ) ) {
                break;
            }
            // Entities always reset lastSpace, so a blank after one is kept.
            if( c == '&' ) {
                text.append( readEntity() );
                lastSpace = false;
                continue;
            }
            position++;
            if( preformatted ) {
                if( c == '\r' ) {
                    // \r\n and a single \r are both one line break
                    if( position < length && markup.charAt( position ) == '\n' ) {
                        position++;
                    }
                    c = '\n';
                }
                text.append( c );
            } else if( Character.isWhitespace( c ) ) {
                if( !lastSpace ) {
                    text.append( ' ' );
                    lastSpace = true;
                }
            } else {
                text.append( c );
                lastSpace = false;
            }
        }
        // null rather than "" tells the caller that a tag or the end follows at once.
        return text.length() == 0 ? null : text.toString();
    }

    /**
     * Decodes the entity at the current position. An unknown entity stays as text.
     *
     * @return the decoded text
     */
    private String readEntity() {
        int end = markup.indexOf( ';', position );
        // The name between '&' and ';' must be 1 to 9 characters long. For "&amp;" the ';' is 4
        // past the '&'.
        if( end > position + 1 && end - position <= 10 ) {
            String name = markup.substring( position + 1, end );
            try {
                int codePoint = -1;
                if( name.startsWith( "#x" ) || name.startsWith( "#X" ) ) {
                    codePoint = Integer.parseInt( name.substring( 2 ), 16 );
                } else if( name.startsWith( "#" ) ) {
                    codePoint = Integer.parseInt( name.substring( 1 ) );
                } else {
                    Character ch = ENTITIES.get( name );
                    if( ch != null ) {
                        codePoint = ch.charValue();
                    }
                }
                // An unknown name leaves -1 and fails this check, as does a number beyond the
                // Unicode range.
                if( Character.isValidCodePoint( codePoint ) ) {
                    position = end + 1;
                    return new String( Character.toChars( codePoint ) );
                }
            } catch( NumberFormatException e ) {
                // not an entity, keep the text
            }
        }
        // Only the '&' is consumed; the name after it is read again as plain text.
        position++;
        return "&";
    }

    /**
     * Check if a tag starts at the given position: a '&lt;' followed by a letter, a '/' with a letter, a '!' or a
     * '?'. In preformatted text only known tags count, other tags are text.
     *
     * @param pos the position of the '&lt;'
     * @param preformatted true inside preformatted text
     * @return true if a tag starts
     */
    private boolean isTagStart( int pos, boolean preformatted ) {
        int length = markup.length();
        if( pos + 1 >= length ) {
            return false;
        }
        char c = markup.charAt( pos + 1 );
        if( c == '!' || c == '?' ) {
            // In preformatted text, only a comment counts among the '!' and '?' forms, so
            // "<!DOCTYPE" stays text there.
            return !preformatted || markup.startsWith( "<!--", pos );
        }
        int start = c == '/' ? pos + 2 : pos + 1;
        if( start >= length || !Character.isLetter( markup.charAt( start ) ) ) {
            return false;
        }
        if( preformatted ) {
            // Inside pre, unknown names such as "<foo>" are text, while known tags such as
            // "</pre>" still count.
            return TAGS.containsKey( readName( start ).toLowerCase( Locale.ROOT ) );
        }
        return true;
    }

    /**
     * Returns the name that starts at the given position: letters and digits.
     *
     * @param start the start
     * @return the name
     */
    private String readName( int start ) {
        int end = start;
        int length = markup.length();
        // '-' and ':' belong to a name, so "<o:p>" is read as one name and is an unknown tag.
        while( end < length && ( Character.isLetterOrDigit( markup.charAt( end ) ) || markup.charAt( end ) == '-' || markup.charAt( end ) == ':' ) ) {
            end++;
        }
        return markup.substring( start, end );
    }

    /**
     * Reads the name of the tag at the current position. After a start tag its attributes follow.
     *
     * @param isEndTag the first entry is set to true for an end tag
     * @param preformatted true inside preformatted text, only known tags are read
     * @return the number of the tag, 0 for an unknown tag, -1 at the end of the markup or if text follows
     */
    short readTag( @Nonnull boolean[] isEndTag, boolean preformatted ) {
        isEndTag[0] = false;
        // Same test as readText, so a '<' that readText kept as text returns -1 here.
        if( isEnd() || markup.charAt( position ) != '<' || !isTagStart( position, preformatted ) ) {
            return -1;
        }
        // The position is left just after "<!--"; skipComment then moves past its end.
        if( markup.startsWith( "<!--", position ) ) {
            position += 4;
            return 61;
        }
        char c = markup.charAt( position + 1 );
        if( c == '!' || c == '?' ) {
            // declarations and processing instructions are skipped
            position += 2;
            return 0;
        }
        if( c == '/' ) {
            isEndTag[0] = true;
            position++;
        }
        position++;
        String name = readName( position );
        // The position now stands on the attributes, or on '>' if there are none.
        position += name.length();
        Short tag = TAGS.get( name.toLowerCase( Locale.ROOT ) );
        return tag == null ? 0 : tag.shortValue();
    }

    /**
     * Reads the name of the next attribute of the current tag. If the attribute has a value, the value is read next.
     * At the end of the tag the tag is closed.
     *
     * @return the number of the attribute, 0 for an unknown attribute, 100 at the end of the tag
     */
    short readAttribute() {
        // An unread value is skipped, so callers may ignore the values of attributes they don't
        // use.
        if( valuePending ) {
            skipAttributeValue();
        }
        int length = markup.length();
        while( position < length ) {
            char c = markup.charAt( position );
            if( Character.isWhitespace( c ) ) {
                position++;
                continue;
            }
            if( c == '>' ) {
                position++;
                return 100;
            }
            // The '/' of a self-closing tag such as "<br/>" is skipped.
            if( c == '/' ) {
                position++;
                continue;
            }
            int start = position;
            while( position < length ) {
                c = markup.charAt( position );
                if( Character.isWhitespace( c ) || c == '=' || c == '>' || c == '/' ) {
                    break;
                }
                position++;
            }
            String name = markup.substring( start, position ).toLowerCase( Locale.ROOT );
            while( position < length && Character.isWhitespace( markup.charAt( position ) ) ) {
                position++;
            }
            if( position < length && markup.charAt( position ) == '=' ) {
                position++;
                while( position < length && Character.isWhitespace( markup.charAt( position ) ) ) {
                    position++;
                }
                // A value is pending only after '='; a bare attribute such as "checked" has none.
                valuePending = true;
            }
            Short attribute = ATTRIBUTES.get( name );
            return attribute == null ? 0 : attribute.shortValue();
        }
        // At the end of the markup an unclosed tag counts as closed.
        return 100;
    }

    /**
     * Reads the value of the attribute read last, quoted or not.
     *
     * @param decode true to decode entities in the value
     * @return the value, empty if the attribute has no value
     */
    String readStringValue( boolean decode ) {
        if( !valuePending ) {
            return "";
        }
        // The flag is cleared first, so a second call returns "".
        valuePending = false;
        int length = markup.length();
        if( position >= length ) {
            return "";
        }
        char quote = markup.charAt( position );
        int start;
        int end;
        if( quote == '"' || quote == '\'' ) {
            start = position + 1;
            end = markup.indexOf( quote, start );
            // A missing closing quote takes the value up to the end of the markup.
            if( end < 0 ) {
                end = length;
            }
            position = Math.min( length, end + 1 );
        } else {
            start = position;
            end = start;
            // An unquoted value ends at white space or '>'.
            while( end < length && !Character.isWhitespace( markup.charAt( end ) ) && markup.charAt( end ) != '>' ) {
                end++;
            }
            position = end;
        }
        String value = markup.substring( start, end );
        if( decode && value.indexOf( '&' ) >= 0 ) {
            // A nested reader reuses readEntity; other characters are copied one by one.
            MarkupReader valueReader = new MarkupReader( value );
            StringBuilder decoded = new StringBuilder();
            while( !valueReader.isEnd() ) {
                char c = value.charAt( valueReader.position );
                if( c == '&' ) {
                    decoded.append( valueReader.readEntity() );
                } else {
                    decoded.append( c );
                    valueReader.position++;
                }
            }
            value = decoded.toString();
        }
        return value;
    }

    /**
     * Skips the value of the attribute read last.
     */
    void skipAttributeValue() {
        readStringValue( false );
    }

    /**
     * Reads a color value: #RRGGBB, #RGB or one of the 16 color names of HTML.
     *
     * @return the color as RGB
     * @throws NumberFormatException if the value is no color
     */
    int readColorValue() {
        String value = readStringValue( true ).trim();
        // Names are checked first, so "red" is not parsed as hex.
        Integer named = COLORS.get( value.toLowerCase( Locale.ROOT ) );
        if( named != null ) {
            return named.intValue();
        }
        if( value.startsWith( "#" ) ) {
            value = value.substring( 1 );
        }
        // The short form doubles each digit: "#F80" becomes "FF8800".
        if( value.length() == 3 ) {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < 3; i++ ) {
                sb.append( value.charAt( i ) ).append( value.charAt( i ) );
            }
            value = sb.toString();
        }
        // The mask keeps 24 bits, so "1FF0000" gives 0xFF0000. An empty value throws
        // NumberFormatException.
        return Integer.parseInt( value, 16 ) & 0xFFFFFF;
    }

    /**
     * Reads an alignment value.
     *
     * @return 1 left, 2 center, 3 right, 4 justify, 0 for any other value
     */
    int readAlignValue() {
        switch( readStringValue( true ).trim().toLowerCase( Locale.ROOT ) ) {
            case "left":
                return 1;
            case "center":
            case "middle":
                return 2;
            case "right":
                return 3;
            case "justify":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Reads a number, a unit "px" after it is ignored.
     *
     * @return the number
     * @throws NumberFormatException if the value is no number
     */
    int readIntValue() {
        String value = readStringValue( true ).trim().toLowerCase( Locale.ROOT );
        // "120px" and " 120 " both give 120. Any other unit, such as "%", throws.
        if( value.endsWith( "px" ) ) {
            value = value.substring( 0, value.length() - 2 ).trim();
        }
        return Integer.parseInt( value );
    }

    /**
     * Reads the type attribute of an ordered list.
     *
     * @return the bullet type, 5 decimal for an unknown value
     * @see #toBulletType(String, int)
     */
    int readBulletType() {
        return toBulletType( readStringValue( true ).trim(), 5 );
    }

    /**
     * Reads the type attribute of an unordered list.
     *
     * @return the bullet type, 0 disc for an unknown value
     * @see #toBulletType(String, int)
     */
    int readNumberingType() {
        return toBulletType( readStringValue( true ).trim(), 0 );
    }

    /**
     * Maps the type attribute of a list to a bullet type.
     *
     * @param type the value of the attribute
     * @param defaultType the bullet type of an unknown value
     * @return 0 disc, 1 square, 2 circle, 5 decimal, 6 upper roman, 7 lower roman, 8 upper letters, 9 lower letters
     */
    private static int toBulletType( String type, int defaultType ) {
        // Case matters for the numbering letters: "I" is upper roman and "i" lower roman, so this
        // switch comes before lower-casing.
        switch( type ) {
            case "1":
                return 5;
            case "I":
                return 6;
            case "i":
                return 7;
            case "A":
                return 8;
            case "a":
                return 9;
            default:
        }
        // The bullet names are matched without regard to case.
        switch( type.toLowerCase( Locale.ROOT ) ) {
            case "disc":
                return 0;
            case "square":
                return 1;
            case "circle":
                return 2;
            default:
                return defaultType;
        }
    }

    /**
     * Moves behind the end of the current tag.
     */
    void skipToTagEnd() {
        valuePending = false;
        // An unclosed tag moves the position to the end of the markup.
        int end = markup.indexOf( '>', position );
        position = end < 0 ? markup.length() : end + 1;
    }

    /**
     * Moves to the start of the next tag.
     */
    void skipToNextTag() {
        int next = markup.indexOf( '<', position );
        position = next < 0 ? markup.length() : next;
    }

    /**
     * Moves behind the end of the current comment.
     */
    void skipComment() {
        int end = markup.indexOf( "-->", position );
        position = end < 0 ? markup.length() : end + 3;
    }

    /**
     * Moves behind the end tag of the current script.
     */
    void skipScript() {
        skipToEndTag( "script" );
    }

    /**
     * Moves behind the end tag of the current style sheet.
     */
    void skipStyle() {
        skipToEndTag( "style" );
    }

    /**
     * Moves behind the end tag with the given name; the content up to it is not markup.
     *
     * @param name the name of the tag
     */
    private void skipToEndTag( String name ) {
        // Searching a lower-cased copy also finds "</SCRIPT" and "</Style".
        String lower = markup.toLowerCase( Locale.ROOT );
        int end = lower.indexOf( "</" + name, position );
        // Without an end tag the rest of the markup is skipped.
        if( end < 0 ) {
            position = markup.length();
            return;
        }
        position = end;
        // Moves past the '>' of the end tag as well.
        skipToTagEnd();
    }
}
