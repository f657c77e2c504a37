/*
 * Writes characters into a grid of code points indexed by row, then column, which comes from the
 * writer's LayoutGrid together with the cell width. writeText places part of a string starting at
 * a given cell. Spaces are skipped so earlier content shows through, surrogate pairs become one
 * code point, and characters wider than a cell also take the next cell, which is set to 0.
 * drawBullet turns a bullet into text and passes it to TextDocumentLayout.drawChunk, which calls
 * writeText again.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.FontLayout;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;

/**
 * Based on a LayoutGrid, this class renders text into a TXT buffer.
 */
public class TextCanvas
{
    private LayoutGrid pageGrid;

    private TextDocumentLayout layout;

    private FontLayout fontLayout;

    private int[][] charGrid; // access via [y][x]

    private int charWidth;

    /**
     * @throws ReportException
     *             if the grid or the font layout cannot be obtained
     */
    TextCanvas( TxtDocumentWriter context ) throws ReportException
    {
        pageGrid = context.getLayoutGrid();
        layout = (TextDocumentLayout)context.getLayout();
        charGrid = pageGrid.getCharGrid();
        charWidth = pageGrid.getCharWidth();
        // Monospaced font metrics; a character measuring wider than charWidth takes two grid cells
        // in writeChars.
        fontLayout = context.getCapabilities().getFontLayout( "MONOSPACED", 0, 45, "" );
    }

    /**
     * The fourth argument is the first string index written and the fifth is the end index,
     * exclusive; callers pass 0 and the length to write the whole string.
     */
    void writeText( int gridx, int y, String s, int furthest, int l )
    {
        int[] row = charGrid[y];
        writeChars( row, gridx, s, furthest, l );
    }

    private void writeChars( int[] row, int gridx, String s, int start, int furthest )
    {
        // Maps string index i to cell i + cellOffset, so index start lands on gridx. For example,
        // gridx 3 and start 0 put the 'a' of "ab" in cell 3 and the 'b' in cell 4; anything past
        // the row end is dropped.
        int cellOffset = gridx - start;

        char ch;
        int index;
        for( int i = start; i < furthest; i++ )
        {
            ch = s.charAt( i );
            index = i + cellOffset;
            if( index >= row.length )
            {
                break;
            }
            if( ch == ' ' )
            {
                continue;
            }

            int codePoint = ch;
            if( ch >= Character.MIN_HIGH_SURROGATE && ch <= Character.MAX_HIGH_SURROGATE && i + 1 < furthest )
            {
                // process surrogate pairs
                codePoint = (((ch & 0x3ff) << 10) | (s.charAt( i + 1 ) & 0x3ff)) + 0x10000;
                i++;
                // The low surrogate shares the cell of its high surrogate, so the offset drops by
                // one to keep the next character in the following cell.
                cellOffset--;
            }
            row[index] = codePoint;
            int width = fontLayout.charWidth( codePoint );
            if( width <= charWidth )
            {
                continue;
            }
            // wide characters occupy a second cell
            index = i + ++cellOffset;
            if( index >= row.length )
            {
                break;
            }
            row[index] = 0;
        }
    }

    void writeChar( int gridx, int y, char c )
    {
        charGrid[y][gridx] = c;
    }

    void drawBullet( BulletChunk chunk, int x, int y ) throws ReportException
    {
        String bulletText;
        // Types 5 to 9 become list numbers built from the chunk value; every other type gets an
        // asterisk.
        switch( chunk.getBulletType() )
        {
            case 1:
                bulletText = "#";
                break;
            case 2:
                bulletText = "o";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                bulletText = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() );
                break;
            case 0:
            case 3:
            case 4:
            default:
                bulletText = "*";
        }
        layout.drawChunk( new TextChunk( bulletText, null ), x, y, 0 );
    }
}
