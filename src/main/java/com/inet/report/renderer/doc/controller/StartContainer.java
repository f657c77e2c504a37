package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Starts a container in the report.
 */
public class StartContainer extends LayoutOp implements ElementItem
{

    private int posX;

    private int posY;

    private int width;

    private int height;

    private int stackOrder;

    private boolean clipped;

    /**
     * Transient, so it is excluded from Java serialization, and write never passes it on.
     */
    private transient int sequence;

    /**
     * Sets the placement description for the container.
     * @param posX the x position of the container
     * @param posY the y position of the container
     * @param stackOrder container rendering in the correct order
     * @param clipped true if the container is clipped by the parent one
     */
    public void setPlacement( int posX, int posY, int stackOrder, boolean clipped )
    {
        this.posX = posX;
        this.posY = posY;
        this.stackOrder = stackOrder;
        this.clipped = clipped;
    }

    /**
     * Until setPlacement and setSize are called, position, size and stack order stay 0 and clipped
     * stays false, and write passes them as they are.
     */
    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.startContainer( posX, posY, width, height, stackOrder, clipped );
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    public int getX()
    {
        return this.posX;
    }

    public int getY()
    {
        return this.posY;
    }

    public int getWidth()
    {
        return this.width;
    }

    @Override
    public @Nonnull String toString()
    {
        return "StartSection[x:" + this.posX + "|y:" + this.posY + "|width:" + this.width + "|height:" + this.height + "]";
    }

    /**
     * Increments before returning, so the first call returns 1.
     */
    public int nextSequence()
    {
        this.sequence++;
        return this.sequence;
    }

}
