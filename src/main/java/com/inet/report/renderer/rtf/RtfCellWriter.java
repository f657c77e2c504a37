package com.inet.report.renderer.rtf;

import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes the frame of a text box paragraph (position and size on the page) and the paragraph properties of text
 * boxes and table cells: the background shading and the text direction of rotated text.
 */
class RtfCellWriter {

    private final RtfDocumentWriter context;

    /**
     * @param context the document writer
     */
    RtfCellWriter( RtfDocumentWriter context ) {
        this.context = context;
    }

    /**
     * Writes the frame of the current paragraph: page relative position and size, background and text direction.
     * @param x the horizontal position on the page in twips
     * @param y the vertical position on the page in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param adornment the adornment of the text box, can be null
     * @param rotation the rotation of the text, 0, 90 or 270
     * @param out the text stream
     * @return true if a frame was written, false for a frame without extent
     */
    boolean writeShape( int x, int y, int width, int height, Adornment adornment, int rotation, MemoryStream out ) {
        // A frame with no width or height writes nothing at all, and the caller learns that from
        // false.
        if( width <= 0 || height <= 0 ) {
            return false;
        }
        // The page relative anchor tags come before the position so that x and y are measured from
        // the page edge, not the margins.
        out.write( RtfBodyWriter.horizontalPageTag );
        out.write( RtfBodyWriter.verticalPageTag );
        context.getRtfLayout().getHeaderWriter().writePosition( out, x, y, width, height, false, false );
        writeShapeProperties( adornment, rotation, out, true );
        // The space ends the last control word, so text that follows is not read as part of it.
        out.write( ' ' );
        return true;
    }

    /**
     * Writes the background shading and, for frames, the text direction of a paragraph.
     * @param adornment the adornment, can be null
     * @param rotation the rotation of the text, 0, 90 or 270
     * @param out the stream
     * @param frame true for the paragraph of a frame, false for a table cell whose direction is part of the cell
     *            definition
     */
    void writeShapeProperties( Adornment adornment, int rotation, MemoryStream out, boolean frame ) {
        if( adornment != null ) {
            int backColor = ColorTable.normalizeColor( adornment.getBackColor() );
            // normalizeColor gives -1 when there is no background; then no shading is written.
            if( backColor != -1 ) {
                out.write( ColorTable.BACKGROUND_TAG );
                // The shading refers to the color by its index in the color table.
                out.writeIntAsString( context.getListWriter().getColorIndex( backColor ) );
            }
        }
        // A table cell carries its text direction in the cell definition, so it is written only
        // for frames. Rotation 0 needs no tag.
        if( frame && rotation != 0 ) {
            RtfTextWriter.writeTextDirection( out, rotation );
        }
    }

    /**
     * Writes the paragraph properties of a table cell.
     * @param adornment the adornment with the background of the cell text, can be null
     * @param rotation the rotation of the text
     * @param out the cell properties stream
     * @param frame true for the paragraph of a frame
     */
    void writeCellFormat( Adornment adornment, int rotation, MemoryStream out, boolean frame ) {
        // Table cells use the same shading as frames; frame decides whether the text direction is
        // written as well.
        writeShapeProperties( adornment, rotation, out, frame );
    }
}
