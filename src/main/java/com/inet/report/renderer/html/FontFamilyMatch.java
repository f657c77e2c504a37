package com.inet.report.renderer.html;

/**
 * Container class for a font search result. 
 * Holds the offset of a match in a text and the length of the match.
 *
 */
public class FontFamilyMatch {
    /**
     * the offset of the font found in the text.
     */
    private int offset;

    /**
     * The length of the font found in the text.
     */
    private int length;

    /**
     * Creates a new instance
     * @param offset The offset of the font found in the text
     * @param length The length of the font found in the text
     */
    FontFamilyMatch(int offset, int length) {
        // Both values are stored as given, without any check against the length of the text.
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return The offset of the font found in the text
     */
    int getOffset(){
        return offset;
    }

    /**
     * @return The length of the font found in the text 
     */
    int getLength(){
        return length;
    }
}
