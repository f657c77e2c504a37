package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.Msg;

import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * Decoder for OLE objects, which embed other data like images.
 */
public class OLEDecoder extends AbstractDecoder
{
    /**
     * Set only when the embedded data was decoded successfully.
     */
    private String format;

    private int position;

    /**
     * Constructor
     */
    public OLEDecoder()
    {
    }

    /**
     * Constructor
     * 
     * @param buffer the byte array with OLE data
     * @param offset the location inside the byte array, from where the data are read
     * @param length length of transferred data which are used
     */
    public OLEDecoder( byte buffer[], int offset, int length )
    {
        super( buffer, offset, length );
    }

    /**
     * Returns the format of the data (e.g. "png") or null if the client can not detect
     * the format itself. This will return the format of the image, not the format of the
     * ole object.
     * 
     * @return the format of the data (e.g. "png") or null
     */
    @Override
    @Nullable
    public String getFormat()
    {
        return format;
    }

    @Override
    public BufferedImage decodeImage( int w, int h )
    {
        // parse the OLE header and decode the embedded data with a matching decoder
        position = offset;
        // Header fields are little-endian shorts. The link length is read first, and the block
        // after the link data starts linkl bytes after that field.
        position += 2;
        int linkl = readShort();
        int start = position + linkl;
        position += 4;
        int cl = readShort();
        int js = readShort();
        position += 8;
        String oleClass =
            readString( cl ); // Klasse, z.B. Microsoft Excel Application, Excel.Sheet.8
        String ole = readString( js ); // OLEType, z.B. Excel.Sheet
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "oleType:" + oleClass );
            BaseUtils.debug( "oleClass:" + ole );
        }
        position = start;
        position += 4;
        int len = readShort();
        position += 2;
        String oleProgID = readString( len );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "oleProgId:" + oleProgID );
        }
        position += 8;
        int blockSize = readInt();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OLE format: length=" + length + " ,idx=" + position
                + " ,blocksize=" + blockSize );
        }
        // Rejects a block that would run past the end of the supplied data.
        if( blockSize + position > offset + length )
        {
            throw new RuntimeException( "Error in OLE format: length=" + length
                + " ,idx=" + position + " ,blocksize=" + blockSize );
        }
        if( "Objekt-Manager-Shellobjekt".equals( oleClass ) )
        {
            // For this OLE class, skips the zero-terminated fields before the payload. blockSize
            // shrinks by the bytes skipped, so the payload still ends at the same place.
            start = findZero( position );
            start = findZero( start + 1 );
            start = findZero( start + 1 );
            start = findZero( start + 9 );
            start += 5;
            blockSize += position - start;
            position = start;
        }
        // The nested lookup copies the payload. An ErrDecoder from it counts as failure and leads
        // to the UnknownOleType message.
        Decoder other = DecoderFactory.getDecoder( this.buffer, position, blockSize );
        if( other != null && !( other instanceof ErrDecoder ) )
        {
            format = other.getFormat();
            return other.getImage( w, h );
        }
        String msg = Msg.getMsg( "UnknownOleType", oleClass, ole, oleProgID );
        BaseUtils.info( msg );
        return new ErrDecoder( msg ).getImage( w, h );
    }

    private int readShort()
    {
        int si =
            ( ( ( int )buffer[position] ) & 0x000000ff ) + ( ( ( int )buffer[position + 1] ) << 8 );
        position += 2;
        return si;
    }

    private int readInt()
    {
        int ii =
            ( ( ( int )buffer[position] ) & 0x000000ff ) + ( ( ( int )buffer[position + 1] & 0x000000ff ) << 8 )
                + ( ( ( int )buffer[position + 2] & 0x000000ff ) << 16 ) + ( ( ( int )buffer[position + 3] ) << 24 );
        position += 4;
        return ii;
    }

    private String readString( int len )
    {
        // len includes a terminator: len - 1 bytes are read with the default charset, but the
        // cursor moves len. For example len 6 gives 5 chars.
        String s = new String( buffer, position, len - 1 );
        position += len;
        return s;
    }

    private int findZero( int ii )
    {
        if( ii < 0 )
        {
            return -1;
        }
        // Returns -1 when no zero byte occurs before offset + length.
        for( int i = ii; i < offset + length; i++ )
        {
            if( buffer[i] == 0 )
            {
                return i;
            }
        }
        return -1;
    }
}
