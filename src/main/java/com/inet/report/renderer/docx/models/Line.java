package com.inet.report.renderer.docx.models;

/**
 * A line element of the report.
 */
public class Line implements ReferenceNode
{
    private final int x, y, width, height;

    private final int style, color, size;

    /**
     * new instance
     * 
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param style line style
     * @param color line color
     * @param size line width
     */
    public Line( int x, int y, int width, int height, int style, int color, int size )
    {
        // Values are stored unchecked. style uses the codes of ReferenceNode (0 none to 4 dotted),
        // color -1 means none and size is in twips.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.color = color;
        this.size = size;
    }

    @Override
    public int getStyle()
    {
        return style;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    @Override
    public int getSize()
    {
        return size;
    }
}
