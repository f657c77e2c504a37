package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.report.renderer.rtf.TableWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the cells that span several rows. RTF declares every cell in every row, so in
 * the rows below its first one a spanning cell is written again as a merged, empty cell at its
 * column. The table writer moves the tracker along as it writes the cells; the tracker writes the
 * merged cells that lie before the new position.
 */
public class CellMergeTracker {

    private final RtfDocumentWriter writer;

    private final TableWriter table;

    private final List<CrosstabCell> spanning = new ArrayList<>();

    private int row;

    private int column;

    /**
     * @param writer the document writer with the color table
     * @param table the table writer whose buffers receive the merged cells
     */
    public CellMergeTracker( RtfDocumentWriter writer, TableWriter table ) {
        this.writer = writer;
        this.table = table;
    }

    /**
     * Tracks a cell that spans several rows.
     *
     * @param cell the cell
     */
    public void track( CrosstabCell cell ) {
        spanning.add( cell );
        // The position moves past the columns of the tracked cell, so a later move in this row
        // writes merged cells only to its right. A cell at column 2 with span 3 sets the position
        // to at least 5.
        column = Math.max( column, cell.getColumn() + cell.getColSpan() );
    }

    /**
     * Moves to a grid position. The merged cells of the current row between the current position and the new
     * one are written; when the position goes to another row, the rest of the current row is written first.
     *
     * @param newRow the row
     * @param newColumn the column
     */
    public void moveTo( int newRow, int newColumn ) {
        if( newRow != row ) {
            // Integer.MAX_VALUE as the end writes every remaining merged cell of the row being
            // left.
            writeMerged( row, column, Integer.MAX_VALUE );
            row = newRow;
            column = 0;
        }
        writeMerged( row, column, newColumn );
        // The position never moves back, so a merged cell is not written twice in one row.
        column = Math.max( column, newColumn );
    }

    /**
     * Writes the merged cells of a row whose columns lie in the given range.
     */
    private void writeMerged( int currentRow, int fromColumn, int toColumn ) {
        List<CrosstabCell> cells = new ArrayList<>();
        for( CrosstabCell cell : spanning ) {
            // A cell is continued only in the rows after its first one and inside its span. The
            // column range includes fromColumn and excludes toColumn. A cell at row 1 with row
            // span 3 is continued in rows 2 and 3.
            if( currentRow > cell.getRow() && currentRow < cell.getRow() + cell.getRowSpan() && cell.getColumn() >= fromColumn
                && cell.getColumn() < toColumn ) {
                cells.add( cell );
            }
        }
        // The cells can be tracked in any order, but a row takes them left to right.
        cells.sort( ( a, b ) -> Integer.compare( a.getColumn(), b.getColumn() ) );
        for( CrosstabCell cell : cells ) {
            cell.writeContinuation( table.getCellBuffer(), writer );
            TableWriter.writeCellEnd( table.getCellPropsBuffer() );
        }
    }

    /**
     * Forgets all cells, for the next table.
     */
    public void clear() {
        spanning.clear();
        row = 0;
        column = 0;
    }
}
