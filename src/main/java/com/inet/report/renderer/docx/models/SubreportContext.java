package com.inet.report.renderer.docx.models;

/**
 * The offset of an open subreport and the container that encloses it.
 */
public class SubreportContext
{
    private final int x, y;

    private final Bounds region;

    /**
     * new instance
     * 
     * @param x x of the subreport
     * @param y y of the subreport
     * @param region the enclosing container, restored when the subreport ends
     */
    public SubreportContext( int x, int y, Bounds region )
    {
        // Position and container are fixed when the subreport opens and never changed here. The
        // end of the subreport therefore gets back exactly the stored container.
        this.x = x;
        this.y = y;
        this.region = region;
    }

    /**
     * @return x of the subreport
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return y of the subreport
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return the enclosing container
     */
    public Bounds getRegion()
    {
        return region;
    }
}
