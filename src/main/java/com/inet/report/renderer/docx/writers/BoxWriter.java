package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.BoxModel;
import com.inet.report.renderer.docx.models.TextBox;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes a box (a rectangle with background and border) as anchored DrawingML shape behind the text.
 */
public class BoxWriter {

    private final DocxRenderContext context;

    /**
     * Create a new writer.
     *
     * @param context the render context
     */
    public BoxWriter( @Nonnull DocxRenderContext context ) {
        this.context = context;
    }

    /**
     * Writes the box.
     *
     * @param box the box
     * @param elementId the element id that orders the drawings (relativeHeight)
     * @param floating true for a position relative to the enclosing table cell
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeBox( @Nonnull BoxModel box, int elementId, boolean floating, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        Adornment adornment = box.getAdornment();
        // Each box takes a fresh drawing id from the shared context, so wp:docPr ids stay unique
        // across all writers using that context.
        int id = context.nextDrawingId();
        int x = DocxUtils.twipsToEmu( box.getX() );
        int y = DocxUtils.twipsToEmu( box.getY() );
        int w = DocxUtils.twipsToEmu( box.getWidth() );
        int h = DocxUtils.twipsToEmu( box.getHeight() );

        output.write( "<w:r>" );
        output.write( "<w:drawing>" );
        // relativeHeight is the element id, so a box with a higher id is stacked over one with a
        // lower id. behindDoc keeps the shape behind the text.
        output.write( "<wp:anchor distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\" simplePos=\"0\" relativeHeight=\"" );
        output.write( String.valueOf( elementId ) );
        output.write( "\" behindDoc=\"1\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">" );
        // The anchor children must keep the schema order: position and extent first, then wrap,
        // docPr, and the graphic frame properties.
        context.writePosition( x, y, w, h, floating, output );
        output.write( "<wp:wrapNone/>" );
        context.writeDrawingProperties( id, "Box", null, box.getHyperlink(), output );
        output.write( "<wp:cNvGraphicFramePr/>" );
        output.write( "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" );
        output.write( "<a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">" );
        output.write( "<wps:wsp>" );
        output.write( "<wps:cNvSpPr/>" );
        output.write( "<wps:spPr>" );
        // The shape properties must stay in schema order: transform, geometry, fill, outline,
        // effects.
        context.writeTransform( w, h, TextBox.TextRotation.NO_ROTATION, output );
        boolean rounded = adornment.getRoundingWidth() > 0 || adornment.getRoundingHeight() > 0;
        if( rounded ) {
            // the corner radius relative to the shorter side, 50000 is a half circle
            int shorter = Math.max( 1, Math.min( box.getWidth(), box.getHeight() ) );
            // Rounding and box size must be in the same unit. For example, a 1000 by 400 box with
            // rounding 100 gives 100 * 50000 / 400 = 12500. Math.max above keeps the divisor at 1
            // for a zero side.
            int radius = Math.min( 50000, Math.max( adornment.getRoundingWidth(), adornment.getRoundingHeight() ) * 50000 / shorter );
            output.write( "<a:prstGeom prst=\"roundRect\"><a:avLst><a:gd name=\"adj\" fmla=\"val " );
            output.write( String.valueOf( radius ) );
            output.write( "\"/></a:avLst></a:prstGeom>" );
        } else {
            output.write( "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>" );
        }
        context.writeFill( adornment.getBackColor(), output );
        // The whole outline uses the top border style only; the styles of the other sides are
        // ignored.
        int style = adornment.getTopStyle();
        context.writeOutline( adornment.getBorderColor(), style, context.toBorderType( style ), adornment.getLineWidth(), output );
        if( adornment.isShadow() ) {
            // The shadow takes the border color, or black when none is set.
            context.writeShadow( output, adornment.getBorderColor() );
        }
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
