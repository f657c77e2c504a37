// Small working replacement for the graphics library's PNGEncoder: encodes AWT images as PNG with the JDK's ImageIO.
package com.inet.graphics.encode;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Encodes images as PNG.
 */
public class PNGEncoder {

    private PNGEncoder() {
    }

    /**
     * Encodes an image in its own size.
     * @param image the image
     * @return the PNG data or null if the image can not be loaded or encoded
     */
    @Nullable
    public static byte[] getPNGImageData( Image image ) {
        return getPNGImageData( image, -1, -1, null );
    }

    /**
     * Encodes a rendered image.
     * @param image the image
     * @return the PNG data or null if it can not be encoded
     */
    @Nullable
    public static byte[] getPNGImageData( RenderedImage image ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if( !ImageIO.write( image, "png", out ) ) {
                return null;
            }
        } catch( IOException e ) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Encodes an image scaled to a size. An image that is still loading is waited for.
     * @param image the image
     * @param width the width in pixels, a value below 1 for the width of the image
     * @param height the height in pixels, a value below 1 for the height of the image
     * @param observer the component to wait for the image with, or null
     * @return the PNG data or null if the image can not be loaded or encoded
     */
    @Nullable
    public static byte[] getPNGImageData( Image image, int width, int height, @Nullable ImageObserver observer ) {
        if( image == null ) {
            return null;
        }
        if( image instanceof RenderedImage && ( width < 1 || width == image.getWidth( null ) ) && ( height < 1 || height == image.getHeight( null ) ) ) {
            return getPNGImageData( (RenderedImage)image );
        }
        if( observer instanceof Component && ( image.getWidth( null ) < 0 || image.getHeight( null ) < 0 ) ) {
            MediaTracker tracker = new MediaTracker( (Component)observer );
            tracker.addImage( image, 0 );
            try {
                tracker.waitForID( 0, 10000 );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
        int w = width > 0 ? width : image.getWidth( observer );
        int h = height > 0 ? height : image.getHeight( observer );
        if( w <= 0 || h <= 0 ) {
            return null;
        }
        BufferedImage buffer = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = buffer.createGraphics();
        try {
            g.drawImage( image, 0, 0, w, h, observer );
        } finally {
            g.dispose();
        }
        return getPNGImageData( (RenderedImage)buffer );
    }
}
