package com.inet.report;

import com.inet.report.encode.Decoder;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.doc.controller.DocumentReportRenderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * Helpers for the images of picture elements: loading, scaling, cropping and placing an image in the bounds of its
 * element. Sizes of elements are in twips, sizes of images in pixels; one pixel has 15 twips.
 */
public class ImageUtils {

    /** twips per pixel */
    private static final int TWIPS_PER_PIXEL = 15;

    /**
     * Returns the image of a decoder in its own size.
     * @param decoder the decoder
     * @param width the width of the element in twips, used if the decoder has no size
     * @param height the height of the element in twips, used if the decoder has no size
     * @return the image or null if the decoder has no image
     */
    @Nullable
    public static Image getImage( @Nullable Decoder decoder, int width, int height ) {
        if( decoder == null ) {
            return null;
        }
        // A decoder without its own size gets the element size in pixels, e.g. 1500 twips become
        // 100 pixels. Less than 15 twips gives 1.
        int w = decoder.getWidth() > 0 ? decoder.getWidth() : Math.max( 1, width / TWIPS_PER_PIXEL );
        int h = decoder.getHeight() > 0 ? decoder.getHeight() : Math.max( 1, height / TWIPS_PER_PIXEL );
        return decoder.getImage( w, h );
    }

    /**
     * Returns the image of an embedded picture.
     * @param picture the picture
     * @return the image or null if the picture has no data
     */
    @Nullable
    public static Image getImage( Picture picture ) {
        return getImage( picture.getDecoder(), picture.getWidth(), picture.getHeight() );
    }

    /**
     * Returns the name under which an embedded picture is stored.
     * @param picture the picture
     * @return the name
     */
    public static String getImagePath( Picture picture ) {
        return picture.getEmbeddingKey();
    }

    /**
     * Scales an image with the scaling factors of its element.
     * @param image the image, can be null
     * @param element the picture element
     * @return the scaled image, the image itself for the factors 1
     */
    @Nullable
    public static Image transformImage( @Nullable Image image, AbstractPictureElement element ) {
        if( image == null ) {
            return null;
        }
        double sx = element.getWidthScalingFactor();
        double sy = element.getHeightScalingFactor();
        // Factors of exactly 1 return the same instance without scaling.
        if( sx == 1 && sy == 1 ) {
            return image;
        }
        // The size is rounded and kept at least 1 pixel: 200 pixels at factor 0.5 become 100.
        int w = Math.max( 1, (int)Math.round( image.getWidth( null ) * sx ) );
        int h = Math.max( 1, (int)Math.round( image.getHeight( null ) * sy ) );
        return image.getScaledInstance( w, h, Image.SCALE_SMOOTH );
    }

    /**
     * Prepares the image of a picture element for drawing, the same as {@link #transformImage}.
     * @param image the image, can be null
     * @param element the picture element
     * @return the prepared image
     */
    @Nullable
    public static Image prepareImage( @Nullable Image image, AbstractPictureElement element ) {
        return transformImage( image, element );
    }

    /**
     * Computes where an image is drawn, scaled into the bounds after the scaling option of its element as
     * {@link DocumentReportRenderer#computeScaleForSize} scales it, and aligned in the bounds.
     * @param info the render state of the picture
     * @param image the image, can be null
     * @param bounds the bounds of the element in twips
     * @return the rectangle of the image in twips
     */
    public static Rectangle computeSourceRect( PictureRenderInfo info, @Nullable Image image, Rectangle bounds ) {
        if( image == null ) {
            return new Rectangle( bounds );
        }
        // Pixels are converted to twips, so 80 pixels give 1200 twips. The value is at least 1
        // twip.
        int imageWidth = Math.max( 1, image.getWidth( null ) * TWIPS_PER_PIXEL );
        int imageHeight = Math.max( 1, image.getHeight( null ) * TWIPS_PER_PIXEL );
        AbstractPictureElement element = info.getElement();
        Point2D.Double scale = DocumentReportRenderer.computeScaleForSize( element, imageWidth, imageHeight, bounds.width, bounds.height, imageWidth, imageHeight );
        int w = (int)Math.round( imageWidth * scale.x );
        int h = (int)Math.round( imageHeight * scale.y );
        // The free space is split by the alignment. Bounds 3000 wide with an image 2000 wide,
        // centered, give x + 500. An image wider than the bounds starts at the left edge.
        int x = bounds.x + offset( element.getHorAlign(), bounds.width - w );
        int y = bounds.y + offset( element.getVerAlign(), bounds.height - h );
        return new Rectangle( x, y, w, h );
    }

    /**
     * Computes where an image is drawn, the same as {@link #computeSourceRect}.
     * @param info the render state of the picture
     * @param image the image, can be null
     * @param bounds the bounds of the element in twips
     * @return the rectangle of the image in twips
     */
    public static Rectangle getTargetBounds( PictureRenderInfo info, @Nullable Image image, Rectangle bounds ) {
        return computeSourceRect( info, image, bounds );
    }

    /**
     * Returns the offset of an aligned part.
     * @param alignment the alignment: 2 centered, 3 at the end, else at the start
     * @param free the free space
     * @return the offset
     */
    private static int offset( int alignment, int free ) {
        // Negative free space means the image is larger than its area. It is then placed at the
        // start, and the overflow lies beyond the end.
        if( free <= 0 ) {
            return 0;
        }
        switch( alignment ) {
            case 2:
                // Integer division drops an odd unit: 7 free gives 3.
                return free / 2;
            case 3:
                return free;
            default:
                return 0;
        }
    }

    /**
     * Scales an image to a size.
     * @param image the image, can be null
     * @param width the width in pixels
     * @param height the height in pixels
     * @param horizontalScaling the horizontal scaling of the element, the image is stretched if not 1
     * @param verticalScaling the vertical scaling of the element, the image is stretched if not 1
     * @return the scaled image
     */
    @Nullable
    public static Image scaleImage( @Nullable Image image, int width, int height, double horizontalScaling, double verticalScaling ) {
        // A null image or a non-positive size returns the input unchanged.
        if( image == null || width <= 0 || height <= 0 ) {
            return image;
        }
        if( image.getWidth( null ) == width && image.getHeight( null ) == height ) {
            return image;
        }
        return image.getScaledInstance( width, height, Image.SCALE_SMOOTH );
    }

    /**
     * Places an image in an area of a size without scaling, aligned as given; parts outside the area are cut off.
     * @param image the image, can be null
     * @param width the width of the area in pixels
     * @param height the height of the area in pixels
     * @param horAlign the horizontal alignment
     * @param verAlign the vertical alignment
     * @return the image of the area
     */
    @Nullable
    public static Image resizeImage( @Nullable Image image, int width, int height, int horAlign, int verAlign ) {
        if( image == null || width <= 0 || height <= 0 ) {
            return image;
        }
        // The result always has the size of the area. A new ARGB image starts fully transparent,
        // so parts the image does not cover stay transparent.
        BufferedImage result = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = result.createGraphics();
        try {
            // An oversize image gets offset 0, and its right or bottom part falls outside the
            // area.
            int x = offset( horAlign, width - image.getWidth( null ) );
            int y = offset( verAlign, height - image.getHeight( null ) );
            g.drawImage( image, x, y, null );
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Cuts a part out of an image.
     * @param image the image
     * @param x1 the left edge in pixels
     * @param y1 the top edge in pixels
     * @param x2 the right edge in pixels
     * @param y2 the bottom edge in pixels
     * @return the part
     */
    public static Image cropImage( Image image, int x1, int y1, int x2, int y2 ) {
        // Equal or reversed edges yield a 1 pixel image instead of an exception.
        int w = Math.max( 1, x2 - x1 );
        int h = Math.max( 1, y2 - y1 );
        BufferedImage result = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = result.createGraphics();
        try {
            // Drawing at the negated corner moves the point (x1, y1) to the origin. For example,
            // x1 = 10 shifts the image 10 pixels left.
            g.drawImage( image, -x1, -y1, null );
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * Returns the text that a reader sees instead of the picture.
     * @param element the picture element
     * @return the text, empty if the element has no tool tip
     */
    public static String getFallbackText( AbstractPictureElement element ) {
        String text = FormulaEvaluator.evalStringProperty( element.getToolTipsTextFormula(), element.getToolTipsText(), element.getField() );
        // The result is an empty string instead of null, so callers can use the text without a
        // null check.
        return text == null ? "" : text;
    }
}
