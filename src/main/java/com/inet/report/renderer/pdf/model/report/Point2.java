package com.inet.report.renderer.pdf.model.report;

/**
 * Immutable in practice: x and y are set once in the constructor and never changed afterwards.
 */
public class Point2 implements Point
{
    private int x, y;

    public Point2( int x, int y )
    {
        this.x = x;
        this.y = y;
    }

    /**
     * @return Returns the x.
     */
    @Override
    public int getX()
    {
        return x;
    }

    /**
     * @return Returns the y.
     */
    @Override
    public int getY()
    {
        return y;
    }
}
