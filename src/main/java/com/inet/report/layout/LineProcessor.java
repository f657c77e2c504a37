package com.inet.report.layout;

/**
 * A LineProcessor accepts an object (of type ChunkLine by default) and is used
 * to iterate over all lines of a paragraph. A processor overrides one of the steps: {@link #accept(ChunkLine)} for
 * the lines while they are laid out, {@link #addLine(ChunkLine)} for the lines that are collected and
 * {@link #processLine(ChunkLine)} for the lines that are written.
 *
 */
public abstract class LineProcessor {

    /**
     * A value of true, if last line has been broken.
     */
    boolean broken = false;

    /**
     * This method is called for every line of a paragraph while it is laid out. If more lines should
     * be processed, true shall be returned. By default the line is handed to {@link #addLine(ChunkLine)}.
     *
     * @param line the line
     * @return true if the line is accepted
     * @throws LayoutException when there is more space needed
     */
    public boolean accept(ChunkLine line) throws LayoutException {
        return addLine( line );
    }

    /**
     * Adds a line that was laid out. By default the line is handed to {@link #processLine(ChunkLine)}.
     *
     * @param line the line
     * @return true if the line was accepted
     * @throws LayoutException if the line can not be processed
     */
    public boolean addLine( ChunkLine line ) throws LayoutException {
        return processLine( line );
    }

    /**
     * Processes a finished line, for example to write it. A processor that does not look at the lines accepts all
     * of them.
     *
     * @param line the line
     * @return true if more lines should be processed
     * @throws LayoutException if the line can not be processed
     */
    public boolean processLine( ChunkLine line ) throws LayoutException {
        return true;
    }
}
