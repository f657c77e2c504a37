package com.inet.report.renderer.crosstab;

/**
 * CellRow is a row of cross tab cells, which is defined by its array of cross tab cells.
 */
public class CellRow {
    /**
     * The array is held and returned as passed, so changes made through it are seen by every
     * holder.
     */
    private final ElementCell[] cells;

    /**
     * Constructor for cell row.
     *
     * @param cells the array of cross tab cells
     */
    public CellRow( ElementCell[] cells ) {
        this.cells = cells;
    }

    /**
     * The array of cells, which belong to the cell row.
     *
     * @return cells all cells in this row.
     */
    public ElementCell[] getCells() {
        return this.cells;
    }
}
