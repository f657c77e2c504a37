package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.rtf.ColorTable;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Handles whole line like multi-cell or row.<br>
 * A false return of <code>tryWrite()</code> indicates an empty element.
 */
class InlineTextWriter {

    private TextBodyWriter cells;

    private CellFormat cellFormat;

    private XlsxTable      grid;

    private final @Nonnull CellDistribution distribution;

    /**
     * x, y, width and height of the block
     */
    private @Nonnull int[]    bounds;

    private int              firstRow;

    private int              firstCol;

    private int              endRow;

    private int              endCol;

    private int              rowSpan;

    private int              colSpan;

    /**
     * Manages inline format.
     * 
     * @param layout the layout, not used here
     * @param cells holds the whole sequence of {@link TextChunk}s
     * @param bounds the whole area regardless of a suitable size
     * @param cellFormat holds the cell rules
     * @param writer provides the current sheet and the cell distribution
     */
    InlineTextWriter( XlsxStyledLayout layout, TextBodyWriter cells, int[] bounds, CellFormat cellFormat, XmlWriter writer )
    {
        this.cells = cells;
        this.cellFormat = cellFormat;

        grid = writer.getCurrentSheet();

        final CellDistribution cd = writer.getCellDistribution();
        // A writer without a cell distribution is treated as the static layout.
        this.distribution = cd != null ? cd : CellDistribution.staticlayout;

        this.bounds = bounds;

        int x = bounds[0];
        int y = bounds[1];
        // w and h hold the right and bottom edges, not the size. For example, x=100 and width=50
        // give w=150.
        int w = bounds[0] + bounds[2];
        int h = bounds[1] + bounds[3];

        firstRow = grid.findBlockIndex( y );
        firstCol = grid.getColumnEnd( x );

        endRow = grid.findBlockIndex( h );
        endCol = grid.getColumnEnd( w );

        // A block that starts and ends inside one column still covers one column if it has any
        // width. The same applies to rows below.
        colSpan = endCol - firstCol;
        if( colSpan == 0 && w > x ) {
            colSpan = 1;
        }

        rowSpan = endRow - firstRow;
        if( rowSpan == 0 && h > y ) {
            rowSpan = 1;
        }
    }

    /**
     * Puts the chunks into one merged span that starts at startRow in the block's first column.
     * Only the span at the block's first row gets the format and borders. Callers must pass a
     * non-empty list, because the font is taken from chunks.get(0). If the grid has no cell there,
     * nothing is written.
     */
    private void writeCell( ArrayList<TextChunk> chunks, int startRow, int spanRows, int alignment )
    {
        LayoutBox span = grid.getBlockCell( startRow, firstCol );
        if( span == null ) {
            return;
        }

        // With singlecell the span stays one column wide, whatever the block width.
        span.setWidth( distribution == CellDistribution.singlecell ? 1 : colSpan );
        span.setHeight( spanRows );
        span.addTextChunks( chunks );

        grid.addMergeCell( span );

        if( startRow == firstRow ) {
            CellFormat fmt = cellFormat.copy();
            fmt.setFontContext( chunks.get( 0 ).getFontContext() );
            fmt.setAlignment( alignment );
            switch( distribution ) {
                case mergecells:
                case linebreak:
                case fullmerge:
                    fmt.setWrapText( true );
                    break;
                default:
                    // rotated text is only wrapped, no cell rotation is set
                    if( cells.getRotation() != 0 ) {
                        fmt.setWrapText( cells.getRotation() != 0 );
                    }
            }
            // The borders cover the whole block height (rowSpan rows), not just this
            // span.
            grid.applyCellBorders( span, fmt, firstRow, firstRow + rowSpan - 1, colSpan, rowSpan );
        }
    }

    /**
     * Writes the text runs into cells. After a hard line break the following text starts a new cell span at its row
     * if that row lies inside the block and the text is not rotated; otherwise it is joined to the previous text.
     * 
     * @return false if the block has no size or there are no runs
     */
    boolean tryWrite()
    {
        // A block with zero width or height writes nothing and reports an empty element.
        if( bounds[2] == 0 || bounds[3] == 0 ) {
            return false;
        }
        ArrayList<TextChunk> chunks;
        ArrayList<TextBodyWriter.ChunkRun> runs = cells.getRuns();
        if( runs.isEmpty() ) {
            return false;
        }

        // Each text run overwrites the alignment, so a span takes the alignment of its last text
        // run. It is 1 until the first text run.
        int alignment = 1;
        int startRow = firstRow;
        int textHeight = 0;
        int heightOffset;

        chunks = new ArrayList<TextChunk>();
        boolean isWrapped = false;
        for( TextBodyWriter.ChunkRun run : runs ) {
            Chunk c = run.getChunk();
            switch( c.getChunkType() ) {
                case 1: // text chunk
                    if( isWrapped && !chunks.isEmpty() ) {
                        /*
                         * Do a cell span with the last text or join the text with a space or a newline.
                         */
                        int rotation = cells.getRotation();
                        // The row of the new text is looked up at half its ascent above the run's
                        // y. For example, y=200 and ascent=12 look up 194.
                        textHeight = ((TextChunk)c).getFontLayout().getAscent();
                        heightOffset = run.getY() - (textHeight / 2);
                        heightOffset = grid.findBlockIndex( heightOffset );

                        // A new span starts only if the text's row lies strictly after the current
                        // start and before the block end, and the text is not rotated. Otherwise
                        // the text is joined to the previous chunk.
                        if( startRow < heightOffset && heightOffset < endRow && rotation == 0 ) {
                            writeCell( chunks, startRow, heightOffset - startRow, alignment );

                            chunks.clear();
                            startRow = heightOffset;
                        }
                        else {
                            TextChunk tc = chunks.get( chunks.size() - 1 );
                            if( rotation == 0 ) {
                                String s = tc.getText();
                                // No space is added after a newline. Rotated text is joined with a
                                // newline instead.
                                if( !s.endsWith( "\n" ) ) {
                                    tc.appendTextIgnoreFont( " " );
                                }
                            }
                            else {
                                tc.appendTextIgnoreFont( "\n" );
                            }
                        }
                    }
                    isWrapped = false;
                    chunks.add( (TextChunk)c );
                    alignment = run.getAlignment();
                    break;
                case 2: // line break chunk
                    LineBreakChunk lbc = (LineBreakChunk)c;

                    // For a break that is not only a line break, a newline is appended. If no text
                    // exists yet, a newline chunk is created from the font of the first text run.
                    if( !lbc.isOnlyLineBreak() ) {
                        appendLineBreak( runs, chunks );
                    }

                    // Breaks before any text never mark the next text as wrapped.
                    if( chunks.isEmpty() ) {
                        continue;
                    }

                    // In these layouts a word-wrap break does not split cells. The characters
                    // removed at the wrap are put back so the text reads on. The other layouts
                    // fall through and mark the text as wrapped.
                    if( lbc.isWordWrapLineBreak() ) {
                        switch( distribution ) {

                            case mergecells:
                            case fullmerge:
                            case staticlayout:
                                // This is only a wrapping linebreak, keep the removed characters in the text.
                                String s = lbc.getWordWrapDiff();
                                if( s.length() > 0 ) {
                                    TextChunk tc = chunks.get( chunks.size() - 1 );
                                    tc.appendTextIgnoreFont( s );
                                }
                                continue;
                        }
                    }
                    else {
                        switch( distribution ) {

                            // In fullmerge a hard break stays inside the same cell as a newline.
                            case fullmerge:
                                appendLineBreak( runs, chunks );
                                continue;
                        }
                    }
                    isWrapped = true;
            }
        }
        // The remaining text spans down to the block's last row.
        if( !chunks.isEmpty() ) {
            writeCell( chunks, startRow, firstRow + rowSpan - startRow, alignment );
        }
        return true;
    }

    /**
     * Appends a line break to the last chunk. If there are no chunks yet, a line break chunk with the font of the first
     * text run is added.
     * 
     * @param runs the runs to take the font from
     * @param chunks the collected chunks
     */
    private static void appendLineBreak( ArrayList<TextBodyWriter.ChunkRun> runs, ArrayList<TextChunk> chunks )
    {
        // If no run holds text, nothing is added.
        if( chunks.isEmpty() ) {
            for( TextBodyWriter.ChunkRun run : runs ) {
                Chunk c = run.getChunk();
                switch( c.getChunkType() ) {
                    case 1: // text chunk
                        chunks.add( new TextChunk( "\n", ((TextChunk)c).getFontContext() ) );
                        return;
                }
            }
        }
        else {
            TextChunk tc = chunks.get( chunks.size() - 1 );
            tc.appendTextIgnoreFont( "\n" );
        }
    }

    /**
     * Append Run properties to the current lines.
     * 
     * @param textChunk the chunk with the font
     * @param writer the output
     * @throws ReportException if writing fails
     */
    private static void writeRunProperties( TextChunk textChunk, XmlWriter writer ) throws ReportException
    {
        // Null input or empty text writes no properties at all.
        if( textChunk == null || writer == null ) {
            return;
        }
        String s = textChunk.getText();
        if( s == null || s.length() == 0 ) {
            return;
        }
        FontLayout font = textChunk.getFontLayout();
        // color, bold, italic, pointSize, underline font.
        FontContext fc = textChunk.getFontContext();
        String fontName = XlsxFont.resolveFontName( font.getName() );
        int color = ColorTable.normalizeColor( fc.getColor() );
        int ccStyle = fc.getCcStyle();
        // Bit 1 of the style means bold and bit 2 means italic.
        boolean bold = (ccStyle & 1) != 0;
        boolean italic = (ccStyle & 2) != 0;
        int ptSize = font.getSizePoints();
        boolean underline = fc.isUnderline();
        boolean strikethrough = fc.isStrikethrough();

        writer.startElement( "rPr" );
        writer.writeEmptyElement( "sz" );
        writer.writeAttribute( "val", String.valueOf( ptSize ) );
        if( bold ) {
            writer.writeEmptyElement( "b" );
        }
        if( italic ) {
            writer.writeEmptyElement( "i" );
        }
        if( underline ) {
            writer.writeEmptyElement( "u" );
        }
        if( strikethrough ) {
            writer.writeEmptyElement( "strike" );
        }
        // The alpha is read before the mask removes it. A pure black RGB of 0 is written without a
        // color element. The rgb value is alpha hex followed by RGB hex.
        int a = ColorUtils.getAlpha( color );
        color &= 0xFFFFFF;
        if( color > 0 ) {
            writer.startElement( "color" );
            writer.writeAttribute( "rgb", ShapeStyles.byteToHex( a ) + ShapeStyles.colorToHex( color ) );
            writer.endElement();
        }
        writer.writeEmptyElement( "rFont" );
        writer.writeAttribute( "val", fontName );
        writer.endElement();
    }

    /**
     * Writes the chunks as text runs. A new run is started when the font changes and the text is flushed on each hard
     * line break.
     * 
     * @param lines to flush out everything. Mainly only one line will hold all text.
     * @param writer to write the output.
     * @throws ReportException if writing fails
     */
    static void writeInlineText( ArrayList<Chunk> lines, XmlWriter writer ) throws ReportException
    {
        CellDistribution distribution = writer.getCellDistribution();

        // s collects the text of the current run. open means an <r> element has been started but
        // not yet closed.
        String s = "";
        boolean open = false;
        boolean first = true;
        String globalLinebreak = "\n";
        FontContext fcOld = null;
        for( Chunk c : lines ) {
            switch( c.getChunkType() ) {
                case 1: // text chunk
                    TextChunk tc = (TextChunk)c;
                    FontContext fcNew = tc.getFontContext();
                    // The first chunk only sets the reference font. Its text goes into a run
                    // without properties.
                    if( first ) {
                        first = false;
                        fcOld = fcNew;
                    }
                    else if( fcOld != null && !fcOld.equals( fcNew ) ) {
                        if( s.length() > 0 ) {
                            if( !open ) {
                                writer.startElement( "r" );
                            }
                            writer.startElement( "t" );
                            // xml:space="preserve" keeps leading and trailing spaces and newlines,
                            // which XML readers may otherwise collapse.
                            if( s.startsWith( " " ) || s.endsWith( " " ) || s.indexOf( '\n' ) != -1 ) {
                                writer.writeAttribute( "xml:space", "preserve" );
                            }
                            writer.writeText( s );
                            writer.endElement();
                            writer.endElement();
                            s = "";
                        }
                        fcOld = fcNew;
                        writer.startElement( "r" );
                        writeRunProperties( tc, writer );
                        open = true;
                    }
                    else if( open && (s.length() == 0 || (s.trim().length() == 0 && !s.contains( " " ))) ) {
                        writeRunProperties( tc, writer );
                        open = true;
                    }
                    s += tc.getText();
                    break;
                case 2: // line break chunk
                    LineBreakChunk lbc = (LineBreakChunk)c;
                    boolean isWW = lbc.isWordWrapLineBreak();
                    String wwDiff = lbc.getWordWrapDiff();
                    boolean isFirst = lbc.isFirstLine();
                    boolean isOnly = lbc.isOnlyLineBreak();
                    // A hard break on the first line adds nothing.
                    if( !isFirst || isWW ) {
                        if( !isOnly && distribution == CellDistribution.linebreak ) {
                            s += globalLinebreak;
                        }
                        if( isWW ) {
                            // This is only a wrapping linebreak, keep the removed characters.
                            s += wwDiff;
                        }
                        else if( !isWW ) {
                            // A hard break adds up to two newlines. A break that is neither on the
                            // first line nor only a break gives "\n\n".
                            if( !isFirst ) {
                                s += globalLinebreak;
                            }
                            if( !isOnly ) {
                                s += globalLinebreak;
                            }
                            // flush the text of the line if it is not blank
                            if( s.length() > 0 && s.trim().length() > 0 ) {
                                if( !open ) {
                                    writer.startElement( "r" );
                                }
                                writer.startElement( "t" );
                                if( s.startsWith( " " ) || s.endsWith( " " ) || s.indexOf( '\n' ) != -1 ) {
                                    writer.writeAttribute( "xml:space", "preserve" );
                                }
                                writer.writeText( s );
                                writer.endElement();
                                writer.endElement();
                                s = "";
                                open = false;
                            }
                        }
                    }
                    break;
                default:
            }

        }
        // At the end, blank text is still written for multicells. Otherwise an open run is closed
        // with an empty <t> so the <r> element is complete.
        if( s.length() > 0 && (s.trim().length() > 0 || distribution == CellDistribution.multicells) ) {
            if( !open ) {
                writer.startElement( "r" );
            }
            writer.startElement( "t" );
            if( s.startsWith( " " ) || s.endsWith( " " ) || s.indexOf( '\n' ) != -1 ) {
                writer.writeAttribute( "xml:space", "preserve" );
            }
            writer.writeText( s );
            writer.endElement();
            writer.endElement();
            open = false;
        }
        else if( open ) {
            writer.startElement( "t" );
            writer.endElement();
            writer.endElement();
            open = false;
        }
    }

}
