package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.image.BufferedImage;

/**
 * The decoder for the raw binary format.
 */
public final class RawDecoder extends AbstractDecoder
{
    /**
     * signature of the raw format
     */
    final static byte signature[] = "raw".getBytes();

    private int width, height;

    /**
     * Read cursor, reset to offset only in setBuffer, so each decode must follow a setBuffer call.
     */
    private int p;

    private byte bpp;

    @Override
    public void setBuffer( byte[] buffer, int offset, int length )
    {
        super.setBuffer( buffer, offset, length );
        p = offset;
    }

    @Override
    protected BufferedImage decodeImage( int w, int h )
    {
        BufferedImage renderedImage = null;
        byte[] sig = new byte[3];
        sig[0] = buffer[nextPosition()];
        sig[1] = buffer[nextPosition()];
        sig[2] = buffer[nextPosition()];
        // A wrong signature is only logged, and decoding continues with the same layout.
        if( sig[0] != signature[0] || sig[1] != signature[1] || sig[2] != signature[2] )
        {
            BaseUtils.info( "wrong image type: " + ( char )sig[0] + ( char )sig[1] + ( char )sig[2] );
        }
        bpp = buffer[nextPosition()]; //bpp
        // Width and height are big-endian ints.
        width = readInt(); // width
        height = readInt(); // height
        switch( bpp )
        {
            case 32:
                // The header is 12 bytes (signature 3, bpp 1, width 4, height 4). A 2x3 image then
                // needs 24 more bytes.
                long remaining = (long)length - ( p - offset );
                // The long product avoids overflow. Because it is bounded by remaining, width *
                // height also fits the int array below.
                if( width <= 0 || height <= 0 || (long)width * height * 4 > remaining )
                {
                    BaseUtils.info( "Invalid raw image size: " + width + "x" + height );
                    break;
                }
                int pixelarray[] = new int[width * height];
                for( int i = 0; i < pixelarray.length; i++ )
                {
                    pixelarray[i] = readPixel();
                }
                renderedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                renderedImage.setRGB( 0, 0, width, height, pixelarray, 0, width );
                break;

            // Any bpp other than 32 gives a null image.
            default:
                BaseUtils.info( "Invalid raw bpp: " + bpp );
                break;
        }
        return renderedImage;
    }

    /**
     * Get the next position within the {@link #buffer}.
     * 
     * @return the next position within the {@link #buffer}.
     */
    private int nextPosition()
    {
        return p++;
    }

    /**
     * Reads 4 bytes from {@link #buffer} and compose them to int value.
     * 
     * @return the int value.
     */
    private int readInt()
    {
        return ( ( ( int )buffer[nextPosition()] & 0xff ) << 24 )
            + ( ( ( int )buffer[nextPosition()] & 0xff ) << 16 )
            + ( ( ( int )buffer[nextPosition()] & 0xff ) << 8 )
            + ( ( ( int )buffer[nextPosition()] & 0xff ) );
    }

    /**
     * Reads 4 pixel/bytes from {@link #buffer} and compose them to int value.
     * 
     * @return the int value.
     */
    private int readPixel()
    {
        int b3 = ( int )buffer[nextPosition()] & 0xff;
        int b2 = ( int )buffer[nextPosition()] & 0xff;
        int b1 = ( int )buffer[nextPosition()] & 0xff;
        int b0 = ( int )buffer[nextPosition()] & 0xff;
        // Stored byte order is alpha, blue, green, red, reassembled as ARGB. For example FF 00 00
        // 80 gives 0xFF800000.
        return ( b3 << 24 ) + ( b0 << 16 ) + ( b1 << 8 ) + b2;
    }
}
