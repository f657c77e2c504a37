package com.inet.report;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Loads images.
 */
public class ImageLoader {

    /**
     * Loads an image and scales it to a size.
     * @param url the location of the image
     * @param width the width in pixels
     * @param height the height in pixels
     * @return the image or null if it can not be loaded
     */
    @Nullable
    public static Image loadScaledImage( URL url, int width, int height ) {
        if( url == null ) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read( url );
            // ImageIO.read returns null when no registered reader handles the format.
            if( image == null ) {
                return null;
            }
            // A non-positive size or an equal size returns the image unscaled, so a size of 0
            // keeps the original size.
            if( width <= 0 || height <= 0 || ( image.getWidth() == width && image.getHeight() == height ) ) {
                return image;
            }
            // The result of getScaledInstance is not a BufferedImage.
            return image.getScaledInstance( width, height, Image.SCALE_SMOOTH );
        } catch( IOException e ) {
            BaseUtils.warning( "Image can not be loaded from " + url + ": " + e.getMessage() );
            return null;
        }
    }
}
