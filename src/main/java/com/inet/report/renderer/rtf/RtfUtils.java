package com.inet.report.renderer.rtf;

import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * Utility class for rtf operations
 */
class RtfUtils {

    static final byte[] defaultFontCode = BaseUtils.getBytes("\\deff"); //$NON-NLS-1$

    static final byte[] fontGroupStartCode = BaseUtils.getBytes("{\\f"); //$NON-NLS-1$

    static final byte[] fontGroupEndCode = BaseUtils.getBytes(";}"); //$NON-NLS-1$

    static final byte[] posXCode = BaseUtils.getBytes("\\posx"); //$NON-NLS-1$
    static final byte[] posYCode = BaseUtils.getBytes("\\posy"); //$NON-NLS-1$

    // drawing objects
    static final byte[] drawObjectCode = BaseUtils.getBytes("{\\*\\do"); //$NON-NLS-1$
    static final byte[] dpXCode = BaseUtils.getBytes("\\dpx"); //$NON-NLS-1$
    static final byte[] dpYCode = BaseUtils.getBytes("\\dpy"); //$NON-NLS-1$
    static final byte[] dpXSizeCode = BaseUtils.getBytes("\\dpxsize"); //$NON-NLS-1$
    static final byte[] dpYSizeCode = BaseUtils.getBytes("\\dpysize"); //$NON-NLS-1$
    static final byte[] dpPtXCode = BaseUtils.getBytes("\\dpptx"); //$NON-NLS-1$
    static final byte[] dpPtYCode = BaseUtils.getBytes("\\dppty"); //$NON-NLS-1$

    // absolute frame size
    static final byte[] absWidthCode = BaseUtils.getBytes("\\absw"); //$NON-NLS-1$
    static final byte[] absHeightCode = BaseUtils.getBytes("\\absh"); //$NON-NLS-1$

    private static final byte[] hyperlinkFieldStart = BaseUtils.getBytes("{\\field{\\*\\fldinst {"); //$NON-NLS-1$
    private static final byte[] hyperlinkTarget = BaseUtils.getBytes(" HYPERLINK \""); //$NON-NLS-1$
    private static final byte[] hyperlinkResultStart = BaseUtils.getBytes("\"}}\n{\\fldrslt {"); //$NON-NLS-1$
    private static final byte[] hyperlinkFieldEnd = BaseUtils.getBytes(" \\par}}}\n"); //$NON-NLS-1$

    static final byte[] paragraphBreakCode = BaseUtils.getBytes("\\par"); //$NON-NLS-1$
    static final byte[] paragraphDefaultCode = BaseUtils.getBytes("\\pard"); //$NON-NLS-1$

    private static byte[] parBytes = "\\par".getBytes(); //$NON-NLS-1$
    private static byte[] parPardBytes = "\\par\\pard".getBytes(); //$NON-NLS-1$

    /**
     * Walks back over at most 14 bytes from the end, skipping '\n', '\r', space and '}'. The first
     * other byte decides the result. 'r' must end "\par" and 'd' must end "\par\pard", and any
     * other byte gives false. Content of 15 bytes or fewer is always false. For example, content
     * ending in "\par }" returns true.
     */
    static boolean endsWithParagraph( byte[] content ) {
        if( content.length > 15 ) {
            // at least \par is near end
            int pos= content.length - 1;
            for( int i= 0; i < 14; i++ ) {
                byte[] data= null;
                switch( content[pos - i] ) {
                    // The cases fall through on purpose. 'r' keeps parBytes because data is no
                    // longer null, and both letters reach the comparison block. The skipped bytes
                    // arrive there with data null and break, moving on to the next byte.
                    case 'r':
                        data= parBytes;
                    case 'd':
                        if( data == null ) {
                            data= parPardBytes;
                        }
                    case '\n':
                    case '\r':
                    case ' ':
                    case '}':
                        {
                            if( data == null ) {
                                break;
                            }
                            int off= pos - i - data.length + 1;
                            if( off < 0 ) {
                                return false;
                            }
                            // The last byte of the pattern is not compared, because the switch
                            // already matched it.
                            for( int j= 0; j < data.length - 1; j++ ) {
                                if( content[off + j] != data[j] ) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * writes a HYPERLINK field
     *
     * @param os the stream
     * @param url the linked url
     */
    static void writeHyperlink( MemoryStream os, String url ) {
        // Inactive, so a null or empty url writes nothing.
        writeHyperlinkField( os, url, false );
    }

    /**
     * Writes a HYPERLINK field.
     *
     * @param os the stream
     * @param url the linked url
     * @param active Add hyperlink even without url.
     */
    static void writeHyperlinkField( MemoryStream os, String url, boolean active ) {
        // Only the field instruction and the opening of the result group are written. The groups
        // remain open after this call, and the text written next becomes the visible link.
        if( url == null ) {
            url= ""; //$NON-NLS-1$
        }

        if( url.length() != 0 || active ) {
            os.write( hyperlinkFieldStart );
            os.write( hyperlinkTarget );
            os.write( BaseUtils.getBytes( escapeFieldArgument( url ) ) );
            os.write( hyperlinkResultStart );
        }
    }

    /**
     * Escapes a value for use inside a quoted field instruction argument.
     *
     * @param value the value
     * @return the escaped value
     */
    private static String escapeFieldArgument( String value ) {
        // Backslash and braces are escaped with a backslash. A double quote would end the quoted
        // argument, so it becomes %22, and a"b becomes a%22b.
        StringBuilder builder= new StringBuilder( value.length() );
        for( int i= 0; i < value.length(); i++ ) {
            char c= value.charAt( i );
            switch( c ) {
                case '\\':
                case '{':
                case '}':
                    builder.append( '\\' ).append( c );
                    break;
                case '"':
                    builder.append( "%22" ); //$NON-NLS-1$
                    break;
                default:
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Check whether the text contains characters from the blocks
     * {@link UnicodeCharBlock#CJK_UNIFIED_IDEOGRAPHS}.
     *
     * @param text Any text
     * @return true, if there are cjk characters, otherwise false.
     */
    public static boolean containsCjk( String text ) {
        // Returns at the first match. Empty text gives false.
        for( int i= 0; i < text.length(); i++ ) {
            UnicodeCharBlock block= UnicodeCharBlock.getUnicodeBlock( text.charAt( i ) );
            if( block == UnicodeCharBlock.CJK_UNIFIED_IDEOGRAPHS ) {
                return true;
            }
        }
        return false;
    }
}
