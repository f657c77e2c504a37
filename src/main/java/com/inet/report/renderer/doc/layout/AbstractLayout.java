package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.CellDistribution;

import javax.annotation.Nullable;

/**
 * The settings of the layout of the rows of a band.
 */
public abstract class AbstractLayout {

    /**
     * May be null. isLayoutRequired then gives false.
     */
    @Nullable
    private final CellDistribution distribution;

    private final boolean wrapLines;

    /**
     * @param distribution the distribution of the elements into cells, or null
     * @param wrapLines true if lines and graphics take part in the rows
     */
    protected AbstractLayout( @Nullable CellDistribution distribution, boolean wrapLines ) {
        this.distribution = distribution;
        this.wrapLines = wrapLines;
    }

    /**
     * @return the distribution of the elements into cells, or null
     */
    @Nullable
    public CellDistribution getDistribution() {
        return distribution;
    }

    /**
     * @return true if lines and graphics take part in the rows
     */
    public boolean isWrapLines() {
        return wrapLines;
    }

    /**
     * The rows are adjusted for every distribution except the static layout, which keeps the exact positions.
     * @return true if the edges of the elements are moved onto common rows
     */
    public boolean isLayoutRequired() {
        // Null counts like the static layout: without a distribution no edge is moved onto common
        // rows.
        return distribution != null && distribution != CellDistribution.staticlayout;
    }
}
