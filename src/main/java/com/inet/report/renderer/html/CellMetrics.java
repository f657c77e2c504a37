package com.inet.report.renderer.html;

/**
 * This class represents a metrics of a cell.
 * 
 */
public class CellMetrics {

    /**
     * The width of the cell
     */
    private int width;

    /**
     * The height of the cell
     */
    private int height;

    /**
     * The baseline of the contents in the cell
     */
    private int baseline;

    /**
     * The cache hash
     */
    private int hash;

    /**
     * The content of the cell to a certain metrics
     */
    private String content;

    /**
     * Create new cell metrics
     * 
     * @param width
     *            the width of the cell
     * @param height
     *            the height of the cell
     * @param baseline
     *            the baseline of the contents in the cell
     */
    public CellMetrics(int width, int height, int baseline) {
        this.width = width;
        this.height = height;
        this.baseline = baseline;
    }

    /**
     * Check if this object equals the other object
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof CellMetrics ) ) {
            return false;
        }
        CellMetrics other = (CellMetrics)obj;
        // Content and the cached hash are left out, so metrics that differ only in their content
        // are equal.
        return this.width == other.width && this.height == other.height && this.baseline == other.baseline;
    }

    /**
     * Create a hash code of this entry
     */
    @Override
    public int hashCode() {
        // 0 means not yet computed. A hash that really is 0 is simply computed again on every
        // call, with the same result.
        if( hash == 0 ) {
            int hc = width;
            hc = 31 * hc + height;
            // A baseline of -1 is left out of the hash. For example, width 10 and height 20 give
            // 31*10+20 = 330.
            if( baseline != -1 ) {
                hc = 31 * hc + baseline;
            }
            this.hash = hc;
        }
        return hash;
    }

    /**
     * @return The content of this cell
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Sets the content
     * @param content The content of this cell
     */
    public void setContent( String content ) {
        this.content = content;
    }

    /**
     * @return the width of the cell
     */
    int getWidth() {
        return width;
    }

    /**
     * @return the height of the cell
     */
    int getHeight() {
        return height;
    }

    /**
     * @return The baseline of the contents in the cell
     */
    int getBaseline() {
        return baseline;
    }
}
