package com.inet.report.renderer.od.ods;

import java.util.ArrayList;

/**
 * Helper class to merge cells into a row of the grid matrix. It holds the cells of the row, its vertical position
 * and counters for how many cells use the row and require its value to be changed.
 */
class GridRow
{

    /** This row cell list */
    private final ArrayList<GridCell> cells = new ArrayList<GridCell>();

    /** the start row y coordinate */
    private final int startRow;

    /** the end row y coordinate */
    private final int endRow;

    /** the height of this row */
    private final int height;

    /** the row index of this row */
    private final int index;

    /** how many cells use this row */
    private int useCount;

    /** how many cells require this row value to be changed */
    private int changeCount;

    /**
     * Creates a new grid row object. This object contains a list of cells (one cell for each column, with default
     * values).
     * 
     * @param startRow
     *            - start y coordinate
     * @param endRow
     *            - end y coordinate
     * @param columnOffsets
     *            - the column offsets from the grid
     * @param index
     *            - the row index
     */
    GridRow( int startRow, int endRow, int[] columnOffsets, int index )
    {
        this.startRow = startRow;
        this.endRow = endRow;
        // Height is fixed at construction; for example, 20 to 35 gives 15.
        height = endRow - startRow;

        // One cell per column, with cell i spanning columnOffsets[i] to columnOffsets[i + 1]. An
        // offsets array of length n + 1 therefore yields n cells.
        for( int i = 0; i < columnOffsets.length - 1; i++ )
        {
            GridCell cell = new GridCell( this, columnOffsets[i], columnOffsets[i + 1], i );
            cells.add( cell );
        }
        // Cells read the index through the row when asked, so setting it after they are created
        // still reaches them.
        this.index = index;
    }

    /**
     * Returns the start row of this row object.
     * 
     * @return the start row
     */
    int getStartRow()
    {
        return startRow;
    }

    /**
     * Returns the end row of this row object.
     * 
     * @return the end row
     */
    int getEndRow()
    {
        return endRow;
    }

    /**
     * Returns the list of cells.
     * 
     * @return the cells List
     */
    ArrayList<GridCell> getCells()
    {
        return cells;
    }

    /**
     * Returns the cell at the specified index position.
     * 
     * @param pos
     *            The cell position within the row.
     * @return the indexed grid cell.
     */
    GridCell getCell( int pos )
    {
        return cells.get( pos );
    }

    /**
     * Returns the height of this row.
     * 
     * @return the height
     */
    int getHeight()
    {
        return height;
    }

    /**
     * Returns the index of this row.
     * 
     * @return the index
     */
    int getIndex()
    {
        return index;
    }

    /**
     * Increase the use count of this row.
     */
    void incrementUseCount()
    {
        // Both counters start at 0 and only ever increase.
        useCount++;
    }

    /**
     * Returns the uses Count.
     * 
     * @return the useCount
     */
    int getUseCount()
    {
        return useCount;
    }

    /**
     * Increase the change count of this row.
     */
    void incrementChangeCount()
    {
        changeCount++;
    }

    /**
     * Returns the change Count.
     * 
     * @return the changeCount
     */
    int getChangeCount()
    {
        return changeCount;
    }
}
