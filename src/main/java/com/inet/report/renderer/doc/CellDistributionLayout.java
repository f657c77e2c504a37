package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A layout that places the elements into a grid of cells.
 */
@InternalApi
public interface CellDistributionLayout {

    /**
     * @return true if the text in the cells may wrap
     */
    boolean isWrappingEnabled();

    /**
     * @return the distribution of the elements into cells
     */
    CellDistribution getCellDistribution();
}
