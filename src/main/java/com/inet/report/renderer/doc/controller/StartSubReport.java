package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Queues the start of a subreport for a fixed layout.
 */
public class StartSubReport extends LayoutOp
{

    private int posX;

    private int posY;

    private final int width;

    /**
     * The constructor does not set height, so it stays 0 until setHeight is called.
     */
    private int height;

    @Nonnull
    private final Adornment adornment;

    private final String subreportName;

    /**
     * @param x the x position of the subreport
     * @param y the y position of the subreport
     * @param width the width of the subreport
     * @param adornment the adornment
     * @param subreportName link name to the subreport
     */
    public StartSubReport( int x, int y, int width, @Nonnull Adornment adornment, String subreportName )
    {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.adornment = adornment;
        this.subreportName = subreportName;
    }

    /**
     * @param height the height of the subreport
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Reads the current fields, so setHeight must come before write for the real height to reach
     * startSubreport.
     */
    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.startSubreport( posX, posY, width, height, adornment, subreportName );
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

    public int getHeight()
    {
        return this.height;
    }

    @Override
    public @Nonnull String toString()
    {
        return "StartSubReport[x:" + this.posX + "|y:" + this.posY + "|width:" + this.width + "|height:" + this.height + "]";
    }
}
