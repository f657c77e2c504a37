// Small working replacement for the graphics library's PaintTransformingBufferedGraphics: a recording graphics for an
// output that supports only some kinds of paint; other paints are turned into a supported paint before recording.
package com.inet.graphics.buffered;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A buffered graphics that converts unsupported paints.
 */
public class PaintTransformingBufferedGraphics extends BufferedGraphics2D {

    private final Set<Class<? extends Paint>> supportedPaints;

    /**
     * Creates the graphics.
     * @param metricsProvider the font metrics of the output
     * @param supportedPaints the paint classes the output can draw; null if it can draw all
     */
    public PaintTransformingBufferedGraphics( @Nullable FontMetricsProvider metricsProvider, @Nullable Set<Class<? extends Paint>> supportedPaints ) {
        super( metricsProvider );
        this.supportedPaints = supportedPaints;
    }

    private PaintTransformingBufferedGraphics( @Nullable FontMetricsProvider metricsProvider, @Nonnull BufferedGraphicsProvider provider, int id,
                                               @Nullable Set<Class<? extends Paint>> supportedPaints ) {
        super( metricsProvider, provider, id );
        this.supportedPaints = supportedPaints;
    }

    @Override
    protected BufferedGraphics2D createChild( int childId ) {
        return new PaintTransformingBufferedGraphics( getMetricsProvider(), getGraphicsProvider(), childId, supportedPaints );
    }

    @Override
    public void setPaint( Paint paint ) {
        super.setPaint( convert( paint ) );
    }

    private boolean isSupported( Class<?> type ) {
        if( supportedPaints == null || type == null ) {
            return true;
        }
        for( Class<? extends Paint> supported : supportedPaints ) {
            if( supported.isAssignableFrom( type ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a paint the output can not draw: a linear gradient into a two color gradient if that is supported,
     * else any paint into its mean color.
     */
    private Paint convert( Paint paint ) {
        if( paint == null || paint instanceof Color || isSupported( paint.getClass() ) ) {
            return paint;
        }
        if( paint instanceof LinearGradientPaint && isSupported( GradientPaint.class ) ) {
            LinearGradientPaint lgp = (LinearGradientPaint)paint;
            Color[] colors = lgp.getColors();
            return new GradientPaint( lgp.getStartPoint(), colors[0], lgp.getEndPoint(), colors[colors.length - 1],
                                      lgp.getCycleMethod() != MultipleGradientPaint.CycleMethod.NO_CYCLE );
        }
        if( paint instanceof MultipleGradientPaint ) {
            return mean( ( (MultipleGradientPaint)paint ).getColors() );
        }
        if( paint instanceof GradientPaint ) {
            return mean( new Color[] { ( (GradientPaint)paint ).getColor1(), ( (GradientPaint)paint ).getColor2() } );
        }
        if( paint instanceof TexturePaint ) {
            BufferedImage image = ( (TexturePaint)paint ).getImage();
            int w = image.getWidth();
            int h = image.getHeight();
            Color[] samples = new Color[w * h];
            for( int y = 0; y < h; y++ ) {
                for( int x = 0; x < w; x++ ) {
                    samples[y * w + x] = new Color( image.getRGB( x, y ), true );
                }
            }
            return mean( samples );
        }
        return getColor();
    }

    private static Color mean( Color[] colors ) {
        long r = 0, g = 0, b = 0, a = 0;
        for( Color c : colors ) {
            r += c.getRed();
            g += c.getGreen();
            b += c.getBlue();
            a += c.getAlpha();
        }
        int n = Math.max( 1, colors.length );
        return new Color( (int)( r / n ), (int)( g / n ), (int)( b / n ), (int)( a / n ) );
    }
}
