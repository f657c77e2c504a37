package com.inet.report.renderer.doc.controller;

import javax.annotation.Nonnull;

/**
 * The area of a section in a band; the band layout splits it at the lines of its text. A {@link StartTextBox} is such
 * an area; a copy made by the split is only part of the band layout.
 */
public class SectionItem extends LayoutOp
{

    /**
     * Mutable, unlike most items: the band layout moves and resizes the area when it splits a
     * section at its text lines.
     */
    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Creates the area.
     *
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     */
    public SectionItem( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies an area.
     *
     * @param other the area to copy
     */
    public SectionItem( @Nonnull SectionItem other )
    {
        // Copies the four values, so the copy can be changed through the setters without touching
        // the original.
        this( other.x, other.y, other.width, other.height );
    }

    /**
     * @return the left position
     */
    public int getX()
    {
        return x;
    }

    /**
     * @param x the left position
     */
    public void setX( int x )
    {
        this.x = x;
    }

    /**
     * @return the top position
     */
    public int getY()
    {
        return y;
    }

    /**
     * @param y the top position
     */
    public void setY( int y )
    {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @param width the width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @param height the height
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    @Override
    public String toString()
    {
        // For example, an area at 10,20 that is 300 wide and 40 high prints as
        // SectionItem[10,20,300,40].
        return "SectionItem[" + x + ',' + y + ',' + width + ',' + height + ']';
    }
}
