package com.inet.report.renderer.pdf.writers;

import javax.annotation.Nullable;

/**
 * Reads the frame header of JPEG data, so that the data can be embedded as it is with the filter /DCTDecode.
 */
public class JpegParser
{
    private final byte[] jpeg;

    private final int width;

    private final int height;

    /**
     * Creates a parser.
     *
     * @param jpeg the bytes of the JPEG file
     * @param width the expected width of the image
     * @param height the expected height of the image
     */
    public JpegParser( byte[] jpeg, int width, int height )
    {
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
    }

    /**
     * Parses the markers up to the frame header.
     *
     * @return the info, or null if the data is no JPEG, has no frame header, uses arithmetic coding or a color space
     *         other than gray or RGB, or does not match the expected size
     */
    public @Nullable DctInfo parse()
    {
        // The data must start with the marker bytes FF D8; 4 bytes are needed so that the first
        // marker and its length can be read.
        if( jpeg == null || jpeg.length < 4 || ( jpeg[0] & 0xFF ) != 0xFF || ( jpeg[1] & 0xFF ) != 0xD8 )
        {
            return null;
        }
        int pos = 2;
        // A marker segment needs at least FF, the marker code and two length bytes.
        while( pos + 4 <= jpeg.length )
        {
            if( ( jpeg[pos] & 0xFF ) != 0xFF )
            {
                return null;
            }
            int marker = jpeg[pos + 1] & 0xFF;
            if( marker == 0xFF )
            {
                // An FF before a marker is padding; step one byte so the next FF is read as the
                // start of the marker.
                pos++; // fill byte
                continue;
            }
            if( marker == 0xD8 || ( marker >= 0xD0 && marker <= 0xD7 ) || marker == 0x01 )
            {
                pos += 2; // markers without length
                continue;
            }
            if( marker == 0xD9 || marker == 0xDA )
            {
                return null; // end of image or start of scan before a frame header
            }
            // The length counts its own two bytes but not the marker, so the next marker is 2 +
            // length bytes on. With length 16 it is 18 bytes further.
            int length = ( jpeg[pos + 2] & 0xFF ) << 8 | ( jpeg[pos + 3] & 0xFF );
            // SOF0 to SOF15 without DHT (C4), JPG (C8) and DAC (CC); C9 to CF are arithmetic coded
            if( marker >= 0xC0 && marker <= 0xC3 )
            {
                // Frame header layout: length at pos+2, precision at pos+4, height at pos+5, width
                // at pos+7, component count at pos+9.
                if( pos + 10 > jpeg.length )
                {
                    return null;
                }
                int h = ( jpeg[pos + 5] & 0xFF ) << 8 | ( jpeg[pos + 6] & 0xFF );
                int w = ( jpeg[pos + 7] & 0xFF ) << 8 | ( jpeg[pos + 8] & 0xFF );
                int components = jpeg[pos + 9] & 0xFF;
                if( components != 1 && components != 3 )
                {
                    return null;
                }
                // An expected size of 0 or less skips the check.
                if( ( width > 0 && w != width ) || ( height > 0 && h != height ) )
                {
                    return null;
                }
                return new DctInfo( w, h, components );
            }
            if( marker >= 0xC5 && marker <= 0xCF && marker != 0xC8 && marker != 0xCC )
            {
                return null; // hierarchical or arithmetic coding
            }
            // Always advances at least 2 bytes, so the loop ends even on a broken length.
            pos += 2 + length;
        }
        return null;
    }
}
