package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.writers.Compression;
import com.inet.report.renderer.pdf.writers.ImageData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * A PDF image with an indexed color space and Flate compressed data.
 */
public class IndexedImage extends FlateImage
{
    private static String baseColorSpace = "DeviceRGB";

    private int hival;

    private byte[] lookupTable;

    /**
     * Constructor.
     *
     * @param context the context instance containing common data structures.
     * @param raw the data for the image
     * @param width the width of the image
     * @param height the height of the image
     * @param colorSpace the base color space. Currently DeviceRGB only
     * @param hival the maximum valid index for a color lookup table entry
     * @param lookupTable the color map: sequence of rgb-triplets, there the first color is defined by first 3 elements
     */
    IndexedImage( PdfContext context, byte[] raw, int width, int height, String colorSpace, int hival,
                  byte[] lookupTable ) {
        super( context, raw, width, height, 3 );
        this.hival = hival;

        // Larger tables are cut to this length; shorter ones are rejected.
        int expectedLength = 3 * ( hival + 1 );
        if( lookupTable.length < expectedLength ) {
            // insufficient data in the lookup table, the colors can't be resolved by index
            throw new IllegalArgumentException( "number of values in lookup table " + lookupTable.length
                                                + " must be equal to 3*( hival+1 )= " + expectedLength );
        } else if( lookupTable.length > expectedLength ) {

            LogManager.getApplicationLogger().warn( "number of values in lookup table " + lookupTable.length
                                                    + " will be trunkate to 3*( hival+1 )=" + expectedLength );
            this.lookupTable = Arrays.copyOf( lookupTable, expectedLength );
        } else {
            this.lookupTable = lookupTable;
        }
    }

    /**
     * Removes the filter byte at the start of each row from the inflated image data if the filter method is 0, and
     * sets the compressed result as the new data of the image.
     *
     * @param imagedata the image data to change
     * @throws IOException if the data can't be inflated
     */
    static void unpackBits( ImageData imagedata ) throws IOException {
        byte[] compressedData = inflateData( imagedata );
        int w = imagedata.getWidth();
        int h = imagedata.getHeight();
        int bpc = imagedata.getBitDepth();
        // Only 8 bits is accepted by the caller, so size is one byte per pixel, w*h.
        int size = w * h * bpc / 8;
        byte[] dst = new byte[size];
        int pbpp = 8 / bpc;
        // Turn bytes into pixels
        if( imagedata.getFilterMethod() == 0 ) {

            for( int index = 0, src = 0; index < size; index++ ) {
                // At the start of each row, src is advanced once more to skip the PNG filter byte.
                // Bytes are copied as they are, so this is correct only for rows filtered with
                // None.
                if( index * pbpp % w == 0 ) {
                    src++;
                }
                dst[index] = compressedData[src++];
            }
        }
        // Deflated again without row filter bytes, to match predictor 0 in FlateImage.
        imagedata.setData( Compression.deflate( dst ) );
    }

    /**
     * Inflates the data of the image.
     *
     * @param imagedata the image data
     * @return the inflated data
     * @throws IOException if the data can't be inflated
     */
    private static byte[] inflateData( ImageData imagedata ) throws IOException {
        return IOFunctions.readBytes( new InflaterInputStream( new ByteArrayInputStream( imagedata.getData() ) ) );
    }

    @Override
    protected String colorSpaceName() {
        StringBuilder result = new StringBuilder();
        result.append( "[/Indexed /" ).append( baseColorSpace ).append( ' ' ).append( hival ).append( ' ' );
        appendLookup( result, lookupTable );
        return result.toString();
    }

    /**
     * Transforms all bytes of the array into hexadecimal sequences specified as a string enclosed in brackets
     *
     * @param result the destination where results are appended
     * @param bytes the bytes to append
     */
    private void appendLookup( StringBuilder result, byte[] bytes ) {
        result.append( "<" );
        int positionInTriplet = 0;
        for( byte b: bytes ) {
            // A space after every RGB triplet only helps readability; PDF ignores whitespace
            // inside hex strings.
            if( positionInTriplet == 3 ) {
                result.append( ' ' );
                positionInTriplet = 0;
            }
            result.append( String.format( "%02X", b ) );
            positionInTriplet++;
        }
        result.append( ">]" );
    }
}
