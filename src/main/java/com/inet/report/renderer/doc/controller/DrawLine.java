package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Draws a line.
 *
 */
public class DrawLine extends LayoutOp {

    /**
     * Position and size stay mutable so a caller can move or resize the line before it is drawn;
     * adornment and the filled flag are fixed at construction.
     */
    private int x, y, width, height;

    @Nonnull
    private final Adornment adornment;

    private final boolean filled;

    /**
     * Constructor.
     *
     * @param x the x position of the line.
     * @param y the y position of the line.
     * @param width the width of the line.
     * @param height the height of the line.
     * @param adornment the adorment of the line.
     * @param filled true, if the line should be filled.
     */
    DrawLine( int x, int y, int width, int height, @Nonnull Adornment adornment, boolean filled ) {
        // Package-private, so only classes in this package can create a line operation.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.filled = filled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( @Nonnull FixedLayout layout ) throws ReportException {
        // Reads the fields at draw time, so setter calls made after construction still apply.
        layout.drawLine( x, y, width, height, adornment, filled );
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }

    /**
     * @param x the x to set
     */
    public void setX( int x ) {
        this.x = x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    /**
     * @param y the y to set
     */
    public void setY( int y ) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the adornment
     */
    @Nonnull
    public Adornment getAdornment() {
        return adornment;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String toString() {
        // Adornment and the filled flag are left out of this text.
        return "DrawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
