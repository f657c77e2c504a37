/*
 * Renders a report line node as a DrawingML line shape anchored inside a Word run, placed behind
 * the document text. It takes a drawing ID and a stacking value from the shared render context,
 * converts the node's twip geometry to EMU, and hands position, drawing properties, transform and
 * fill markup to the context while writing the fixed markup itself in schema nesting order. The
 * line style picks a double compound line or a dash preset, and style 0 writes nothing.
 */
package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.ReferenceNode;
import com.inet.report.renderer.docx.models.TextBox;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes Line elements as OOXML drawings.
 *
 */
public class LineWriter {

    private final DocxRenderContext context;

    public LineWriter( DocxRenderContext context ) {
        this.context = context;
    }

    /**
     * Write a Line as an OOXML shape.
     *
     * @param line   The line to write
     * @param floating  Whether the line floats
     * @param output  Where to write OOXML
     * @throws IOException If there is a problem writing the OOXML
     */
    public void writeLine( @Nonnull ReferenceNode line, boolean floating,
                           @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        // Style 0 produces no output at all, not even the enclosing run, and consumes no drawing
        // ID.
        if( line.getStyle() == 0 ) return;

        // Each written line takes one drawing ID from the context, so IDs stay distinct across all
        // drawings sharing that context.
        int id = context.nextDrawingId();
        // Used as relativeHeight: inside a group this is the group's base value plus 3, outside a
        // group it is the base value itself.
        int relId = context.getElementIdCounter().getElementId( ElementIdCounter.ElementKind.OTHER_ELEMENT );
        int x = DocxUtils.twipsToEmu( line.getX() );
        int y = DocxUtils.twipsToEmu( line.getY() );
        int w = DocxUtils.twipsToEmu( line.getWidth() );
        int h = DocxUtils.twipsToEmu( line.getHeight() );

        output.write( "<w:r>" );
        output.write( "<w:drawing>" );
        output.write( "<wp:anchor simplePos=\"0\" relativeHeight=\"" );
        output.write( String.valueOf( relId ) );
        output.write( "\" behindDoc=\"1\" " + "locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">" );
        // The floating flag controls how the context anchors the shape, and the same EMU size is
        // reused for the transform below.
        context.writePosition( x, y, w, h, floating, output );
        output.write( "<wp:wrapNone/>" );
        context.writeDrawingProperties( id, "Line", null, output );
        output.write( "<wp:cNvGraphicFramePr/>" );
        output.write( "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" );
        output.write( "<a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">" );
        output.write( "<wps:wsp>" );
        output.write( "<wps:cNvCnPr/>" );
        output.write( "<wps:spPr>" );
        // Lines are always written unrotated.
        context.writeTransform( w, h, TextBox.TextRotation.NO_ROTATION, output );
        output.write( "<a:prstGeom prst=\"line\">" );
        output.write( "<a:avLst/>" );
        output.write( "</a:prstGeom>" );
        int style = line.getStyle();
        int color = line.getColor();
        // enforce a minimal line width
        int lineWidth = Math.max( line.getSize(), 5 );
        if( style == 2 ) {
            // Add a few twips for double lines.
            int add = 35; // NOSONAR
            // Integer division adds 35 twips per full 20 twips of width, e.g. width 40 gives 40 +
            // 2 * 35 = 110, while any width below 20 gains nothing.
            lineWidth += (lineWidth / 20) * add;
            output.write( "<a:ln w=\"" );
            output.write( String.valueOf( DocxUtils.twipsToEmu( lineWidth ) ) );
            output.write( "\" cmpd=\"dbl\">" );
        } else {
            output.write( "<a:ln w=\"" );
            output.write( String.valueOf( DocxUtils.twipsToEmu( lineWidth ) ) );
            output.write( "\">" );
        }
        // A color of -1 skips the fill element entirely.
        if( color != -1 ) {
            context.writeFill( color, output );
        }
        // Styles other than 3 and 4 get no dash preset and draw solid; style 2 is already marked
        // double through cmpd.
        switch( style ) {
            case 3:
                output.write( "<a:prstDash val=\"dash\"/>" );
                break;
            case 4:
                output.write( "<a:prstDash val=\"sysDot\"/>" );
                break;
        }
        output.write( "</a:ln>" );
        output.write( "</wps:spPr>" );
        output.write( "<wps:bodyPr/>" );
        output.write( "</wps:wsp>" );
        output.write( "</a:graphicData>" );
        output.write( "</a:graphic>" );
        output.write( "</wp:anchor>" );
        output.write( "</w:drawing>" );
        output.write( "</w:r>" );
    }

}
