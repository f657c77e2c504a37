package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A spreadsheet layout that places the elements into cells and may split its pages into more sheets.
 */
@InternalApi
public interface PageLayoutSupport {

    /**
     * @return the distribution of the elements into cells
     */
    @Nonnull
    CellDistribution getCellDistribution();

    /**
     * @return true if a page may be split into more sheets
     */
    boolean isSplittable();
}
