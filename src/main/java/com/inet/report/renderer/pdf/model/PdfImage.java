package com.inet.report.renderer.pdf.model;

import com.inet.report.util.ImageUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.annotation.Nullable;

/**
 * A PDF image XObject with RGB data.
 */
public class PdfImage extends PdfObject
{
    /**
     * -1 means no structure parent, so the entry is omitted.
     */
    private int structParent = -1;

    protected boolean writeColorSpace = true;

    private byte @Nullable [] data;

    private int width;

    private int height;

    private SoftMaskImage softMask;

    /**
     * Exception thrown when an unsupported image type is encountered.
     */
    public static class UnsupportedImageException extends Exception
    {
    }

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param image the image to add to the PDF.
     */
    public PdfImage( PdfContext context, Image image ) {
        this( context, asBufferedImage( image ), true );
    }

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param image the image to add to the PDF.
     * @param withSoftMask the mask is only converted to a soft mask if this parameter is true. Important parts of the
     *            image might be lost with false but it can't be made transparent.
     */
    protected PdfImage( PdfContext context, BufferedImage image, boolean withSoftMask ) {
        super( context, ObjectType.StorageType.INDIRECT );

        // Only packed int pixel layouts are read below, one ARGB element per pixel.
        if( image.getType() != BufferedImage.TYPE_INT_ARGB && image.getType() != BufferedImage.TYPE_INT_RGB ) {
            throw new IllegalArgumentException();
        }
        width = image.getWidth();
        height = image.getHeight();
        // getData() returns a copy of the raster, so the source image stays unchanged.
        DataBuffer source = image.getData().getDataBuffer();
        int total = width * height;
        // Three bytes per pixel, in R, G, B order, as DeviceRGB expects.
        data = new byte[total * 3];
        boolean transparency = false;
        for( int idx = 0, di = 0; idx < total; idx++ ) {
            int argb = source.getElem( idx );

            data[di++] = (byte)( argb >> 16 & 0xFF );
            data[di++] = (byte)( argb >> 8 & 0xFF );
            data[di++] = (byte)( argb & 0xFF );

            // For TYPE_INT_RGB the top byte is 0, so every such image counts as transparent; only
            // an ARGB image gets a soft mask, so the flag has no effect for RGB.
            transparency |= (byte)( argb >> 24 & 0xFF ) == (byte)0xFF ? false : true;
        }
        // If the mask is dropped, the color values of transparent pixels are kept and shown as
        // opaque.
        if( transparency && withSoftMask ) {
            if( image.getType() == BufferedImage.TYPE_INT_ARGB ) {
                softMask = new SoftMaskImage( getDocument(), image );
            }
        }
    }

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param data the data to use as image data.
     * @param width the width of the image.
     * @param height the height of the image.
     */
    protected PdfImage( PdfContext context, byte @Nullable [] data, int width, int height ) {
        super( context, ObjectType.StorageType.INDIRECT );
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * Adds to this image an alpha channel that will converted to a SoftMask dictionary
     *
     * @param alpha the sequence of alpha values for each pixel.
     */
    public void setSoftMask( byte[] alpha ) {
        softMask = new SoftMaskImage( getDocument(), width, height, alpha );
    }

    /**
     * Converts an image to a {@link BufferedImage}.
     *
     * @param image the {@link Image} to convert.
     * @return the resulting image.
     */
    public static BufferedImage asBufferedImage( Image image ) {
        if( (image instanceof BufferedImage)
            && (((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB ||
                ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_RGB) )
        {
            return (BufferedImage)image;
        } else {
            // Waits for the image to load so that width and height are known before the copy is
            // made.
            ImageUtils.getImageStatus( image );
            BufferedImage res = ImageUtils.createTransparentImage( image.getWidth( null ), image.getHeight( null ) );
            Graphics2D g = res.createGraphics();
            g.drawImage( image, 0, 0, null );
            return res;
        }
    }

    /**
     * Converts an image to a {@link BufferedImage}.
     *
     * @param image the {@link RenderedImage} to convert.
     * @return the resulting image.
     */
    public static BufferedImage renderToBuffered( RenderedImage image ) {
        if( (image instanceof BufferedImage)
            && (((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB ||
                ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_RGB) )
        {
            return (BufferedImage)image;
        } else {
            BufferedImage res =
                    ImageUtils.createTransparentImage( image.getWidth(), image.getHeight() );
            Graphics2D g = res.createGraphics();
            g.drawRenderedImage( image, new AffineTransform() );
            return res;
        }
    }

    @Override
    protected void writeDictEntries( MemoryStream os ) {
        writeImageBody( os );
    }

    @Override
    protected byte[] buildContent() {
        return takeData();
    }

    /**
     * Writes the entries of the image dictionary.
     *
     * @param os the target stream
     */
    protected void writeImageBody( MemoryStream os ) {
        os.writeASCII( "/BitsPerComponent 8\n/Type /XObject\n/Subtype /Image\n/Width " + width + "\n/Height " + height
                       + "\n" );
        if( writeColorSpace ) {
            os.writeASCII( "/ColorSpace " + colorSpaceName() + "\n" );
        }
        if( softMask != null ) {
            os.writeASCII( "/SMask " );
            softMask.write( os );
            os.write( '\n' );
        }
        if( structParent != -1 ) {
            os.writeASCII( "/StructParent " );
            os.writeIntAsString( structParent );
            os.write( '\n' );
        }
    }

    /**
     * @return the color space of the image. The base class returns the device RGB color space
     */
    protected String colorSpaceName() {
        return "/DeviceRGB";
    }

    /**
     * The data can be taken only once; the buffer is released after it is handed over.
     */
    protected byte[] takeData() {
        byte[] result = data;
        data = null;
        return result;
    }

    public String getKey() {
        return "img" + getObjectNumber();
    }

    public int getWidth() {
        return width;
    }

    public boolean hasSoftMask() {
        return softMask != null;
    }

}
