package com.inet.report;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales images for the output of a report.
 */
class ImageScaler {

    /**
     * Scales an image.
     * @param image the image
     * @param width the new width in pixels
     * @param height the new height in pixels
     * @param scaleX an extra factor for the width
     * @param scaleY an extra factor for the height
     * @return the scaled image
     */
    static Image scale( Image image, int width, int height, double scaleX, double scaleY ) {
        // The size is at least 1 pixel because BufferedImage rejects a zero size. For example,
        // width 100 with scaleX 0.004 rounds to 0 and becomes 1.
        int w = Math.max( 1, (int)Math.round( width * scaleX ) );
        int h = Math.max( 1, (int)Math.round( height * scaleY ) );
        // ARGB keeps the transparent parts of the source image.
        BufferedImage result = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.drawImage( image, 0, 0, w, h, null );
        } finally {
            g.dispose();
        }
        return result;
    }
}
