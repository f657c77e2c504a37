package com.inet.report.renderer.doc.controller;

/**
 * An item of a band that holds the lines of an element; the band layout places it as one block.
 */
public interface ElementItem extends LayoutItem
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
}
