package com.inet.report.renderer.pdf;

import com.inet.cache.image.SerializableImage;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.DctImage;
import com.inet.report.renderer.pdf.model.FlateImage;
import com.inet.report.renderer.pdf.model.JpxImage;
import com.inet.report.renderer.pdf.model.PdfImage;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Selects image formats and creates the PDF image objects for images.
 *
 */
public class PdfConfig
{
    /**
     * Array order is the order in which encodings are tried.
     */
    private static final String[] defaultFormats = new String[]{ "JPG", "PNG" };

    private static final String[] pngFirstFormats = new String[]{ "PNG", "JPG" };

    /**
     * Whether the source bytes of opaque images with an indexed color model of three components are passed through.
     */
    public static boolean passThroughJpeg = true;

    /**
     * Returns the designated image formats.
     * The order determines which format should be used first.
     * JPG: jpeg format.
     * PNG: png format.
     *
     * @param image not null
     * @return file formats for encoding. not null
     */
    public String[] getCandidateFormats( RenderedImage image )
    {
        String[] types;
        // The original format is only known for SerializableImage. PNG, BMP and GIF sources are
        // encoded PNG first; everything else JPG first.
        String imgFormat = image instanceof SerializableImage ? ( (SerializableImage)image ).getOriginalFormat() : null;
        if( imgFormat == null )
        {
            types = defaultFormats;
        }
        else
        {
            switch( imgFormat )
            {
                case "png":
                case "bmp":
                case "gif":
                    types = pngFirstFormats;
                    break;
                default:
                    types = defaultFormats;
            }
        }
        return types;
    }


    /**
     * Creates the PDF image object for an image.
     *
     * @param context pdf document for context like object registry or configuration
     * @param image the platform image
     * @param srcData source bytes of image, possibly to pass through. Can be null and will be encoded if needed
     * @param width width of the image
     * @param height height of the image
     * @param resolution resolution of the image
     * @return the image object, never null
     */
    PdfImage createImageObject( PdfContext context, Image image, @Nullable byte[] srcData, int width, int height, int resolution )
    {
        ColorModel colorModel = null;
        boolean hasAlpha = true; // without a color model the image is treated as transparent and indexed
        boolean hasIndexModel = true;
        PdfImage pdfImage = null;
        RenderedImage rasterImage;
        if( image instanceof RenderedImage )
        {
            rasterImage = (RenderedImage)image;
            colorModel = rasterImage.getColorModel();

            hasAlpha = colorModel.hasAlpha();
            hasIndexModel = colorModel instanceof IndexColorModel;
        }
        else
        {
            rasterImage = null;
        }

        if( hasAlpha || hasIndexModel )
        {
            if( colorModel != null )
            {
                int numComponents = colorModel.getNumComponents();
                // Source bytes pass through only for opaque indexed images with three components.
                // Bytes without a JPEG header are handed over as PNG. A null result falls through
                // to the fallbacks below.
                if( !hasAlpha && hasIndexModel && numComponents == 3 )
                {
                    if( srcData != null && passThroughJpeg )
                    {
                        pdfImage = createImageFromBytes( context, srcData, width, height, isJpeg( srcData ) ? "JPG" : "PNG" );
                    }
                }
            }
        }
        else if( srcData != null )
        {
            // pass through the source bytes of opaque, non-indexed images
            String format = detectFormat( srcData );
            // Tiny JPEGs are not passed through. For example, 30×40×3 = 3600 goes to PdfImage,
            // while 40×40×3 = 4800 passes through.
            if( "JPG".equals( format ) && ( ( width * height * 3 ) < 3800 ) )
            {
                return new PdfImage( context, image );
            }
            pdfImage = createImageFromBytes( context, srcData, width, height, format );
            if( pdfImage != null )
            {
                return pdfImage;
            }
        }
        else
        {
            // Only RenderedImage reaches this branch, because any other image keeps hasAlpha true.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            String[] formats = getCandidateFormats( rasterImage );
            // A format that throws IOException is skipped and the next candidate is tried.
            for( String f : formats )
            {
                try
                {
                    ImageIO.write( rasterImage, f, os );
                    srcData = os.toByteArray();
                    pdfImage = createImageFromBytes( context, srcData, width, height, f );
                    if( pdfImage != null )
                    {
                        return pdfImage; // success
                    }
                }
                catch( IOException e )
                {
                }
            }
        }
        // srcData may be the caller's bytes or bytes encoded above. Only JPEG 2000 data is retried
        // here.
        if( srcData != null )
        {
            String format = detectFormat( srcData );
            if( "JPEG2000".equals( format ) )
            {
                pdfImage = createImageFromBytes( context, srcData, width, height, format );
            }
        }
        if( pdfImage == null )
        {
            // Any failure leaves pdfImage null, so the generic PdfImage below is used and the
            // result is never null.
            try
            {
                pdfImage = FlateImage.createFromImage( context, image, resolution );
            }
            catch( Exception nout )
            {
            }
        }
        if( pdfImage == null )
        {
            pdfImage = new PdfImage( context, image );
        }
        return pdfImage;
    }


    /**
     * Creates an image object from encoded image bytes.
     *
     * @param context pdf document
     * @param srcData the encoded image bytes
     * @param width width of the image
     * @param height height of the image
     * @param format the format of the bytes: "JPG", "PNG" or "JPEG2000"
     * @return the image object or null if the format is unsupported or the image could not be created
     */
    public static @Nullable PdfImage createImageFromBytes( PdfContext context, @Nonnull byte[] srcData, int width, int height,
                                                 String format )
    {
        PdfImage pdfImage = null;
        switch( format )
        {
            case "JPG":
                pdfImage = DctImage.fromJpegData( context, srcData, width, height );
                break;
            case "PNG":
                try
                {
                    pdfImage = FlateImage.createFromPng( context, srcData, width, height );
                }
                catch( PdfImage.UnsupportedImageException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                break;
            case "JPEG2000":
                pdfImage = new JpxImage( context, srcData, width, height );
                break;
            default:
                break;
        }
        return pdfImage;
    }


    /**
     * Needs more than 10 bytes. Short, null or unrecognised data always yields "JPG". JPEG 2000 is
     * recognised by bytes 3 to 5 only.
     */
    private @Nullable String detectFormat( byte[] srcData )
    {
        if( srcData != null && srcData.length > 10 )
        {
            if( srcData[0] == (byte)0xFF && srcData[1] == (byte)0xD8 && srcData[2] == (byte)0xFF )
            {
                return "JPG";
            }
            if( srcData[0] == (byte)0x89 && //
                srcData[1] == (byte)0x50 && // PNG header
                srcData[2] == (byte)0x4E && //
                srcData[3] == (byte)0x47 )
            {
                return "PNG";
            }
            if( srcData[3] == (byte)0x0c &&//
                srcData[4] == (byte)0x6a &&//
                srcData[5] == (byte)0x50//
            )
            {
                return "JPEG2000";
            }
        }
        return "JPG";
    }


    /**
     * Checks the bytes for a JPEG header.
     *
     * @param srcData the image bytes, can be null
     * @return true if the bytes start with a JPEG header
     */
    private boolean isJpeg( byte[] srcData )
    {
        // Same header test as detectFormat, but short or null data gives false instead of
        // defaulting to JPEG.
        boolean isJpeg = srcData != null && srcData.length > 10 && srcData[0] == (byte)0xFF && //
            srcData[1] == (byte)0xD8 && //
            srcData[2] == (byte)0xFF;
        return isJpeg;
    }

}
