package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.writers.ImageData;
import com.inet.report.renderer.pdf.writers.PngParser;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A PDF image with Flate compressed data taken from PNG data. This object only wraps the already compressed data of
 * the image and does not do any compression.
 * <p>
 * Grayscale and RGB images are supported directly, indexed color images by {@link IndexedImage}.
 * </p>
 */
public class FlateImage extends PdfImage
{

    private int colorType;

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param raw the raw data to add to the PDF.
     * @param width image width
     * @param height image height
     * @param colorType the PNG color type of the data
     */
    protected FlateImage( PdfContext context, byte[] raw, int width, int height, int colorType ) {
        super( context, raw, width, height );
        this.colorType = colorType;
    }

    @Override
    protected void writeImageBody( MemoryStream os ) {
        super.writeImageBody( os );
        int predictor;
        int colors;
        // predictor 15: PNG predictor, chosen per row; 0: no predictor
        switch( colorType ) {
            // For an indexed image the color space comes from the IndexedImage override.
            case 3: // indexed color
                predictor = 0;
                colors = 3;
                break;
            case 4: // grayscale with alpha
                predictor = 0;
                colors = 1;
                break;

            case 2: // true color
                // The PNG data keeps a filter byte at the start of each row, so the predictor must
                // be declared; 15 means the filter type is chosen per row.
                predictor = 15;
                colors = 3;
                break;
            case 0: // grayscale
                predictor = 15;
                colors = 1;
                break;
            default:
                throw new UnsupportedOperationException( "colorType:" + colorType );
        }
        // Without a predictor the data must contain no row filter bytes; IndexedImage strips them.
        if( predictor != 0 ) {
            os.writeASCII( " /DecodeParms << /Columns " );
            os.writeIntAsString( getWidth() );
            os.writeASCII( " /Predictor " + predictor );
            os.writeASCII( " /Colors " + colors );
            os.writeASCII( ">>\n" );
        }
        os.writeASCII( "/Filter /FlateDecode\n" );
    }

    @Override
    protected String colorSpaceName() {
        String colorSpace;
        switch( colorType ) {
            case 0: // grayscale
                colorSpace = "/DeviceGray";
                break;

            case 2: // true color
                colorSpace = "/DeviceRGB";
                break;

            // Types 3 and 4 reach this only through a subclass override; otherwise this throws.
            default:
                throw new UnsupportedOperationException( "colorType:" + colorType );
        }
        return colorSpace;
    }

    @Override
    protected boolean isCompression() {
        return false;
    }

    public static PdfImage createFromPng( PdfContext context, byte[] pngData, int width, int height )
            throws UnsupportedImageException {
        PdfImage result = null;
        ImageData imagedata = new PngParser( pngData, width, height ).parse();
        if( imagedata != null ) {
            // Other PNG color types, such as 4 and 6, give null, and the caller must fall back.
            switch( imagedata.getColorType() ) {
                case 0: // grayscale
                case 2: // true color
                    result = new FlateImage( context, imagedata.getData(), width, height, imagedata.getColorType() );
                    break;
                case 3: // indexed color
                    if( PDFConfig.indexedImagesEnabled ) {
                        result = createIndexed( context, imagedata, width, height );
                    }
                    break;
            }
            if( result == null ) {
                LogManager.getApplicationLogger().debug( "pdf image of this type can not be built direct: " + imagedata.getColorType() );
            }
        }
        return result;
    }

    /**
     * Transform source image into PdfImage with predictor PNG and Flate compression.
     *
     * @param context the context instance containing common data structures.
     * @param source Any Image that can be transfomed into 8 bit per component RGBA BufferedImage
     * @param transparentColor the color that replaces transparent parts if transparency is not allowed
     * @return PdfImage instance made from the source image
     * @throws IOException if the image can't be written as PNG
     * @throws UnsupportedImageException if a image is not supported by this factory
     */
    public static PdfImage createFromImage( PdfContext context, Image source, int transparentColor )
            throws UnsupportedImageException, IOException {
        BufferedImage image = PdfImage.asBufferedImage( source );

        int width = image.getWidth();
        int height = image.getHeight();
        int total = width * height;
        // opaque copy of the image on a white background
        BufferedImage clone = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = clone.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, width, height );
        // Src copies the source pixels exactly, including their alpha, instead of blending them
        // over white.
        g.setComposite( AlphaComposite.Src );
        g.drawImage( image, 0, 0, null );

        // getRaster() is live, so applyAlpha below changes the image itself.
        DataBuffer pixels = image.getRaster().getDataBuffer();

        boolean transparency = false;
        for( int idx = 0; idx < total; idx++ ) {
            int argb = pixels.getElem( idx );
            transparency = (byte)( argb >> 24 & 0xFF ) != (byte)0xFF;
            if( transparency ) {
                break;
            }
        }

        if( transparency && context.getConfig().isNoTransparency() ) {
            applyAlpha( pixels, width * height, transparentColor );
            // withSoftMask is false, so the flattened image is written without transparency.
            return new PdfImage( context, image, false );
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write( clone, "PNG", baos );
        PdfImage result = null;
        if( source instanceof RenderedImage ) {
            result = createFromPng( context, baos.toByteArray(), width, height );

            if( transparency ) {
                byte[] mask = new byte[total];
                for( int idx = 0; idx < total; idx++ ) {
                    int argb = pixels.getElem( idx );
                    mask[idx] = (byte)( argb >> 24 & 0xFF );
                }
                // This throws a NullPointerException if createFromPng returned null for the PNG.
                result.setSoftMask( mask );
            }
        }
        return result;
    }

    static void applyAlpha( DataBuffer buffer, int total, int transparentColor ) {
        int r = ColorUtils.getRed( transparentColor );
        int g = ColorUtils.getGreen( transparentColor );
        int b = ColorUtils.getBlue( transparentColor );
        // A white replacement color uses a separate path below, so pureColor is not used for it.
        int pureColor = ( transparentColor != Color.white.getRGB() )
                        ? r << 16 | g << 8 | b
                        : 0x000000;

        int argb;
        int alpha;
        if( buffer.getNumBanks() == 1 ) {
            for( int idx = 0; idx < total; idx++ ) {
                argb = buffer.getElem( idx );
                alpha = ( argb >> 24 ) & 0xff;

                if( transparentColor != Color.white.getRGB() ) {
                    // Pixels with alpha below 20 become the replacement color outright; pixels
                    // with alpha of 250 or more keep their color. For the replacement color
                    // itself, alpha 0 is left set, so the pixel stays transparent.
                    if( alpha < 20 ) {
                        argb = pureColor;
                    } else {
                        if( alpha < 250 ) {
                            argb = ( blendChannel( r, ( argb >> 16 ) & 0xff, alpha ) & 0xff ) << 16
                                   | ( blendChannel( g, ( argb >> 8 ) & 0xff, alpha ) & 0xff ) << 8
                                   | ( blendChannel( b, ( argb >> 0 ) & 0xff, alpha ) & 0xff );
                        }
                        argb |= 0xff000000;
                    }
                    buffer.setElem( idx, argb );
                } else {
                    if( alpha < 20 ) {
                        // Nearly transparent pixels become opaque white; all others only lose
                        // their alpha.
                        argb = 0xff << 24 | 0xffffff;
                    } else {
                        argb |= 0xff000000;
                    }
                    buffer.setElem( idx, argb );
                }
            }
        } else {
            throw new UnsupportedOperationException( "bank number " + buffer.getNumBanks() );
        }
    }

    /**
     * @param back components of the background color
     * @param comp components of the current color
     * @param alpha alpha
     * @return a value calculated as: ( back * ( 255 - alpha ) + comp * alpha ) / 255
     */
    static byte blendChannel( int back, int comp, int alpha ) {
        // For example, back 255, comp 0 and alpha 128 give 127.
        return (byte)( ( back * ( 255 - alpha ) + comp * alpha ) / 255 );
    }

    private static PdfImage createIndexed( PdfContext context, ImageData imagedata, int width, int height )
            throws UnsupportedImageException {
        String colorSpace = "DeviceRGB";

        if( imagedata.getColorType() != 3 ) {
            LogManager.getApplicationLogger().error( "iNDEXED image is supported for TRUE_COLOR type only" );
            throw new UnsupportedImageException();
        }

        int bitsPerComponent = imagedata.getBitDepth();
        if( bitsPerComponent != 8 ) {
            LogManager.getApplicationLogger().error( "iNDEXED image is supported for 8 bits per component only" );
            throw new UnsupportedImageException();
        }

        byte[] lookupTable = imagedata.getPalette();
        // For example, a palette of 48 bytes gives 16 entries, so hival is 15.
        int hival = lookupTable.length / 3 - 1;// The maximum valid index for a colour lookup table entry
        if( lookupTable.length % 3 != 0 ) {
            LogManager.getApplicationLogger().warn( "lookup array size must be multiple of 3 for RGB ColorSpace" );
        }
        // PDF limits hival to 255, so an indexed image has at most 256 colors.
        if( hival > 255 ) {
            LogManager.getApplicationLogger().warn( "lookup array size must be not greater than 255" );
            hival = 255;
        }
        try {
            IndexedImage.unpackBits( imagedata );
        } catch( IOException e ) {
            return null;
        }
        byte[] data = imagedata.getData();
        return new IndexedImage( context, data, width, height, colorSpace, hival, lookupTable );
    }

}
