package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A cell distribution helper.
 * <ul>
 * <li>oneline: default behavior, vertical equal size</li>
 * <li>linebreak: new line starts from left cell</li>
 * <li>fullmerge: vertical and horizontal merged as "all the area"</li>
 * <li>staticlayout: cells are exactly on ('x', 'y')-position. Like on an absolutley positioned element.</li>
 * </ul>
 *
 * @serial exclude
 */
@InternalApi
public enum CellDistribution {

    /**
     * Cells are placed exactly on their ('x', 'y')-position
     */
    staticlayout,

    /**
     * Vertical performed as a single line
     */
    oneline,

    /**
     * New line created by starting from left border cell
     */
    linebreak,

    /**
     * Place cells: vertical and horizontal
     */
    multicells,

    /**
     * Merge cells: vertical and horizontal
     */
    mergecells,

    /**
     * Vertical and horizontal merged to a single cell
     */
    singlecell,

    /**
     * Place all data in a single cell
     */
    fullmerge
}
