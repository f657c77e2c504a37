package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.TextBox;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes TextBox elements as floating text boxes.
 *
 */
public class TextBoxWriter {

    private final DocxRenderContext context;

    public TextBoxWriter( @Nonnull DocxRenderContext context ) {
        this.context = context;
    }

    /**
     * Writes a text box element with structured parameters.
     *
     * @param textBox       The text box to write
     * @param overlapping   Whether the text box should be in front of the text or behind it
     * @param wrapNone      Whether text should not wrap around the text box
     * @param output        Where to write OOXML
     * @throws IOException  If there is a problem writing to output
     */
    public void writeTextBox( @Nonnull TextBox textBox, boolean overlapping, boolean wrapNone,
                              @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        int id = context.nextDrawingId();
        // The stacking order of the box between other drawing objects;
        // different from ID above (but may be same).
        int relId = context.getElementIdCounter().getElementId( ElementIdCounter.ElementKind.OTHER_ELEMENT );
        Adornment adornment = textBox.getAdornment();
        TextBox.TextRotation rotation = textBox.getRotation();

        int x = DocxUtils.twipsToEmu( textBox.getX() );
        int y = DocxUtils.twipsToEmu( textBox.getY() );
        int w = DocxUtils.twipsToEmu( textBox.getWidth() );
        int h = DocxUtils.twipsToEmu( textBox.getHeight() );

        output.write( "<w:r>" );
        output.write( "<w:drawing>" );
        output.write( "<wp:anchor simplePos=\"0\" relativeHeight=\"" );
        output.write( String.valueOf( relId ) );
        output.write( "\" behindDoc=\"" );
        // A box that overlaps sits in front of the text; otherwise behindDoc puts it behind the
        // text.
        output.write( overlapping ? "0" : "1" );
        output.write( "\" " + "locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">" );
        // The overlapping flag also serves as the floating flag for positioning.
        context.writePosition( x, y, w, h, overlapping, output );

        if( wrapNone ) {
            output.write( "<wp:wrapNone/>" );
        } else {
            output.write( "<wp:wrapSquare wrapText=\"bothSides\"/>" );
        }
        context.writeDrawingProperties( id, "TextBox", textBox.getDescription(), output );
        output.write( "<wp:cNvGraphicFramePr>" );
        output.write( "<a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"/>" );
        output.write( "</wp:cNvGraphicFramePr>" );
        output.write(
            "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" );
        output.write(
            "<a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">" );
        output.write( "<wps:wsp>" );
        output.write( "<wps:cNvSpPr txBox=\"1\">" );
        output.write( "<a:spLocks noChangeArrowheads=\"1\"/>" );
        output.write( "</wps:cNvSpPr>" );
        output.write( "<wps:spPr bwMode=\"auto\">" );
        context.writeTransform( w, h, rotation, output );
        output.write( "<a:prstGeom prst=\"rect\">" );
        output.write( "<a:avLst/>" );
        output.write( "</a:prstGeom>" );
        context.writeFill( adornment.getBackColor(), output );
        // Only the top style is read, so all four sides of the outline take this one style.
        int borderStyle = adornment.getTopStyle();
        int borderType = context.toBorderType( borderStyle );
        int borderColor = adornment.getBorderColor();
        context.writeOutline( borderColor, borderStyle, borderType, output );
        if( adornment.isShadow() ) {
            // The shadow takes the border color.
            context.writeShadow( output, borderColor );
        }
        output.write( "</wps:spPr>" );
        output.write( "<wps:txbx>" );
        output.write( "<w:txbxContent>" );
        // The content is wrapped in a structured document tag.
        output.write( "<w:sdt><w:sdtContent>" );
        // The content is written straight to the underlying writer, so it must be complete
        // WordprocessingML paragraphs in order to close the tags below.
        textBox.writeTo( output.getWriter() );
        output.write( "</w:sdtContent></w:sdt>" );

        output.write( "</w:txbxContent>" );
        output.write( "</wps:txbx>" );
        // Rotations of 90 and 270 become vertical text; 0 and 180 stay horizontal here, with any
        // other turn left to the transform.
        output.write( "<wps:bodyPr rot=\"0\" vert=\"" );
        if( rotation == TextBox.TextRotation.ROTATE_90 ) {
            output.write( "vert" );
        } else if( rotation == TextBox.TextRotation.ROTATE_270 ) {
            output.write( "vert270" );
        } else {
            // 0, 180
            output.write( "horz" );
        }
        // All insets are zero, so text starts at the box edge.
        output.write( "\" wrap=\"square\" lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\" anchor=\"t\" anchorCtr=\"0\">" );
        output.write( "</wps:bodyPr>" );
        output.write( "</wps:wsp>" );
        output.write( "</a:graphicData>" );
        output.write( "</a:graphic>" );
        output.write( "</wp:anchor>" );
        output.write( "</w:drawing>" );
        output.write( "</w:r>" );
    }

}
