// Small working replacement for the utility library's BlendComposite: a Composite with the PDF blend modes and an opacity.
package com.inet.shared.utils;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Composite that blends the source over the destination with one of the blend modes of PDF and
 * an opacity, optionally through a soft mask image.
 */
public class BlendComposite implements Composite {

    /**
     * The blend modes of PDF.
     */
    public enum BlendingMode {
        /** the source replaces the destination */
        NORMAL,
        /** multiplies the colors */
        MULTIPLY,
        /** the inverse of multiplying the inverse colors */
        SCREEN,
        /** the darker color */
        DARKEN,
        /** the lighter color */
        LIGHTEN,
        /** multiply or screen, by the destination */
        OVERLAY,
        /** darkens or lightens softly, by the source */
        SOFT_LIGHT,
        /** multiply or screen, by the source */
        HARD_LIGHT,
        /** brightens the destination */
        COLOR_DODGE,
        /** darkens the destination */
        COLOR_BURN,
        /** the difference of the colors */
        DIFFERENCE,
        /** like difference with lower contrast */
        EXCLUSION,
        /** the hue of the source */
        HUE,
        /** the saturation of the source */
        SATURATION,
        /** hue and saturation of the source */
        COLOR,
        /** the luminosity of the source */
        LUMINOSITY
    }

    private final BlendingMode  mode;

    private final float         alpha;

    @Nullable
    private final BufferedImage mask;

    /**
     * Creates the composite.
     * @param mode the blend mode
     * @param alpha the opacity, 0 to 1
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha ) {
        this( mode, alpha, null );
    }

    /**
     * Creates the composite with a soft mask.
     * @param mode the blend mode
     * @param alpha the opacity, 0 to 1
     * @param mask an image whose luminosity gives the opacity per pixel, or null
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha, @Nullable BufferedImage mask ) {
        if( alpha < 0 || alpha > 1 ) {
            throw new IllegalArgumentException( "alpha must be between 0 and 1: " + alpha );
        }
        this.mode = mode;
        this.alpha = alpha;
        this.mask = mask;
    }

    /**
     * Returns a composite.
     * @param mode the blend mode
     * @param alpha the opacity, 0 to 1
     * @return the composite
     */
    @Nonnull
    public static BlendComposite getInstance( @Nonnull BlendingMode mode, float alpha ) {
        return new BlendComposite( mode, alpha );
    }

    /**
     * Returns a composite with the same mode and mask and another opacity.
     * @param newAlpha the opacity, 0 to 1
     * @return the composite
     */
    @Nonnull
    public BlendComposite derive( float newAlpha ) {
        return newAlpha == alpha ? this : new BlendComposite( mode, newAlpha, mask );
    }

    /**
     * Returns the blend mode.
     * @return the mode
     */
    @Nonnull
    public BlendingMode getMode() {
        return mode;
    }

    /**
     * Returns the opacity.
     * @return 0 to 1
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Returns the soft mask.
     * @return the mask image or null
     */
    @Nullable
    public BufferedImage getMask() {
        return mask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeContext createContext( ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints ) {
        return new CompositeContext() {

            private float[] s = new float[3];

            private float[] d = new float[3];

            private float[] r = new float[3];

            @Override
            public void compose( Raster src, Raster dstIn, WritableRaster dstOut ) {
                int w = Math.min( src.getWidth(), dstIn.getWidth() );
                int h = Math.min( src.getHeight(), dstIn.getHeight() );
                Object srcPixel = null;
                Object dstPixel = null;
                for( int y = 0; y < h; y++ ) {
                    for( int x = 0; x < w; x++ ) {
                        srcPixel = src.getDataElements( x, y, srcPixel );
                        dstPixel = dstIn.getDataElements( x, y, dstPixel );
                        int sp = srcColorModel.getRGB( srcPixel );
                        int dp = dstColorModel.getRGB( dstPixel );
                        float sa = ( ( sp >>> 24 ) / 255f ) * alpha * maskAlpha( x + src.getMinX() - src.getSampleModelTranslateX(), y + src.getMinY() - src.getSampleModelTranslateY() );
                        float da = ( dp >>> 24 ) / 255f;
                        split( sp, s );
                        split( dp, d );
                        blend( s, d, r );
                        float ra = sa + da * ( 1 - sa );
                        int out = 0;
                        for( int i = 0; i < 3; i++ ) {
                            // the blended color where both are present, the source or destination elsewhere
                            float c = ra == 0 ? 0 : ( sa * ( 1 - da ) * s[i] + sa * da * r[i] + ( 1 - sa ) * da * d[i] ) / ra;
                            out = ( out << 8 ) | Math.round( Math.max( 0, Math.min( 1, c ) ) * 255 );
                        }
                        out |= Math.round( ra * 255 ) << 24;
                        dstOut.setDataElements( x, y, dstColorModel.getDataElements( out, null ) );
                    }
                }
            }

            @Override
            public void dispose() {
                s = null;
                d = null;
                r = null;
            }
        };
    }

    private float maskAlpha( int x, int y ) {
        if( mask == null || x < 0 || y < 0 || x >= mask.getWidth() || y >= mask.getHeight() ) {
            return 1;
        }
        int rgb = mask.getRGB( x, y );
        return ( 0.3f * ( ( rgb >> 16 ) & 0xFF ) + 0.59f * ( ( rgb >> 8 ) & 0xFF ) + 0.11f * ( rgb & 0xFF ) ) / 255f;
    }

    private static void split( int argb, float[] c ) {
        c[0] = ( ( argb >> 16 ) & 0xFF ) / 255f;
        c[1] = ( ( argb >> 8 ) & 0xFF ) / 255f;
        c[2] = ( argb & 0xFF ) / 255f;
    }

    /**
     * Blends a source color with a destination color as the PDF specification defines the modes.
     */
    private void blend( float[] s, float[] d, float[] r ) {
        switch( mode ) {
            case HUE:
                setLum( setSat( s, sat( d ) ), lum( d ), r );
                return;
            case SATURATION:
                setLum( setSat( d, sat( s ) ), lum( d ), r );
                return;
            case COLOR:
                setLum( s, lum( d ), r );
                return;
            case LUMINOSITY:
                setLum( d, lum( s ), r );
                return;
            default:
                for( int i = 0; i < 3; i++ ) {
                    r[i] = separable( s[i], d[i] );
                }
        }
    }

    private float separable( float cs, float cb ) {
        switch( mode ) {
            case MULTIPLY:
                return cs * cb;
            case SCREEN:
                return cs + cb - cs * cb;
            case DARKEN:
                return Math.min( cs, cb );
            case LIGHTEN:
                return Math.max( cs, cb );
            case OVERLAY:
                return cb <= 0.5f ? 2 * cs * cb : 1 - 2 * ( 1 - cs ) * ( 1 - cb );
            case HARD_LIGHT:
                return cs <= 0.5f ? 2 * cs * cb : 1 - 2 * ( 1 - cs ) * ( 1 - cb );
            case SOFT_LIGHT:
                if( cs <= 0.5f ) {
                    return cb - ( 1 - 2 * cs ) * cb * ( 1 - cb );
                }
                float dd = cb <= 0.25f ? ( ( 16 * cb - 12 ) * cb + 4 ) * cb : (float)Math.sqrt( cb );
                return cb + ( 2 * cs - 1 ) * ( dd - cb );
            case COLOR_DODGE:
                if( cb == 0 ) {
                    return 0;
                }
                return cs >= 1 ? 1 : Math.min( 1, cb / ( 1 - cs ) );
            case COLOR_BURN:
                if( cb >= 1 ) {
                    return 1;
                }
                return cs <= 0 ? 0 : 1 - Math.min( 1, ( 1 - cb ) / cs );
            case DIFFERENCE:
                return Math.abs( cs - cb );
            case EXCLUSION:
                return cs + cb - 2 * cs * cb;
            default:
                return cs;
        }
    }

    private static float lum( float[] c ) {
        return 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
    }

    private static float sat( float[] c ) {
        return Math.max( c[0], Math.max( c[1], c[2] ) ) - Math.min( c[0], Math.min( c[1], c[2] ) );
    }

    private static void setLum( float[] c, float l, float[] r ) {
        float delta = l - lum( c );
        for( int i = 0; i < 3; i++ ) {
            r[i] = c[i] + delta;
        }
        float lr = lum( r );
        float n = Math.min( r[0], Math.min( r[1], r[2] ) );
        float x = Math.max( r[0], Math.max( r[1], r[2] ) );
        for( int i = 0; i < 3; i++ ) {
            if( n < 0 ) {
                r[i] = lr + ( r[i] - lr ) * lr / ( lr - n );
            }
            if( x > 1 ) {
                r[i] = lr + ( r[i] - lr ) * ( 1 - lr ) / ( x - lr );
            }
        }
    }

    private static float[] setSat( float[] c, float s ) {
        float max = Math.max( c[0], Math.max( c[1], c[2] ) );
        float min = Math.min( c[0], Math.min( c[1], c[2] ) );
        float[] r = new float[3];
        for( int i = 0; i < 3; i++ ) {
            r[i] = max > min ? ( c[i] - min ) * s / ( max - min ) : 0;
        }
        return r;
    }
}
