package com.inet.report.renderer.docx.models;

/**
 * The position and size of an area of the page, in twips.
 */
public class Bounds
{
    private final int x, y, width, height;

    /**
     * new instance
     * 
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     */
    public Bounds( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return x
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return y
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return height
     */
    public int getHeight()
    {
        return height;
    }
}
