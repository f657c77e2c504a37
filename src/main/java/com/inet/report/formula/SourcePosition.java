package com.inet.report.formula;

import java.io.Serializable;

/**
 * The position of a node or token in the source text of a formula. Lines and columns are 0-based.
 */
public class SourcePosition implements Serializable {

    private final int line;

    private final int column;

    private final int endLine;

    private final int endColumn;

    private final int startIndex;

    private final int length;

    /**
     * Creates a position without a character index.
     *
     * @param line the start line
     * @param column the start column
     * @param endLine the end line
     * @param endColumn the end column
     */
    public SourcePosition( int line, int column, int endLine, int endColumn ) {
        // -1 marks a missing character index and length; to() keeps -1 for the length if either
        // side has no index.
        this( line, column, endLine, endColumn, -1, -1 );
    }

    /**
     * Creates a position.
     *
     * @param line the start line
     * @param column the start column
     * @param endLine the end line
     * @param endColumn the end column
     * @param startIndex the index of the first character in the formula text
     * @param length the count of characters
     */
    public SourcePosition( int line, int column, int endLine, int endColumn, int startIndex, int length ) {
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.startIndex = startIndex;
        this.length = length;
    }

    /**
     * Returns a position that spans from the start of this position to the end of the other.
     *
     * @param end the end position, can be null
     * @return the combined position
     */
    public SourcePosition to( SourcePosition end ) {
        if( end == null ) {
            return this;
        }
        // The length runs from this start to the end of the other position, e.g. start 4 and an
        // end token at index 10 with length 3 give 10 + 3 - 4 = 9.
        int len = startIndex >= 0 && end.startIndex >= 0 ? end.startIndex + end.length - startIndex : -1;
        // Start line and column come from this position, end line and column from the other one.
        return new SourcePosition( line, column, end.endLine, end.endColumn, startIndex, len );
    }

    /**
     * @return the start line
     */
    public int getLine() {
        return line;
    }

    /**
     * @return the start column
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the end line
     */
    public int getEndLine() {
        return endLine;
    }

    /**
     * @return the end column
     */
    public int getEndColumn() {
        return endColumn;
    }

    /**
     * @return the index of the first character or -1
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @return the count of characters or -1
     */
    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "(" + (line + 1) + "," + (column + 1) + ")";
    }
}
