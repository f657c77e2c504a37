package com.inet.report.encode;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * The records of an Enhanced Metafile (EMF) that an {@link EmfGraphics} draws. The logical units of the metafile are
 * twips (the reference device has 1440 dots per inch). Shapes are written as filled paths with a solid brush and
 * pictures as device independent bitmaps. {@link #toByteArray()} returns the complete metafile with header and end
 * record; more records can be added afterwards.
 */
public class EmfOutput {

    private static final int EMR_HEADER = 1;

    private static final int EMR_POLYBEZIERTO = 5;

    private static final int EMR_EOF = 14;

    private static final int EMR_SETPOLYFILLMODE = 19;

    private static final int EMR_MOVETOEX = 27;

    private static final int EMR_SELECTOBJECT = 37;

    private static final int EMR_CREATEBRUSHINDIRECT = 39;

    private static final int EMR_DELETEOBJECT = 40;

    private static final int EMR_LINETO = 54;

    private static final int EMR_BEGINPATH = 59;

    private static final int EMR_ENDPATH = 60;

    private static final int EMR_CLOSEFIGURE = 61;

    private static final int EMR_FILLPATH = 62;

    private static final int EMR_STRETCHDIBITS = 81;

    /** the stock object WHITE_BRUSH */
    private static final int WHITE_BRUSH = 0x80000000;

    /** the stock object NULL_PEN */
    private static final int NULL_PEN = 0x80000008;

    private final int width;

    private final int height;

    /**
     * This holds only the records after the header. toByteArray adds the header and the end
     * record, because they hold the totals.
     */
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();

    /**
     * Every record is counted here, for the record count in the header.
     */
    private int recordCount;

    /**
     * This is 0 until the first fill, so the first fill always writes a fill mode record.
     */
    private int fillMode;

    /** the bounds of all drawings in logical units, null if nothing was drawn */
    private Rectangle bounds;

    /**
     * Creates the output of a picture.
     *
     * @param width the width of the picture in twips
     * @param height the height of the picture in twips
     * @param opaque true to fill the picture white before the drawings, false for a transparent background
     */
    public EmfOutput( int width, int height, boolean opaque ) {
        // At least 1 twip, so the frame and the reference device are never empty.
        this.width = Math.max( 1, width );
        this.height = Math.max( 1, height );
        // no outlines for the paths
        writeRecord( EMR_SELECTOBJECT, NULL_PEN );
        // The white fill is the first record, so it lies under everything drawn later and the
        // bounds cover the whole picture.
        if( opaque ) {
            fill( new Rectangle( 0, 0, this.width, this.height ), Color.WHITE, false );
        }
    }

    /**
     * Returns the width of the picture.
     *
     * @return the width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the picture.
     *
     * @return the height in twips
     */
    public int getHeight() {
        return height;
    }

    /**
     * Fills a shape with a solid color. EMF brushes have no transparency, so a color with alpha 0 draws nothing and
     * other colors are drawn opaque.
     *
     * @param shape the shape in logical units (twips)
     * @param color the color
     * @param nonZero true for the non zero winding rule, false for even odd
     */
    void fill( Shape shape, Color color, boolean nonZero ) {
        if( color.getAlpha() == 0 ) {
            return;
        }
        Rectangle box = shape.getBounds();
        if( box.isEmpty() ) {
            return;
        }
        // 1 is ALTERNATE (even-odd) and 2 is WINDING. The mode is written only when it changes.
        int mode = nonZero ? 2 : 1;
        if( mode != fillMode ) {
            writeRecord( EMR_SETPOLYFILLMODE, mode );
            fillMode = mode;
        }
        // A COLORREF holds red in the low byte: orange (255, 128, 0) gives 0x008000FF.
        int colorRef = color.getRed() | ( color.getGreen() << 8 ) | ( color.getBlue() << 16 );
        // Every fill creates its brush in handle 1 and deletes it afterwards, so the header's
        // handle count of 2 always holds.
        writeRecord( EMR_CREATEBRUSHINDIRECT, 1, 0, colorRef, 0 );
        writeRecord( EMR_SELECTOBJECT, 1 );
        writeRecord( EMR_BEGINPATH );
        double[] c = new double[6];
        // This tracks the current point of the path, which the quadratic conversion needs as its
        // start.
        double lastX = 0;
        double lastY = 0;
        for( PathIterator it = shape.getPathIterator( null ); !it.isDone(); it.next() ) {
            switch( it.currentSegment( c ) ) {
                case PathIterator.SEG_MOVETO:
                    writeRecord( EMR_MOVETOEX, round( c[0] ), round( c[1] ) );
                    lastX = c[0];
                    lastY = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    writeRecord( EMR_LINETO, round( c[0] ), round( c[1] ) );
                    lastX = c[0];
                    lastY = c[1];
                    break;
                // The cubic control points lie 2/3 of the way from each end to the quadratic
                // control. From (0,0) with control (30,30) to (60,0) they are (20,20) and (40,20).
                case PathIterator.SEG_QUADTO:
                    // a quadratic curve as cubic curve
                    writeBezier( box, lastX + 2 * ( c[0] - lastX ) / 3, lastY + 2 * ( c[1] - lastY ) / 3, c[2] + 2 * ( c[0] - c[2] ) / 3, c[3] + 2 * ( c[1] - c[3] ) / 3, c[2], c[3] );
                    lastX = c[2];
                    lastY = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    writeBezier( box, c[0], c[1], c[2], c[3], c[4], c[5] );
                    lastX = c[4];
                    lastY = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    writeRecord( EMR_CLOSEFIGURE );
                    break;
                default:
            }
        }
        writeRecord( EMR_ENDPATH );
        // The bounds of the record are the bounding box of the shape.
        writeRecord( EMR_FILLPATH, box.x, box.y, box.x + box.width, box.y + box.height );
        // The brush must be deselected before it is deleted, and the stock white brush takes its
        // place.
        writeRecord( EMR_SELECTOBJECT, WHITE_BRUSH );
        writeRecord( EMR_DELETEOBJECT, 1 );
        addBounds( box );
    }

    /**
     * A single cubic segment that starts at the current point: its bounds, a count of 3, then the
     * three points.
     */
    private void writeBezier( Rectangle box, double x1, double y1, double x2, double y2, double x3, double y3 ) {
        writeRecord( EMR_POLYBEZIERTO, box.x, box.y, box.x + box.width, box.y + box.height, 3, round( x1 ), round( y1 ), round( x2 ), round( y2 ), round( x3 ), round( y3 ) );
    }

    /**
     * Draws a picture into a rectangle. Transparent pixels are blended with white.
     *
     * @param image the picture
     * @param dest the rectangle in logical units (twips)
     */
    void drawImage( BufferedImage image, Rectangle dest ) {
        int w = image.getWidth();
        int h = image.getHeight();
        if( w <= 0 || h <= 0 || dest.isEmpty() ) {
            return;
        }
        // At 32 bits per pixel each row is a multiple of 4 bytes and needs no padding. 100 x 50
        // pixels take 20000 bytes.
        int bitsSize = w * h * 4;
        // The fixed part of the record is the 20 ints written below. The info header is 40 bytes.
        int headerSize = 80;
        int infoSize = 40;
        int size = headerSize + infoSize + bitsSize;
        writeInt( EMR_STRETCHDIBITS );
        writeInt( size );
        writeInt( dest.x );
        writeInt( dest.y );
        writeInt( dest.x + dest.width );
        writeInt( dest.y + dest.height );
        writeInt( dest.x );
        writeInt( dest.y );
        writeInt( 0 );
        writeInt( 0 );
        writeInt( w );
        writeInt( h );
        writeInt( headerSize ); // offBmiSrc
        writeInt( infoSize );
        writeInt( headerSize + infoSize ); // offBitsSrc
        writeInt( bitsSize );
        writeInt( 0 ); // DIB_RGB_COLORS
        writeInt( 0x00CC0020 ); // SRCCOPY
        // The bitmap is stretched to dest, so its pixel size only sets the resolution.
        writeInt( dest.width );
        writeInt( dest.height );
        // BITMAPINFOHEADER
        writeInt( infoSize );
        writeInt( w );
        writeInt( h ); // bottom up
        // Planes 1 and 32 bits per pixel.
        writeShort( 1 );
        writeShort( 32 );
        writeInt( 0 ); // BI_RGB
        writeInt( bitsSize );
        writeInt( 0 );
        writeInt( 0 );
        writeInt( 0 );
        writeInt( 0 );
        // A positive height means the rows are stored bottom up, so the last row comes first.
        for( int y = h - 1; y >= 0; y-- ) {
            for( int x = 0; x < w; x++ ) {
                int argb = image.getRGB( x, y );
                // The bitmap has no alpha, so pixels are blended over white. Red 200 with alpha
                // 128 gives (200*128 + 255*127)/255 = 227.
                int a = argb >>> 24;
                int r = blend( ( argb >> 16 ) & 0xFF, a );
                int g = blend( ( argb >> 8 ) & 0xFF, a );
                int b = blend( argb & 0xFF, a );
                // DIB pixels are in the order blue, green, red, unused.
                records.write( b );
                records.write( g );
                records.write( r );
                records.write( 0 );
            }
        }
        // This record is written without writeRecord, so it must be counted here.
        recordCount++;
        addBounds( dest );
    }

    private static int blend( int value, int alpha ) {
        return ( value * alpha + 255 * ( 255 - alpha ) ) / 255;
    }

    private static int round( double value ) {
        return (int)Math.round( value );
    }

    private void addBounds( Rectangle box ) {
        if( bounds == null ) {
            bounds = new Rectangle( box );
        } else {
            bounds.add( box );
        }
    }

    /**
     * The size is 8 bytes for type and size plus 4 per parameter, so EMR_SELECTOBJECT takes 12
     * bytes.
     */
    private void writeRecord( int type, int... params ) {
        writeInt( type );
        writeInt( 8 + 4 * params.length );
        for( int p : params ) {
            writeInt( p );
        }
        recordCount++;
    }

    private void writeInt( int value ) {
        writeInt( records, value );
    }

    private void writeShort( int value ) {
        records.write( value );
        records.write( value >> 8 );
    }

    /**
     * Little endian. ByteArrayOutputStream.write keeps only the low 8 bits.
     */
    private static void writeInt( ByteArrayOutputStream out, int value ) {
        out.write( value );
        out.write( value >> 8 );
        out.write( value >> 16 );
        out.write( value >> 24 );
    }

    /**
     * Returns the complete metafile: the header, the records drawn so far and the end record.
     *
     * @return the EMF data
     */
    public byte[] toByteArray() {
        // The header is 88 bytes, and the end record is type, size and three ints.
        int headerSize = 88;
        int eofSize = 20;
        int total = headerSize + records.size() + eofSize;
        ByteArrayOutputStream out = new ByteArrayOutputStream( total );
        // Without any drawing the bounds are 0,0,-1,-1, an empty inclusive rectangle.
        Rectangle b = bounds != null ? bounds : new Rectangle( 0, 0, 0, 0 );
        writeInt( out, EMR_HEADER );
        writeInt( out, headerSize );
        // rclBounds, inclusive, in device units
        writeInt( out, b.x );
        writeInt( out, b.y );
        writeInt( out, b.x + b.width - 1 );
        writeInt( out, b.y + b.height - 1 );
        // rclFrame in 0.01 mm
        writeInt( out, 0 );
        writeInt( out, 0 );
        // 1440 twips are 2540 hundredths of a millimeter, so a width of 1440 twips gives a frame
        // of 0..2539.
        writeInt( out, (int)Math.round( width * 2540.0 / 1440 ) - 1 );
        writeInt( out, (int)Math.round( height * 2540.0 / 1440 ) - 1 );
        writeInt( out, 0x464D4520 ); // " EMF"
        writeInt( out, 0x10000 );
        writeInt( out, total );
        // Plus 2 for the header and the end record, which recordCount does not hold.
        writeInt( out, recordCount + 2 );
        out.write( 2 ); // handles: the stock handle 0 and the brush
        out.write( 0 );
        out.write( 0 ); // reserved
        out.write( 0 );
        writeInt( out, 0 ); // description
        writeInt( out, 0 );
        writeInt( out, 0 ); // palette entries
        // reference device: the picture at 1440 dpi
        writeInt( out, width );
        writeInt( out, height );
        // 25.4 mm per inch, so 1440 twips give 25 mm.
        writeInt( out, (int)Math.round( width * 25.4 / 1440 ) );
        writeInt( out, (int)Math.round( height * 25.4 / 1440 ) );
        out.write( records.toByteArray(), 0, records.size() );
        writeInt( out, EMR_EOF );
        writeInt( out, eofSize );
        writeInt( out, 0 ); // palette entries
        writeInt( out, 16 ); // offPalEntries
        // nSizeLast repeats the record size so readers can find the record from the end.
        writeInt( out, eofSize ); // nSizeLast
        return out.toByteArray();
    }
}
