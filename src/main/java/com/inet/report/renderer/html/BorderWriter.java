package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes the graphics of a Border
 */
public class BorderWriter {

    private HtmlLayout writer;

    BorderWriter( HtmlLayout writer ) {
        this.writer = writer;
    }

    /**
     * Writes the content of a border.
     * @param pAdornment The adornment. Never null.
     * @param pBottomLeftX The X position
     * @param pBottomLeftY The Y position
     * @param pBottomRightX The width
     * @param pBottomRightY The height
     * @param pSide The kind of border; only 5, 6 and 7 write lines
     * @param pOut The output stream. Never null.
     */
    void writeBorder( final Adornment pAdornment, final int pBottomLeftX, final int pBottomLeftY, final int pBottomRightX, final int pBottomRightY, final int pSide, final MemoryStream pOut ) {
        // The unit of these values is not fixed here. The line thickness and the insets are always
        // 75 of the same unit as the positions.
        final int lineCol = pAdornment.getBorderColor();

        switch( pSide ) {
        case 5:
            // A line down the right edge, at x + width, that starts 75 lower and ends at the same
            // bottom. For example, x=100 and width=1000 place it at 1100.
            writeLine( pOut, lineCol, pBottomLeftX + pBottomRightX, pBottomLeftY + 75, 75, pBottomRightY - 75 );
            break;
        case 6:
            writeLine( pOut, lineCol, pBottomLeftX + pBottomRightX, pBottomLeftY, 75, pBottomRightY );
            break;
        case 7:
            // A full-height line on the right edge plus a line along the bottom edge, at y +
            // height, that starts 75 to the right of x.
            writeLine( pOut, lineCol, pBottomLeftX + pBottomRightX, pBottomLeftY, 75, pBottomRightY );
            writeLine( pOut, lineCol, pBottomLeftX + 75, pBottomLeftY + pBottomRightY, pBottomRightX, 75 );
            break;
        // Any side value other than 5, 6 or 7 writes nothing.
        default:
            // do nothing
        }
    }

    /**
     * Writes a single line as a filled box.
     * @param pOut the output stream
     * @param pColor the line color
     * @param pX the X position
     * @param pY the Y position
     * @param pXOffset the width
     * @param pYOffset the height
     */
    private void writeLine( final MemoryStream pOut, int pColor, final int pX, final int pY, final int pXOffset, final int pYOffset ) {
        int xs = 0;
        int ys = 0;
        int xd = 0;
        int yd = 0;
        int zIndex = 0;
        GroupSection tSection = new GroupSection( pX, pXOffset, pYOffset, 1, zIndex, xs, ys, xd, yd, false );
        RowId tRow = new RowId( pY );
        String name = writer.getStyleWriter().hyperlinkCss( tRow );
        String clazz = writer.getStyleWriter().addGroupStyle( tSection );
        Adornment ad = new Adornment( 0x7f000000 | pColor );
        String style = writer.getStyleWriter().adornmentCss( ad );
        writer.writeLocation( name, clazz, style, pOut, null );
        pOut.writeASCII( "</div></div>" );
        HtmlDocumentWriter.writeNewline( pOut );
    }
}
