package com.inet.report.renderer.doc.controller;

import java.awt.Rectangle;

/**
 * An item of a band that draws a shape with an inner and an outer rectangle.
 */
public interface RectangleItem extends LayoutItem
{

    /**
     * @return the outer rectangle
     */
    Rectangle getRectangle();

    /**
     * @return the inner rectangle, or null
     */
    Rectangle getSecondaryRectangle();
}
