package com.inet.report.encode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

/**
 * Decoder for Windows Metafiles (WMF). The records of the metafile are drawn with Java2D: pens, brushes and fonts,
 * lines, polygons, rectangles, ellipses, texts and device independent bitmaps. The size of the picture comes from the
 * placeable header (Aldus header) or the window extent of the metafile.
 */
public class WMFDecoder extends AbstractDecoder {

    /** the key of the placeable header */
    private static final int PLACEABLE_KEY = 0x9AC6CDD7;

    /** natural width and height in pixels (96 dpi) */
    private int pixelWidth = -1;

    /**
     * This is valid only while pixelWidth is not negative.
     */
    private int pixelHeight;

    /**
     * Constructor for externalizable.
     */
    public WMFDecoder() {
        // constructor for externalizable
    }

    /**
     * Creates a decoder for the given metafile.
     *
     * @param buffer the data
     * @param offset the start of the metafile in the data
     * @param length the length of the metafile
     */
    public WMFDecoder( byte[] buffer, int offset, int length ) {
        super( buffer, offset, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBuffer( byte[] buffer, int offset, int length ) {
        super.setBuffer( buffer, offset, length );
        // -1 marks the size as unread, so the next getWidth or getHeight reads the header of the
        // new data.
        pixelWidth = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getFormat() {
        return "wmf";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        readSize();
        // The natural size is in pixels at 96 dpi and each pixel is 15 twips, so 100 pixels give
        // 1500 twips.
        return pixelWidth * 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        readSize();
        return pixelHeight * 15;
    }

    /**
     * Reads the natural size of the picture, once.
     */
    private void readSize() {
        if( pixelWidth < 0 ) {
            Player player = new Player();
            player.readHeader();
            // At least 1 pixel, so a broken header still gives a drawable size.
            pixelWidth = Math.max( 1, player.naturalWidth );
            pixelHeight = Math.max( 1, player.naturalHeight );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedImage decodeImage( int width, int height ) throws Exception {
        readSize();
        // A missing size draws the picture at its natural size.
        if( width <= 0 || height <= 0 ) {
            width = pixelWidth;
            height = pixelHeight;
        }
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            // Each decoding uses a new player, so objects, colors and the current position start
            // fresh.
            Player player = new Player();
            player.readHeader();
            player.play( g, width, height );
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Reads and draws the records of the metafile.
     */
    private class Player {

        /**
         * These fields take the offset and length of the decoder at the moment the player is
         * created.
         */
        private int pos = offset;

        private final int end = offset + length;

        private int naturalWidth;

        private int naturalHeight;

        private int orgX;

        private int orgY;

        /**
         * This starts at 1, so applyWindow never divides by zero before a window is set.
         */
        private int extX = 1;

        private int extY = 1;

        private int numObjects;

        /**
         * This is the object table of the metafile. An index is the slot the creating record
         * filled, which SELECTOBJECT and DELETEOBJECT refer to.
         */
        private Object[] objects;

        private Color penColor = Color.BLACK;

        private float penWidth = 1;

        private boolean penNull;

        private Color brushColor = Color.WHITE;

        private boolean brushNull;

        private Font font = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

        private Color textColor = Color.BLACK;

        private Color bkColor = Color.WHITE;

        private boolean bkOpaque = true;

        private int textAlign;

        private int windingRule = Path2D.WIND_EVEN_ODD;

        private double curX;

        private double curY;

        private int readShort() {
            // Little endian, signed 16 bits: the high byte keeps its sign. Reading past the data
            // throws, which play treats as the end.
            int v = (short)( ( buffer[pos] & 0xFF ) | ( buffer[pos + 1] << 8 ) );
            pos += 2;
            return v;
        }

        private int readUShort() {
            return readShort() & 0xFFFF;
        }

        private int readInt() {
            // The last byte is not masked, so its sign lands in the top bits.
            int v = ( buffer[pos] & 0xFF ) | ( ( buffer[pos + 1] & 0xFF ) << 8 ) | ( ( buffer[pos + 2] & 0xFF ) << 16 ) | ( buffer[pos + 3] << 24 );
            pos += 4;
            return v;
        }

        private Color readColor() {
            // A COLORREF is red, green, blue and one unused byte.
            int r = buffer[pos] & 0xFF;
            int g = buffer[pos + 1] & 0xFF;
            int b = buffer[pos + 2] & 0xFF;
            pos += 4;
            return new Color( r, g, b );
        }

        /**
         * Reads the placeable header and the metafile header and the size of the picture.
         */
        void readHeader() {
            pos = offset;
            // Without a placeable header, the window extent is taken at 1440 units per inch.
            int inch = 1440;
            boolean placeable = false;
            // The placeable header is 22 bytes: key, handle, the four box values, units per inch,
            // reserved and checksum.
            if( length >= 22 && readInt() == PLACEABLE_KEY ) {
                placeable = true;
                pos += 2; // handle
                int left = readShort();
                int top = readShort();
                int right = readShort();
                int bottom = readShort();
                // Units per inch of the box. A value of 0 would divide by zero below.
                inch = readUShort();
                if( inch == 0 ) {
                    inch = 1440;
                }
                pos += 6; // reserved, checksum
                // The corners may come in any order.
                orgX = Math.min( left, right );
                orgY = Math.min( top, bottom );
                extX = Math.max( 1, Math.abs( right - left ) );
                extY = Math.max( 1, Math.abs( bottom - top ) );
            } else {
                pos = offset;
            }
            // standard header
            pos += 2; // type
            // The header size is given in 16 bit words.
            int headerSize = readUShort();
            pos += 2 + 4; // version, size
            numObjects = readUShort();
            // This skips to the first record: 9 words after a placeable header gives offset + 22 +
            // 18.
            pos = offset + ( placeable ? 22 : 0 ) + headerSize * 2;
            // At least one slot, so addObject can always double the table.
            objects = new Object[Math.max( 1, numObjects )];
            if( !placeable ) {
                // the size is in the window extent of the records
                int save = pos;
                // pos is restored afterwards, so play starts at the first record.
                scanWindow();
                pos = save;
            }
            // Natural size at 96 dpi: an extent of 2880 units at 1440 per inch gives 192 pixels.
            naturalWidth = (int)Math.round( extX * 96.0 / inch );
            naturalHeight = (int)Math.round( extY * 96.0 / inch );
        }

        /**
         * Reads the window origin and extent from the records, for metafiles without placeable header.
         */
        private void scanWindow() {
            // Each record starts with its size in words (4 bytes) and its function (2 bytes).
            while( pos + 6 <= end ) {
                int start = pos;
                long size = readInt() & 0xFFFFFFFFL;
                int function = readUShort();
                // Function 0 is the end record. A size under 3 words would not move past the
                // record header and would loop forever.
                if( function == 0 || size < 3 ) {
                    return;
                }
                // These are SETWINDOWORG and SETWINDOWEXT, whose values are stored y first.
                if( function == 0x020B ) {
                    orgY = readShort();
                    orgX = readShort();
                } else if( function == 0x020C ) {
                    // The extent is taken as absolute here, because the natural size cannot be
                    // negative.
                    extY = Math.max( 1, Math.abs( readShort() ) );
                    extX = Math.max( 1, Math.abs( readShort() ) );
                }
                // This is computed in long, so a huge size cannot wrap to a position before the
                // end.
                long next = start + size * 2;
                if( next > end ) {
                    return;
                }
                pos = (int)next;
            }
        }

        /**
         * Draws all records.
         */
        void play( Graphics2D g, int width, int height ) {
            // Every window change rebuilds the transform from this one.
            java.awt.geom.AffineTransform base = g.getTransform();
            applyWindow( g, base, width, height );
            while( pos + 6 <= end ) {
                int start = pos;
                long size = readInt() & 0xFFFFFFFFL;
                int function = readUShort();
                if( function == 0 || size < 3 ) {
                    return;
                }
                try {
                    record( g, function, base, width, height );
                } catch( ArrayIndexOutOfBoundsException e ) {
                    // Reading past the data in a record ends the drawing; what was drawn before is
                    // kept.
                    return; // a broken record ends the picture
                }
                long next = start + size * 2;
                if( next > end ) {
                    return;
                }
                pos = (int)next;
            }
        }

        private void applyWindow( Graphics2D g, java.awt.geom.AffineTransform base, int width, int height ) {
            g.setTransform( base );
            // The window is mapped onto the image: an extent of 2000 x 1000 drawn into 200 x 100
            // pixels scales by 0.1, after the origin moves to 0,0.
            g.scale( (double)width / extX, (double)height / extY );
            g.translate( -orgX, -orgY );
        }

        private void record( Graphics2D g, int function, java.awt.geom.AffineTransform base, int width, int height ) {
            switch( function ) {
                case 0x020B: // SETWINDOWORG
                    orgY = readShort();
                    orgX = readShort();
                    applyWindow( g, base, width, height );
                    break;
                case 0x020C: // SETWINDOWEXT
                    // Zero would divide by zero in applyWindow. Negative values stay and flip the
                    // picture.
                    extY = nonZero( readShort() );
                    extX = nonZero( readShort() );
                    applyWindow( g, base, width, height );
                    break;
                case 0x0201: // SETBKCOLOR
                    bkColor = readColor();
                    break;
                case 0x0209: // SETTEXTCOLOR
                    textColor = readColor();
                    break;
                case 0x0102: // SETBKMODE
                    // 2 is OPAQUE; every other mode draws text without a background.
                    bkOpaque = readShort() == 2;
                    break;
                case 0x0106: // SETPOLYFILLMODE
                    // 2 is WINDING; every other mode is even-odd.
                    windingRule = readShort() == 2 ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD;
                    break;
                case 0x012E: // SETTEXTALIGN
                    textAlign = readUShort();
                    break;
                case 0x02FA: { // CREATEPENINDIRECT
                    int style = readUShort();
                    int w = readShort();
                    // The second value of the pen width is skipped.
                    pos += 2;
                    Color c = readColor();
                    // Only the low 4 bits of the style are kept, the line style that select
                    // checks.
                    addObject( new Object[] { "pen", Integer.valueOf( style & 0x0F ), Integer.valueOf( w ), c } );
                    break;
                }
                case 0x02FC: { // CREATEBRUSHINDIRECT
                    int style = readUShort();
                    Color c = readColor();
                    addObject( new Object[] { "brush", Integer.valueOf( style ), c } );
                    break;
                }
                case 0x02FB: { // CREATEFONTINDIRECT
                    int h = readShort();
                    pos += 6; // width, escapement, orientation
                    int weight = readShort();
                    // This reads the italic byte without moving on; the skip below covers it.
                    boolean italic = buffer[pos] != 0;
                    pos += 8; // italic, underline, strikeout, charset, out precision, clip precision, quality, pitch
                    int nameStart = pos;
                    // The face name ends at a zero byte, at the end of the data or after 32 bytes.
                    while( pos < end && buffer[pos] != 0 && pos - nameStart < 32 ) {
                        pos++;
                    }
                    String name = new String( buffer, nameStart, pos - nameStart, Charset.forName( "windows-1252" ) );
                    // A weight of 600 or more counts as bold.
                    int style = ( weight >= 600 ? Font.BOLD : 0 ) | ( italic ? Font.ITALIC : 0 );
                    // The height is in logical units with its sign ignored, and the window
                    // transform scales it with the drawing.
                    addObject( new Font( name.isEmpty() ? Font.SANS_SERIF : name, style, Math.max( 1, Math.abs( h ) ) ) );
                    break;
                }
                case 0x00F7: // CREATEPALETTE
                case 0x0142: // DIBCREATEPATTERNBRUSH
                case 0x06FF: // CREATEREGION
                    // Objects that are not drawn still take a slot, so the indices of later
                    // objects stay right.
                    addObject( new Object[] { "other" } );
                    break;
                case 0x012D: // SELECTOBJECT
                    select( readUShort() );
                    break;
                case 0x01F0: { // DELETEOBJECT
                    int index = readUShort();
                    // Indices outside the table are ignored.
                    if( index < objects.length ) {
                        objects[index] = null;
                    }
                    break;
                }
                case 0x0214: // MOVETO
                    curY = readShort();
                    curX = readShort();
                    break;
                case 0x0213: { // LINETO
                    int y = readShort();
                    int x = readShort();
                    // The line runs from the current point, which then moves to its end.
                    stroke( g, new java.awt.geom.Line2D.Double( curX, curY, x, y ) );
                    curX = x;
                    curY = y;
                    break;
                }
                case 0x0325: // POLYLINE
                    stroke( g, readPolygon( false ) );
                    break;
                case 0x0324: // POLYGON
                    draw( g, readPolygon( true ) );
                    break;
                case 0x0538: { // POLYPOLYGON
                    int count = readUShort();
                    int[] counts = new int[count];
                    for( int i = 0; i < count; i++ ) {
                        counts[i] = readUShort();
                    }
                    // All polygons go into one path, so the fill rule decides about overlaps and
                    // holes.
                    GeneralPath path = new GeneralPath( windingRule );
                    for( int i = 0; i < count; i++ ) {
                        for( int j = 0; j < counts[i]; j++ ) {
                            int x = readShort();
                            int y = readShort();
                            if( j == 0 ) {
                                path.moveTo( x, y );
                            } else {
                                path.lineTo( x, y );
                            }
                        }
                        path.closePath();
                    }
                    draw( g, path );
                    break;
                }
                case 0x041B: { // RECTANGLE
                    // The values are stored in reverse order, bottom first.
                    int bottom = readShort();
                    int right = readShort();
                    int top = readShort();
                    int left = readShort();
                    draw( g, new Rectangle2D.Double( Math.min( left, right ), Math.min( top, bottom ), Math.abs( right - left ), Math.abs( bottom - top ) ) );
                    break;
                }
                case 0x0418: { // ELLIPSE
                    int bottom = readShort();
                    int right = readShort();
                    int top = readShort();
                    int left = readShort();
                    draw( g, new Ellipse2D.Double( Math.min( left, right ), Math.min( top, bottom ), Math.abs( right - left ), Math.abs( bottom - top ) ) );
                    break;
                }
                case 0x061C: { // ROUNDRECT
                    int rh = readShort();
                    int rw = readShort();
                    int bottom = readShort();
                    int right = readShort();
                    int top = readShort();
                    int left = readShort();
                    // rw and rh are the width and height of the corner arcs.
                    draw( g, new RoundRectangle2D.Double( Math.min( left, right ), Math.min( top, bottom ), Math.abs( right - left ), Math.abs( bottom - top ), rw, rh ) );
                    break;
                }
                case 0x0521: { // TEXTOUT
                    int len = readUShort();
                    String text = new String( buffer, pos, len, Charset.forName( "windows-1252" ) );
                    // The string is padded to an even number of bytes, so 5 characters take 6.
                    pos += ( len + 1 ) & ~1;
                    int y = readShort();
                    int x = readShort();
                    text( g, text, x, y );
                    break;
                }
                case 0x0A32: { // EXTTEXTOUT
                    int y = readShort();
                    int x = readShort();
                    int len = readUShort();
                    int options = readUShort();
                    // ETO_OPAQUE or ETO_CLIPPED put a rectangle of four shorts before the text. It
                    // is skipped, not drawn.
                    if( ( options & 0x0006 ) != 0 ) {
                        pos += 8; // clipping or opaque rectangle
                    }
                    String text = new String( buffer, pos, len, Charset.forName( "windows-1252" ) );
                    text( g, text, x, y );
                    break;
                }
                case 0x0F43: { // STRETCHDIB
                    pos += 4 + 2; // raster operation, color usage
                    int srcH = readShort();
                    int srcW = readShort();
                    int srcY = readShort();
                    int srcX = readShort();
                    int destH = readShort();
                    int destW = readShort();
                    int destY = readShort();
                    int destX = readShort();
                    // The bitmap follows the parameters at pos.
                    drawDib( g, srcX, srcY, srcW, srcH, destX, destY, destW, destH );
                    break;
                }
                case 0x0B41: { // DIBSTRETCHBLT
                    // DIBSTRETCHBLT has no color usage, so only 4 bytes are skipped.
                    pos += 4; // raster operation
                    int srcH = readShort();
                    int srcW = readShort();
                    int srcY = readShort();
                    int srcX = readShort();
                    int destH = readShort();
                    int destW = readShort();
                    int destY = readShort();
                    int destX = readShort();
                    drawDib( g, srcX, srcY, srcW, srcH, destX, destY, destW, destH );
                    break;
                }
                default:
                    // records without effect on the picture, e.g. mapping mode, clipping and escapes
            }
        }

        private int nonZero( int value ) {
            return value == 0 ? 1 : value;
        }

        private void addObject( Object object ) {
            // A freed slot is reused first, matching the numbering of the metafile.
            for( int i = 0; i < objects.length; i++ ) {
                if( objects[i] == null ) {
                    objects[i] = object;
                    return;
                }
            }
            // A full table doubles in size and the object takes the first new slot.
            Object[] larger = new Object[objects.length * 2];
            System.arraycopy( objects, 0, larger, 0, objects.length );
            larger[objects.length] = object;
            objects = larger;
        }

        private void select( int index ) {
            // Unknown or deleted indices keep the current pen, brush and font.
            if( index >= objects.length || objects[index] == null ) {
                return;
            }
            Object object = objects[index];
            if( object instanceof Font ) {
                font = (Font)object;
                return;
            }
            // Every object that is not a font is an array tagged at index 0, and "other" objects
            // change nothing.
            Object[] values = (Object[])object;
            if( "pen".equals( values[0] ) ) {
                int style = ( (Integer)values[1] ).intValue();
                penNull = style == 5; // PS_NULL
                // At least 1, so a pen of width 0 still draws a thin line.
                penWidth = Math.max( 1, ( (Integer)values[2] ).intValue() );
                penColor = (Color)values[3];
            } else if( "brush".equals( values[0] ) ) {
                int style = ( (Integer)values[1] ).intValue();
                brushNull = style == 1; // BS_NULL
                brushColor = (Color)values[2];
            }
        }

        private Shape readPolygon( boolean close ) {
            int count = readUShort();
            GeneralPath path = new GeneralPath( windingRule );
            for( int i = 0; i < count; i++ ) {
                int x = readShort();
                int y = readShort();
                if( i == 0 ) {
                    path.moveTo( x, y );
                } else {
                    path.lineTo( x, y );
                }
            }
            if( close && count > 0 ) {
                path.closePath();
            }
            return path;
        }

        private void stroke( Graphics2D g, Shape shape ) {
            if( !penNull ) {
                g.setColor( penColor );
                g.setStroke( new BasicStroke( penWidth ) );
                g.draw( shape );
            }
        }

        /**
         * The fill comes first, and the outline is drawn on top.
         */
        private void draw( Graphics2D g, Shape shape ) {
            if( !brushNull ) {
                g.setColor( brushColor );
                g.fill( shape );
            }
            stroke( g, shape );
        }

        private void text( Graphics2D g, String text, int x, int y ) {
            g.setFont( font );
            java.awt.FontMetrics metrics = g.getFontMetrics();
            int w = metrics.stringWidth( text );
            // Bits 0x06 hold the horizontal alignment: 0 left, 2 right, 6 center.
            int align = textAlign & 0x06;
            if( align == 6 ) { // TA_CENTER
                x -= w / 2;
            } else if( align == 2 ) { // TA_RIGHT
                x -= w;
            }
            int vAlign = textAlign & 0x18;
            // 0x18 is baseline, 0x08 bottom, anything else top. drawString needs the baseline.
            int baseline = vAlign == 0x18 ? y : vAlign == 0x08 ? y - metrics.getDescent() : y + metrics.getAscent();
            if( bkOpaque ) {
                g.setColor( bkColor );
                // The background box starts one ascent above the baseline and is one font height
                // tall.
                g.fill( new Rectangle2D.Double( x, baseline - metrics.getAscent(), w, metrics.getHeight() ) );
            }
            g.setColor( textColor );
            g.drawString( text, x, baseline );
        }

        /**
         * Draws the device independent bitmap that follows at the current position.
         */
        private void drawDib( Graphics2D g, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int destW, int destH ) {
            int dibStart = pos;
            // The bitmap is taken to run to the end of the data; the BMP decoder reads only what
            // its header describes.
            int dibLength = end - dibStart;
            if( dibLength < 40 ) {
                return;
            }
            int headerSize = readInt();
            // In the info header, offset 14 is the bit count, 16 the compression and 32 the number
            // of colors used.
            pos = dibStart + 14;
            int bitCount = readUShort();
            int compression = readInt();
            pos = dibStart + 32;
            int colorsUsed = readInt();
            // Without a count, 8 bits or fewer have a full palette (4 bits give 16 entries) and
            // more bits have none.
            int paletteSize = colorsUsed != 0 ? colorsUsed : bitCount <= 8 ? 1 << bitCount : 0;
            // the three color masks of BI_BITFIELDS follow an info header of 40 bytes
            int dataOffset = 14 + headerSize + paletteSize * 4 + ( compression == 3 && headerSize == 40 ? 12 : 0 );
            // a bitmap file is the info header with a file header before it
            byte[] bmp = new byte[14 + dibLength];
            bmp[0] = 'B';
            bmp[1] = 'M';
            // The file size and pixel offset that a BMP file header needs: a 40 byte header with
            // 256 colors gives 14 + 40 + 1024 = 1078.
            putInt( bmp, 2, bmp.length );
            putInt( bmp, 10, dataOffset );
            System.arraycopy( buffer, dibStart, bmp, 14, dibLength );
            Image img = new BMPDecoder( bmp, 0, bmp.length ).getImage( 0, 0 );
            if( img != null ) {
                // The source rectangle of the record is cut from the bitmap and stretched to the
                // destination.
                g.drawImage( img, destX, destY, destX + destW, destY + destH, srcX, srcY, srcX + srcW, srcY + srcH, null );
            }
        }

        private void putInt( byte[] data, int index, int value ) {
            // Little endian, as in the metafile.
            data[index] = (byte)value;
            data[index + 1] = (byte)( value >> 8 );
            data[index + 2] = (byte)( value >> 16 );
            data[index + 3] = (byte)( value >> 24 );
        }
    }
}
