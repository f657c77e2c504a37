package com.inet.report.util;

import java.awt.image.BufferedImage;

/**
 * Images for the decoders of images, under the short name that the decoders use.
 */
public class f {

    /**
     * Creates the transparent image that an error image is painted on.
     *
     * @param width the width
     * @param height the height
     * @return the image
     * @see ImageUtils#createTransparentImage(int, int)
     */
    public static BufferedImage bH( int width, int height ) {
        return ImageUtils.createTransparentImage( width, height );
    }
}
