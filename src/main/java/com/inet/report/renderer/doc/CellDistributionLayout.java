package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A layout that places the elements into a grid of cells.
 */
@InternalApi
public interface CellDistributionLayout {

    /**
     * @return true if the text in the cells may wrap; a layout that keeps every text on one line returns false
     */
    default boolean isWrappingEnabled() {
        // A layout that keeps every text on one line must override this and return false.
        return true;
    }

    /**
     * @return the distribution of the elements into cells
     */
    CellDistribution getCellDistribution();
}
