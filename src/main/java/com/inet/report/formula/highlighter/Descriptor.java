package com.inet.report.formula.highlighter;

/**
 * A descriptor to produce colored source for the source code of a formula
 *
 */
public class Descriptor {

    /**
     * The type of the piece of formula
     */
    public enum TYPE {
        /**
         * An in formula build-in reserved word
         */
        reservedWord,

        /**
         * numbers in formulas
         */
        number,

        /**
         * A double quoted text
         */
        string,

        /**
         * A represent a date/time value
         */
        dateTime,

        /**
         * An operator
         */
        operator,

        /**
         * used for variable  evaluate
         */
        variable,

        /**
         * used for returnvariable in functions
         */
        returnVariable,

        /**
         * A constant value can be an enum value too
         */
        constant,

        /**
         * The name of the build-in function
         */
        function,

        /**
         * The name of the user defined function
         */
        userFunction,

        /**
         * The name of the Java function
         */
        userJavaFunction,

        /**
         * A field in a table reference
         */
        fieldReference,

        /**
         * A comment
         */
        comment,

        /**
         * default type
         */
        unknown
    }

    /**
     * start and length are absolute character offsets in the formula text; the token ends before
     * start + length.
     */
    private final int start, length;

    private final int line;

    private final TYPE type;

    /**
     * @param start  absolute position
     * @param length absolute length
     * @param line   line
     * @param type   type of the following sequence
     */
    // CHECKSTYLE:OFF
    public Descriptor(int start, int length, int line, TYPE type) {
        // CHECKSTYLE:ON
        this.start = start;
        // The values are stored exactly as passed, with no range or null checks.
        this.length = length;
        this.type = type;
        this.line = line;
    }

    /**
     * @return Returns the absolute start position
     */
    public int getStart() {
        return this.start;
    }

    /**
     * @return Returns the absolute length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @return Returns the line
     */
    public int getLine() {
        return this.line;
    }

    /**
     * @return Returns the type.
     */
    public TYPE getType() {
        return this.type;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the type and the half-open range, e.g. a number token with start 4 and length 3
        // gives "number(4:7)".
        return this.type + "(" + this.start + ":" + (this.start + this.length) + ")";
    }
    
}
