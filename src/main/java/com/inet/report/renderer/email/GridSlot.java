package com.inet.report.renderer.email;

/**
 * One position of the table grid: the cell that claims it, and whether the position is only covered
 * by the span of a cell that starts at another position.
 */
class GridSlot
{
    /**
     * A covered slot holds the same cell as the slot where that cell starts, so one TableCell can
     * be referenced by several slots of the grid.
     */
    private final TableCell cell;

    private final boolean covered;

    /**
     * @param cell the cell that claims the position
     * @param covered true if the cell starts at another position and only spans this one
     */
    GridSlot( TableCell cell, boolean covered )
    {
        this.cell = cell;
        this.covered = covered;
    }

    /**
     * @return the cell that claims the position
     */
    TableCell getCell()
    {
        return cell;
    }

    /**
     * @return true if no td is written for the position because a spanning cell covers it
     */
    boolean isCovered()
    {
        return covered;
    }
}
