package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Special functions for images.
 */
public class ImageUtils {

    /**
    * component used as observer for the media tracker
    */
    public static final transient Component observer = new Panel();

    /**
     * Returns the status of the given image.
     *
     * @param image the image
     * @return status
     */
    public static int getImageStatus(Image image) {

        // Waits up to 10 seconds for loading; after an interrupt or other error the current status
        // is still returned, so callers see a partial status, not an exception.
        MediaTracker tracker = new MediaTracker(observer);
        try {
            tracker.addImage(image, 0);
            tracker.waitForAll(10000);
            return tracker.statusAll(false);
        } catch (Exception ex) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning(ex);
            }

            return tracker.statusAll(false);
        }
    }

    /**
     * @return an image with a transparent background
     */
    public static BufferedImage createTransparentImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        // Fully transparent white; TYPE_INT_ARGB keeps the alpha of every pixel.
        g2d.setColor(new Color(1f, 1f, 1f, 0f));
        g2d.fillRect(0, 0, width, height);
        g2d.dispose();

        return image;
    }

    /**
     * Create Image with triangle
     *
     * @param width of image
     * @param height of image
     * @param color of triangle
     * @param upright if true the tip of the triangle is at the bottom
     * @param hasValue if true a marker text is cut out of the triangle
     * @return image with triangle
     */
    public static BufferedImage createTriangleImage(int width, int height, Color color, boolean upright,
            boolean hasValue) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = image.createGraphics();
        GeneralPath triangle = new GeneralPath();

        // The 2 pixel inset keeps the antialiased edges of the triangle inside the image bounds.
        final float borderWidth = 2f;
        if (upright) {
            triangle.moveTo(borderWidth, borderWidth);
            triangle.lineTo(width - (borderWidth), borderWidth);
            triangle.lineTo(width / 2f, height - (borderWidth));
        } else {
            triangle.moveTo(borderWidth, height - (borderWidth));
            triangle.lineTo(width - (borderWidth), height - (borderWidth));
            triangle.lineTo(width / 2f, (borderWidth));
        }
        triangle.closePath();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(color);
        g2d.fill(triangle);
        if (hasValue) {
            // CLEAR makes the text punch transparent pixels into the triangle instead of painting
            // over it.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));

            String text = "\u03b1\uff03";
            Font font = new Font("Sans Serif", Font.BOLD, 12);
            Rectangle2D bounds = font.getStringBounds(text, g2d.getFontRenderContext());
            // The font is scaled so the text takes at most half the image width and half its
            // height, e.g. a 40x20 image with 20x10 text bounds at size 12 gives a scale of 1.0.
            double xScale = width / (2 * bounds.getWidth());
            double yScale = height / (2 * bounds.getHeight());

            font =
                    font.deriveFont((float)(Math.min(xScale, yScale) * font
                            .getSize2D()));

            // Bounds are measured again because the derived font changes them.
            bounds = font.getStringBounds(text, g2d.getFontRenderContext());
            g2d.setFont(font);

            int textx = (int)(width - bounds.getWidth()) / 2;
            int textb = (int)Math.round(Math.abs(bounds.getY()));
            int texth = (int)Math.ceil((bounds.getHeight() + bounds.getY()));
            // The text sits near the wide side: below the top edge when the tip points down, above
            // the bottom edge otherwise.
            int texty = upright ? 1 + textb : height - 1 - texth;
            g2d.drawString(text, textx, texty);

        }

        g2d.dispose();

        return image;
    }

}
