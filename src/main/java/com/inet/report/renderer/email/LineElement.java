package com.inet.report.renderer.email;

/**
 * A line or rectangle.
 *
 */
public class LineElement
{
    /**
     * Only the position can change, so NestedLayout can shift a line into its parent's
     * coordinates. Extent, style, color and thickness are fixed at creation.
     */
    private int posX;
    private int posY;
    private final int width;
    private final int height;
    private final int style;
    private final int color;
    private final int size;

    /**
     * Creates a new line element with the specified properties.
     *
     * @param posX      The initial X position.
     * @param posY      The initial Y position.
     * @param width     The horizontal extent.
     * @param height    The vertical extent.
     * @param style     Line style.
     * @param color     Line color.
     * @param size      Line thickness.
     */
    public LineElement( int posX, int posY, int width, int height, int style, int color, int size)
    {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public int getX()
    {
        return posX;
    }

    public int getY()
    {
        return posY;
    }

    /**
     * HtmlTable takes x + width and y + height as the far edges when it builds a nested grid.
     */
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getStyle()
    {
        return style;
    }

    public int getColor()
    {
        return color;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Moves the element.
     *
     * @param x New X position.
     * @param y New Y position.
     */
    public void setPosition( int x, int y )
    {
        this.posX = x;
        this.posY = y;
    }
}
