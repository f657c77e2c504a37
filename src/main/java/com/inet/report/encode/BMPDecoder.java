/*
 * Parses a BMP held in the buffer window and builds a BufferedImage at the bitmap's own size for
 * 1, 4, 8, 16, 24 or 32 bits per pixel, keeping the file's pixels-per-meter so the resolution
 * scales can be reported against 3780. The position field is one shared cursor: the little-endian
 * read helpers and createPalette advance it through the header, palette and pixel rows.
 * RowIterator turns bottom-up or top-down row order into raster offsets. RLE data and unknown
 * depths give null with a log entry, while a bad header size or pixel count throws a
 * RuntimeException.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.annotation.Nullable;

/**
 * BMP image decoder
 */
public class BMPDecoder extends AbstractDecoder {

    /**
     * Absolute index into buffer, reset to offset at the start of every decode and moved forward
     * by each read helper.
     */
    int position; // das nächste Byte, das gelesen werden soll

    /**
     * Reference resolution, overwritten by every decode; a file value equal to it gives a scale of
     * 1.0.
     */
    float pixelsPerMeterX = 3780;

    float pixelsPerMeterY = 3780;

    /**
     * Constructor for externalizable interface
     */
    public BMPDecoder() {
        // constructor for externalizable
    }

    /**
     * @param puffer the raw data buffer that starts with BM
     * @param offset offset inside the raw data buffer
     * @param length length inside the buffer after the offset
     */
    public BMPDecoder( byte[] puffer, int offset, int length ) {
        super( puffer, offset, length );
        // Decoding here fills the resolution fields; the returned image is not stored in the
        // base-class cache, and a malformed header makes the constructor throw.
        decodeImage( 0, 0 );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#setBuffer(byte[], int, int)
     */
    @Override
    public void setBuffer( byte[] buffer, int offset, int length ) {
        super.setBuffer( buffer, offset, length );
        // Re-parses at once so the resolution scales match the new data.
        decodeImage( 0, 0 );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#getResolutionScaleX()
     */
    @Override
    public double getResolutionScaleX() {
        // A file stating 7560 pixels per meter gives 3780 / 7560 = 0.5.
        return 3780.0F / pixelsPerMeterX;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#getResolutionScaleY()
     */
    @Override
    public double getResolutionScaleY() {
        return 3780.0F / pixelsPerMeterY;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getFormat()
     */
    @Override
    @Nullable
    public String getFormat() {
        return "bmp";
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.AbstractDecoder#decodeImage(int, int)
     */
    @Override
    protected BufferedImage decodeImage( int width, int height ) {
        // The width and height arguments are ignored; the image always has the size stated in the
        // header.
        BufferedImage image = null;
        position = offset;

        position += 10; // 0x4d42, filesize, reserved1, reserved2

        // The pixel-data start is relative to the file, so it becomes an array index by adding
        // offset; -1 is left as is and means the pixels follow the palette wherever the cursor
        // stands.
        int bfStartByte = readInt();
        if( bfStartByte != -1 ) {
            bfStartByte += offset;
        }

        int biSize = readInt();
        // Larger headers are accepted; their extra bytes are skipped before the palette is read.
        if( biSize < 40 ) { // 40 = Grösse des DIB-Headers ohne Paletteneinträge!
            throw new RuntimeException( "bmi size < 40 : " + biSize );
        }

        int bmWidth = readInt();
        int bmHeight = readInt();
        RowIterator rows;
        // A negative height marks top-down rows, so the iterator walks rows first to last instead
        // of last to first.
        if( bmHeight < 0 ) {
            bmHeight = -bmHeight;
            rows = new RowIterator( bmWidth, bmHeight, true );
        } else {
            rows = new RowIterator( bmWidth, bmHeight, false );
        }

        position += 2; // biPlanes
        int bfBitsPerPixel = readShort();
        if( bmWidth <= 0 || bmHeight <= 0 ) {
            throw new RuntimeException( "invalid image size: " + bmWidth + "x" + bmHeight );
        }
        // A rough size check in long arithmetic: 100x50 at 24 bits needs (2400+7)/8*50 = 15000
        // bytes, compared with the whole array length.
        if( ((long)bmWidth * bfBitsPerPixel + 7) / 8 * bmHeight > buffer.length ) {
            throw new RuntimeException( "invalid image data length" );
        }
        // Width rounded up to a multiple of 4, the row stride when each pixel is one byte: width
        // 10 gives 12, so 2 padding bytes.
        int bfWidthBytes = (bmWidth / 4) * 4;
        if( (bmWidth % 4) > 0 ) {
            bfWidthBytes += 4;
        }
        int bmCompression = readInt(); // 0: BI_RGB, 1: BI_RLE8, 2: BI_RLE4
        position += 4; // biSizeImage
        pixelsPerMeterX = readInt();
        pixelsPerMeterY = readInt();
        // Zero or negative resolutions fall back to the reference value, which also avoids
        // dividing by zero in the scale getters.
        if( pixelsPerMeterX < 0.1 ) {
            pixelsPerMeterX = 3780;
        }
        if( pixelsPerMeterY < 0.1 ) {
            pixelsPerMeterY = 3780;
        }
        int colorCount = readInt();
        position += 4; // biClrImportant
        position += (biSize - 40); // überspringt den Teil des DIB-Headers über 40 Bytes

        // RLE compression is not decoded; the caller gets null.
        if( bmCompression == 1 || bmCompression == 2 ) {
            BaseUtils.warning( "can not read bmp compression: " + bmCompression );
            return null;
        }

        switch( bfBitsPerPixel ) {
            case 1:
                // The palette is read right after the header, before the cursor jumps to the pixel
                // data.
                IndexColorModel model = createPalette( bfBitsPerPixel, colorCount );
                image = new BufferedImage( bmWidth, bmHeight, BufferedImage.TYPE_BYTE_INDEXED, model );

                byte[] imageBuff = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

                int imageWidth = bmWidth;
                // Row bits rounded up to whole 32-bit words: width 10 gives (41 >> 3) & ~3 = 4
                // bytes per row.
                int lineBytes1 = ((imageWidth + 31) >> 3) & ~0x3;
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }
                int pos1 = position;

                while( rows.hasNext() ) {
                    int y = rows.nextRowOffset();
                    // Each byte holds eight pixels, most significant bit first; the bit test stops
                    // at the last pixel of a partial byte.
                    for( int x = 0; x < imageWidth; x += 8 ) {
                        byte b = buffer[position];
                        for( int bit = 0; bit < 8; bit++ ) {
                            if( bit < (imageWidth - x) ) {
                                imageBuff[y + x + bit] = (byte)((b >> (7 - bit)) & 0x01);
                            }
                        }
                        position++;
                    }
                    // pos1 keeps the start of the current row, so the row's padding is skipped
                    // however many bytes the loop read.
                    pos1 = pos1 + lineBytes1;
                    position = pos1;
                }
                break;
            case 4:
                model = createPalette( bfBitsPerPixel, colorCount );
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }

                // Rows hold two pixels per byte, padded to a multiple of 4 bytes: width 5 reads 3
                // bytes then skips 8/2 - 3 = 1.
                int imageBytes = ((bmWidth + 7) / 8) * 8;
                int padding = imageBytes / 2 - (bmWidth + 1) / 2;

                image = new BufferedImage( bmWidth, bmHeight, BufferedImage.TYPE_BYTE_BINARY, model );

                imageBuff = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                // The 4-bit packed raster takes the file's nibble pairs unchanged, so whole bytes
                // are copied per row.
                imageWidth = (bmWidth + 1) / 2;

                for( int y = bmHeight - 1; y >= 0; y-- ) {
                    for( int w = 0; w < imageWidth; w++ ) {
                        imageBuff[y * imageWidth + w] = buffer[position++];
                    }
                    position += padding;
                }
                break;
            case 8:
                model = createPalette( bfBitsPerPixel, colorCount );
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }
                padding = bfWidthBytes - bmWidth;
                if( ((long)bmWidth * bmHeight) > buffer.length ) {
                    throw new RuntimeException( "invalid image data length" );
                }
                image = new BufferedImage( bmWidth, bmHeight, BufferedImage.TYPE_BYTE_INDEXED, model );

                imageBuff = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();

                while( rows.hasNext() ) {
                    int y = rows.nextRowOffset();
                    for( int w = 0; w < bmWidth; w++ ) {
                        imageBuff[y + w] = buffer[position++];
                    }
                    position += padding;
                }
                break;
            case 16:
                // Two bytes per pixel; an odd width leaves 2 bytes to reach a 4-byte boundary, so
                // width 3 uses 6 + 2 = 8 bytes.
                padding = (bmWidth % 2) * 2;

                if( (2L * bmWidth * bmHeight) > buffer.length ) {
                    throw new RuntimeException( "invalid image data length" );
                }

                int redMask, greenMask, blueMask, spareMask;
                // bfCompression: 0 = RGB, 3 = BitFields
                switch( bmCompression ) {
                    case 0:
                        // Fixed masks for uncompressed 16-bit data.
                        redMask = 31744;
                        greenMask = 992;
                        blueMask = 31;
                        spareMask = 0;
                        break;
                    case 3: // 3 = BitFields
                        // The masks follow the 40-byte info header at file position 14 + 40; with
                        // a header of exactly 40 bytes the cursor already stands there.
                        if( biSize > 40 ) {
                            // bitfields
                            position = 54 + offset;
                        }
                        redMask = readInt();
                        greenMask = readInt();
                        blueMask = readInt();
                        // A fourth mask is read only when the header is long enough to hold it.
                        if( biSize >= 56 ) {
                            spareMask = readInt();
                        } else {
                            spareMask = 0;
                        }
                        if( biSize > 40 ) {
                            // Moves the cursor past the whole header, so pixel reads start at its
                            // end when no data offset is given.
                            position = biSize + 14 + offset;
                        }
                        break;
                    default:
                        BaseUtils.warning( "can not read bmp compression: " + bmCompression );
                        return null;
                }
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }
                DirectColorModel colorModel = new DirectColorModel( 16, redMask, greenMask, blueMask, spareMask );
                WritableRaster raster = colorModel.createCompatibleWritableRaster( bmWidth, bmHeight );
                image = new BufferedImage( colorModel, raster, false, null );

                short[] imageArray = ((DataBufferUShort)raster.getDataBuffer()).getData();
                while( rows.hasNext() ) {
                    int y = rows.nextRowOffset();
                    int w = 0;
                    while( w < bmWidth ) {
                        // readShort sign-extends the high byte, but the cast keeps just the 16
                        // stored bits.
                        imageArray[y + w] = (short)readShort();
                        w++;
                    }
                    position += padding;
                }
                break;
            case 24:
                // Three bytes per pixel; width % 4 bytes fill each row to a multiple of 4, e.g.
                // width 5 reads 15 bytes and skips 1.
                padding = bmWidth % 4;
                if( (3L * bmWidth * bmHeight) > buffer.length ) {
                    throw new RuntimeException( "invalid image data length" );
                }
                image = new BufferedImage( bmWidth, bmHeight, BufferedImage.TYPE_INT_RGB );

                int[] bufferInt = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }

                while( rows.hasNext() ) {
                    int y = rows.nextRowOffset();
                    for( int w = 0; w < bmWidth; w++ ) {
                        // Pixels are stored blue, green, red; readRgbColor places them in that
                        // order from low to high and forces full alpha.
                        bufferInt[y + w] = readRgbColor();
                    }
                    position += padding;
                }
                break;
            case 32:
                if( (4L * bmWidth * bmHeight) > buffer.length ) {
                    throw new RuntimeException( "invalid image data length" );
                }

                image = new BufferedImage( bmWidth, bmHeight, BufferedImage.TYPE_INT_RGB );

                bufferInt = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                if( bfStartByte != -1 ) {
                    position = bfStartByte;
                }

                while( rows.hasNext() ) {
                    int y = rows.nextRowOffset();
                    for( int w = 0; w < bmWidth; w++ ) {
                        bufferInt[y + w] = readRgbColor();
                        // Skips the fourth byte of each pixel; 4-byte pixels never need row
                        // padding.
                        position++;
                    }
                }
                break;
            default:
                // Unsupported depths are logged and give null.
                BaseUtils.info( "Invalid BMP Bpp=" + bfBitsPerPixel );
                return null;
        }
        return image;
    }

    private int readInt() {
        // Little-endian; the top byte is not masked, so its sign carries into the result.
        int i = (buffer[position] & 0xff) + ((buffer[position + 1] & 0xff) << 8)
            + ((buffer[position + 2] & 0xff) << 16) + (buffer[position + 3] << 24);
        position += 4;
        return i;
    }

    private int readShort() {
        // Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234.
        int i = (buffer[position] & 0xff) + (buffer[position + 1] << 8);
        position += 2;
        return i;
    }

    private int readRgbColor() {
        int i = 0xff000000 | (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8)
            | ((buffer[position + 2] & 0xff) << 16);
        position += 3;
        return i;
    }

    private IndexColorModel createPalette( int bitCount, int colorCount ) {
        // Zero colors stands for the full table, e.g. 256 entries at 8 bits.
        if( colorCount == 0 ) { // 0 gleichbedeutend mit 2^bfBitsPerPixel
            colorCount = 1 << bitCount;
        }
        // File entries are 4 bytes each, blue, green, red and an unused byte; they are rearranged
        // into red, green, blue, alpha with alpha fixed at 255.
        byte[] colorArray = new byte[4 * colorCount];
        for( int i = 0; i < colorCount; i++ ) {
            colorArray[4 * i + 2] = buffer[position++]; // rot
            colorArray[4 * i + 1] = buffer[position++]; // grün
            colorArray[4 * i] = buffer[position++]; // blau
            colorArray[4 * i + 3] = (byte)255; // transparenz
            position++;
        }

        // The alpha flag tells the model that each entry in the array is 4 bytes long.
        return new IndexColorModel( bitCount, colorCount, colorArray, 0, true );
    }

    /**
     * Return the row offsets inside the image data in the iteration order.
     */
    private static class RowIterator {

        /**
         * Pixels per row, which is also the step between row offsets in the raster arrays.
         */
        private int stride;

        private int rowCount;

        private boolean topDown;

        private int currentRow;

        /**
         * @param stride number of pixels of a row
         * @param rowCount number of rows
         * @param topDown iteration order
         */
        RowIterator( int stride, int rowCount, boolean topDown ) {
            this.stride = stride;
            this.rowCount = rowCount;
            this.topDown = topDown;
            // Bottom-up order starts at the last raster row because the file's first row is the
            // image's bottom row.
            currentRow = topDown ? 0 : rowCount - 1;
        }

        /**
         * @return next row exists
         */
        boolean hasNext() {
            return topDown ? currentRow < rowCount : currentRow >= 0;
        }

        /**
         * @return the offset inside the image data to the next row
         */
        int nextRowOffset() {
            // Stride 10 with 3 rows yields 20, 10, 0 bottom-up and 0, 10, 20 top-down.
            return (topDown ? currentRow++ : currentRow--) * stride;
        }
    }

}
