package com.inet.report.renderer.doc.controller;

/**
 * An item of a band that starts a frame; the items up to the matching {@link EndFrameItem} lie inside it.
 */
public interface FrameItem extends LayoutItem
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
