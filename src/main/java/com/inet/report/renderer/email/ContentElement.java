package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * An element of the HTML email that takes a place in the table grid: a text, an image or a nested
 * table. Positions and sizes are in twips, relative to the block that holds the element.
 */
public interface ContentElement
{
    /**
     * @return the x position in twips
     */
    int getX();

    /**
     * @return the y position in twips
     */
    int getY();

    /**
     * @return the width in twips
     */
    int getWidth();

    /**
     * @return the height in twips
     */
    int getHeight();

    /**
     * @return the border and background of the element
     */
    Adornment getAdornment();

    /**
     * @return the link of the element or null
     */
    String getURL();

    /**
     * @return the title (tool tip) of the element or null
     */
    String getTitle();

    /**
     * Moves the element.
     *
     * @param x the new x position in twips
     * @param y the new y position in twips
     */
    void setPosition( int x, int y );

    /**
     * Sets the background color of the element.
     *
     * @param color the color, -1 for none
     */
    void setBackColor( int color );

    /**
     * Writes the HTML of the element.
     *
     * @param stream the target
     */
    void writeTo( MemoryStream stream );

    /**
     * Writes the HTML of the element into a table cell.
     *
     * @param stream the target
     */
    default void writeHtml( MemoryStream stream )
    {
        // By default a cell gets the same markup as writeTo. Implementations that need other
        // markup inside a cell can override this.
        writeTo( stream );
    }
}
