package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.CellDistribution;

import javax.annotation.Nullable;

/**
 * The settings of a computation of the columns of a table output from the cell distribution.
 */
public abstract class AbstractLayoutCalculator {

    /**
     * May be null. All three column checks below then give false.
     */
    @Nullable
    private final CellDistribution cellDistribution;

    private final boolean includeLayoutNodes;

    /**
     * @param cellDistribution the distribution of the elements into cells
     * @param includeLayoutNodes true if pictures, charts and beans take part in the grid
     */
    protected AbstractLayoutCalculator( @Nullable CellDistribution cellDistribution, boolean includeLayoutNodes ) {
        this.cellDistribution = cellDistribution;
        this.includeLayoutNodes = includeLayoutNodes;
    }

    /**
     * @return the distribution of the elements into cells
     */
    @Nullable
    public CellDistribution getCellDistribution() {
        return cellDistribution;
    }

    /**
     * @return true if pictures, charts and beans take part in the grid
     */
    public boolean isIncludeLayoutNodes() {
        return includeLayoutNodes;
    }

    /**
     * Columns are snapped for every distribution except the static layout, which keeps the exact positions.
     * @return true if close column boundaries are joined
     */
    public boolean isSnapColumns() {
        // A null distribution gives false, as the static layout does.
        return cellDistribution != null && cellDistribution != CellDistribution.staticlayout;
    }

    /**
     * @return true if the right edges of elements are aligned to the following columns
     */
    public boolean isAlignColumns() {
        // The align set and the merge set share no distribution, so a calculator aligns or merges
        // columns but never both. Null and the static layout do neither.
        return cellDistribution == CellDistribution.oneline || cellDistribution == CellDistribution.linebreak
                        || cellDistribution == CellDistribution.multicells;
    }

    /**
     * @return true if narrow columns are merged into their neighbours
     */
    public boolean isMergeColumns() {
        return cellDistribution == CellDistribution.mergecells || cellDistribution == CellDistribution.fullmerge
                        || cellDistribution == CellDistribution.singlecell;
    }
}
