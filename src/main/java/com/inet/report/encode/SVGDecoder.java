package com.inet.report.encode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Decoder to create SVG images and export them directly or transfer them to other
 * formats.
 */
public abstract class SVGDecoder extends AbstractDecoder
{

    /**
     * Render the image with the Graphics2D context and the requested size.
     * 
     * @param g2d the target graphic to render do
     * @param width the width of the image
     * @param height the height of the image
     * @return the image area
     */
    public abstract BufferedImage getImage( Graphics2D g2d, int width, int height );
}
