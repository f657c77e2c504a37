package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.Element;

import java.awt.Rectangle;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes a picture element, either in the text flow (wp:inline) or anchored at its position (wp:anchor).
 */
public class ElementWriter {

    private final DocxRenderContext context;

    /**
     * Create a new writer.
     *
     * @param context the render context
     */
    public ElementWriter( @Nonnull DocxRenderContext context ) {
        this.context = context;
    }

    /**
     * Writes the picture with its border and the cropping of the visible area.
     *
     * @param element the picture
     * @param inline true to write the picture in the text flow
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeElement( @Nonnull Element element, boolean inline, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        write( element, inline, true, output );
    }

    /**
     * Writes the picture as it is, without border and cropping.
     *
     * @param element the picture
     * @param inline true to write the picture in the text flow
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeContent( @Nonnull Element element, boolean inline, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        write( element, inline, false, output );
    }

    /**
     * Writes the picture in a run.
     *
     * @param element the picture
     * @param inline true to write the picture in the text flow
     * @param decorated true to write border and cropping
     * @param output the target
     * @throws IOException if writing fails
     */
    private void write( Element element, boolean inline, boolean decorated, DocxRenderContext.XmlWriter output ) throws IOException {
        // Either the given bytes or the image encoded as PNG. Null means there is nothing to show
        // or encoding failed, and then no run is written at all.
        byte[] data = FragmentWriter.encode( element.getData(), element.getImage() );
        if( data == null ) {
            return;
        }
        // The image is registered before any markup, because the relationship id it returns is
        // what r:embed refers to below.
        String relId = context.addImage( data, element.getMediaKey() );
        Rectangle bounds = element.getBounds();
        int w = DocxUtils.twipsToEmu( bounds.width );
        int h = DocxUtils.twipsToEmu( bounds.height );
        // One id serves the drawing properties and also the pic:cNvPr id and name, so the picture
        // is named "Picture <id>" everywhere.
        int id = context.nextDrawingId();
        // Either the caller or the element itself can ask for the text flow. The closing tag below
        // must follow the same flag.
        boolean flow = inline || element.isInline();

        output.write( "<w:r>" );
        output.write( "<w:drawing>" );
        if( flow ) {
            output.write( "<wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">" );
            context.writeExtent( w, h, output );
        } else {
            // Each anchored picture takes a new id from the shared element counter as its
            // relativeHeight, the stacking order of anchored drawings.
            int relHeight = context.getElementIdCounter().getElementId( ElementIdCounter.ElementKind.OTHER_ELEMENT );
            output.write( "<wp:anchor distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\" simplePos=\"0\" relativeHeight=\"" );
            output.write( String.valueOf( relHeight ) );
            output.write( "\" behindDoc=\"0\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">" );
            // The anchor position is converted from twips to EMU like the extent, so both use the
            // same unit.
            context.writePosition( DocxUtils.twipsToEmu( bounds.x ), DocxUtils.twipsToEmu( bounds.y ), w, h, false, output );
            output.write( "<wp:wrapNone/>" );
        }
        context.writeDrawingProperties( id, "Picture", null, element.getHyperlink(), output );
        // noChangeAspect locks the aspect ratio of this picture. Pictures from FragmentWriter
        // leave the frame properties empty.
        output.write( "<wp:cNvGraphicFramePr><a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" noChangeAspect=\"1\"/></wp:cNvGraphicFramePr>" );
        output.write( "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" );
        output.write( "<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" );
        output.write( "<pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" );
        output.write( "<pic:nvPicPr><pic:cNvPr id=\"" );
        output.write( String.valueOf( id ) );
        output.write( "\" name=\"Picture " );
        output.write( String.valueOf( id ) );
        output.write( "\"/><pic:cNvPicPr/></pic:nvPicPr>" );
        output.write( "<pic:blipFill><a:blip r:embed=\"" );
        output.write( relId );
        output.write( "\"/>" );
        if( decorated ) {
            // The crop compares the source bounds with the visible bounds. It is only applied for
            // decorated output.
            DocxUtils.CropInsets crop = DocxUtils.computeCrop( element.getSourceBounds(), bounds );
            // srcRect is left out when no side is cut, so an uncropped picture carries no crop
            // markup.
            if( crop.getTop() > 0 || crop.getBottom() > 0 || crop.getLeft() > 0 || crop.getRight() > 0 ) {
                // srcRect counts in thousandths of a percent. The factor 1000 makes the insets
                // percentages: a left inset of 25 becomes l="25000", a 25% cut.
                output.write( "<a:srcRect l=\"" + crop.getLeft() * 1000 + "\" t=\"" + crop.getTop() * 1000 + "\" r=\"" + crop.getRight() * 1000 + "\" b=\""
                    + crop.getBottom() * 1000 + "\"/>" );
            }
        }
        output.write( "<a:stretch><a:fillRect/></a:stretch></pic:blipFill>" );
        output.write( "<pic:spPr>" );
        output.write( "<a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" );
        output.write( String.valueOf( w ) );
        output.write( "\" cy=\"" );
        output.write( String.valueOf( h ) );
        output.write( "\"/></a:xfrm>" );
        output.write( "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>" );
        Adornment adornment = element.getAdornment();
        // Only the top style decides the outline. The single picture outline uses it with the one
        // border color and line width for all sides.
        if( decorated && adornment != null ) {
            int style = adornment.getTopStyle();
            if( context.isBorderVisible( adornment.getBorderColor(), style ) ) {
                context.writeOutline( adornment.getBorderColor(), style, context.toBorderType( style ), adornment.getLineWidth(), output );
            }
        }
        output.write( "</pic:spPr>" );
        output.write( "</pic:pic>" );
        output.write( "</a:graphicData>" );
        output.write( "</a:graphic>" );
        // Must match the opening element chosen by flow, or the document XML is invalid.
        output.write( flow ? "</wp:inline>" : "</wp:anchor>" );
        output.write( "</w:drawing>" );
        output.write( "</w:r>" );
    }
}
