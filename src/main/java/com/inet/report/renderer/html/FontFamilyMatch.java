package com.inet.report.renderer.html;

/**
 * Container class for a font search result. 
 * Holds the offset of a match in a text and the index of the logical font that was found.
 *
 */
public class FontFamilyMatch {
    /**
     * the offset of the font found in the text.
     */
    private int offset;

    /**
     * The index of the logical font found in the text.
     */
    private int fontIndex;

    /**
     * Creates a new instance
     * @param offset The offset of the font found in the text
     * @param fontIndex The index of the logical font found in the text
     */
    FontFamilyMatch(int offset, int fontIndex) {
        // Both values are stored as given, without any check against the length of the text.
        this.offset = offset;
        this.fontIndex = fontIndex;
    }

    /**
     * @return The offset of the font found in the text
     */
    int getOffset(){
        return offset;
    }

    /**
     * @return The index of the logical font found in the text 
     */
    int getFontIndex(){
        return fontIndex;
    }
}
