package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.Adornment;

/**
 * An item of a band that draws the border of an element; the band layout moves its edges onto the grid.
 */
public interface BorderItem extends LayoutItem
{

    /**
     * @return the left position
     */
    int getX();

    /**
     * @return the top position
     */
    int getY();

    /**
     * @return the width
     */
    int getWidth();

    /**
     * @return the height
     */
    int getHeight();

    /**
     * @param x the new left position
     */
    void setX( int x );

    /**
     * @param y the new top position
     */
    void setY( int y );

    /**
     * @param width the new width
     */
    void setWidth( int width );

    /**
     * @param height the new height
     */
    void setHeight( int height );

    /**
     * @return the border style
     */
    Adornment getAdornment();
}
