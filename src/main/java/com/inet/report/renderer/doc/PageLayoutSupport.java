package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A spreadsheet layout that places the elements into cells and may split its pages into more sheets.
 */
@InternalApi
public interface PageLayoutSupport extends CellDistributionLayout {

    /**
     * @return the distribution of the elements into cells
     */
    @Override
    @Nonnull
    CellDistribution getCellDistribution();

    /**
     * @return true if a page may be split into more sheets
     */
    boolean isSplittable();
}
