package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Box layout command
 */
public class LayoutBlock extends LayoutOp
{

    private int y;

    @Nonnull
    private final Adornment adornment;

    private int width;

    private int height;

    private int x;

    private String url;

    private String target;

    /**
     * If true, the box background is painted. If false, the box is drawn as a line.
     */
    private final boolean filled;

    /**
     * Initializes new instance.
     * 
     * @param x Start x-position of the line.
     * @param y Start y-position of the line.
     * @param w width of the line.
     * @param h height of the line.
     * @param a previous Adornment
     * @param href href
     * @param bookmark used bookmark
     * @param filled if the background should be painted a well or the box should be drawn as a line
     */
    public LayoutBlock( int x, int y, int w, int h,
                        @Nonnull Adornment a, String href, String bookmark, boolean filled )
    {
        // Position and size stay mutable through the setters below, so the box can be moved or
        // resized after it is queued and before draw runs. Adornment and filled are fixed.
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        adornment = a;
        url = href;
        // The bookmark is stored as the link target and passed to drawBox as such.
        target = bookmark;
        this.filled = filled;
    }

    @Override
    void draw( @Nonnull FixedLayout graphics ) throws ReportException
    {
        graphics.drawBox( x, y, width, height, adornment, url, target, filled );
    }

    /**
     * Returns the y position.
     * 
     * @return y.
     */
    public int getY()
    {
        return y;
    }

    /**
     * Sets y position.
     * 
     * @param y y.
     */
    public void setY( int y )
    {
        this.y = y;
    }

    /**
     * Returns the width.
     * 
     * @return width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Sets the width.
     * 
     * @param width The width to set.
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Returns the height
     * 
     * @return height.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Sets the height
     * 
     * @param height The height to set.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Returns the x position.
     * 
     * @return x.
     */
    public int getX()
    {
        return x;
    }

    /**
     * Sets the x position.
     * 
     * @param x x.
     */
    public void setX( int x )
    {
        this.x = x;
    }

    /**
     * @return the current adornment
     */
    @Nonnull
    Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * @return a text representation of this element.
     */
    @Override
    public @Nonnull String toString()
    {
        // The label reads StartBox, not LayoutBlock. Anything matching on this text depends on
        // that.
        return "StartBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }

}
