package com.inet.report.renderer.postscript;

import com.inet.shared.utils.MemoryStream;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Writes images with transparent pixels and a single visible color as a 1 bit mask with the PostScript operator
 * imagemask. Such images, like icons and symbols, then keep the background visible around them at every language
 * level, where a color image would paint its transparent pixels white.
 */
class ImageMaskWriter {

    /**
     * Writes the image as mask if it has transparent pixels and one visible color.
     *
     * @param dimensions x, y, width and height of the target box in twips
     * @param bordersEnabled true if the image is written inline with its box
     * @param simpleMode true if the caller already placed the image, then no translation is written
     * @param pixelData the pixels, ARGB ints or bytes of an indexed color model
     * @param colorModel the color model of the pixels
     * @param width the width in pixels
     * @param height the height in pixels
     * @param scaleX the width of the target
     * @param scaleY the height of the target
     * @param stream the target; a written mask ends with an open saved state that the caller restores
     * @return true if the image was written as mask, false if the caller must write it as color image
     */
    boolean writeMaskedImage( int[] dimensions, boolean bordersEnabled, boolean simpleMode, Object pixelData, ColorModel colorModel, int width,
                              int height, int scaleX, int scaleY, MemoryStream stream ) {
        int count = width * height;
        int[] argb = new int[count];
        // Pixel arrays shorter than width * height are not used; the caller then writes a color
        // image.
        if( pixelData instanceof int[] && ( (int[])pixelData ).length >= count ) {
            int[] pixels = (int[])pixelData;
            for( int i = 0; i < count; i++ ) {
                // getRGB gives non-premultiplied ARGB with the alpha in the top byte.
                argb[i] = colorModel.getRGB( pixels[i] );
            }
        } else if( pixelData instanceof byte[] && colorModel instanceof IndexColorModel && ( (byte[])pixelData ).length >= count ) {
            byte[] pixels = (byte[])pixelData;
            for( int i = 0; i < count; i++ ) {
                // & 0xFF makes the signed byte a palette index from 0 to 255.
                argb[i] = colorModel.getRGB( pixels[i] & 0xFF );
            }
        } else {
            return false;
        }
        // the image qualifies if it has fully transparent pixels and all visible pixels share one opaque color
        boolean transparent = false;
        Integer color = null;
        for( int pixel : argb ) {
            // >>> keeps the alpha in 0 to 255, without sign extension.
            int alpha = pixel >>> 24;
            if( alpha == 0 ) {
                transparent = true;
            } else if( alpha != 255 ) {
                // Partial transparency can not be shown with a 1 bit mask.
                return false;
            } else if( color == null ) {
                color = Integer.valueOf( pixel & 0xFFFFFF );
            } else if( color.intValue() != ( pixel & 0xFFFFFF ) ) {
                return false;
            }
        }
        // Needs at least one transparent and one visible pixel; an image that is all transparent
        // or all opaque is left to the color image path.
        if( !transparent || color == null ) {
            return false;
        }

        int rgb = color.intValue();
        // Rows are padded to whole bytes: a width of 10 gives 2 bytes, and the last 6 bits are 0.
        int rowBytes = ( width + 7 ) / 8;
        // This saved state stays open; the caller restores it after the mask.
        PsStreamUtils.saveGraphicsState( stream );
        PsStreamUtils.writeDoubleTriple( stream, ( ( rgb >> 16 ) & 0xFF ) / 255.0, ( ( rgb >> 8 ) & 0xFF ) / 255.0, ( rgb & 0xFF ) / 255.0, " rg\n" );
        if( !simpleMode ) {
            stream.writeASCII( dimensions[0] + " " + dimensions[1] + " translate\n" );
        }
        stream.writeASCII( scaleX + " " + scaleY + " scale\n" );
        stream.writeASCII( "/mrow " + rowBytes + " string def\n" );
        // With the polarity true, set bits paint the fill color and 0 bits leave the background as
        // it is. The matrix maps the image to the unit square, so the scale above sets the size on
        // the page.
        stream.writeASCII( width + " " + height + " true [ " + width + " 0 0 " + height + " 0 0]\n" );
        // The procedure reads one row per call from the hex lines below, so the rows must follow
        // at once and in order.
        stream.writeASCII( "{currentfile mrow readhexstring pop} imagemask\n" );
        StringBuilder hex = new StringBuilder( rowBytes * 2 + 1 );
        for( int y = 0; y < height; y++ ) {
            hex.setLength( 0 );
            for( int b = 0; b < rowBytes; b++ ) {
                int bits = 0;
                for( int bit = 0; bit < 8; bit++ ) {
                    int x = b * 8 + bit;
                    // x < width leaves the padding bits 0, so they paint nothing.
                    if( x < width && ( argb[y * width + x] >>> 24 ) != 0 ) {
                        // The most significant bit is the leftmost pixel: x = 0 sets 0x80, x = 7
                        // sets 0x01.
                        bits |= 0x80 >> bit;
                    }
                }
                PsStreamUtils.appendHexByte( hex, bits );
            }
            hex.append( '\n' );
            stream.writeASCII( hex.toString() );
        }
        return true;
    }
}
