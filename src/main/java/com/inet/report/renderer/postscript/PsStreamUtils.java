package com.inet.report.renderer.postscript;

import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Provides convenience methods for writing PostScript commands into streams.
 */
class PsStreamUtils {

    /**
     * All hexadecimal digits (0-F).
     */
    final static char[] HEX_DIGITS = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static boolean compressionEnabled = false;


    /**
     * Converts the lowest byte of the value into a pair of hexadecimal digits.
     *
     * @param buffer The output buffer to append into.
     * @param value  The value whose lowest byte is appended.
     */
    static void appendHexByte( StringBuilder buffer, int value ) {
        // Masking makes negative byte values work, e.g. -1 becomes FF and 0xAB becomes A then B.
        value = value & 0xFF;
        int ch = value / 16;
        buffer.append( HEX_DIGITS[ch] );
        ch = value & 0xF;
        buffer.append( HEX_DIGITS[ch] );
    }

    /**
     * Creates a hexadecimal string notation of the specified byte array, 32 bytes per line.
     *
     * @param data <b>Must</b> not be <d>null</d>.
     * @return
     *         The string representation of all the byte array's elements where one
     *         byte is represented by one pair of hexadecimal digits.
     */
    static String toHexString( byte[] data ) {
        final int size = data.length;
        StringBuilder buffer = new StringBuilder();
        buffer.append( " < " );
        for( int idx = 0; idx < size; idx += 32 ) {

            for( int idxString = 0; idxString < 32; idxString++ ) {
                int idxData = idx + idxString;
                if( idxData >= size ) {
                    break;
                }
                appendHexByte( buffer, data[idxData] );
            }

            // Partitioning: close the string and start a new one after each block of 65504 bytes.
            if( ( idx % 65504 ) == 65472 ) {
                buffer.append( "> \n <" );
            } // We want to put a NL between the textual string representation of the arrays (32 bytes).
            else if( idx + 32 < size ) {
                buffer.append( "\n" );
            }
        }

        // Pads the data to a multiple of 4 bytes, e.g. 5 bytes get 3 zero bytes. An empty array
        // gives just the brackets.
        if( ( size & 3 ) != 0 ) {
            int appendix = 4 - ( size & 3 );
            for( int appendixIdx = 0; appendixIdx < appendix; appendixIdx++ ) {
                buffer.append( "00" );
            }
        }

        buffer.append( " > " );

        return new String( buffer );
    }

    /**
     * Writes the scaling to a twentieth of a point and moves the origin by the page height.
     *
     * @param pageHeight the height of the page
     * @param ps the target stream
     */
    static void writeScaleAndTranslate( int pageHeight, MemoryStream ps ) {
        // Flips the y axis so y grows down the page in twentieths of a point. Example: pageHeight
        // 15840 writes "0 -15840 translate", putting y 0 at the top edge.
        ps.writeASCII( "0.05 -0.05 scale\n" );
        ps.writeASCII( "0 " + ( 0 - pageHeight ) + " translate\n" );
    }

    static void writeLineWidth( double width, MemoryStream ps ) {
        // Double.toString form, e.g. 1.5 writes "1.5  w".
        ps.writeASCII( width + "  w\n" );
    }

    static void writePageTrailer( MemoryStream ps ) {
        ps.writeASCII( "SP\n" );
        ps.writeASCII( "%%PageTrailer\n" );
    }

    static void writeCharts( MemoryStream target, MemoryStream source ) {
        target.writeASCII( "%charts\n" );
        source.writeTo( target );
        target.writeASCII( "%end charts\n" );
    }

    /**
     * Each save must be balanced by restoreGraphicsState in the same stream.
     */
    static void saveGraphicsState( MemoryStream ps ) {
        ps.writeASCII( "q\n" );
    }

    static void restoreGraphicsState( MemoryStream ps ) {
        ps.writeASCII( "Q\n" );
    }

    /**
     * Writes the path followed by the clip operator.
     *
     * @param ps the target stream
     * @param p the path
     * @param rule 1 for the nonzero rule, any other value for the even-odd rule
     */
    static void writeClipPath( MemoryStream ps, PsPath p, int rule ) {
        PsShapes.writePath( ps, p );

        // "W\n"
        // "W*\n"
        ps.writeByte( 'W' );
        if( rule != 1 ) {
            ps.writeByte( '*' );
        }
        ps.writeByte( '\n' );
    }

    static void writeClipRect( int x, int y, int width, int height, MemoryStream ps ) {
        // The save stays open: the caller must write restoreGraphicsState after drawing the
        // clipped content.
        saveGraphicsState( ps );
        PsPath p = PsShapes.createRect( x, y, width, height );
        writeClipPath( ps, p, 1 );
    }

    /**
     * The matrix needs at least six entries; a shorter array throws. The identity is 1 0 0 1 0 0.
     */
    static void writeTransform( MemoryStream ps, double[] matrix ) {
        writeMatrix( ps, matrix );
        ps.writeASCII( " concat" );
        ps.write( '\n' );
    }

    static void writeMatrix( MemoryStream ps, double[] matrix ) {
        // "[1 0 0 1 0 0]"
        ps.write( '[' );

        ps.writeASCII( Double.toString( matrix[0] ) );
        ps.write( ' ' );
        ps.writeASCII( Double.toString( matrix[1] ) );
        ps.write( ' ' );
        ps.writeASCII( Double.toString( matrix[2] ) );
        ps.write( ' ' );
        ps.writeASCII( Double.toString( matrix[3] ) );
        ps.write( ' ' );
        ps.writeASCII( Double.toString( matrix[4] ) );
        ps.write( ' ' );
        ps.writeASCII( Double.toString( matrix[5] ) );

        ps.write( ']' );
    }

    /**
     * writes (x,y) suffix
     *
     * @param x
     * @param y
     * @param suffix
     */
    static void writeIntPair( MemoryStream stream, int x, int y, @Nonnull String suffix ) {
        // Example: 10, 20 and " m\n" write "10 20 m\n"; the suffix supplies its own spacing.
        stream.writeIntAsString( x );
        stream.write( ' ' );
        stream.writeIntAsString( y );
        stream.writeASCII( suffix );
    }

    /**
     * writes (x,y) suffix
     *
     * @param x
     * @param y
     * @param suffix
     */
    static void writeDoublePair( MemoryStream stream, double x, double y, @Nonnull String suffix ) {
        stream.writeASCII( Double.toString( x ) );
        stream.write( ' ' );
        stream.writeASCII( Double.toString( y ) );
        stream.writeASCII( suffix );
    }

    /**
     * writes (x,y,z) suffix
     *
     * @param x
     * @param y
     * @param z
     * @param suffix
     */
    static void writeDoubleTriple( MemoryStream stream, double x, double y, double z, @Nonnull String suffix ) {
        stream.writeASCII( Double.toString( x ) );
        stream.write( ' ' );
        stream.writeASCII( Double.toString( y ) );
        stream.write( ' ' );
        stream.writeASCII( Double.toString( z ) );
        stream.writeASCII( suffix );
    }
}
