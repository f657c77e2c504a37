package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.report.PictureProperties;
import com.inet.report.FormulaEvaluator;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A special decoder that draws itself instead of providing a raw pixel image.
 */
@InternalApi
public abstract class Decoder2 extends AbstractDecoder {

    /**
     * Constructor for externalizable interface and Reflection.
     */
    protected Decoder2() {
        // constructor for externalizable
    }

    /**
     * @param buffer initial raw data
     * @param offset start offset inside the buffer
     * @param length length inside the buffer after the offset
     */
    public Decoder2( byte[] buffer, int offset, int length ) {
        super( buffer, offset, length );
    }

    /**
     * Draw the decoded image into the graphics. The bounding rectangle is identified by the current graphics2D
     * translation and the width and height passed to the method.
     * 
     * @param g2d graphics for drawing
     * @param blob properties with the used scaling option
     * @param width width of the bounding rectangle
     * @param height height of the bounding rectangle
     * @return a point describing the drawn image
     */
    public abstract Point draw( Graphics2D g2d, PictureProperties blob, int width, int height );

    /**
     * @return true if drawing is finished
     */
    public abstract boolean isFinished();

    /**
     * Reset any internal caches.
     */
    public abstract void reset();

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#decodeImage(int, int)
     */
    @Override
    protected BufferedImage decodeImage( int width, int height ) {
        // ARGB keeps areas that draw leaves untouched transparent.
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        PictureProperties pProps = new StandalonePictureProperties();
        // Pixels are converted to twips, for example 100 pixels gives 1500 twips.
        pProps.setWidth( width * 15 ); // 15 twips per pixel
        pProps.setHeight( height * 15 );
        // Scaling option 6 is handled by case 6 in getScaling, which keeps the aspect ratio.
        pProps.setScalingOption( 6 ); // zoom to fit
        draw( image.createGraphics(), pProps, width, height );
        return image;
    }

    /**
     * Helper method to detect scaling for the draw method
     * 
     * @param blob {@link PictureProperties}
     * @param imageWidth image width in twip
     * @param imageHeight image height in twip
     * @return width and height ratio for scaling point(1.0,1.0) means no scaling.
     */
    public Point2D.Double getScaling( PictureProperties blob, int imageWidth, int imageHeight ) {
        int width = blob.getWidth();
        int height = blob.getHeight();
        double scaleX = 1.0;
        double scaleY = 1.0;
        // 0 stretches both axes to the box. 1 uses the rendering factors. 2 and 3 fit one axis and
        // take the factor for the other. 4 and 5 fit one axis and keep the ratio. 6 uses the
        // smaller fit. Any other value leaves 1.0.
        switch( blob.getScalingOption() ) {
            case 0:
                scaleX = width / (double)imageWidth;
                scaleY = height / (double)imageHeight;
                break;
            case 1:
                scaleX = blob.getWidthRenderingFactor();
                scaleY = blob.getHeightRenderingFactor();
                break;
            case 2:
                scaleX = width / (double)imageWidth;
                scaleY = blob.getHeightRenderingFactor();
                break;
            case 3:
                scaleX = blob.getWidthRenderingFactor();
                scaleY = height / (double)imageHeight;
                break;
            case 4:
                scaleX = width / (double)imageWidth;
                scaleY = scaleX;
                break;
            case 5:
                scaleY = height / (double)imageHeight;
                scaleX = scaleY;
                break;
            case 6:
                // zoom to fit
                scaleX = width / (double)imageWidth;
                scaleY = height / (double)imageHeight;
                if( scaleX < scaleY ) {
                    scaleY = scaleX;
                } else {
                    scaleX = scaleY;
                }
                break;
        }
        return new Point2D.Double( scaleX, scaleY );
    }

    /**
     * Helper method to get usedHeight
     * 
     * @param blob {@link PictureProperties}
     * @param imageHeight image Height in twip
     * @param height available height in twip
     * @return used height in twip
     */
    public int getUsedHeight( PictureProperties blob, int imageHeight, int height ) {
        int h = blob.getHeight();
        // With can-grow, the available height replaces the element's own height as the limit.
        if( blob.isCanGrow() || FormulaEvaluator.evalBooleanProperty( blob.getCanGrowFormula(), false, null ) ) {
            h = height;
        }
        int usedHeight = Math.min( imageHeight, h );
        if( blob.isCanShrink() || FormulaEvaluator.evalBooleanProperty( blob.getCanShrinkFormula(), false, null ) ) {
            return usedHeight;
        }
        // Without can-shrink the result never drops below the element height, capped by the
        // available height. For example element 2000, image 1000, available 3000 gives 2000.
        return Math.max( usedHeight, Math.min( blob.getHeight(), height ) );
    }

    /**
     * Helper method to get usedWidth
     * 
     * @param blob {@link PictureProperties}
     * @param imageWidth image width in twip
     * @param width available width in twip
     * @return used width in twip
     */
    public int getUsedWidth( PictureProperties blob, int imageWidth, int width ) {
        int w = blob.getWidth();
        if( blob.isCanGrow() || FormulaEvaluator.evalBooleanProperty( blob.getCanGrowFormula(), false, null ) ) {
            w = width;
        }
        int usedWidth = Math.min( imageWidth, w );
        if( blob.isCanShrink() || FormulaEvaluator.evalBooleanProperty( blob.getCanShrinkFormula(), false, null ) ) {
            return usedWidth;
        }
        return Math.max( usedWidth, Math.min( blob.getWidth(), width ) );
    }

    /**
     * Helper method to get drawPosition
     * 
     * @param blob {@link PictureProperties}
     * @param imageWidth image width in twip
     * @param imageHeight image height in twip
     * @param availableWidth available width in twip
     * @param availableHeight available height in twip
     * @return new Point(imageLeft, imageTop) that needs to be moved (just translate to it)
     */
    public Point getDrawPosition( PictureProperties blob, int imageWidth, int imageHeight, int availableWidth, int availableHeight ) {
        Point offsetPoint = new Point();
        int w = blob.getWidth();
        // Growing follows the image width but never exceeds the available width.
        if( (blob.isCanGrow() || FormulaEvaluator.evalBooleanProperty( blob.getCanGrowFormula(), false, null )) && imageWidth > w ) {
            // growing allowed
            w = imageWidth <= availableWidth ? imageWidth : availableWidth;
        }
        // Offsets turn negative when the image is wider than w. For example centering 1000 in 800
        // gives -100.
        if( (!blob.isCanShrink() && !FormulaEvaluator.evalBooleanProperty( blob.getCanShrinkFormula(), false, null )) || imageWidth > w ) {
            // alignment only when shrinking is not allowed or the image is wider than the area
            if( blob.getHorAlign() == 2 ) {
                // center
                offsetPoint.x = (w - imageWidth) / 2;
            } else if( blob.getHorAlign() == 3 ) {
                // right
                offsetPoint.x = w - imageWidth;
            }
        }

        int h = blob.getHeight();
        if( (blob.isCanGrow() || FormulaEvaluator.evalBooleanProperty( blob.getCanGrowFormula(), false, null )) && imageHeight > h ) {
            // growing allowed
            h = imageHeight <= availableHeight ? imageHeight : availableHeight;
        } else if( (blob.isCanShrink() || FormulaEvaluator.evalBooleanProperty( blob.getCanShrinkFormula(), false, null )) && imageHeight < h ) {
            // shrinking allowed and detected
            return offsetPoint;
        }
        if( blob.getVerAlign() == 2 ) {
            // center
            offsetPoint.y = (h - imageHeight) / 2;
        } else if( blob.getVerAlign() == 3 ) {
            // bottom
            offsetPoint.y = h - imageHeight;
        }
        return offsetPoint;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#createThumbnail(int, int)
     */
    @Override
    public Image createThumbnail( int width, int height ) {
        // Bypasses the image cache and scaleDownKeepAspectRatio. Each call draws anew at the
        // requested size.
        return decodeImage( width, height );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#isAutoScaledAndAligned()
     */
    @Override
    public boolean isAutoScaledAndAligned() {
        // True because draw applies scaling and alignment itself.
        return true;
    }

}
