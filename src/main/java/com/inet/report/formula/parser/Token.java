package com.inet.report.formula.parser;

import com.inet.report.formula.SourcePosition;

/**
 * A token of the formula text. Types below 255 are single characters such as '+' or ';'. The other types are the
 * constants of this class.
 */
public class Token {

    /** a number literal */
    public static final int NUMBER = 261;

    /** a currency literal, e.g. $12.50 */
    public static final int CURRENCY = 262;

    /** a string literal */
    public static final int STRING = 263;

    /** a date or time literal between # */
    public static final int DATETIME = 264;

    /** a field between braces */
    public static final int FIELD = 300;

    /** a name: function, constant, variable or keyword that is not reserved */
    public static final int IDENTIFIER = 301;

    /** a reserved word of the syntax, e.g. "if" or "and" */
    public static final int KEYWORD = 302;

    /** the assignment operator := */
    public static final int ASSIGN = 708;

    /** the operator &lt;&gt; */
    public static final int NOT_EQUAL = 709;

    /** the operator &lt;= */
    public static final int LESS_EQUAL = 710;

    /** the operator &gt;= */
    public static final int GREATER_EQUAL = 711;

    /** the end of a line in the basic syntax */
    public static final int NEWLINE = 999;

    /** the end of the formula */
    public static final int EOF = 1000;

    /** a comment */
    public static final int COMMENT = 2000;

    /**
     * Either a single character code below 255 or one of the constants above; is() and isWord()
     * compare it only against IDENTIFIER and KEYWORD.
     */
    private final int type;

    /**
     * Must not be null, because getLength() and getPosition() call methods on it.
     */
    private final String text;

    private final int row;

    private final int column;

    private final int startIndex;

    /**
     * Creates a token.
     *
     * @param type the type
     * @param text the text of the token in the formula
     * @param row the 0-based line
     * @param column the 0-based column
     * @param startIndex the index of the first character in the formula
     */
    public Token( int type, String text, int row, int column, int startIndex ) {
        this.type = type;
        this.text = text;
        this.row = row;
        this.column = column;
        this.startIndex = startIndex;
    }

    /**
     * @return the type of the token
     */
    public int getType() {
        return type;
    }

    /**
     * @return the text of the token as written in the formula
     */
    public String getText() {
        return text;
    }

    /**
     * @return the 0-based line of the token
     */
    public int getRow() {
        return row;
    }

    /**
     * @return the count of characters of the token
     */
    public int getLength() {
        return text.length();
    }

    /**
     * @return the index of the first character in the formula
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the position of this token in the formula.
     *
     * @return the position
     */
    public SourcePosition getPosition() {
        // The end position is exclusive. For a single line token, e.g. "abc" at column 4, the end
        // column is 4 + 3 = 7 on the same row.
        int endRow = row;
        int endColumn = column + text.length();
        // A token such as a string or a comment can span lines. Its end column then counts from
        // the character after the last '\n', not from the start column.
        int nl = text.lastIndexOf( '\n' );
        if( nl >= 0 ) {
            // The limit -1 keeps trailing empty parts, so a trailing newline counts as a line. For
            // example, "ab\ncd" at row 2 ends at row 3, column 2, and "ab\n" ends at row 3, column
            // 0.
            endRow += text.split( "\n", -1 ).length - 1;
            endColumn = text.length() - nl - 1;
        }
        return new SourcePosition( row, column, endRow, endColumn, startIndex, text.length() );
    }

    /**
     * Whether this token is the given keyword, case insensitive.
     *
     * @param keyword the lower case keyword
     * @return true if the token is an identifier with this text
     */
    public boolean is( String keyword ) {
        // Only word tokens match, so a string literal with the text "if" is never this keyword.
        return (type == IDENTIFIER || type == KEYWORD) && text.equalsIgnoreCase( keyword );
    }

    /**
     * @return true for a name or a reserved word
     */
    public boolean isWord() {
        return type == IDENTIFIER || type == KEYWORD;
    }

    @Override
    public String toString() {
        return text;
    }
}
