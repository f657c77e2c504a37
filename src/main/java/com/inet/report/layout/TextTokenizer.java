package com.inet.report.layout;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Splits a string into tokens, using simple whitespace, handling word wrap and tab stops
 */
final class TextTokenizer implements Serializable
{
    /**
     * Characters of the current text; replaced as a whole by setText, which must be called before
     * nextToken or remainder.
     */
    private char[] chars;

    /**
     * Index of the first character not yet consumed by nextToken; stays between 0 and
     * chars.length.
     */
    private int position;

    /**
     * Start index of the most recently returned token, so remainder can hand back that token again
     * together with everything after it.
     */
    int tokenStart;

    /**
     * Sets a string for this splitter.
     * 
     * @param text the text to split into token
     */
    final void setText( String text )
    {
        // A null text throws here, and nothing else in the class allows for null.
        chars = text.toCharArray();
        // Only position is reset; tokenStart keeps its old value until the next call to nextToken.
        position = 0;
    }

    /**
     * Returns the next token.
     * 
     * @return the next token.
     */
    final String nextToken()
    {
        // tokenStart is recorded before any scanning, so after a null return it equals
        // chars.length and remainder gives the empty string.
        int start = tokenStart = position;
        int end = start;
        // Set when the token begins with an opening bracket, so that one following ideograph is
        // kept in the same token, as in "(中".
        boolean isOpening = false;
        // The loop ends either at a boundary character (break loop) or at the end of the text.
        loop: while( end < chars.length )
        {
            switch( chars[end] )
            {
                case '\n':
                    // A line feed is returned as a token of its own only when it comes first;
                    // otherwise it ends the current token and is read on the next call.
                    if( end == start )
                    {
                        position = end + 1;
                        return "\n";
                    }
                    break loop;
                case '\r':
                    if( end == start )
                    {
                        // A carriage return followed by a line feed is consumed as one "\n" token,
                        // so "a\r\nb" gives "a", "\n", "b".
                        if( ++end < chars.length && chars[end] == '\n' )
                        {
                            end++;
                        }
                        position = end;
                        return "\n";
                    }
                    break loop;
                case ' ':
                    // A run of spaces is skipped over and stays at the front of the next token, so
                    // "a  b" gives "a" and then "  b".
                    if( end == start )
                    {
                        // leading spaces become part of the following token
                        end++;
                        while( end < chars.length && chars[end] == ' ' )
                        {
                            end++;
                        }
                        // continue skips the end++ at the bottom, because the inner loop has
                        // already moved past the spaces.
                        continue;
                    }
                    // A space that follows a word ends the token, and that space starts the next
                    // one.
                    break loop;
                case '\t':
                    if( end == start )
                    {
                        // A tab is always returned alone, so the caller can handle the tab stop.
                        position = end + 1;
                        return "\t";
                    }
                    break loop;
                case ',':
                case '.':
                case '\u3001': // ideographic comma
                case '\u3002': // ideographic full stop
                case '\uFF0C': // fullwidth comma
                case '\uFF1A': // fullwidth colon
                    // A comma or dot followed by a digit stays inside the token, so "1,234.5"
                    // stays one token; otherwise the mark ends the token and is included in it.
                    if( ++end < chars.length && Character.isDigit( chars[end] ) )
                    {
                        continue;
                    }
                    break loop;
                case '(':
                case '[':
                case '{':
                case '\u0f3a': // tibetan mark gug rtags gyon
                case '\u0f3c': // tibetan mark ang khang gyon
                case '\u169b': // ogham feather mark
                case '\u201a': // single low-9 quotation mark
                case '\u201e': // double low-9 quotation mark
                case '\u203b': // reference mark
                case '\u2045': // left square bracket with quill
                case '\u207d': // superscript left parenthesis
                case '\u208d': // subscript left parenthesis
                case '\u2308': // left ceiling
                case '\u230a': // left floor
                case '\u2329': // left-pointing angle bracket
                case '\u2768': // medium left parenthesis ornament
                case '\u276a': // medium flattened left parenthesis ornament
                case '\u276c': // medium left-pointing angle bracket ornament
                case '\u276e': // heavy left-pointing angle quotation mark ornament
                case '\u2770': // heavy left-pointing angle bracket ornament
                case '\u2772': // light left tortoise shell bracket ornament
                case '\u2774': // medium left curly bracket ornament
                case '\u27c5': // left s-shaped bag delimiter
                case '\u27e6': // mathematical left white square bracket
                case '\u27e8': // mathematical left angle bracket
                case '\u27ea': // mathematical left double angle bracket
                case '\u27ec': // mathematical left white tortoise shell bracket
                case '\u27ee': // mathematical left flattened parenthesis
                case '\u2983': // left white curly bracket
                case '\u2985': // left white parenthesis
                case '\u2987': // z notation left image bracket
                case '\u2989': // z notation left binding bracket
                case '\u298b': // left square bracket with underbar
                case '\u298d': // left square bracket with tick in top corner
                case '\u298f': // left square bracket with tick in bottom corner
                case '\u2991': // left angle bracket with dot
                case '\u2993': // left arc less-than bracket
                case '\u2995': // double left arc greater-than bracket
                case '\u2997': // left black tortoise shell bracket
                case '\u29d8': // left wiggly fence
                case '\u29da': // left double wiggly fence
                case '\u29fc': // left-pointing curved angle bracket
                case '\u2e22': // top left half bracket
                case '\u2e24': // bottom left half bracket
                case '\u2e26': // left sideways u bracket
                case '\u2e28': // left double parenthesis
                case '\u2e42': // double low-reversed-9 quotation mark
                case '\u3008': // left angle bracket
                case '\u300a': // left double angle bracket
                case '\u300c': // left corner bracket
                case '\u300e': // left white corner bracket
                case '\u3010': // left black lenticular bracket
                case '\u3014': // left tortoise shell bracket
                case '\u3016': // left white lenticular bracket
                case '\u3018': // left white tortoise shell bracket
                case '\u301a': // left white square bracket
                case '\u301d': // reversed double prime quotation mark
                case '\ufd3f': // ornate right parenthesis
                case '\ufe17': // presentation form for vertical left white lenticular bracket
                case '\ufe35': // presentation form for vertical left parenthesis
                case '\ufe37': // presentation form for vertical left curly bracket
                case '\ufe39': // presentation form for vertical left tortoise shell bracket
                case '\ufe3b': // presentation form for vertical left black lenticular bracket
                case '\ufe3d': // presentation form for vertical left double angle bracket
                case '\ufe3f': // presentation form for vertical left angle bracket
                case '\ufe41': // presentation form for vertical left corner bracket
                case '\ufe43': // presentation form for vertical left white corner bracket
                case '\ufe47': // presentation form for vertical left square bracket
                case '\ufe59': // small left parenthesis
                case '\ufe5b': // small left curly bracket
                case '\ufe5d': // small left tortoise shell bracket
                case '\uff08': // fullwidth left parenthesis
                case '\uff3b': // fullwidth left square bracket
                case '\uff5b': // fullwidth left curly bracket
                case '\uff5f': // fullwidth left white parenthesis
                case '\uff62': // halfwidth left corner bracket
                    // An opening bracket is allowed only at the start of a token, so it stays with
                    // the text that follows it; in the middle of a token it ends the token before
                    // the bracket.
                    if( end == start )
                    {
                        isOpening = true;
                        // This break leaves only the switch; the end++ at the bottom then steps
                        // past the bracket.
                        break;
                    }
                    break loop;
                case ')':
                case ']':
                case '}':
                case '\u0f3b': // tibetan mark gug rtags gyas
                case '\u0f3d': // tibetan mark ang khang gyas
                case '\u169c': // ogham reversed feather mark
                case '\u2046': // right square bracket with quill
                case '\u207e': // superscript right parenthesis
                case '\u208e': // subscript right parenthesis
                case '\u2309': // right ceiling
                case '\u230b': // right floor
                case '\u232a': // right-pointing angle bracket
                case '\u2769': // medium right parenthesis ornament
                case '\u276b': // medium flattened right parenthesis ornament
                case '\u276d': // medium right-pointing angle bracket ornament
                case '\u276f': // heavy right-pointing angle quotation mark ornament
                case '\u2771': // heavy right-pointing angle bracket ornament
                case '\u2773': // light right tortoise shell bracket ornament
                case '\u2775': // medium right curly bracket ornament
                case '\u27c6': // right s-shaped bag delimiter
                case '\u27e7': // mathematical right white square bracket
                case '\u27e9': // mathematical right angle bracket
                case '\u27eb': // mathematical right double angle bracket
                case '\u27ed': // mathematical right white tortoise shell bracket
                case '\u27ef': // mathematical right flattened parenthesis
                case '\u2984': // right white curly bracket
                case '\u2986': // right white parenthesis
                case '\u2988': // z notation right image bracket
                case '\u298a': // z notation right binding bracket
                case '\u298c': // right square bracket with underbar
                case '\u298e': // right square bracket with tick in top corner
                case '\u2990': // right square bracket with tick in bottom corner
                case '\u2992': // right angle bracket with dot
                case '\u2994': // right arc greater-than bracket
                case '\u2996': // double right arc less-than bracket
                case '\u2998': // right black tortoise shell bracket
                case '\u29d9': // right wiggly fence
                case '\u29db': // right double wiggly fence
                case '\u29fd': // right-pointing curved angle bracket
                case '\u2e23': // top right half bracket
                case '\u2e25': // bottom right half bracket
                case '\u2e27': // right sideways u bracket
                case '\u2e29': // right double parenthesis
                case '\u301b': // right white square bracket
                case '\u301e': // double prime quotation mark
                case '\u301f': // low double prime quotation mark
                case '\u3009': // right angle bracket
                case '\u300b': // right double angle bracket
                case '\u300d': // right corner bracket
                case '\u300f': // right white corner bracket
                case '\u3011': // right black lenticular bracket
                case '\u3015': // right tortoise shell bracket
                case '\u3017': // right white lenticular bracket
                case '\u3019': // right white tortoise shell bracket
                case '\uFD3E': // ornate left parenthesis
                case '\ufe18': // presentation form for vertical right white lenticular bracket
                case '\ufe36': // presentation form for vertical right parenthesis
                case '\ufe38': // presentation form for vertical right curly bracket
                case '\ufe3a': // presentation form for vertical right tortoise shell bracket
                case '\ufe3c': // presentation form for vertical right black lenticular bracket
                case '\ufe3e': // presentation form for vertical right double angle bracket
                case '\ufe40': // presentation form for vertical right angle bracket
                case '\ufe42': // presentation form for vertical right corner bracket
                case '\ufe44': // presentation form for vertical right white corner bracket
                case '\ufe48': // presentation form for vertical right square bracket
                case '\ufe5a': // small right parenthesis
                case '\ufe5c': // small right curly bracket
                case '\ufe5e': // small right tortoise shell bracket
                case '\uff09': // fullwidth right parenthesis
                case '\uff3d': // fullwidth right square bracket
                case '\uff5d': // fullwidth right curly bracket
                case '\uff60': // fullwidth right white parenthesis
                case '\uff63': // halfwidth right corner bracket
                    // A closing bracket is included in the token and always ends it, so it never
                    // starts a new line.
                    end++;
                    break loop;
                default:
                    char ch = chars[end];
                    // Characters from U+2E80 to U+9FFF are CJK ideographs and similar scripts,
                    // each of which becomes its own token.
                    if( ch >= 0x2E80 && ch < 0xA000 )
                    {
                        // An ideograph followed by closing punctuation is returned as a
                        // two-character token, so the punctuation is never cut off at a line
                        // break.
                        if( end + 1 < chars.length && isClosingPunctuation( chars[end + 1] ) )
                        {
                            end++;
                            end++;
                            break loop;
                        }
                        else if( end == start || isOpening )
                        {
                            end++;
                            break loop;
                        }
                        // An ideograph that follows other text ends the token before the ideograph
                        // and is read on the next call.
                        break loop;
                    }
                    // Any other character clears the opening flag, so "(ab中" breaks before the
                    // ideograph.
                    isOpening = false;
            }
            end++;
        }
        position = end;
        // Returns null only when the text is used up; every non-null token has at least one
        // character.
        return end == start ? null : new String( chars, start, end - start );
    }

    /**
     * Returns the remaining text which has not been yielded.
     * 
     * @return the remaining text
     */
    final @Nonnull String remainder()
    {
        char[] array = chars;
        int index = tokenStart;
        if( index == array.length )
        {
            return "";
        }
        return new String( array, index, array.length - index );
    }

    /**
     * Returns <code>true</code> if it is allowed to break a line between the two passed substrings.
     */
    static boolean canBreakBetween( @Nonnull String s1, @Nonnull String s2 )
    {
        char next = s2.charAt( 0 );
        switch( next )
        {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                return true;
            case '(':
            case '[':
            case '{':
            case '\u0f3a': // tibetan mark gug rtags gyon
            case '\u0f3c': // tibetan mark ang khang gyon
            case '\u169b': // ogham feather mark
            case '\u201a': // single low-9 quotation mark
            case '\u201e': // double low-9 quotation mark
            case '\u203b': // reference mark
            case '\u2045': // left square bracket with quill
            case '\u207d': // superscript left parenthesis
            case '\u208d': // subscript left parenthesis
            case '\u2308': // left ceiling
            case '\u230a': // left floor
            case '\u2329': // left-pointing angle bracket
            case '\u2768': // medium left parenthesis ornament
            case '\u276a': // medium flattened left parenthesis ornament
            case '\u276c': // medium left-pointing angle bracket ornament
            case '\u276e': // heavy left-pointing angle quotation mark ornament
            case '\u2770': // heavy left-pointing angle bracket ornament
            case '\u2772': // light left tortoise shell bracket ornament
            case '\u2774': // medium left curly bracket ornament
            case '\u27c5': // left s-shaped bag delimiter
            case '\u27e6': // mathematical left white square bracket
            case '\u27e8': // mathematical left angle bracket
            case '\u27ea': // mathematical left double angle bracket
            case '\u27ec': // mathematical left white tortoise shell bracket
            case '\u27ee': // mathematical left flattened parenthesis
            case '\u2983': // left white curly bracket
            case '\u2985': // left white parenthesis
            case '\u2987': // z notation left image bracket
            case '\u2989': // z notation left binding bracket
            case '\u298b': // left square bracket with underbar
            case '\u298d': // left square bracket with tick in top corner
            case '\u298f': // left square bracket with tick in bottom corner
            case '\u2991': // left angle bracket with dot
            case '\u2993': // left arc less-than bracket
            case '\u2995': // double left arc greater-than bracket
            case '\u2997': // left black tortoise shell bracket
            case '\u29d8': // left wiggly fence
            case '\u29da': // left double wiggly fence
            case '\u29fc': // left-pointing curved angle bracket
            case '\u2e22': // top left half bracket
            case '\u2e24': // bottom left half bracket
            case '\u2e26': // left sideways u bracket
            case '\u2e28': // left double parenthesis
            case '\u2e42': // double low-reversed-9 quotation mark
            case '\u3008': // left angle bracket
            case '\u300a': // left double angle bracket
            case '\u300c': // left corner bracket
            case '\u300e': // left white corner bracket
            case '\u3010': // left black lenticular bracket
            case '\u3014': // left tortoise shell bracket
            case '\u3016': // left white lenticular bracket
            case '\u3018': // left white tortoise shell bracket
            case '\u301a': // left white square bracket
            case '\u301d': // reversed double prime quotation mark
            case '\ufd3f': // ornate right parenthesis
            case '\ufe17': // presentation form for vertical left white lenticular bracket
            case '\ufe35': // presentation form for vertical left parenthesis
            case '\ufe37': // presentation form for vertical left curly bracket
            case '\ufe39': // presentation form for vertical left tortoise shell bracket
            case '\ufe3b': // presentation form for vertical left black lenticular bracket
            case '\ufe3d': // presentation form for vertical left double angle bracket
            case '\ufe3f': // presentation form for vertical left angle bracket
            case '\ufe41': // presentation form for vertical left corner bracket
            case '\ufe43': // presentation form for vertical left white corner bracket
            case '\ufe47': // presentation form for vertical left square bracket
            case '\ufe59': // small left parenthesis
            case '\ufe5b': // small left curly bracket
            case '\ufe5d': // small left tortoise shell bracket
            case '\uff08': // fullwidth left parenthesis
            case '\uff3b': // fullwidth left square bracket
            case '\uff5b': // fullwidth left curly bracket
            case '\uff5f': // fullwidth left white parenthesis
            case '\uff62': // halfwidth left corner bracket
                return true;
            default:
                // The same CJK range as in nextToken: a break is allowed before any ideograph.
                if( next >= 0x2E80 && next < 0xA000 )
                {
                    return true;
                }
        }
        char prev = s1.charAt( s1.length() - 1 );
        switch( prev )
        {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
                return true;
            case ')':
            case ',':
            case '.':
            case ']':
            case '}':
            case '\u0f3b': // tibetan mark gug rtags gyas
            case '\u0f3d': // tibetan mark ang khang gyas
            case '\u169c': // ogham reversed feather mark
            case '\u2046': // right square bracket with quill
            case '\u207e': // superscript right parenthesis
            case '\u208e': // subscript right parenthesis
            case '\u2309': // right ceiling
            case '\u230b': // right floor
            case '\u232a': // right-pointing angle bracket
            case '\u2769': // medium right parenthesis ornament
            case '\u276b': // medium flattened right parenthesis ornament
            case '\u276d': // medium right-pointing angle bracket ornament
            case '\u276f': // heavy right-pointing angle quotation mark ornament
            case '\u2771': // heavy right-pointing angle bracket ornament
            case '\u2773': // light right tortoise shell bracket ornament
            case '\u2775': // medium right curly bracket ornament
            case '\u27c6': // right s-shaped bag delimiter
            case '\u27e7': // mathematical right white square bracket
            case '\u27e9': // mathematical right angle bracket
            case '\u27eb': // mathematical right double angle bracket
            case '\u27ed': // mathematical right white tortoise shell bracket
            case '\u27ef': // mathematical right flattened parenthesis
            case '\u2984': // right white curly bracket
            case '\u2986': // right white parenthesis
            case '\u2988': // z notation right image bracket
            case '\u298a': // z notation right binding bracket
            case '\u298c': // right square bracket with underbar
            case '\u298e': // right square bracket with tick in top corner
            case '\u2990': // right square bracket with tick in bottom corner
            case '\u2992': // right angle bracket with dot
            case '\u2994': // right arc greater-than bracket
            case '\u2996': // double right arc less-than bracket
            case '\u2998': // right black tortoise shell bracket
            case '\u29d9': // right wiggly fence
            case '\u29db': // right double wiggly fence
            case '\u29fd': // right-pointing curved angle bracket
            case '\u2e23': // top right half bracket
            case '\u2e25': // bottom right half bracket
            case '\u2e27': // right sideways u bracket
            case '\u2e29': // right double parenthesis
            case '\u301b': // right white square bracket
            case '\u301e': // double prime quotation mark
            case '\u301f': // low double prime quotation mark
            case '\u3001': // ideographic comma
            case '\u3002': // ideographic full stop
            case '\u3009': // right angle bracket
            case '\u300b': // right double angle bracket
            case '\u300d': // right corner bracket
            case '\u300f': // right white corner bracket
            case '\u3011': // right black lenticular bracket
            case '\u3015': // right tortoise shell bracket
            case '\u3017': // right white lenticular bracket
            case '\u3019': // right white tortoise shell bracket
            case '\uFD3E': // ornate left parenthesis
            case '\ufe18': // presentation form for vertical right white lenticular bracket
            case '\ufe36': // presentation form for vertical right parenthesis
            case '\ufe38': // presentation form for vertical right curly bracket
            case '\ufe3a': // presentation form for vertical right tortoise shell bracket
            case '\ufe3c': // presentation form for vertical right black lenticular bracket
            case '\ufe3e': // presentation form for vertical right double angle bracket
            case '\ufe40': // presentation form for vertical right angle bracket
            case '\ufe42': // presentation form for vertical right corner bracket
            case '\ufe44': // presentation form for vertical right white corner bracket
            case '\ufe48': // presentation form for vertical right square bracket
            case '\ufe5a': // small right parenthesis
            case '\ufe5c': // small right curly bracket
            case '\ufe5e': // small right tortoise shell bracket
            case '\uff09': // fullwidth right parenthesis
            case '\uff0c': // fullwidth comma
            case '\uff1a': // fullwidth colon
            case '\uff3d': // fullwidth right square bracket
            case '\uff5d': // fullwidth right curly bracket
            case '\uff60': // fullwidth right white parenthesis
            case '\uff63': // halfwidth right corner bracket
                return true;
            default:
                // The same CJK range: a break is allowed after any ideograph.
                if( prev >= 0x2E80 && prev < 0xA000 )
                {
                    return true;
                }
        }
        return false;
    }

    /**
     * These are the characters that must not begin a line. The set equals the closing brackets of
     * nextToken plus the comma, stop and colon marks; changes should be kept in line with
     * canBreakBetween.
     */
    private static boolean isClosingPunctuation( char ch )
    {
        switch( ch )
        {
            case ')':
            case ',':
            case '.':
            case ']':
            case '}':
            case '\u0f3b': // tibetan mark gug rtags gyas
            case '\u0f3d': // tibetan mark ang khang gyas
            case '\u169c': // ogham reversed feather mark
            case '\u2046': // right square bracket with quill
            case '\u207e': // superscript right parenthesis
            case '\u208e': // subscript right parenthesis
            case '\u2309': // right ceiling
            case '\u230b': // right floor
            case '\u232a': // right-pointing angle bracket
            case '\u2769': // medium right parenthesis ornament
            case '\u276b': // medium flattened right parenthesis ornament
            case '\u276d': // medium right-pointing angle bracket ornament
            case '\u276f': // heavy right-pointing angle quotation mark ornament
            case '\u2771': // heavy right-pointing angle bracket ornament
            case '\u2773': // light right tortoise shell bracket ornament
            case '\u2775': // medium right curly bracket ornament
            case '\u27c6': // right s-shaped bag delimiter
            case '\u27e7': // mathematical right white square bracket
            case '\u27e9': // mathematical right angle bracket
            case '\u27eb': // mathematical right double angle bracket
            case '\u27ed': // mathematical right white tortoise shell bracket
            case '\u27ef': // mathematical right flattened parenthesis
            case '\u2984': // right white curly bracket
            case '\u2986': // right white parenthesis
            case '\u2988': // z notation right image bracket
            case '\u298a': // z notation right binding bracket
            case '\u298c': // right square bracket with underbar
            case '\u298e': // right square bracket with tick in top corner
            case '\u2990': // right square bracket with tick in bottom corner
            case '\u2992': // right angle bracket with dot
            case '\u2994': // right arc greater-than bracket
            case '\u2996': // double right arc less-than bracket
            case '\u2998': // right black tortoise shell bracket
            case '\u29d9': // right wiggly fence
            case '\u29db': // right double wiggly fence
            case '\u29fd': // right-pointing curved angle bracket
            case '\u2e23': // top right half bracket
            case '\u2e25': // bottom right half bracket
            case '\u2e27': // right sideways u bracket
            case '\u2e29': // right double parenthesis
            case '\u301b': // right white square bracket
            case '\u301e': // double prime quotation mark
            case '\u301f': // low double prime quotation mark
            case '\u3001': // ideographic comma
            case '\u3002': // ideographic full stop
            case '\u3009': // right angle bracket
            case '\u300b': // right double angle bracket
            case '\u300d': // right corner bracket
            case '\u300f': // right white corner bracket
            case '\u3011': // right black lenticular bracket
            case '\u3015': // right tortoise shell bracket
            case '\u3017': // right white lenticular bracket
            case '\u3019': // right white tortoise shell bracket
            case '\uFD3E': // ornate left parenthesis
            case '\ufe18': // presentation form for vertical right white lenticular bracket
            case '\ufe36': // presentation form for vertical right parenthesis
            case '\ufe38': // presentation form for vertical right curly bracket
            case '\ufe3a': // presentation form for vertical right tortoise shell bracket
            case '\ufe3c': // presentation form for vertical right black lenticular bracket
            case '\ufe3e': // presentation form for vertical right double angle bracket
            case '\ufe40': // presentation form for vertical right angle bracket
            case '\ufe42': // presentation form for vertical right corner bracket
            case '\ufe44': // presentation form for vertical right white corner bracket
            case '\ufe48': // presentation form for vertical right square bracket
            case '\ufe5a': // small right parenthesis
            case '\ufe5c': // small right curly bracket
            case '\ufe5e': // small right tortoise shell bracket
            case '\uff09': // fullwidth right parenthesis
            case '\uff0c': // fullwidth comma
            case '\uff1a': // fullwidth colon
            case '\uff3d': // fullwidth right square bracket
            case '\uff5d': // fullwidth right curly bracket
            case '\uff60': // fullwidth right white parenthesis
            case '\uff63': // halfwidth right corner bracket
                return true;
            default:
                return false;
        }
    }
}
