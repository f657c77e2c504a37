package com.inet.report.renderer.docx.models;

/**
 * A line to draw: its bounds in twips and its style.
 */
public interface ReferenceNode
{
    /**
     * @return line style: 0 none, 1 single, 2 double, 3 dashed, 4 dotted
     */
    int getStyle();

    /**
     * @return x
     */
    int getX();

    /**
     * @return y
     */
    int getY();

    /**
     * @return width
     */
    int getWidth();

    /**
     * @return height
     */
    int getHeight();

    /**
     * @return color, -1 for none
     */
    int getColor();

    /**
     * @return line width in twips
     */
    int getSize();
}
