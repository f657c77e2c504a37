package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Layouter for text in RTF: the plain text of the RTF is laid out paragraph by paragraph with the font of the
 * element. Formatting of the RTF is not applied. A text that is not RTF is laid out as it is.
 */
public final class PlainTextLayout extends Layouter {

    /**
     * Each \'hh escape is one byte, and it is decoded with this charset into one character.
     */
    private static final Charset WINDOWS_1252 = Charset.forName( "windows-1252" );

    /**
     * The RTF destinations whose content is no text of the document.
     */
    private static final String[] SKIPPED_DESTINATIONS = { "fonttbl", "colortbl", "stylesheet", "info", "pict", "header",
                    "footer", "headerl", "headerr", "headerf", "footerl", "footerr", "footerf", "object", "listtable",
                    "listoverridetable", "revtbl", "rsidtbl", "generator", "xmlnstbl", "themedata", "datastore", "latentstyles" };

    /**
     * Holds the paragraphs without their breaks. Each emitText call replaces the list.
     */
    private ArrayList<String> paragraphs = new ArrayList<>();

    /**
     * The index of the next paragraph to lay out.
     */
    private int nextParagraph;

    private String fontName;

    private int fontSize;

    private int fontStyle;

    private int color;

    private int alignment;

    private int glyphOrientation;

    /**
     * Maps a bullet type of a list to the number format of RTF lists (\levelnfc).
     *
     * @param bulletType the bullet type: 0 disc, 1 square, 2 circle, 5 decimal, 6 upper roman, 7 lower roman, 8 upper
     *            letters, 9 lower letters
     * @return 0 decimal, 1 upper roman, 2 lower roman, 3 upper letters, 4 lower letters, 23 bullet, -2 square, 18
     *         circle
     */
    public static int getBasicBulletType( int bulletType ) {
        switch( bulletType ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Numbered types are shifted down by 5. For example, 5 (decimal) gives 0 and 9
                // (lower letters) gives 4.
                return bulletType - 5;
            case 1:
                return -2;
            case 2:
                return 18;
            default:
                // Type 0 (disc) and any unknown type give the bullet format.
                return 23;
        }
    }

    /**
     * Maps the type of a list to the number format of RTF lists (\levelnfc).
     *
     * @param listType the type of the list, a bullet type
     * @return the number format
     * @see #getBasicBulletType(int)
     */
    public static int toRtfListType( int listType ) {
        return getBasicBulletType( listType );
    }

    /**
     * Initializes the layout of a text.
     *
     * @param text the RTF or plain text
     * @param fontName the font name
     * @param fontSize the font size in twips
     * @param style combined style flags (bold, italic, underline, strikeout)
     * @param color the text color
     * @param alignment the horizontal alignment
     * @param glyphOrientation the glyph orientation
     */
    @Override
    public void emitText( String text, String fontName, int fontSize, int style, int color, int alignment, int glyphOrientation ) {
        this.fontName = fontName;
        // A size of zero or less is stored as 1, so the font lookup gets a positive size.
        this.fontSize = fontSize <= 0 ? 1 : fontSize;
        this.fontStyle = style;
        // A negative color is stored as 0.
        this.color = color < 0 ? 0 : color;
        this.alignment = alignment;
        this.glyphOrientation = glyphOrientation;
        // A null text is treated as empty, which gives one empty paragraph. The layout restarts at
        // the first paragraph.
        paragraphs = toParagraphs( text == null ? "" : text );
        nextParagraph = 0;
    }

    /**
     * Lays out the overflow text of a paragraph. No line break is added, because the text
     * continues the cut paragraph.
     */
    @Override
    public void layoutWith( LayoutContext lctx, ReportRenderer renderer, String text ) throws LayoutException, ReportException {
        // the rest of the paragraph that did not fit on the previous page
        lctx.setFontContext( createFontContext( renderer, text ) );
        lctx.setMode( alignment );
        lctx.addText( text );
    }

    @Override
    public void layout( LayoutContext lctx, ReportRenderer renderer ) throws LayoutException, ReportException {
        lctx.setMode( alignment );
        while( nextParagraph < paragraphs.size() ) {
            String paragraph = paragraphs.get( nextParagraph );
            // Line breaks go only between paragraphs. None is added before the first paragraph.
            if( nextParagraph > 0 ) {
                lctx.newLineBreak().setLineBreak( true );
            }
            // counted before the text is added, a page break inside continues with the overflow text
            nextParagraph++;
            // An empty paragraph adds no text, only the break before it.
            if( paragraph.length() > 0 ) {
                lctx.setFontContext( createFontContext( renderer, paragraph ) );
                lctx.addText( paragraph );
            }
            // Stops at the first overflow. The remaining paragraphs are laid out by the next call,
            // and isFinished stays false until then.
            if( lctx.overflowed ) {
                return;
            }
        }
    }

    @Override
    public boolean isFinished() {
        return nextParagraph >= paragraphs.size();
    }

    private FontContext createFontContext( ReportRenderer renderer, String text ) throws ReportException {
        FontLayout fontLayout = renderer.getFontLayoutByName( fontName, fontStyle, fontSize, text );
        // Only orientations 1 to 3 are wrapped. Any other value uses the font layout as it is.
        if( glyphOrientation == 1 || glyphOrientation == 2 || glyphOrientation == 3 ) {
            fontLayout = new FontLayoutWrapper( fontLayout, glyphOrientation );
        }
        return new FontContext( fontLayout, color, fontStyle );
    }

    /**
     * Splits a text into its paragraphs. An RTF text is reduced to its plain text first.
     *
     * @param text the text
     * @return the paragraphs
     */
    private static ArrayList<String> toParagraphs( String text ) {
        ArrayList<String> result = new ArrayList<>();
        // RTF is recognized only by a leading "{\rtf" after surrounding whitespace is trimmed.
        if( !text.trim().startsWith( "{\\rtf" ) ) {
            // CRLF and lone CR become LF first, so each counts as one break. The limit -1 keeps
            // trailing empty lines, so "a\n" gives "a" and "".
            for( String line : text.replace( "\r\n", "\n" ).replace( '\r', '\n' ).split( "\n", -1 ) ) {
                result.add( line );
            }
            return result;
        }
        StringBuilder paragraph = new StringBuilder();
        // the group depth at which the content is skipped, -1 if not skipping
        int skipDepth = -1;
        int depth = 0;
        // the number of characters after \\uN that stand for the unicode character
        int unicodeSkip = 1;
        int pendingSkip = 0;
        int length = text.length();
        for( int i = 0; i < length; i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '{':
                    depth++;
                    // A group opened by \* is skipped up to its matching brace. A nested group
                    // inside a skipped one does not move skipDepth.
                    if( skipDepth < 0 && text.startsWith( "{\\*", i ) ) {
                        skipDepth = depth;
                    }
                    continue;
                case '}':
                    // Skipping ends only at the brace that closes the group where it began.
                    if( depth == skipDepth ) {
                        skipDepth = -1;
                    }
                    depth--;
                    continue;
                // Raw line breaks are not text. Paragraphs come only from \par or from an escaped
                // line break.
                case '\r':
                case '\n':
                    continue;
                case '\\':
                    break;
                default:
                    if( skipDepth < 0 ) {
                        if( pendingSkip > 0 ) {
                            pendingSkip--;
                        } else {
                            paragraph.append( c );
                        }
                    }
                    continue;
            }
            // a control word or control symbol
            if( i + 1 >= length ) {
                // A backslash at the very end is ignored.
                break;
            }
            char next = text.charAt( i + 1 );
            // A control symbol is a backslash followed by one non-letter, which is consumed
            // together with it.
            if( !Character.isLetter( next ) ) {
                i++;
                if( skipDepth >= 0 ) {
                    continue;
                }
                switch( next ) {
                    case '\'':
                        if( i + 2 < length ) {
                            // For example, \'41 gives the byte 0x41 and appends "A".
                            String hex = text.substring( i + 1, i + 3 );
                            i += 2;
                            try {
                                byte[] bytes = { (byte)Integer.parseInt( hex, 16 ) };
                                if( pendingSkip > 0 ) {
                                    pendingSkip--;
                                } else {
                                    paragraph.append( new String( bytes, WINDOWS_1252 ) );
                                }
                            } catch( NumberFormatException e ) {
                                // not a hex value, ignore it
                            }
                        }
                        break;
                    case '~':
                        paragraph.append( '\u00A0' );
                        break;
                    case '_':
                        paragraph.append( '-' );
                        break;
                    case '\\':
                    case '{':
                    case '}':
                        paragraph.append( next );
                        break;
                    // A backslash followed by a line break ends the paragraph, like \par.
                    case '\r':
                    case '\n':
                        result.add( paragraph.toString() );
                        paragraph.setLength( 0 );
                        break;
                    default:
                        break;
                }
                continue;
            }
            int start = i + 1;
            int end = start;
            while( end < length && Character.isLetter( text.charAt( end ) ) ) {
                end++;
            }
            String word = text.substring( start, end );
            int paramStart = end;
            // The optional parameter is a minus sign or digit followed by digits. For example,
            // \fs24 gives word "fs" and parameter "24".
            if( end < length && ( text.charAt( end ) == '-' || Character.isDigit( text.charAt( end ) ) ) ) {
                end++;
                while( end < length && Character.isDigit( text.charAt( end ) ) ) {
                    end++;
                }
            }
            String param = text.substring( paramStart, end );
            // a blank ends the control word and belongs to it
            if( end < length && text.charAt( end ) == ' ' ) {
                end++;
            }
            // Set to end - 1 because the loop increment moves i to end.
            i = end - 1;
            // A skipped destination ends with the group it appears in, because skipDepth is the
            // current depth.
            if( skipDepth < 0 && isSkippedDestination( word ) ) {
                skipDepth = depth;
                continue;
            }
            if( skipDepth >= 0 ) {
                continue;
            }
            switch( word ) {
                case "par":
                    result.add( paragraph.toString() );
                    paragraph.setLength( 0 );
                    break;
                case "line":
                    paragraph.append( '\n' );
                    break;
                case "tab":
                    paragraph.append( '\t' );
                    break;
                case "emdash":
                    paragraph.append( '\u2014' );
                    break;
                case "endash":
                    paragraph.append( '\u2013' );
                    break;
                case "bullet":
                    paragraph.append( '\u2022' );
                    break;
                case "lquote":
                    paragraph.append( '\u2018' );
                    break;
                case "rquote":
                    paragraph.append( '\u2019' );
                    break;
                case "ldblquote":
                    paragraph.append( '\u201C' );
                    break;
                case "rdblquote":
                    paragraph.append( '\u201D' );
                    break;
                case "uc":
                    unicodeSkip = param.isEmpty() ? 1 : Integer.parseInt( param );
                    break;
                case "u":
                    if( !param.isEmpty() ) {
                        int code = Integer.parseInt( param );
                        paragraph.append( (char)( code < 0 ? code + 65536 : code ) );
                        // The next unicodeSkip characters are the fallback for this character and
                        // are dropped.
                        pendingSkip = unicodeSkip;
                    }
                    break;
                default:
                    break;
            }
        }
        // Trailing text without \par is kept. Unlike plain text, an empty last paragraph is not
        // added.
        if( paragraph.length() > 0 ) {
            result.add( paragraph.toString() );
        }
        return result;
    }

    private static boolean isSkippedDestination( String word ) {
        for( String destination : SKIPPED_DESTINATIONS ) {
            if( destination.equals( word ) ) {
                return true;
            }
        }
        return false;
    }
}
