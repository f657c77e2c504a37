package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes the start and the end of the rows of an RTF table. The cell definitions and the cell
 * contents of a row are written between them by the table writer.
 */
public class RowWriter {

    /**
     * Every row starts by resetting the row properties with \trowd, with no gap between the cells
     * and the left edge at 0.
     */
    private static final byte[] ROW_START_TAG = BaseUtils.getBytes( "\\trowd\\trgaph0\\trleft0" );
    private static final byte[] ROW_HEIGHT_TAG = BaseUtils.getBytes( "\\trrh-" );
    /**
     * Fixed rows are positioned relative to the page, horizontally and vertically.
     */
    private static final byte[] POSITION_X_TAG = BaseUtils.getBytes( "\\tphpg\\tposx" );
    private static final byte[] POSITION_Y_TAG = BaseUtils.getBytes( "\\tpvpg\\tposy" );
    private static final byte[] ROW_END_TAG = BaseUtils.getBytes( "\\row" );

    private final MemoryStream out;

    private int rowCount;

    /**
     * @param tableBuffer the stream the table is collected in
     */
    public RowWriter( MemoryStream tableBuffer ) {
        this.out = tableBuffer;
    }

    /**
     * Starts a row that is placed at a fixed position of the page.
     *
     * @param row the index of the row
     * @param tableX the x position of the table in twips
     * @param tableY the y position of the table in twips
     * @param rowOffset the distance of the row from the table's top in twips
     * @param height the exact height of the row in twips
     */
    public void startRow( int row, int tableX, int tableY, int rowOffset, int height ) {
        writeRowStart( height );
        out.write( POSITION_X_TAG );
        out.writeIntAsString( tableX );
        out.write( POSITION_Y_TAG );
        // Each row is placed on its own: a table at y 1440 with a row offset of 300 puts the row
        // at 1740.
        out.writeIntAsString( tableY + rowOffset );
        out.write( '\n' );
    }

    /**
     * Starts a row that flows with the text, indented by the table's x position.
     *
     * @param row the index of the row
     * @param tableX the indent of the table in twips
     * @param rowOffset the space above the row in twips
     * @param height the exact height of the row in twips
     */
    public void drawFrame( int row, int tableX, int rowOffset, int height ) {
        writeRowStart( height );
        // With an x of 0, the \trleft0 of the row start is kept.
        if( tableX != 0 ) {
            out.write( BaseUtils.getBytes( "\\trleft" ) );
            out.writeIntAsString( tableX );
        }
        // Only the first row gets the space above, in twips as \trspdft3 states. Later rows follow
        // it directly.
        if( rowOffset > 0 && row == 0 ) {
            out.write( BaseUtils.getBytes( "\\trspdt" ) );
            out.writeIntAsString( rowOffset );
            out.write( BaseUtils.getBytes( "\\trspdft3" ) );
        }
        out.write( '\n' );
    }

    private void writeRowStart( int height ) {
        out.write( ROW_START_TAG );
        // A height of 0 or less writes no height, so the row takes the height of its content.
        if( height > 0 ) {
            // a negative row height is exact, the row does not grow with its content
            out.write( ROW_HEIGHT_TAG );
            out.writeIntAsString( height );
        }
    }

    /**
     * Ends the row whose cells were written.
     */
    public void endRow() {
        out.write( ROW_END_TAG );
        out.write( '\n' );
        rowCount++;
    }

    /**
     * @return the number of rows ended so far
     */
    public int getRowCount() {
        return rowCount;
    }
}
