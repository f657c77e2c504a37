package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * Absolute positioned layout with definition of containers, styles and other semantic information about data.
 */
@InternalApi
public interface StyledLayout extends FixedLayout, LineAndTextBoxLayout {

    /**
     * Start on a multi column region
     * @param hardColumnWidths the hard column widths of real columns
     * @param spacing {@code true} if the columns should be equal spaced
     */
    void startMulticolumnRegion(int[] hardColumnWidths, boolean spacing);

    /**
     * Finish multicolumn region
     */
    void endMulticolumnRegion();

    /**
     * Repeat group headers in the next column
     */
    void repeatGroupHeaders();

}
