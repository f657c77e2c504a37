/*
 * Writes an RTF table: for each row, cell content and cell paragraph properties go into two
 * separate per-row buffers, which finishRow appends, in that order, to a table buffer wrapped in a
 * brace group. In buffered mode the caller starts and frames each row through RowWriter, adds
 * cells with addCell and ends the row with finishRow. endTable then hands the closed group to the
 * document writer. CellMergeTracker is moved to every cell position and told about cells spanning
 * several rows. drawBorders separately draws the top edge of every row, the bottom of the last
 * row, the left edge of every column and the right edge of the last column as merged line runs
 * through BorderLineWriter.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.rtf.crosstab.CellMergeTracker;
import com.inet.report.renderer.rtf.crosstab.CrosstabCell;
import com.inet.report.renderer.rtf.crosstab.RowWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;

/**
 * This class handles writing the tables inside the document
 */
public class TableWriter {

    static final byte[] LEFT_INDENT_TAG = BaseUtils.getBytes("\\lin");
    private static final byte[] RIGHT_INDENT_TAG = BaseUtils.getBytes("\\rin");
    /**
     * Marks a paragraph as belonging to a table; written both before each cell's properties in
     * addCell and before each cell end in writeCellEnd.
     */
    private static final byte[] IN_TABLE_TAG = BaseUtils.getBytes("\\intbl");
    static final byte[] CELL_TAG = BaseUtils.getBytes("\\cell");

    private RtfDocumentWriter writer;
    /**
     * Table origin; added to column edges and row offsets, so columnEnds and the positions in
     * drawBorders stay relative to the table.
     */
    private int tableX, tableY;
    /**
     * One height per row; its length is the row count drawBorders iterates over, and it is indexed
     * by currentRow for row frames.
     */
    private int[] rowHeights;
    /**
     * Cumulative right edges relative to tableX, so column i spans from columnEnds[i-1] (or 0) to
     * columnEnds[i].
     */
    private int[] columnEnds;

    private CellMergeTracker cellMerger;
    /**
     * Holds the whole table inside a brace group; null when the table is not buffered and again
     * after endTable.
     */
    private MemoryStream tableBuffer;
    /**
     * Collects the current row's cell content; finishRow appends it before cellPropsBuffer and
     * then empties both.
     */
    private MemoryStream cellBuffer = new MemoryStream();
    private MemoryStream cellPropsBuffer = new MemoryStream();

    /**
     * Index of the row being written; finishRow advances it and endTable resets it to 0.
     */
    private int currentRow;
    /**
     * Created only in buffered mode and writing into tableBuffer, so the row methods rely on the
     * table being buffered.
     */
    private RowWriter rowWriter;

    /**
     * @param x horizontal position of the table
     * @param y vertical position of the table
     * @param widthArray the widths of the columns
     * @param heightArray the heights of the rows
     * @param docWriter the document writer
     * @param tableBuffered if true, the table is collected in a buffer that is handed to the document writer when the
     *            table ends
     */
    TableWriter( int x, int y, int[] widthArray, int[] heightArray, RtfDocumentWriter docWriter, boolean tableBuffered ) {
        writer = docWriter;
        tableX = x;
        tableY = y;
        rowHeights = heightArray;
        // Each entry is the running sum of the widths, e.g. widths 100, 200, 50 give ends 100,
        // 300, 350.
        columnEnds = new int[ widthArray.length ];
        int width = 0;
        for( int i = 0; i < widthArray.length; i++ ) {
            width += widthArray[i];
            columnEnds[i] = width;
        }
        // This opening brace is matched by the closing brace written in endTable.
        if( tableBuffered ) {
            tableBuffer = new MemoryStream();
            tableBuffer.write( '{' );
            rowWriter = new RowWriter( tableBuffer );
        }
        cellMerger = new CellMergeTracker( writer, this );
    }

    void endTable() {
        // Only a buffered table has anything to hand over; the closed group is passed to the
        // document writer with 0 as the first argument.
        if( tableBuffer != null ) {
            tableBuffer.write( '}' );
            writer.addObject( 0, tableBuffer );
        }
        // Resetting the row counter, dropping the buffer and clearing merge tracking leave none of
        // this table's row state behind.
        currentRow = 0;
        tableBuffer = null;
        cellMerger.clear();
    }

    /**
     * Starts the current row in RowWriter at the table origin, with that row's height.
     */
    void beginRowFrame() {
        rowWriter.startRow( currentRow, tableX, tableY, 0, rowHeights[currentRow] );
    }

    /**
     * Draws the current row's frame through RowWriter, using the same row index and height as
     * beginRowFrame.
     */
    void drawRowFrame() {
        rowWriter.drawFrame( currentRow, tableX, 0, rowHeights[currentRow] );
    }

    void finishRow() {
        // The tracker is advanced to column 0 of the next row before this row's buffers are
        // flushed.
        cellMerger.moveTo( currentRow + 1, 0 );
        // Cell content must come before the cell properties, and both must be in the table buffer
        // before RowWriter ends the row.
        cellBuffer.writeTo( tableBuffer );
        cellPropsBuffer.writeTo( tableBuffer );

        rowWriter.endRow();

        // Emptying both buffers keeps this row's output out of the next row.
        cellBuffer.reset();
        cellPropsBuffer.reset();
        currentRow++;
    }

    void addCell( int col, int row, int colSpan, int rowSpan, CellAdornment adornment, Insets margin,
            int lineSpacing, int hAlign ) {
        // Positions the merge tracker at this cell before anything is written for it.
        cellMerger.moveTo( row, col );
        // Right edge of the last spanned column; with ends 100, 300, 350, col 1 and colSpan 2 give
        // index 2 and width 350.
        int width = columnEnds[col + colSpan - 1];

        // When the cell reaches the last column and has a right border, its edge is pulled in by
        // that border's width, e.g. 350 becomes 330 for a 20-wide line.
        if( col + colSpan == columnEnds.length && adornment.getRightStyle() != 0 ) {
            width -= adornment.getRightLineWidth();
        }

        // Adding tableX turns the relative edge into the cell's absolute right boundary.
        CrosstabCell cell = new CrosstabCell( row, col, colSpan, rowSpan, tableX + width, adornment, false );
        // Only cells spanning several rows are registered with the merge tracker.
        if( rowSpan > 1 ) {
            cellMerger.track( cell );
        }

        cell.writeCell( cellBuffer, writer, lineSpacing );

        // Each cell's paragraph properties are reset and marked as in-table before padding and
        // background follow.
        cellPropsBuffer.write( RtfUtils.paragraphDefaultCode );
        cellPropsBuffer.write( IN_TABLE_TAG );

        // A null margin means no padding on either side.
        int leftPadding = 0, rightPadding = 0;
        if( margin != null ) {
            leftPadding = margin.left;
            rightPadding = margin.right;
        }

        // Integer.MIN_VALUE is not greater than 0, so no line spacing tag is written for cells
        // added here.
        writeCellProps( cellPropsBuffer, adornment, leftPadding, rightPadding, Integer.MIN_VALUE );
    }

    /** 
     * Write meta information of the cell to the out.
     * 
     * @param out the output
     * @param adornment contains the information
     * @param leftPadding left white padding at the cell
     * @param rightPadding right white padding at the cell
     * @param lineSpacing if this is greater than 0 the tag for the line spacing will be added
     */
    private void writeCellProps( MemoryStream out, CellAdornment adornment, int leftPadding, int rightPadding, int lineSpacing ) {
        // Any non-positive value, Integer.MIN_VALUE included, skips the line spacing tag.
        if( lineSpacing > 0 ) {
            out.write( RtfTextWriter.lineSpacingCode );
            out.writeIntAsString( lineSpacing );
        }

        // Padding becomes the left and right indents of the cell paragraph; both are always
        // written, even when 0.
        out.write( LEFT_INDENT_TAG );
        out.writeIntAsString( leftPadding );

        out.write( RIGHT_INDENT_TAG );
        out.writeIntAsString( rightPadding );

        // background
        int backColor = ColorTable.normalizeColor( adornment.getBackColor() );
        // normalizeColor gives -1 for a fully transparent color, so such cells get no background
        // tag; opaque colors keep their RGB and semi-transparent ones are made opaque first.
        if( backColor != -1 ) {
            out.write( ColorTable.BACKGROUND_TAG );
            // The color is looked up, and registered if new, in the color table reached through
            // the list writer, and its index is written.
            out.writeIntAsString( writer.getListWriter().getColorIndex( backColor ) );
        }

    }

    /**
     * Closes one cell by resetting the paragraph, marking it as in-table and writing the cell tag,
     * in that order.
     */
    public static void writeCellEnd( MemoryStream stream ) {
        stream.write( RtfUtils.paragraphDefaultCode );
        stream.write( IN_TABLE_TAG );
        stream.write( CELL_TAG );
    }

    public MemoryStream getCellBuffer() {
        return cellBuffer;
    }

    public MemoryStream getCellPropsBuffer() {
        return cellPropsBuffer;
    }

    public int[] getColumnEnds() {
        return columnEnds;
    }

    /**
     * The sides of a cell border, Default if the side name is unknown
     */
    private enum BorderSide {
        /**
         * Constant names must match the side strings passed to getBorderWidth exactly, case
         * included.
         */
        Default, Left, Right, Top, Bottom;
    }

    /**
     * Evaluates the width of the specified borderside.
     * 
     * @param side the specified side
     * @param row row within the table
     * @param col column within the table
     * @param cells all existing cells
     * @return the width of the specified border side
     */
    static int getBorderWidth( String side, int row, int col, CrosstabCell[][] cells ) {
        // Returns 0 for a missing matrix, a row or column past the end, or an empty slot; the
        // column bound is checked against the length of row 0.
        if( cells == null || cells.length - 1 < row || cells[0].length - 1 < col || cells[row][col] == null ) {
            return 0;
        }

        CellAdornment adornment = cells[row][col].getAdornment();
        if( adornment == null ) {
            return 0;
        }

        BorderSide borderSide = BorderSide.Default;
        // Enum.valueOf throws IllegalArgumentException for an unknown name, which leaves Default
        // and thus a width of 0; a null side raises NullPointerException, which is not caught.
        try {
            borderSide = BorderSide.valueOf( side );
        } catch( IllegalArgumentException e ) {
            // use the default value defined above
        }

        switch( borderSide ) {
            case Left:
                // A side counts only when its style is positive and its color is not -1; otherwise
                // control reaches the final return 0.
                if( adornment.getLeftStyle() > 0 && adornment.getLeftBorderColor() != -1 ) {
                    return adornment.getLeftLineWidth();
                }
                break;
            case Right:
                if( adornment.getRightStyle() > 0 && adornment.getRightBorderColor() != -1 ) {
                    return adornment.getRightLineWidth();
                }
                break;
            case Top:
                if( adornment.getTopStyle() > 0 && adornment.getTopBorderColor() != -1 ) {
                    return adornment.getTopLineWidth();
                }
                break;
            case Bottom:
                if( adornment.getBottomStyle() > 0 && adornment.getBottomBorderColor() != -1 ) {
                    return adornment.getBottomLineWidth();
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * draw borders, starting at the upper left corner
     * 
     * @param cells 2D matrix holding the CrosstabCells in place
     * @param out RTF output stream
     */
    void drawBorders( CrosstabCell[][] cells, MemoryStream out ) {
        // Without a matrix nothing is drawn; otherwise cells is indexed by row and column over all
        // rowHeights and columnEnds entries.
        if( cells == null ) {
            return;
        }

        // Style, thickness and color describe the run being built; a run is drawn when a cell with
        // a different style or color ends it, and once more after each loop.
        int style = 0, thickness = 0, color = -1;
        int yPos = 0;

        // horizontal lines are drawn without height, vertical lines without width
        int lineHeight = 0;
        int lineWidth = 0;

        CrosstabCell cell;
        CellAdornment ca;
        boolean spansColumns;
        int padding;

        // Span counters step the loops over merged cells; their values carry over from one cell to
        // the next.
        int cellRowSpan = 1;
        int cellColSpan = 1;

        //
        // top
        //
        for( int row = 0; row < rowHeights.length; row++ ) {
            // Each pass draws the top edge of one row, so inner horizontal borders come from the
            // top of the row below; a row without a cell in column 0 only advances yPos.
            if( cells[row][0] == null ) {
                yPos += rowHeights[row];
                continue;
            }
            cellRowSpan = cells[row][0].getRowSpan();
            cell = cells[row][0];

            ca = cell.getAdornment();
            // Half the top border width moves the line down so it lies inside the cell.
            padding = getBorderWidth( "Top", row, 0, cells ) / 2;

            int startX = 0;
            int endX = 0;
            int lastCol = 0;

            // Columns advance by the span of the last cell read, so a null slot repeats the
            // previous step.
            for( int col = 0; col < columnEnds.length; col = col + cellColSpan ) {
                if( cells[row][col] == null ) {
                    continue;
                }

                cell = cells[row][col];
                cellColSpan = cell.getColSpan();

                ca = cell.getAdornment();
                if( ca == null ) {
                    continue;
                }

                // load values
                int borderWidth = ca.getTopLineWidth();
                int borderColor = ca.getTopBorderColor();
                int borderStyle = ca.getTopStyle();
                // The first column seeds the run, so it always extends it unless that cell is
                // merged.
                if( col == 0 ) {
                    style = borderStyle;
                    thickness = borderWidth;
                    color = borderColor;
                }

                spansColumns = cell.isMerged();

                // Same style and color on an unmerged cell extends the run to the cell's right
                // edge; with ends 100, 300, 350 and top styles 1, 1, 2, columns 0 and 1 build a
                // run from 0 to 300, and column 2 draws it with width 300 and starts a run from
                // 300 to 350.
                if( borderStyle == style && borderColor == color && !spansColumns ) {
                    // extend the current line
                    endX = columnEnds[col + cellColSpan - 1];
                } else if( spansColumns && (endX - startX) == 0 ) {
                    // A merged cell met with an empty run moves that empty run to the merged
                    // cell's right edge, so no top line is drawn over it.
                    startX = endX = columnEnds[col + cellColSpan - 1];
                } else {
                    // The pending run is drawn only when it has length and a visible style, color
                    // and thickness.
                    if( (endX - startX) > 0 && style != 0 && color != -1 && thickness > 0 ) {
                        padding = getBorderWidth( "Top", row, col, cells ) / 2;

                        BorderLineWriter.drawLine( tableX + startX, tableY + yPos + padding, (endX - startX),
                                lineHeight, style, thickness, color, writer, out );
                    }

                    lastCol = col + cellColSpan;
                    style = borderStyle;
                    thickness = borderWidth;
                    color = borderColor;

                    // The new run covers the current cell, or is an empty run at its right edge
                    // when the cell is merged.
                    if( col == 0 ) {
                        startX = endX = 0;
                    } else if( spansColumns ) {
                        startX = endX = columnEnds[col + cellColSpan - 1];
                    } else {
                        startX = columnEnds[col - 1];
                        endX = columnEnds[col + cellColSpan - 1];
                    }
                }
            }

            // draw the line at the end
            padding = getBorderWidth( "Top", row, lastCol, cells ) / 2;

            // The last run of the row is drawn without the length and visibility checks used
            // inside the loop.
            BorderLineWriter.drawLine( tableX + startX, tableY + yPos + padding, (endX - startX), lineHeight, style,
                    thickness, color, writer, out );
            // After the loop, yPos is the full table height, which the bottom pass starts from.
            yPos += rowHeights[row];
        }

        //
        // bottom
        //
        int lastRow = rowHeights.length - 1;
        // borderRow and borderCol record the first cell of the pending run; its bottom width sets
        // the padding when that run is drawn.
        int borderRow = lastRow;
        int borderCol = 0;
        int startX = 0;
        int endX = 0;
        int colSpan = 1;

        // Only the last row's cells form the bottom edge; runs merge on equal style and color,
        // without the merge check of the top pass.
        for( int col = 0; col < columnEnds.length; col = col + colSpan ) {
            if( cells[lastRow][col] == null ) {
                continue;
            }
            colSpan = cells[lastRow][col].getColSpan();

            ca = cells[lastRow][col].getAdornment();
            if( ca == null ) {
                continue;
            }
            // load values
            int borderWidth = ca.getBottomLineWidth();
            int borderColor = ca.getBottomBorderColor();
            int borderStyle = ca.getBottomStyle();
            if( col == 0 ) {
                style = borderStyle;
                thickness = borderWidth;
                color = borderColor;
            }

            if( borderStyle == style && borderColor == color ) {
                // extend the current line
                endX = columnEnds[col + colSpan - 1];
            } else {
                if( style != 0 && color != -1 && thickness > 0 ) {
                    // draw last
                    padding = getBorderWidth( "Bottom", borderRow, borderCol, cells ) / 2;

                    // The line is raised by half its cell's bottom border width so it stays inside
                    // the table.
                    BorderLineWriter.drawLine( tableX + startX, tableY + yPos - padding, (endX - startX), lineHeight,
                            style, thickness, color, writer, out );
                }

                style = borderStyle;
                thickness = borderWidth;
                color = borderColor;
                if( col == 0 ) {
                    startX = 0;
                } else {
                    startX = columnEnds[col - 1];
                }
                endX = columnEnds[col + colSpan - 1];
                borderRow = lastRow;
                borderCol = col;
            }
        }
        padding = getBorderWidth( "Bottom", borderRow, borderCol, cells ) / 2;

        BorderLineWriter.drawLine( tableX + startX, tableY + yPos - padding, (endX - startX), lineHeight, style,
                thickness, color, writer, out );

        // Run state is cleared before the vertical passes.
        style = 0;
        thickness = 0;
        color = -1;
        int columnX = 0;

        //
        // left
        //
        for( int column = 0; column < columnEnds.length; column++ ) {
            // Each column whose first row has a cell gets its left edge drawn; columnX keeps its
            // earlier value when a column is skipped.
            if( cells[0][column] == null ) {
                continue;
            }

            if( column > 0 ) {
                columnX = columnEnds[column - 1];
            }

            cellColSpan = cells[0][column].getColSpan();
            spansColumns = cells[0][column].isMerged();
            ca = cells[0][column].getAdornment();

            if( ca == null ) {
                continue;
            }

            int startY = 0;
            int rowHeight = 0;
            int cellHeight = 0;
            int topPadding = 0;

            cellRowSpan = 1;
            // For column 0 the offset comes from the left border of the row 1 cell, for other
            // columns from row 0; half of it moves the line right, into the cell.
            padding = getBorderWidth( "Left", (column == 0) ? 1 : 0, column, cells ) / 2;

            // Rows advance by the span of the last cell read; a null slot adds the heights of that
            // many rows to startY.
            for( int rows = 0; rows < rowHeights.length; rows = rows + cellRowSpan ) {
                if( cells[rows][column] == null ) {
                    for( int i = 0; i < cellRowSpan; i++ ) {
                        startY += rowHeights[rows + i];
                    }
                    continue;
                }
                cellRowSpan = cells[rows][column].getRowSpan();

                ca = cells[rows][column].getAdornment();
                if( ca == null ) {
                    continue;
                }

                // load values
                int borderWidth = ca.getLeftLineWidth();
                int borderColor = ca.getLeftBorderColor();
                int borderStyle = ca.getLeftStyle();
                if( rows == 0 ) {
                    style = borderStyle;
                    thickness = borderWidth;
                    color = borderColor;
                }
                spansColumns = cells[rows][column].isMerged();

                // Matching, unmerged cells lengthen the run by all the rows they span.
                if( borderStyle == style && borderColor == color && !spansColumns ) {
                    for( int i = 0; i < cellRowSpan; i++ ) {
                        rowHeight += rowHeights[rows + i];
                    }
                } else {
                    // A merged cell's rows are added to cellHeight so that a run starting at row 0
                    // can begin below them.
                    if( spansColumns ) {
                        for( int i = 0; i < cellRowSpan; i++ ) {
                            cellHeight += rowHeights[rows + i];
                        }
                    }

                    // rows > 0 keeps the first cell from drawing a run; the line starts topPadding
                    // below startY to clear the top border.
                    if( rowHeight > 0 && rows > 0 && style != 0 && color != -1 && thickness > 0 ) {
                        BorderLineWriter.drawLine( tableX + columnX + padding, tableY + startY + topPadding, lineWidth,
                                rowHeight, style, thickness, color, writer, out );
                    }

                    style = borderStyle;
                    thickness = borderWidth;
                    color = borderColor;
                    if( rows == 0 ) {
                        startY = 0;
                        if( spansColumns ) {
                            startY += cellHeight;
                        } else {
                            startY += rowHeight;
                        }
                    } else {
                        // A later run starts after the run just drawn and, for a merged cell,
                        // after the rows that cell spans; its top is lowered by half that cell's
                        // top border width.
                        startY = startY + rowHeight;

                        //
                        // Increase startY with the offset of all rows
                        // that the cell spans over
                        //
                        if( spansColumns ) {
                            for( int i = 0; i < cellRowSpan; i++ ) {
                                startY += rowHeights[rows + i];
                            }
                        }

                        topPadding = getBorderWidth( "Top", rows, column, cells ) / 2;
                    }
                    // A merged cell starts an empty run, while any other cell starts a run
                    // covering its own spanned rows.
                    if( spansColumns ) {
                        rowHeight = 0;
                    } else {
                        rowHeight = 0;
                        for( int i = 0; i < cellRowSpan; i++ ) {
                            rowHeight += rowHeights[rows + i];
                        }
                        cellHeight = 0;
                    }
                }
            }
            // The last run is shortened by topPadding, so it starts below the top border but still
            // ends at the bottom of the rows it covers.
            if( rowHeight > 0 && style != 0 && color != -1 && thickness > 0 ) {
                BorderLineWriter.drawLine( tableX + columnX + padding, tableY + startY + topPadding, lineWidth,
                        rowHeight - topPadding, style, thickness, color, writer, out );
            }
        }

        //
        // right
        //
        lastRow = rowHeights.length - 1;
        // The right edge is the last column end, i.e. the table width; a single padding, taken
        // from the bottom-right cell, moves every right segment left into the table.
        int lastCol = columnEnds.length - 1;
        int rightX = columnEnds[lastCol];
        padding = getBorderWidth( "Right", lastRow, lastCol, cells ) / 2;

        int startY = 0;
        int rowHeight = 0;
        cellRowSpan = 1;

        // Runs are built as in the left pass, but merged cells get no special case and null slots
        // add nothing to startY.
        for( int rows = 0; rows < rowHeights.length; rows = rows + cellRowSpan ) {
            if( cells[rows][lastCol] == null ) {
                continue;
            }
            cellRowSpan = cells[rows][lastCol].getRowSpan();

            ca = cells[rows][lastCol].getAdornment();

            if( ca == null ) {
                continue;
            }

            // load values
            int borderWidth = ca.getRightLineWidth();
            int borderColor = ca.getRightBorderColor();
            int borderStyle = ca.getRightStyle();
            if( rows == 0 ) {
                style = borderStyle;
                thickness = borderWidth;
                color = borderColor;
            }

            // Equal style and color extend the run by all rows the cell spans.
            if( borderStyle == style && borderColor == color ) {
                for( int i = 0; i < cellRowSpan; i++ ) {
                    rowHeight += rowHeights[rows + i];
                }
                continue;
            }
            // rows > 0 keeps the seeding first cell from drawing a run.
            if( rows > 0 && style != 0 && color != -1 && thickness > 0 ) {
                BorderLineWriter.drawLine( tableX + rightX - padding, tableY + startY, lineWidth, rowHeight,
                        style, thickness, color, writer, out );
            }

            style = borderStyle;
            thickness = borderWidth;
            color = borderColor;
            if( rows == 0 ) {
                startY = 0;
            } else {
                // A later run begins right below the run just drawn.
                startY = startY + rowHeight;
            }
            // A new run starts with the height of all rows the current cell spans.
            rowHeight = 0;
            for( int i = 0; i < cellRowSpan; i++ ) {
                rowHeight += rowHeights[rows + i];
            }
        }

        // The final run is drawn without the visibility checks applied inside the loop.
        BorderLineWriter.drawLine( tableX + rightX - padding, tableY + startY, lineWidth, rowHeight, style, thickness,
                color, writer, out );
    }
}
