/*
 * Decodes an image byte range into a BufferedImage using the first ImageIO reader that recognises
 * the stream's content, then records that reader's format names. Those names are set only by a
 * successful decodeImage, and useOriginal and getFormat depend on them, so before the first decode
 * they answer false and null. Both resolution scales stay at 1.0 because nothing in the class
 * assigns them.
 */
package com.inet.report.encode;

import com.inet.lib.io.FastByteArrayInputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decoder for gif and jpeg images.
 */
public class GifJpegDecoder extends AbstractDecoder
{

    private double resolutionScaleX = 1.0;

    private double resolutionScaleY = 1.0;

    private String[] formatNames;

    /**
     * Default constructor for the Externalizable interface.
     */
    public GifJpegDecoder()
    {
        super();
    }

    /**
     * Constructor for the direct used creation on GIF/JPEG data.
     * 
     * @param buffer the data
     * @param offset the offset in data
     * @param length the data size
     */
    public GifJpegDecoder( byte[] buffer, int offset, int length )
    {
        super( buffer, offset, length );
    }

    @Override
    public BufferedImage decodeImage( int w, int h ) throws IOException
    {
        MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream( new FastByteArrayInputStream( buffer,
                                                                                                         offset,
                                                                                                         length ) );

        // The reader is chosen from the stream's content, not from a suffix. If no reader
        // recognises the data, the method returns null instead of throwing.
        Iterator<ImageReader> iter = ImageIO.getImageReaders( iis );
        if( !iter.hasNext() )
        {
            return null;
        }

        ImageReader reader = iter.next();
        ImageReadParam param = reader.getDefaultReadParam();
        // Passing true twice makes the stream forward-only and tells the reader to ignore
        // metadata, since only the first image is read.
        reader.setInput( iis, true, true );

        try
        {
            BufferedImage result = reader.read( 0, param );
            // The format names are recorded only after read succeeds, so a failed read leaves the
            // names from any earlier decode in place.
            formatNames = reader.getOriginatingProvider().getFormatNames();
            return result;
        }
        finally
        {
            // The finally block releases the reader and the stream whether read succeeds or
            // throws.
            reader.dispose();
            iis.close();
        }
    }

    @Override
    public double getResolutionScaleX()
    {
        return resolutionScaleX;
    }

    @Override
    public double getResolutionScaleY()
    {
        return resolutionScaleY;
    }

    @Override
    public boolean useOriginal( @Nonnull String exportFormat )
    {
        if( formatNames != null )
        {
            for( String format : formatNames )
            {
                // The switch is case-sensitive, so the first name that matches decides. For
                // example, with names {"JPEG","jpeg"}, "JPEG" falls to default and "jpeg" then
                // returns true.
                switch( format )
                {
                    case "jpeg":
                    case "png":
                    case "gif":
                        return true;
                    case "jpeg2000":
                        // jpeg2000 only suports by pdf
                        return "pdf".equals( exportFormat );
                    default:
                        // unkown format
                        break;
                }
            }
        }
        return false;
    }

    @Nullable
    @Override
    public String getFormat()
    {
        String[] formats = formatNames;
        if( formats != null && formats.length > 0 )
        {
            // This is the first name reported by the reader's provider.
            return formats[0];
        }
        return null;
    }

}
