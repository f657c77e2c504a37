package com.inet.report.renderer.docx.writers;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.FormulaNode;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.TextBox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Writes pieces into an open run of a text box: fields and inline pictures.
 */
public class FragmentWriter {

    private final DocxRenderContext context;

    /**
     * Create a new writer.
     *
     * @param context the render context
     */
    public FragmentWriter( @Nonnull DocxRenderContext context ) {
        this.context = context;
    }

    /**
     * Returns the encoded image: the given data, or else the image encoded as PNG.
     *
     * @param data the encoded image or null
     * @param image the image or null
     * @return the data or null if there is no image
     */
    @Nullable
    static byte[] encode( @Nullable byte[] data, @Nullable BufferedImage image ) {
        // Data wins over the image, so the image is only encoded when no data is given. With
        // neither, the result is null.
        if( data != null || image == null ) {
            return data;
        }
        // An encoding failure is logged and gives null, and callers then skip the picture instead
        // of failing the run.
        try( ByteArrayOutputStream bos = new ByteArrayOutputStream() ) {
            ImageIO.write( image, "png", bos );
            return bos.toByteArray();
        } catch( IOException ex ) {
            BaseUtils.printStackTrace( ex );
            return null;
        }
    }

    /**
     * Writes a field with its current result.
     *
     * @param formula the field
     * @param output the target
     * @throws IOException if writing fails
     */
    public void write( @Nonnull FormulaNode formula, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        // A complex field must come in the order begin, instruction, separate, result, end. The
        // result between separate and end is what shows before the field is updated.
        output.write( "<w:fldChar w:fldCharType=\"begin\"/>" );
        output.write( "<w:instrText xml:space=\"preserve\"> " );
        // The instruction is XML-escaped and padded with spaces inside the preserved instrText.
        output.write( StringFunctions.encodeXML( formula.getInstruction() ) );
        output.write( " </w:instrText>" );
        output.write( "<w:fldChar w:fldCharType=\"separate\"/>" );
        output.write( "<w:t xml:space=\"preserve\">" );
        output.write( StringFunctions.encodeXML( formula.getResult() ) );
        output.write( "</w:t>" );
        output.write( "<w:fldChar w:fldCharType=\"end\"/>" );
    }

    /**
     * Writes a field of a table cell; its result is locked, so that updating the document keeps the value of the
     * report.
     *
     * @param formula the field
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeTable( @Nonnull FormulaNode formula, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        // Identical to write except for fldLock, which keeps the written result when the
        // document's fields are updated.
        output.write( "<w:fldChar w:fldCharType=\"begin\" w:fldLock=\"1\"/>" );
        output.write( "<w:instrText xml:space=\"preserve\"> " );
        output.write( StringFunctions.encodeXML( formula.getInstruction() ) );
        output.write( " </w:instrText>" );
        output.write( "<w:fldChar w:fldCharType=\"separate\"/>" );
        output.write( "<w:t xml:space=\"preserve\">" );
        output.write( StringFunctions.encodeXML( formula.getResult() ) );
        output.write( "</w:t>" );
        output.write( "<w:fldChar w:fldCharType=\"end\"/>" );
    }

    /**
     * Writes a picture into the open run.
     *
     * @param data the encoded image or null to encode the image
     * @param image the image, used if there is no data
     * @param width width in twips
     * @param height height in twips
     * @param rotation the rotation of the enclosing text box
     * @param link the hyperlink or null
     * @param output the target
     * @throws IOException if writing fails
     */
    public void writeImage( @Nullable byte[] data, @Nullable BufferedImage image, int width, int height, @Nonnull TextBox.TextRotation rotation,
                            @Nullable Hyperlink link, @Nonnull DocxRenderContext.XmlWriter output ) throws IOException {
        // Same rule as ElementWriter: no data and no encodable image means nothing is written.
        byte[] encoded = encode( data, image );
        if( encoded == null ) {
            return;
        }
        // No media key is passed for pictures inside a text box.
        String relId = context.addImage( encoded, null );
        int id = context.nextDrawingId();
        int w = DocxUtils.twipsToEmu( width );
        int h = DocxUtils.twipsToEmu( height );
        // There is no w:r here, because this writes into a run the caller has already opened.
        // ElementWriter.write opens its own run.
        output.write( "<w:drawing>" );
        output.write( "<wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">" );
        context.writeExtent( w, h, output );
        context.writeDrawingProperties( id, "Picture", null, link, output );
        output.write( "<wp:cNvGraphicFramePr/>" );
        output.write( "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" );
        output.write( "<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" );
        output.write( "<pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" );
        // The same id as the drawing properties, used for both the id and the name.
        output.write( "<pic:nvPicPr><pic:cNvPr id=\"" + id + "\" name=\"Picture " + id + "\"/><pic:cNvPicPr/></pic:nvPicPr>" );
        output.write( "<pic:blipFill><a:blip r:embed=\"" + relId + "\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>" );
        output.write( "<pic:spPr>" );
        // A null rotation is treated as no rotation.
        context.writeTransform( w, h, rotation == null ? TextBox.TextRotation.NO_ROTATION : rotation, output );
        output.write( "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>" );
        output.write( "</pic:spPr>" );
        output.write( "</pic:pic>" );
        output.write( "</a:graphicData>" );
        output.write( "</a:graphic>" );
        output.write( "</wp:inline>" );
        output.write( "</w:drawing>" );
    }
}
