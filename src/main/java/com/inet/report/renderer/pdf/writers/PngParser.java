package com.inet.report.renderer.pdf.writers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Reads the chunks of a PNG file that a PDF image needs: the header, the palette and the compressed pixel data.
 */
public class PngParser
{
    private static final byte[] SIGNATURE = { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    private final byte[] png;

    private final int width;

    private final int height;

    /**
     * Creates a parser.
     *
     * @param png the bytes of the PNG file
     * @param width the expected width of the image
     * @param height the expected height of the image
     */
    public PngParser( byte[] png, int width, int height )
    {
        this.png = png;
        this.width = width;
        this.height = height;
    }

    /**
     * Parses the PNG data.
     *
     * @return the image data, or null if the data is no PNG, is interlaced, does not match the expected size or has
     *         not 8 bits per sample
     */
    public @Nullable ImageData parse()
    {
        if( png == null || png.length < SIGNATURE.length + 25 )
        {
            return null;
        }
        for( int i = 0; i < SIGNATURE.length; i++ )
        {
            if( png[i] != SIGNATURE[i] )
            {
                return null;
            }
        }
        int pos = SIGNATURE.length;
        int w = -1;
        int h = -1;
        int bitDepth = 0;
        int colorType = -1;
        int filterMethod = 0;
        int interlace = 0;
        byte[] palette = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream( png.length );
        while( pos + 8 <= png.length )
        {
            int length = readInt( pos );
            String type = new String( png, pos + 4, 4, StandardCharsets.US_ASCII );
            int start = pos + 8;
            if( length < 0 || start + length > png.length )
            {
                return null;
            }
            switch( type )
            {
                case "IHDR":
                    w = readInt( start );
                    h = readInt( start + 4 );
                    bitDepth = png[start + 8] & 0xFF;
                    colorType = png[start + 9] & 0xFF;
                    filterMethod = png[start + 11] & 0xFF;
                    interlace = png[start + 12] & 0xFF;
                    break;
                case "PLTE":
                    palette = new byte[length];
                    System.arraycopy( png, start, palette, 0, length );
                    break;
                case "IDAT":
                    idat.write( png, start, length );
                    break;
                default:
            }
            if( "IEND".equals( type ) )
            {
                break;
            }
            pos = start + length + 4; // skip the CRC
        }
        if( colorType < 0 || interlace != 0 || bitDepth != 8 || idat.size() == 0 )
        {
            return null;
        }
        if( ( width > 0 && w != width ) || ( height > 0 && h != height ) )
        {
            return null;
        }
        if( colorType == 3 && palette == null )
        {
            return null;
        }
        return new ImageData( w, h, bitDepth, colorType, filterMethod, idat.toByteArray(), palette );
    }

    /**
     * Reads a big endian 32 bit value.
     *
     * @param pos the offset
     * @return the value
     */
    private int readInt( int pos )
    {
        return ( png[pos] & 0xFF ) << 24 | ( png[pos + 1] & 0xFF ) << 16 | ( png[pos + 2] & 0xFF ) << 8 | ( png[pos + 3] & 0xFF );
    }
}
