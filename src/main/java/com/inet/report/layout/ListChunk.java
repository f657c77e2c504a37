package com.inet.report.layout;

/**
 * The start or the end of a list.
 */
public class ListChunk extends Chunk {

    private static final long serialVersionUID = 1L;

    /** the type of the list, for example numbered */
    private final int listType;

    /** true for the start of the list, false for its end */
    private final boolean beginning;

    /** the nesting level of the list */
    private final int level;

    /**
     * Creates the start or the end of a list.
     * @param listType the type of the list
     * @param beginning true for the start of the list
     * @param level the nesting level
     */
    public ListChunk( int listType, boolean beginning, int level ) {
        this.chunkType = LIST_CHUNK;
        this.listType = listType;
        this.beginning = beginning;
        this.level = level;
    }

    /**
     * Returns the type of the list.
     * @return the type
     */
    public int getListType() {
        return listType;
    }

    /**
     * Returns whether this is the start of the list.
     * @return true for the start, false for the end
     */
    public boolean isBeginningTag() {
        return beginning;
    }

    /**
     * Returns the nesting level of the list.
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Converts the number of a list item to the text of its bullet.
     * @param value the number of the item, starting with 1
     * @param bulletType the type: 5 decimal, 6 upper roman, 7 lower roman, 8 upper letters, 9 lower letters
     * @return the text
     */
    public static String convertNumber( int value, int bulletType ) {
        // Types 0 to 2, 5 and any unknown value fall to the default and print the decimal number.
        switch( bulletType ) {
            case 6:
                return roman( value );
            case 7:
                return roman( value ).toLowerCase();
            case 8:
                return letters( value );
            case 9:
                return letters( value ).toLowerCase();
            default:
                return Integer.toString( value );
        }
    }

    /**
     * Returns the letters of a number: A to Z, then AA, AB and so on.
     * @param value the number, starting with 1
     * @return the letters
     */
    private static String letters( int value ) {
        StringBuilder sb = new StringBuilder();
        // Values below 1 count as 1, so 0 and negative numbers give "A".
        int v = Math.max( 1, value );
        while( v > 0 ) {
            // Decrementing before each digit makes 26 give "Z" and 27 give "AA". For example 28: v
            // = 27 gives 'B' and v = 1, then v = 0 gives 'A', so the result is "AB".
            v--;
            sb.insert( 0, (char)( 'A' + v % 26 ) );
            v /= 26;
        }
        return sb.toString();
    }

    /**
     * Returns the roman numeral of a number.
     * @param value the number, starting with 1
     * @return the numeral
     */
    private static String roman( int value ) {
        int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] numerals = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder sb = new StringBuilder();
        // Values below 1 give "I". Large values repeat M, so 4000 gives "MMMM".
        int v = Math.max( 1, value );
        for( int i = 0; i < values.length; i++ ) {
            // The greedy walk from the largest value yields the subtractive pairs, for example
            // 1994 becomes M, CM, XC, IV, that is "MCMXCIV".
            while( v >= values[i] ) {
                sb.append( numerals[i] );
                v -= values[i];
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return ( beginning ? "<List " : "</List " ) + listType + "," + level + ">";
    }
}
