package com.inet.report.util.image;

import com.inet.annotations.InternalApi;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Customizable image reflection.
 * <p>
 * Horizontal flip reflection.
 */
@InternalApi
public class ImageReflection {

    /**
     * Each size below is read as pixels or as a percentage, depending on the matching percent
     * flag.
     */
    private int reflectionSize = 30; // in percentage or pixels
    private int targetWidth = 96; // in percentage or pixels
    private int targetHeight = 96; // in percentage or pixels
    private boolean targetPercent = false;
    private boolean reflectionPercent = false;
    private Color reflectionBgColor = Color.WHITE;
    private Color labelBg = null;
    private int labelRadius = 0;

    @InternalApi
    public enum CenterMode {
        center, baseline, autoscale
    }
    /**
     * With baseline, the bottom of the fitted image sits on the bottom of the target box, so the
     * reflection starts right under it.
     */
    private CenterMode centerMode = CenterMode.baseline;
    private int borderSize = 0;
    private Color borderColor = Color.GRAY;
    private boolean reflectBorder = true;
    /**
     * Alpha at the top of the reflection gradient, kept within 0..255 by setStartAlpha.
     */
    private int startAlpha = 170;
    private Insets margin = new Insets( 0, 0, 0, 0 );

    /**
     * Set the size of the reflection
     *
     * @param reflectionSize the size
     * @param percent if the size is in percent of the image size
     */
    public void setReflectionSize( int reflectionSize, boolean percent ) {
        this.reflectionSize = reflectionSize;
        this.reflectionPercent = percent;
    }

    /**
     * Set the target size of the image
     *
     * @param targetWidth the width of the image
     * @param targetHeight the height of the image
     * @param percent if the target is in percent of the image size
     */

    public void setTargetSize( int targetWidth, int targetHeight, boolean percent ) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetPercent = percent;
    }

    /**
     * Set the reflection background color
     *
     * @param bgColor the reflection background color
     */
    public void setReflectionBGColor( Color bgColor ) {
        this.reflectionBgColor = bgColor;
    }

    /**
     * Set the image center mode
     *
     * @param centermode the center mode
     */
    public void setCenterMode( CenterMode centermode ) {
        this.centerMode = centermode;
    }

    /**
     * Set the border size and color
     *
     * @param borderSize the border size
     * @param borderColor the border color
     */
    public void setBorder( int borderSize, Color borderColor ) {
        this.borderSize = borderSize;
        this.borderColor = borderColor;
    }

    /**
     * Set the border reflection
     *
     * @param reflectBorder if the border shall be reflected
     */
    public void setReflectBorder( boolean reflectBorder ) {
        this.reflectBorder = reflectBorder;
    }

    public void setLabelBg( Color labelBg, int labelRadius ) {
        this.labelBg = labelBg;
        this.labelRadius = labelRadius;
    }

    /**
     * Obtain the target size of the image
     *
     * @param original the source image
     * @return the target image size
     */
    private Dimension targetDimension( Dimension original ) {
        // Percentages use integer division, e.g. a 201 px width at 50 percent gives 100.
        int w = targetPercent ? (original.width * targetWidth) / 100 : targetWidth;
        int h = targetPercent ? (original.height * targetHeight) / 100 : targetHeight;
        return new Dimension( w, h );
    }

    /**
     * Get the fit size of the image
     *
     * @param original the source size
     * @param target the target size
     * @return the fit dimension
     */
    private Dimension fitDimension( Dimension original, Dimension target ) {
        // In percent or autoscale mode the image is stretched to the target, ignoring its aspect
        // ratio. Otherwise the longer side fills the target: 400x200 into 96x96 gives a ratio of
        // about 4.17 and a size of 96x48. A square original takes the target as is, even a
        // non-square one.
        if( targetPercent || centerMode == CenterMode.autoscale ) {
            return target;
        }
        // if the image shrink calculate the fit size for the image
        if( original.width == original.height ) {
            return target;
        } else if( original.width < original.height ) {
            double aspectRatio = original.height / (double)target.height;
            return new Dimension( (int)Math.round( original.width / aspectRatio ), target.height );
        } else {
            double aspectRatio = original.width / (double)target.width;
            return new Dimension( target.width, (int)Math.round( original.height / aspectRatio ) );
        }
    }

    /**
     * Obtain the y position for the image.
     *
     * @param target the target dimension
     * @param fit the fit dimension
     * @return the y position
     */
    private int verticalOffset( Dimension target, Dimension fit ) {
        // diff is the free space left when the fitted image is shorter than the target.
        int diff = target.height - fit.height;
        switch( centerMode ) {
            case autoscale:
                return 0;
            case center:
                return diff / 2;
            case baseline:
                return diff;
        }
        return 0;
    }

    /**
     * Draw a border around the image.
     *
     * @param rectangle the image rectangle
     * @param g2 the graphics
     */
    private void drawBorder( Rectangle rectangle, Graphics2D g2 ) {
        if( borderSize > 0 ) {
            // The stroke is centered on the path, so insetting by half its width keeps the line
            // inside the rectangle. The passed rectangle is modified.
            rectangle.x += borderSize / 2;
            rectangle.y += borderSize / 2;
            rectangle.height -= borderSize;
            rectangle.width -= borderSize;
            g2.setColor( borderColor );
            g2.setStroke( new BasicStroke( borderSize ) );
            g2.drawRect( rectangle.x, rectangle.y, rectangle.width, rectangle.height );
        }
    }

    /**
     * Starting alpha of the mirrored reflection at base of the original image
     *
     * @param startAlpha the alpha value, limited to 0..255
     */
    public void setStartAlpha( int startAlpha ) {
        this.startAlpha = (startAlpha < 0 ? 0 : (startAlpha > 255 ? 255 : startAlpha));
    }

    /**
     * Set additional gap around image.
     *
     * @param additionalMargin the additional margin
     */
    public void setMargin( Insets additionalMargin ) {
        this.margin = additionalMargin;
    }

    /**
     * Calculation of luminance of pixel.
     *
     * @param color the pixel as RGB
     * @return luminance
     */
    private float luminance( int color ) {
        // Luminance is weighted by alpha. A transparent pixel gives 0; opaque white gives 255 *
        // 255 = 65025.
        return (0.3f * ((color >> 16) & 0xff) +
            0.59f * ((color >> 8) & 0xFF) +
            0.11f * (color & 0xFF)) * ((color >> 24) & 0xff);
    }

    /**
     * Apply the alpha factor to the given color.
     *
     * @param color the pixel as RGB
     * @param factor the alpha factor
     * @return the new RGB value of the pixel
     */
    private int withAlpha( int color, float factor ) {
        // Only the alpha channel is scaled, and RGB stays unchanged: alpha 200 with factor 0.5
        // gives 100.
        return (((int)(((color >> 24) & 0xff) * factor)) << 24) +
            (color & 0xffffff);
    }

    /**
     * Generate a glow around the label.
     *
     * @param source the source image
     * @param distance the distance of the mask
     * @param clip clip region
     * @return the glow image
     */
    public BufferedImage filterGlow( BufferedImage source, int distance, Rectangle clip ) {
        // Pixels outside the clip stay zero in the output. Each pixel in the clip takes the
        // brightest neighbor within a circular radius, with brightness falling off linearly with
        // distance. The cost is clip area times (2 * distance + 1)².
        BufferedImage output = new BufferedImage( source.getWidth(), source.getHeight(), source.getType() );
        for( int x = clip.x; x < clip.width + clip.x; x++ ) {
            for( int y = clip.y; y < clip.height + clip.y; y++ ) {
                int maxPix = 0;
                float maxLum = 0.0f;
                float minDist = Float.MAX_VALUE;
                for( int i = -distance; i <= distance; i++ ) {
                    for( int j = -distance; j <= distance; j++ ) {
                        int pix = getPixel( source, x + i, y + j );
                        float actualDiff = (float)Math.sqrt( i * i + j * j );
                        float actualLum = luminance( pix ) * (1 - (actualDiff / distance));
                        // The distance test narrows the square window to a circle.
                        if( actualLum > maxLum && actualDiff <= distance ) {
                            maxLum = actualLum;
                            maxPix = pix;
                            minDist = actualDiff;
                        }
                    }
                }
                if( maxLum > 0 ) {
                    output.setRGB( x, y, withAlpha( maxPix, 1.0f - (minDist / distance) ) );
                }
            }
        }
        return output;
    }

    /**
     * Get pixel from image at x,y
     *
     * @param image the image
     * @param x the x position
     * @param y the y position
     * @return the rgb color
     */
    private int getPixel( BufferedImage image, int x, int y ) {
        int pix = 0;
        // Coordinates outside the image read as 0, so the window may reach past the edges.
        if( x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() ) {
            pix = image.getRGB( x, y );
        }
        return pix;
    }

    /**
     * Draw the label horizontally centered
     *
     * @param text the text
     * @param f font
     * @param color text color
     * @param g2 destination graphics
     * @param width distance
     * @param y text origin y on image
     */
    private void drawCenteredText( String text, Font f, Color color, Graphics2D g2, int width, int y ) {
        FontMetrics fontMetrics = g2.getFontMetrics( f );
        String actualText = text;
        int textLength = text.length();
        while( fontMetrics.stringWidth( actualText ) > width ) {
            actualText = text.substring( 0, --textLength ) + "...";
        }
        // center label horizontally
        Rectangle2D r = fontMetrics.getStringBounds( actualText, g2 );
        g2.setFont( f );
        g2.setColor( color );
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        // y is the vertical center of the text. Subtracting half the bounds height and adding the
        // ascent places the baseline so the text box is centered on y.
        g2.drawString( actualText, (int)((width - r.getWidth()) / 2), y - (int)(r.getHeight() / 2) + fontMetrics.getAscent() );
    }

    /**
     * Create the label with a glow
     *
     * @param text the text
     * @param f font
     * @param color text color
     * @param g2 destination graphics
     * @param rect the image rectangle
     */
    private void drawLabelWithGlow( String text, Font f, Color color, Graphics2D g2, Rectangle rect ) {
        // The mask covers the current clip, which the caller sets to the reflection area.
        Rectangle imageRect = g2.getClip().getBounds();
        BufferedImage masked = new BufferedImage( imageRect.width, imageRect.height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2b = (Graphics2D)masked.getGraphics();
        FontMetrics fontMetrics = g2.getFontMetrics( f );
        String actualText = text;
        int textLength = text.length();
        while( fontMetrics.stringWidth( actualText ) > imageRect.width ) {
            actualText = text.substring( 0, --textLength ) + "...";
        }
        // center label horizontally
        Rectangle2D r = fontMetrics.getStringBounds( actualText, g2 );
        // draw text without antialasing into masked image
        g2b.setFont( f );
        g2b.setColor( labelBg );
        g2b.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        g2b.drawString( actualText, (int)((imageRect.width - r.getWidth()) / 2), (int)(r.getHeight() / 2) + fontMetrics.getAscent() );
        Rectangle filterClip;
        // When the label background equals the reflection background, the glow is limited to a
        // band as wide as the image. Otherwise it covers the whole clip.
        if( labelBg.equals( reflectionBgColor ) ) {
            filterClip = new Rectangle( (imageRect.width - rect.width) / 2, 0, rect.width, imageRect.height );
        } else {
            filterClip = new Rectangle( 0, 0, imageRect.width, imageRect.height );
        }
        masked = filterGlow( masked, labelRadius, filterClip );
        // The text is drawn again in the label color, antialiased, on top of its glow.
        g2b = (Graphics2D)masked.getGraphics();
        g2b.setFont( f );
        g2b.setColor( color );
        g2b.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g2b.drawString( actualText, (int)((imageRect.width - r.getWidth()) / 2), (int)(r.getHeight() / 2) + fontMetrics.getAscent() );
        // The mask coordinates are relative to the clip, so it is drawn at the clip origin.
        g2.drawImage( masked, imageRect.x, imageRect.y, new Color( 0, 0, 0, 0 ), null );
    }

    /**
     * Create a reflection area below the image
     *
     * @param img the image
     * @return the reflection image
     */
    public Image createReflection( Image img ) {
        return createReflection( img, null, null, null );
    }

    /**
     * Create a reflection area below the image
     *
     * @param img the image
     * @param label the label under the reflection
     * @param labelColor color for the label
     * @param labelFont the label font
     * @return the reflection image
     */
    public Image createReflection( Image img, String label, Color labelColor, Font labelFont ) {

        // getWidth(null) and getHeight(null) return -1 for an image that is not yet loaded, so img
        // must be fully loaded.
        Dimension original = new Dimension( img.getWidth( null ), img.getHeight( null ) );
        Dimension target = targetDimension( original );
        Dimension fitted = fitDimension( original, target );
        int y = verticalOffset( target, fitted );

        // Margins are added after fitting. They enlarge the canvas and never shrink the image.
        y += margin.top;
        target.height += margin.top + margin.bottom;
        target.width += margin.left + margin.right;

        // Centering uses the total width, so unequal left and right margins still center the
        // image.
        int x = (target.width - fitted.width) / 2;

        int reflectionStart = y + fitted.height;
        // A percentage reflection is relative to the target height including margins: 200 px at 30
        // percent gives 60.
        int reflectionEnd = reflectionPercent ? (target.height * reflectionSize) / 100 : reflectionSize;

        int fullHeightReflect = target.height + reflectionEnd;

        BufferedImage buffered = new BufferedImage( target.width, fullHeightReflect, BufferedImage.TYPE_INT_ARGB );
        
        // create the background
        Graphics2D g2 = (Graphics2D)buffered.getGraphics();
        g2.setColor( reflectionBgColor );
        g2.fillRect( 0, 0, target.width, fullHeightReflect );

        // create the original image
        g2.drawImage( img, x, y, fitted.width, fitted.height, reflectionBgColor, null );

        if( reflectionEnd > 0 ) {
            // create the reflection shadow image
            Shape clip = g2.getClip();
            // Narrows the mirrored image by borderSize on each side and limits it to the
            // reflection height.
            if( !reflectBorder ) {
                //remove the border from the clipping
                g2.setClip( new Rectangle( x + borderSize, reflectionStart, fitted.width - 2 * borderSize, reflectionEnd ) );
            }
            // The swapped source y values (original.height to 0) flip the image vertically. The
            // destination ends at reflectionStart + fitted.height.
            g2.drawImage( img, x, reflectionStart, x + fitted.width, y + 2 * fitted.height, 0, original.height, original.width, 0, reflectionBgColor, null );
            // The clip is restored so the borders and the gradient below are not trimmed.
            g2.setClip( clip );
        }

        // create main border if exist
        drawBorder( new Rectangle( x, y, fitted.width, fitted.height ), g2 );

        if( reflectionEnd > 0 ) {
            if( reflectBorder ) {
                // create border reflection
                drawBorder( new Rectangle( x, reflectionStart - 1, fitted.width, fitted.height ), g2 );
            }

            // apply gradient
            Color alphaColor = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), startAlpha );
            Color nonAlphaColor = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor.getBlue(), 255 );
            // Fades from startAlpha to opaque background at reflectionEnd. Below that point the
            // non-cyclic gradient keeps the end color, covering the rest of the reflection.
            GradientPaint gradient = new GradientPaint( 0, reflectionStart, alphaColor, 0, reflectionStart + reflectionEnd, nonAlphaColor );
            g2.setPaint( gradient );
            g2.fillRect( 0, reflectionStart, target.width, fullHeightReflect );
            if( label != null ) {
                // set label clip
                g2.setClip( new Rectangle( 0, reflectionStart, (int)target.getWidth(), reflectionEnd ) );
                // The glow is only drawn when a label background and radius are set and the
                // gradient does not start fully opaque.
                if( labelBg != null && labelRadius > 0 && startAlpha != 255 ) {
                    drawLabelWithGlow( label, labelFont, labelColor, g2, new Rectangle( x, y, fitted.width, fitted.height ) );
                } else {
                    // create label
                    drawCenteredText( label, labelFont, labelColor, g2, (int)target.getWidth(), reflectionStart + reflectionEnd / 2 );
                }
            }
        }
        g2.dispose();
        return buffered;
    }

    public static void main( String[] args ) throws MalformedURLException {
        ImageIcon icon = new ImageIcon( new URL( "http://images.example/logo.gif" ) );
        ImageReflection reflection = new ImageReflection();
        reflection.setReflectionSize( 40, false );
        reflection.setTargetSize( 200, 200, false );
        reflection.setCenterMode( CenterMode.baseline );
        reflection.setReflectionBGColor( Color.WHITE );
        reflection.setBorder( 0, Color.GRAY );
        reflection.setStartAlpha( 70 );
        reflection.setReflectBorder( false );
        reflection.setMargin( new Insets( 200, 100, 200, 100 ) );
        reflection.setLabelBg( Color.WHITE, 5 );
        JFrame frame = new JFrame();
        JLabel label =  new JLabel( new ImageIcon( reflection.createReflection( icon.getImage(), "TestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabel", Color.BLACK, new Font( "SansSerif", 0, 11 ) ) ) );
        frame.setBackground( Color.GRAY );
        label.setBackground( Color.GRAY );
        label.setOpaque( false );
        frame.setLayout( new BorderLayout() );
        frame.add( label, BorderLayout.CENTER );
        frame.pack();
        frame.setVisible( true );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    }



}
