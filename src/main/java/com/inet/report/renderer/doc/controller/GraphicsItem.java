package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * Gives access to inet Graphics
 */
public class GraphicsItem extends LayoutCommand implements BackgroundItem
{

    private int x;

    private int y;

    private int width;

    private int height;

    @Nonnull
    private Adornment adornment;

    private final BufferedGraphics2D bufferedGraphics;

    private String url;

    private String target;

    private int rotation;

    /**
     * Rendering by {@link Graphics2D}
     *
     * @param x x position
     * @param y y position
     * @param width field width
     * @param height field height
     * @param adornment adornment
     * @param bufferedGraphics the graphics to draw
     * @param url the url
     * @param target the target of the URL
     */
    GraphicsItem( int x, int y, int width, int height,
                  @Nonnull Adornment adornment, BufferedGraphics2D bufferedGraphics, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.bufferedGraphics = bufferedGraphics;
        this.url = url;
        this.target = target;
    }

    /**
     * Resets all fields to reuse this item for another graphics.
     *
     * @param x x position
     * @param y y position
     * @param width field width
     * @param height field height
     * @param adornment adornment
     * @param rotation rotation in degree (0, 90, 180 or 270)
     * @param url the url
     * @param target the target of the URL
     */
    void reset( int x, int y, int width, int height,
                @Nonnull Adornment adornment, int rotation, String url, String target )
    {
        // The rotation is only set here, so a newly constructed item draws unrotated until reset
        // is called.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
        this.rotation = rotation;
    }

    @Override
    void draw( Layout documentLayout ) throws ReportException
    {
        Graphics2D g2 = null;
        try
        {
            // First choice is drawing directly on the layout's graphics. On success the method
            // returns, and the image fallback below is skipped.
            g2 = documentLayout.createGraphics( x, y, width, height, adornment, url, target );
            if( g2 != null )
            {
                applyRotation( g2 );

                bufferedGraphics.drawTo( g2 );
                g2.dispose();
                return;
            }
        }
        catch( Exception e )
        {
            // Any failure is logged only in debug mode and the partial graphics is removed from
            // the layout. Drawing then continues with the image fallback.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            if( g2 != null )
            {
                documentLayout.removeGraphics( g2, e );
            }
        }

        // The fallback image is one fifteenth of the size, so anything smaller than 15 would give
        // a zero dimension, which BufferedImage rejects. Such items are silently skipped.
        if( width < 15 || height < 15 )
        {
            return;
        }
        // fall back to drawing the graphics into an image
        BufferedImage img = new BufferedImage( width / 15, height / 15, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        // fill background
        java.awt.Color awtColor = ColorUtils.toJavaColor( adornment.getBackColor() );
        if( awtColor != null )
        {
            g.setColor( awtColor );
            // The fill uses the unscaled size; the part outside the smaller image is simply
            // clipped.
            g.fillRect( 0, 0, width, height );
        }
        g.setColor( Color.BLACK );
        // translate to the upper left corner if needed
        Shape clip = bufferedGraphics.getDeviceClip();
        if( clip != null )
        {
            Rectangle r = clip.getBounds();
            // Shifts drawing so that the upper-left corner of the device clip lands at the image
            // origin.
            g.translate( -r.x, -r.y );
        }
        applyRotation( g );

        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        // draw the user graphics
        bufferedGraphics.drawTo( g );
        g.dispose();
        Rectangle bounds = new Rectangle( x, y, width, height );
        // The reduced image is stretched back to the full bounds when it is drawn.
        documentLayout.drawImage( img, null, null, bounds, bounds, adornment, url, target );
    }

    private void applyRotation( Graphics2D g2 )
    {
        if( rotation != 0 )
        {
            int newWidth;
            int newHeight;
            if( rotation == 180 )
            {
                newWidth = width;
                newHeight = height;
            }
            else
            {
                newWidth = height;
                newHeight = width;
            }
            // The pivot is in fifteenth-size units. Example: width 300, height 150, rotation 90
            // gives newWidth 150 and newHeight 300, so tx 5 and ty 10.
            int tx = newWidth / 15 / 2;
            int ty = newHeight / 15 / 2;
            switch( rotation )
            {
                // At 90 degrees the pivot becomes (tx, tx), and at 270 degrees it becomes (ty,
                // ty). In the example above that is (5, 5) or (10, 10).
                case 90:
                    ty = tx;
                    break;
                case 270:
                    tx = ty;
                    break;
            }
            g2.rotate( -Math.toRadians( rotation ), tx, ty );
        }
    }

    /**
     * Get the y position
     *
     * @return the y position
     */
    public int getY()
    {
        return y;
    }

    /**
     * Set the y position
     *
     * @param y the y position
     */
    public void setY( int y )
    {
        this.y = y;
    }

    /**
     * Get the Width
     *
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Set the Width
     *
     * @param width the new width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Get the Height
     *
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Set the Height
     *
     * @param newHeight the new height
     */
    public void setHeight( int newHeight )
    {
        this.height = newHeight;
    }

    /**
     * Get the x position
     *
     * @return the x position
     */
    public int getX()
    {
        return x;
    }

    /**
     * Set x position of the Graphics
     *
     * @param newx the new x position
     */
    public void setX( int newx )
    {
        this.x = newx;
    }

    /**
     * Places the graphics at the area of an element, see {@link #reset(int, int, int, int, Adornment, int, String, String)}.
     */
    void applyLayout( int x, int y, int width, int height, @Nonnull Adornment adornment, int rotation, String url, String target )
    {
        reset( x, y, width, height, adornment, rotation, url, target );
    }

    /**
     * Places the graphics in a line of a flowing layout, see {@link #reset(int, int, int, int, Adornment, int, String, String)}.
     */
    void init( int x, int y, int width, int height, @Nonnull Adornment adornment, int rotation, String url, String target )
    {
        reset( x, y, width, height, adornment, rotation, url, target );
    }
}
