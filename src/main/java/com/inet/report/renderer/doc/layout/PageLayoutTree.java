package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.CellDistribution;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout tree of a report page.
 */
public class PageLayoutTree extends LayoutTree {

    @Nullable
    private final CellDistribution cellDistribution;

    /**
     * @param page the node of the page
     * @param cellDistribution the distribution of the elements into cells
     */
    public PageLayoutTree( @Nonnull LayoutNode page, @Nullable CellDistribution cellDistribution ) {
        super( page );
        this.cellDistribution = cellDistribution;
    }

    /**
     * A single cell distribution puts the whole page into one column.
     */
    @Override
    public @Nonnull int[] getColumnWidths() {
        if( cellDistribution == CellDistribution.singlecell || cellDistribution == CellDistribution.fullmerge ) {
            LayoutNode root = getRoot();
            return new int[] { root.getX2() - root.getX() };
        }
        return super.getColumnWidths();
    }
}
