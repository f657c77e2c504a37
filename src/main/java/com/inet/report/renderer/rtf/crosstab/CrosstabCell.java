package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.rtf.ColorTable;
import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * One cell of an RTF table: its place in the grid, its span and borders, and the right edge
 * ({@code \cellx}) that RTF needs in the row definition. A cell that spans several rows is
 * declared in the first row and continued with merged cells in the rows below.
 */
public class CrosstabCell {

    /**
     * RTF marks the first cell of a vertical merge with \clvmgf and the cells merged into it with
     * \clvmrg.
     */
    private static final byte[] FIRST_MERGED_TAG = BaseUtils.getBytes( "\\clvmgf" );
    private static final byte[] MERGED_TAG = BaseUtils.getBytes( "\\clvmrg" );
    private static final byte[] VERTICAL_TOP_TAG = BaseUtils.getBytes( "\\clvertalt" );
    private static final byte[] BORDER_TOP_TAG = BaseUtils.getBytes( "\\clbrdrt" );
    private static final byte[] BORDER_LEFT_TAG = BaseUtils.getBytes( "\\clbrdrl" );
    private static final byte[] BORDER_BOTTOM_TAG = BaseUtils.getBytes( "\\clbrdrb" );
    private static final byte[] BORDER_RIGHT_TAG = BaseUtils.getBytes( "\\clbrdrr" );
    private static final byte[] BORDER_WIDTH_TAG = BaseUtils.getBytes( "\\brdrw" );
    private static final byte[] BORDER_COLOR_TAG = BaseUtils.getBytes( "\\brdrcf" );
    private static final byte[] CELL_BACKGROUND_TAG = BaseUtils.getBytes( "\\clcbpat" );
    private static final byte[] CELL_RIGHT_TAG = BaseUtils.getBytes( "\\cellx" );

    private final int row;
    private final int column;
    private final int colSpan;
    private final int rowSpan;
    private final int cellRight;
    private final CellAdornment adornment;
    private final boolean merged;

    /**
     * Creates a cell.
     *
     * @param row the row of the cell's origin
     * @param column the column of the cell's origin
     * @param colSpan the number of columns the cell spans
     * @param rowSpan the number of rows the cell spans
     * @param cellRight the right edge of the cell in twips from the page's left edge
     * @param adornment the borders and background of the cell
     * @param merged true for a grid position that is only covered by the span of a cell
     */
    public CrosstabCell( int row, int column, int colSpan, int rowSpan, int cellRight, CellAdornment adornment, boolean merged ) {
        this.row = row;
        this.column = column;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.cellRight = cellRight;
        this.adornment = adornment;
        this.merged = merged;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getColSpan() {
        return colSpan;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getCellRight() {
        return cellRight;
    }

    public CellAdornment getAdornment() {
        return adornment;
    }

    /**
     * @return true for a grid position that is only covered by the span of a cell
     */
    public boolean isMerged() {
        return merged;
    }

    /**
     * Writes the definition of the cell for the row definition: merging, borders, background and right edge.
     *
     * @param out the target stream
     * @param writer the document writer with the color table
     * @param lineSpacing the line spacing of the cell's text; the definition of the cell holds no text
     *            properties, so it is not written here
     */
    public void writeCell( MemoryStream out, RtfDocumentWriter writer, int lineSpacing ) {
        // A cell created as merged is written as a continuation.
        writeDefinition( out, writer, merged );
    }

    /**
     * Writes the definition of the cell as continued in a row below its first row.
     *
     * @param out the target stream
     * @param writer the document writer with the color table
     */
    public void writeContinuation( MemoryStream out, RtfDocumentWriter writer ) {
        writeDefinition( out, writer, true );
    }

    private void writeDefinition( MemoryStream out, RtfDocumentWriter writer, boolean continued ) {
        // A continuation is always marked as merged. A first cell is marked as the start of a
        // merge only when it spans more than one row, and a cell of one row gets neither tag.
        if( continued ) {
            out.write( MERGED_TAG );
        } else if( rowSpan > 1 ) {
            out.write( FIRST_MERGED_TAG );
        }
        out.write( VERTICAL_TOP_TAG );
        if( adornment != null ) {
            writeBorder( out, writer, BORDER_TOP_TAG, adornment.getTopStyle(), adornment.getTopLineWidth(), adornment.getTopBorderColor() );
            writeBorder( out, writer, BORDER_LEFT_TAG, adornment.getLeftStyle(), adornment.getLeftLineWidth(), adornment.getLeftBorderColor() );
            writeBorder( out, writer, BORDER_BOTTOM_TAG, adornment.getBottomStyle(), adornment.getBottomLineWidth(),
                         adornment.getBottomBorderColor() );
            writeBorder( out, writer, BORDER_RIGHT_TAG, adornment.getRightStyle(), adornment.getRightLineWidth(), adornment.getRightBorderColor() );
            // A normalized color of -1 writes no background.
            int backColor = ColorTable.normalizeColor( adornment.getBackColor() );
            if( backColor != -1 ) {
                out.write( CELL_BACKGROUND_TAG );
                out.writeIntAsString( writer.getListWriter().getColorIndex( backColor ) );
            }
        }
        // The right edge closes the cell's definition, after its merge, border and background
        // tags.
        out.write( CELL_RIGHT_TAG );
        out.writeIntAsString( cellRight );
        // The space ends the number of \cellx, so the next control word or text is not read as
        // part of it.
        out.write( ' ' );
    }

    /**
     * Writes one border of the cell; a side without style or color writes nothing.
     */
    private static void writeBorder( MemoryStream out, RtfDocumentWriter writer, byte[] sideTag, int style, int width, int color ) {
        // A style of 0 or less or a color of -1 leaves the side without a border, not even its
        // side tag.
        if( style <= 0 || color == -1 ) {
            return;
        }
        out.write( sideTag );
        out.write( BaseUtils.getBytes( borderStyleTag( style ) ) );
        // A width of 0 or less is written as 1, and 120 is written as 75.
        out.write( BORDER_WIDTH_TAG );
        // RTF limits a single border line to 75 twips
        out.writeIntAsString( Math.max( 1, Math.min( 75, width ) ) );
        out.write( BORDER_COLOR_TAG );
        // Only the low 24 bits pick the color table entry, so colors that differ only in the high
        // byte share one index.
        out.writeIntAsString( writer.getListWriter().getColorIndex( color & 0xFFFFFF ) );
    }

    /**
     * The RTF border style of a line style: 1 single, 2 double, 3 dashed, 4 dotted.
     *
     * @param style the line style
     * @return the tag
     */
    public static String borderStyleTag( int style ) {
        switch( style ) {
            case 2:
                return "\\brdrdb";
            case 3:
                return "\\brdrdash";
            case 4:
                return "\\brdrdot";
            // Style 1 and any unknown style give a single line.
            default:
                return "\\brdrs";
        }
    }
}
