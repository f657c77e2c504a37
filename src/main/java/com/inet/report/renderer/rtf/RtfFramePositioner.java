package com.inet.report.renderer.rtf;

import com.inet.shared.utils.MemoryStream;

/**
 * A positioning method for plain rectangles.
 * It is used this format for fixing "freefloating" objects in the document.
 */
class RtfFramePositioner {
    private boolean initialized;
    private int[] lastValues;

    RtfFramePositioner( RtfDocumentWriter document ) {
        initialized = true;
        // Last values start at zero, so a first rectangle at 0, 0 with size 0 x 0 matches them.
        lastValues = new int[4];
    }

    /**
     * Return array with x, y, width and height
     * @return the last values
     */
    private int[] getLastValues() {
        return lastValues;
    }

    /**
     * Update array of saved values.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    private void setLastValues( int x, int y, int width, int height ) {
        lastValues[0] = x;
        lastValues[1] = y;
        lastValues[2] = width;
        lastValues[3] = height;
    }

    /**
     * Set position and size for a rectangular object. The position and
     * size are stored as the last values.
     * @param out output stream
     * @param x coordinate in twips
     * @param y coordinate in twips
     * @param width rectangle width in twips
     * @param height rectangle height in twips
     * @param fixY flag that y coordinate is measured from bottom
     * @param writeToSeparateParagraph flag to check the last position first
     */
    void writePosition(
            MemoryStream out,
            int x,
            int y,
            int width,
            int height,
            boolean fixY, boolean writeToSeparateParagraph ) {
        if( initialized && writeToSeparateParagraph ) {
            writePositionIfChanged( out, x, y, width, height, fixY );
        }
        // Width, height, x and y are written in this order. With fixY the height is negated, so
        // 500 becomes -500.
        out.write( RtfUtils.absWidthCode );
        out.writeIntAsString( width );
        out.write( RtfUtils.absHeightCode );
        if( fixY ) {
            out.writeIntAsString(-height);
        } else {
            out.writeIntAsString( height );
        }
        out.write( RtfUtils.posXCode );
        out.writeIntAsString( x );
        out.write( RtfUtils.posYCode );
        out.writeIntAsString( y );

        // The last values are updated after every write, whether or not a comparison happened.
        setLastValues( x, y, width, height );
    }

    /**
     * If the given values equal the last values (and x is not negative),
     * write an empty positioned paragraph; otherwise remember the new values.
     * @param out output stream
     * @param x coordinate of upper left corner
     * @param y coordinate of upper left corner
     * @param width rectangle width
     * @param height rectangle height
     */
    private void writePositionIfChanged( MemoryStream out, int x, int y, int width, int height, boolean fixY ) {
        int[] oldValues = getLastValues();
        // An identical rectangle with x >= 0 first gets an empty positioned paragraph. The
        // recursive call passes false, so it does not compare again.
        if( oldValues[0] == x && oldValues[1] == y && oldValues[2] == width && oldValues[3] == height && x >= 0 ) {
            out.write( '{' );
            out.write( RtfUtils.paragraphDefaultCode );
            writePosition( out, 0, 0, 0, 0, fixY, false );
            out.write( RtfUtils.paragraphBreakCode );
            out.write( '}' );
        } else {
            setLastValues( x, y, width, height );
        }
    }
}
