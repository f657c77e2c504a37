package com.inet.report.layout;

/**
 * A LineProcessor accepts an object (of type ChunkLine by default) and is used
 * to iterate over all lines of a paragraph.
 *
 */
public abstract class LineProcessor {

    /**
     * A value of true, if last line has been broken.
     */
    boolean broken = false;

    /**
     * This method is called for every line of a paragraph. If more lines should
     * be processed, true shall be returned.
     *
     * @param line the line
     * @return true if the line is accepted
     * @throws LayoutException when there is more space needed
     */
    public abstract boolean accept(ChunkLine line) throws LayoutException;

    /**
     * Adds a line that was laid out before, the same as {@link #accept(ChunkLine)}.
     *
     * @param line the line
     * @return true if the line was accepted
     * @throws LayoutException if the line can not be processed
     */
    public boolean addLine( ChunkLine line ) throws LayoutException {
        return accept( line );
    }
}
