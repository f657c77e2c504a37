// Small working replacement for the font library's HasFontInfo: the metrics a PDF font descriptor needs.
package com.inet.font;

/**
 * Font metrics for a PDF font descriptor, all values in 1/1000 em. A font layout that implements it reports them in
 * twips of its size like its other metrics, which are 1/1000 em for a layout of 1000 twips.
 */
public interface HasFontInfo {

    /**
     * @return the ascent above the baseline
     */
    int getAscent();

    /**
     * @return the descent, negative below the baseline
     */
    int getDescent();

    /**
     * @return the height of capital letters
     */
    int getCapHeight();

    /**
     * @return the PDF font flags (1 fixed pitch, 4 symbolic, 32 nonsymbolic, 64 italic)
     */
    int getFlags();

    /**
     * @return the left edge of the font bounding box
     */
    int getBBoxXMin();

    /**
     * @return the lower edge of the font bounding box
     */
    int getBBoxYMin();

    /**
     * @return the right edge of the font bounding box
     */
    int getBBoxXMax();

    /**
     * @return the upper edge of the font bounding box
     */
    int getBBoxYMax();

    /**
     * @return the thickness of the vertical stems
     */
    int getStemV();
}
