/*
 * Turns report text chunks into RTF control words and text bytes inside MemoryStreams. Each
 * writing entry point maps the chunk's font and color to indexes in the document's font and color
 * tables, then hands them to writeRunStyled, which emits size, style toggles, color, font and the
 * escaped text. The toggles now in effect live in the cur* fields, and every run turns its toggles
 * off at its end, so the next run starts from all off. Chunks given no stream go to the paragraph
 * stream set by setParagraphStream, or else to a new stream registered with the document writer.
 * Static helpers write paragraph alignment, line spacing, text direction and frame anchoring codes
 * that callers place around the runs.
 */
package com.inet.report.renderer.rtf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.TextChunk;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes text runs to RTF documents.
 */
class RtfTextWriter {
    
    /**
     * writeParagraphAlign picks one of these four by alignment number, and currency chunks always
     * use the left code before their tab stops.
     */
    private static final byte[] alignLeftCode = BaseUtils.getBytes("\\ql"); //$NON-NLS-1$
    private static final byte[] alignCenterCode = BaseUtils.getBytes("\\qc"); //$NON-NLS-1$
    private static final byte[] alignRightCode = BaseUtils.getBytes("\\qr"); //$NON-NLS-1$
    private static final byte[] alignJustifyCode = BaseUtils.getBytes("\\qj"); //$NON-NLS-1$

    /**
     * \cf and \f are followed by a color table index and a font table index, and \chcbpat by the
     * color index of a background that applies only inside its own group.
     */
    private static final byte[] colorCode = BaseUtils.getBytes("\\cf"); //$NON-NLS-1$
    private static final byte[] cellShadingCode = BaseUtils.getBytes("\\chcbpat"); //$NON-NLS-1$
    private static final byte[] fontCode = BaseUtils.getBytes("\\f"); //$NON-NLS-1$
    /**
     * Package-visible so other RTF writers can emit the same font size and paragraph codes.
     */
    static final byte[] fontSizeCode = BaseUtils.getBytes("\\fs"); //$NON-NLS-1$

    /**
     * On/off pairs: writeRunStyled writes an on code only when the toggle is not already in
     * effect, and writes the off codes when the run ends.
     */
    private static final byte[] italicOnCode = BaseUtils.getBytes("\\i"); //$NON-NLS-1$
    private static final byte[] italicOffCode = BaseUtils.getBytes("\\i0"); //$NON-NLS-1$
    private static final byte[] boldOnCode = BaseUtils.getBytes("\\b"); //$NON-NLS-1$
    private static final byte[] boldOffCode = BaseUtils.getBytes("\\b0"); //$NON-NLS-1$
    private static final byte[] underlineOnCode = BaseUtils.getBytes("\\ul"); //$NON-NLS-1$
    private static final byte[] underlineOffCode = BaseUtils.getBytes("\\ul0"); //$NON-NLS-1$
    private static final byte[] strikeOnCode = BaseUtils.getBytes("\\strike"); //$NON-NLS-1$
    private static final byte[] strikeOffCode = BaseUtils.getBytes("\\strike0"); //$NON-NLS-1$
    static final byte[] parCode = BaseUtils.getBytes("\\par"); //$NON-NLS-1$
    static final byte[] pardCode = BaseUtils.getBytes("\\pard"); //$NON-NLS-1$
    /**
     * A right-aligned tab stop placed at the \tx position, so text after a \tab ends at that
     * position; currency chunks use this to right-align amounts.
     */
    private static final byte[] tabRightCode = BaseUtils.getBytes("\\tqr"); //$NON-NLS-1$
    private static final byte[] tabPosCode = BaseUtils.getBytes("\\tx"); //$NON-NLS-1$
    private static final byte[] tabCode = BaseUtils.getBytes("\\tab"); //$NON-NLS-1$

    static final byte[] fontSize2Code = BaseUtils.getBytes("\\fs2"); //$NON-NLS-1$
    /**
     * Written with a negative value and followed by \slmult0 for an exact line spacing.
     */
    static final byte[] lineSpacingCode = BaseUtils.getBytes("\\sl"); //$NON-NLS-1$
    private static final byte[] lineSpacingMultCode = BaseUtils.getBytes("\\slmult0"); //$NON-NLS-1$
    static final byte[] groupEndCode = BaseUtils.getBytes("}}}\n"); //$NON-NLS-1$

    /**
     * Frame text direction codes chosen by writeTextDirection.
     */
    private static final byte[] textBtLrCode = BaseUtils.getBytes("\\frmtxbtlr"); //$NON-NLS-1$
    private static final byte[] textTbRlCode = BaseUtils.getBytes("\\frmtxtbrl"); //$NON-NLS-1$

    /**
     * Followed by the character as a signed 16-bit decimal number.
     */
    private static final byte[] unicodeCode = BaseUtils.getBytes("\\u");
    
    /**
     * The document writer supplies the font and color tables and registers any stream this class
     * has to create.
     */
    private RtfDocumentWriter context;
    private RtfFontTable fontTable;
    private ColorTable colorTable;
    /**
     * Style of the chunk last passed to loadChunkStyle, read right after loading by writeCellText
     * and writeStyledText.
     */
    private int fontIndex, colorIndex, fontSize;
    private boolean bold, italic, underline, strike;

    /**
     * Toggles in effect in the output; writeRunStyled compares each run's style against them and
     * sets them back to false at the end of the run.
     */
    private boolean curBold, curItalic, curUnderline, curStrike;
    /**
     * Starts false; only when true does a first chunk with computed line spacing get a second \sl
     * code for the space above it.
     */
    private boolean spaceBeforeFirst= false;

    /**
     * When pending, prefix is written once as raw bytes, without escaping, in front of the next
     * run's text, and the flag is then cleared while prefix itself is kept.
     */
    private boolean prefixPending= false;
    private String prefix= "";

    private int charset= -1;

    /**
     * The stream of the current paragraph, used for chunks that are written without an own stream.
     */
    private MemoryStream paragraphStream;

    RtfTextWriter( RtfDocumentWriter context ) {
        this.context= context;
        this.colorTable= context.getListWriter();
        this.fontTable= context.getFontMetrics();
        // Read once here, so every run written by this instance uses the same charset rule.
        charset= fontTable.getCodePageIndex();
    }

    /**
     * Sets the stream of the current paragraph.
     * @param paragraphStream the stream
     */
    void setParagraphStream( MemoryStream paragraphStream ) {
        this.paragraphStream= paragraphStream;
    }

    /**
     * Bit 1 of the style gives bold and bit 2 italic, so a ccStyle of 3 loads both; fontSize is in
     * points and is doubled when written.
     */
    private void loadChunkStyle( TextChunk chunk ) {
        FontLayout layout= chunk.getFontLayout();
        FontContext style= chunk.getFontContext();
        fontIndex= fontTable.getFontIndex( layout );
        int col= ColorTable.normalizeColor( style.getColor() );
        colorIndex= colorTable.getColorIndex( col );
        int ccStyle= style.getCcStyle();
        bold= ( (ccStyle & 1) != 0 );
        italic= ( (ccStyle & 2) != 0 );
        fontSize= layout.getSizePoints();
        underline= style.isUnderline();
        strike= style.isStrikethrough();
    }
    
    /**
     * Write a chunk for a Table cell
     * 
     * @param text1part the text chunk
     * @param tShorten unused parameter
     * @param tw unused parameter
     * @param rotation unused parameter, the rotation is part of the cell properties
     * @param hyperlink the hyperlink or null
     * @param objectStream the stream to write to
     * @param backgroundColor the background color or -1
     */
    void writeCellText( Chunk text1part, int tShorten, int tw, int rotation, String hyperlink, MemoryStream objectStream,
                        int backgroundColor ) {
        // A null chunk writes nothing and only logs in debug mode.
        if( text1part == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "CT Cell: text part == null" ); //$NON-NLS-1$
            }
            return;
        }
        // writeHyperlink writes nothing when the url is null or empty.
        RtfUtils.writeHyperlink( objectStream, hyperlink );
        // The caller must pass a TextChunk; any other Chunk type fails this cast.
        TextChunk chunk= (TextChunk)text1part;
        if( chunk.getText().length() == 0 ) {
            return;
        }
        loadChunkStyle( chunk );
        // The background color becomes a color table index, and -1 means no shading group is
        // written.
        int bgcol= -1;
        if( backgroundColor != -1 ) {
            bgcol= colorTable.getColorIndex( backgroundColor );
        }
        writeRunStyled( chunk, colorIndex, bgcol, fontIndex, bold, italic, fontSize, underline, strike,
                            objectStream );
    }

    /**
     * Returns the line spacing in use: the given curvertAdv unchanged, a value computed when it is
     * Integer.MIN_VALUE, or -1 when default spacing is enough or the chunk is null.
     */
    int writeTextChunk( Chunk text1part, int tShorten, int curvertAdv, double format,
                               MemoryStream objectStream ) {
        if( text1part == null ) {
            return -1;
        }
        TextChunk chunk= (TextChunk)text1part;
        // without an own stream the text goes to the paragraph stream, or to a new stream
        if( objectStream == null ) {
            objectStream= paragraphStream;
        }
        if( objectStream == null ) {
            objectStream= new MemoryStream();
            // The new stream is registered with the document writer so its content becomes part of
            // the output.
            context.addObject( 0, objectStream );
        }
        FontLayout layout= chunk.getFontLayout();
        FontContext style= chunk.getFontContext();
        // These locals shadow the fields of the same names, so the style last loaded by
        // loadChunkStyle is left as it was.
        int fontIndex= fontTable.getFontIndex( layout );
        int col= ColorTable.normalizeColor( style.getColor() );
        int colorIndex= colorTable.getColorIndex( col );
        int ccStyle= style.getCcStyle();
        boolean bold= ( (ccStyle & 1) != 0 );
        boolean italic= ( (ccStyle & 2) != 0 );
        int fontSize= layout.getSizePoints();
        boolean underline= style.isUnderline();
        boolean strike= style.isStrikethrough();
        int lineSpacing= curvertAdv;
        // Integer.MIN_VALUE asks for the spacing to be computed from the chunk's font.
        if( curvertAdv == Integer.MIN_VALUE ) {
            // Without extra leading and with a factor of exactly 1.0, no \sl code is written and
            // -1 is returned.
            if( layout.getExtraLeading() == 0 && format == 1.0 ) {
                curvertAdv= lineSpacing= -1;
            } else {
                int ascent= layout.getAscent();
                // For example, ascent 800, descent 200, leading 0 and format 1.5 give 1500, which
                // is written as \sl-1500\slmult0.
                curvertAdv= lineSpacing= (int)( ( ascent + layout.getDescent()//
                                                           + layout.getLeading() )
                                                         * format );
                writeLineSpacing( objectStream, curvertAdv, layout.getExtraLeading() != 0, format );
                // ascent minus spacing is only positive when the factor shrinks the line below the
                // ascent: a height of 1000 at factor 0.5 gives 500, and an ascent of 800 writes
                // \sl300.
                if( ( spaceBeforeFirst && chunk.isFirst() ) ) {
                    int blah= ascent - lineSpacing;
                    if( blah > 0 ) {
                        objectStream.write( lineSpacingCode );
                        objectStream.writeIntAsString( blah );
                    }
                }
            }
        }
        // Passes -1 for the background, so plain text runs never open a shading group.
        writeRunStyled( chunk, colorIndex, -1, fontIndex, bold, italic, fontSize, underline, strike,
                            objectStream );
        return curvertAdv;
    }

    /**
     * write a currency chunk
     * 
     * @param toChar1part the currency chunk
     * @param curvertAdv the line spacing, or Integer.MIN_VALUE to compute it
     * @param format the line spacing factor
     * @param objectStream the stream to write to
     * @param hyperlinkStyle the hyperlink style or -1
     * @return the line spacing or -1
     */
    int writeCurrencyChunk( CurrencyChunk toChar1part, int curvertAdv, double format,
                                   MemoryStream objectStream, int hyperlinkStyle ) {
        if( toChar1part == null ) {
            return -1;
        }
        // create stream lazily
        if( objectStream == null ) {
            // Unlike writeTextChunk, a null stream here never falls back to the paragraph stream.
            objectStream= new MemoryStream();
            context.addObject( 0, objectStream );
        }
        FontContext style= toChar1part.getFontContext();
        int width= toChar1part.getWidth();
        
        String pre= toChar1part.getPrefix();
        String text= toChar1part.getValue();
        String suffix= toChar1part.getSuffix();
        // Width reserved at the right end for the suffix.
        int aLength= toChar1part.getSuffixSize();

        // With no width and no suffix size, prefix, value and suffix are joined into one run, so
        // for example "$", "12.50" and "" are written as the text "$12.50".
        if( width <= 0 && aLength <= 0 ) {
            // no tab stops needed, write as a single text chunk
            return writeTextChunk( createTextChunk( pre + text + suffix, style, hyperlinkStyle ),
                                       1, curvertAdv, format, objectStream );
        }
        // The dummy chunk only supplies the font layout and the first flag for the spacing
        // computation below.
        TextChunk chunk= new TextChunk( "0", style ); //Use a dummy char to get the FontLayout //$NON-NLS-1$
        chunk.setFirst( toChar1part.isFirst() );
        FontLayout layout= chunk.getFontLayout();
        int lineSpacing= curvertAdv;
        if( curvertAdv == Integer.MIN_VALUE ) {
            if( layout.getExtraLeading() == 0 && format == 1.0 ) {
                curvertAdv= lineSpacing= -1;
            } else {
                int ascent= layout.getAscent();
                curvertAdv= lineSpacing= (int)( ( ascent + layout.getDescent()//
                                                           + layout.getLeading() )
                                                         * format );
                writeLineSpacing( objectStream, curvertAdv, layout.getExtraLeading() != 0, format );
                if( ( spaceBeforeFirst && chunk.isFirst() ) ) {
                    int blah= ascent - lineSpacing;
                    if( blah > 0 ) {
                        objectStream.write( lineSpacingCode );
                        objectStream.writeIntAsString( blah );
                    }
                }
            }
        }
        // The value's tab stop sits at width minus suffix size and the suffix's at width, both
        // clamped at 0; for width 2000 and suffix size 300 the value ends at 1700 and the suffix
        // at 2000.
        int curPos= width - aLength;
        if( curPos < 0 ) {
            curPos= 0;
        }
        int curEnd= width;
        if( curEnd < 0 ) {
            curEnd= 0;
        }
        int preEnd= curPos;

        // Left alignment with right tab stops lets each tab push the following part so that it
        // ends at its stop.
        objectStream.write( alignLeftCode );
        objectStream.write( tabRightCode );
        objectStream.write( tabPosCode );
        objectStream.writeIntAsString( preEnd );
        if( !suffix.isEmpty() ) {
            objectStream.write( tabRightCode );
            objectStream.write( tabPosCode );
            objectStream.writeIntAsString( curEnd );
        }
        // The prefix stays before the first tab at the left edge, and the value after the tab ends
        // at the first stop.
        if( !pre.isEmpty() ) {
            writeStyledText( createTextChunk( pre, style, hyperlinkStyle ), objectStream );
        }
        objectStream.write( tabCode );
        // Each part is a separate run, so its style is reloaded into the fields and its toggles
        // are closed again after its text.
        writeStyledText( createTextChunk( text, style, hyperlinkStyle ), objectStream );
        if( !suffix.isEmpty() ) {
            objectStream.write( tabCode );
            writeStyledText( createTextChunk( suffix, style, hyperlinkStyle ), objectStream );
        }
        return curvertAdv;
    }

    /**
     * create a TextChunk and convert it if necessary
     * 
     * @param text the text
     * @param context the font context
     * @param hyperlinkStyle the hyperlink style or -1
     * @return the chunk
     */
    private static TextChunk createTextChunk( String text, FontContext context, int hyperlinkStyle ) {
        // A hyperlink style of -1 keeps the plain chunk; any other value returns the converted
        // chunk instead.
        TextChunk chunk= new TextChunk( text, context );
        if( hyperlinkStyle != -1 ) {
            chunk= chunk.convertToTextChunkWithHyperlinkStyle( hyperlinkStyle );
        }
        return chunk;
    }

    /**
     * Uses the style fields as a scratch area: loadChunkStyle overwrites them just before the run
     * is written.
     */
    private void writeStyledText( TextChunk chunk, MemoryStream objectStream ) {
        loadChunkStyle( chunk );
        writeRunStyled( chunk, colorIndex, -1, fontIndex, bold, italic, fontSize, underline, strike,
                            objectStream );
    }

    @SuppressWarnings( "unused")
    private void writeRunStyled( TextChunk chunk, int fgc, int bgc, int fontIndex, boolean bold,
                                 boolean italic, int fontSize, boolean underline, boolean strike,
                                 MemoryStream objectStream ) {
        // lastPos is where this run starts in the stream, and lastFontSize begins at -1, so the
        // size code is written for every run; a size of 10 points gives \fs20.
        int lastPos= objectStream.size(), lastFontSize= -1;

        if( lastFontSize == -1 || fontSize != lastFontSize ) {
            lastFontSize= fontSize;
            objectStream.write( fontSizeCode );
            objectStream.writeIntAsString( fontSize * 2 ); // RTF uses half points
        }

        // The same rule holds for all four toggles: write on or off only when the wanted state
        // differs from the current one, then record it.
        if( italic && !curItalic ) {
            objectStream.write( italicOnCode );
        } else if( !italic && curItalic ) {
            objectStream.write( italicOffCode );
        }
        curItalic= italic;

        if( bold && !curBold ) {
            objectStream.write( boldOnCode );
        } else if( !bold && curBold ) {
            objectStream.write( boldOffCode );
        }
        curBold= bold;

        if( underline ) {
            if( !curUnderline ) {
                objectStream.write( underlineOnCode );
            }
        } else if( !underline && curUnderline ) {
            objectStream.write( underlineOffCode );
        }
        curUnderline= underline;

        if( strike ) {
            if( !curStrike ) {
                objectStream.write( strikeOnCode );
            }
        } else if( !strike && curStrike ) {
            objectStream.write( strikeOffCode );
        }
        curStrike= strike;

        // Color and font are written for every run, whatever the previous run used.
        objectStream.write( colorCode );
        objectStream.writeIntAsString( fgc );
        objectStream.write( fontCode );
        objectStream.writeIntAsString( fontIndex );
        boolean grouped= false;
        // The shading opens its own group, closed after the text, so the background covers only
        // this run.
        if( bgc != -1 ) {
            grouped= true;
            objectStream.write( '{' );
            objectStream.write( cellShadingCode );
            objectStream.writeIntAsString( bgc );
        }
        // A space ends the last control word so the text's first letter is not read as part of it.
        if( lastPos != objectStream.size() ) {
            objectStream.write( ' ' ); // separate the control words from the text
        }
        String text= chunk.getText();
        boolean needsSpace= false; 
        if( prefixPending ) {
            if( prefix.length() != 0 ) {
                objectStream.write( BaseUtils.getBytes( prefix ) );
            }
            prefixPending= false;
        }
        for( int i= 0; i < text.length(); i++ ) {
            char c= text.charAt( i );
            if( c <= 0x7f ) { // ascii
                if( needsSpace ) {
                    objectStream.write( ' ' );
                    needsSpace= false;
                }
                writeEscapedByte( objectStream, (byte)c );
            } else if( ( charset == 0 ) && c <= 0xff ) { //simple charset
                if( needsSpace ) {
                    objectStream.write( ' ' );
                    needsSpace= false;
                }
                writeHexChar( objectStream, c );
            } else {
                objectStream.write( unicodeCode );
                objectStream.writeIntAsString( (short)c );
                needsSpace= true;
            }
        }
        // After the group closes, every active toggle is switched off in the order underline,
        // strike, bold, italic, and its flag is cleared.
        if( grouped ) {
            objectStream.write( '}' );
        }
        if( curUnderline ) {
            curUnderline= false;
            objectStream.write( underlineOffCode );
        }
        if( curStrike ) {
            curStrike= false;
            objectStream.write( strikeOffCode );
        }
        if( curBold ) {
            curBold= false;
            objectStream.write( boldOffCode );
        }
        if( curItalic ) {
            curItalic= false;
            objectStream.write( italicOffCode );
        }
    }

    /**
     * For each axis, offset 0 anchors the frame to the page and 1 to the margin, and any other
     * value writes no anchor code.
     */
    static void writeAlignment( MemoryStream objectStream, RtfBodyWriter body ) {
        if( body.getOffsetX() == 0 ) {
            objectStream.write( RtfBodyWriter.horizontalPageTag );
        } else if( body.getOffsetX() == 1 ) {
            objectStream.write( RtfBodyWriter.horizontalMarginTag );
        }
        if( body.getOffsetY() == 0 ) {
            objectStream.write( RtfBodyWriter.verticalPageTag );
        } else if( body.getOffsetY() == 1 ) {
            objectStream.write( RtfBodyWriter.verticalMarginTag );
        }
    }
    
    /**
     * Marks that the prefix should be written before the next run's text.
     */
    protected void setPrefixPending( boolean prefixPending ) {
        this.prefixPending= prefixPending;
    }
    
    protected void setPrefix( String prefix ) {
        this.prefix= prefix;
    }

    /**
     * 270 selects top-to-bottom, right-to-left text and 90 bottom-to-top, left-to-right; any other
     * value writes nothing.
     */
    static void writeTextDirection( MemoryStream objectStream, int bidiType ) {
        switch( bidiType ) {
            case 270: objectStream.write( textTbRlCode ); break;
            case 90: objectStream.write( textBtLrCode ); break;
        }
    }

    /**
     * writes a paragraph alignment
     * 
     * @param objectStream the stream
     * @param horizontalAlignment the horizontal alignment
     * @param addParagraph if true, {@link #parCode} is written before the alignment
     */
    static void writeParagraphAlign( MemoryStream objectStream, int horizontalAlignment,
                                     boolean addParagraph ) {
        // \par ends the previous paragraph before the new alignment is given.
        if( addParagraph ) {
            objectStream.write( parCode );
        }
        // 2 centers, 3 right-aligns and 4 justifies; every other value, including 1, gives left
        // alignment.
        switch( horizontalAlignment ) {
            default:
                objectStream.write( alignLeftCode );
                break;
            case 2:
                objectStream.write( alignCenterCode );
                break;
            case 3:
                objectStream.write( alignRightCode );
                break;
            case 4:
                objectStream.write( alignJustifyCode );
                break;
        }
    }

    static void writeLineSpacing( MemoryStream objectStream, int curvertAdv, boolean extraLeading, double format ) {
        objectStream.write( lineSpacingCode );
        // Values under 40 are raised to 40, so a spacing of 30 writes \sl-40\slmult0.
        if( curvertAdv < 40 ) { // minimum line spacing
            curvertAdv= 40;
        }
        objectStream.writeIntAsString( -curvertAdv ); // negative value: exact line spacing
        objectStream.write( lineSpacingMultCode );
    }

    /**
     * writes a byte to a stream, escaping the RTF special characters and replacing a tab by two spaces
     *
     * @param objectStream the stream
     * @param c the byte to write
     */
    private static void writeEscapedByte( MemoryStream objectStream, byte c ) {
        // Backslash and braces fall through to default, so each one is written after an escaping
        // backslash; a tab becomes two spaces.
        switch( c ) {
            case '\\':
            case '{':
            case '}':
                objectStream.write( '\\' );
            default:
                objectStream.write( c );
                break;
            case '\t':
                objectStream.write( ' ' );
                objectStream.write( ' ' );
                break;
        }
    }

    private static void writeHexChar( MemoryStream objectStream, char c ) {
        objectStream.write( '\\' );
        objectStream.write( '\'' );
        // The callers only pass characters up to 0xFF, so this byte holds the whole value, for
        // example 0xE9 for é.
        byte b= (byte)c;
        objectStream.writeByteAsHexString( b );
    }

    /**
     * Resets paragraph and character formatting to left-to-right, left-aligned text with zero
     * indents and a plain line spacing multiplier.
     */
    void writeParagraphDefaults( MemoryStream objectStream ) {
        objectStream.write( pardCode );
        objectStream.write( BaseUtils.getBytes( "\\plain" ) );
        objectStream.write( BaseUtils.getBytes( "\\ltrpar" ) );
        objectStream.write( alignLeftCode );
        objectStream.write( BaseUtils.getBytes( "\\li0\\ri0" ) );
        objectStream.write( BaseUtils.getBytes( "\\slmult1" ) );
    }

    /**
     * writes a {@link TextChunk} with an optional background color
     * 
     * @param text1part the {@link TextChunk}
     * @param objectStream the stream
     * @param bgColor the background color or -1
     */
    void writeChunk( Chunk text1part, MemoryStream objectStream, int bgColor ) {
        if( text1part == null ) {
            return;
        }
        // Like writeTextChunk this sends text without a stream to the paragraph stream or a new
        // one, but writes no line spacing and accepts a background color.
        TextChunk chunk= (TextChunk)text1part;
        // without an own stream the text goes to the paragraph stream, or to a new stream
        if( objectStream == null ) {
            objectStream= paragraphStream;
        }
        if( objectStream == null ) {
            objectStream= new MemoryStream();
            context.addObject( 0, objectStream );
        }
        FontLayout layout= chunk.getFontLayout();
        FontContext style= chunk.getFontContext();
        int fontIndex= fontTable.getFontIndex( layout );
        int col= ColorTable.normalizeColor( style.getColor() );
        int colorIndex= colorTable.getColorIndex( col );
        int ccStyle= style.getCcStyle();
        boolean bold= ( (ccStyle & 1) != 0 );
        boolean italic= ( (ccStyle & 2) != 0 );
        int fontSize= layout.getSizePoints();
        boolean underline= style.isUnderline();
        boolean strike= style.isStrikethrough();
        int bgcol= -1;
        // A background of -1 stays -1, so no shading group is written.
        if( bgColor != -1 ) {
            bgcol= colorTable.getColorIndex( bgColor );
        }
        writeRunStyled( chunk, colorIndex, bgcol, fontIndex, bold, italic, fontSize, underline, strike, objectStream );
    }


}
