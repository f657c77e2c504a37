package com.inet.report.layout;

/**
 * Stores the result of the layout process, a position.
 */
public class BulletPlacement
{
    private BulletChunk chunk;

    private int x;

    private int y;

    private int width;

    /**
     * Coordinates and width use the units of the layout that made this placement; the class does
     * not convert them.
     */
    public BulletPlacement( BulletChunk chunk, int x, int y, int width )
    {
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /**
     * @return the chunk
     */
    public BulletChunk getChunk()
    {
        return chunk;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the x
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return the y
     */
    public int getY()
    {
        return y;
    }
}
