package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Represents a text box draw shape consisting of a draw frame that contains
 * text wrapped inside a text box.
 *
 */
class TextBoxShape extends com.inet.report.renderer.od.ods.DrawElement {

    private final String text;
    private final String styleName;

    /**
     * Creates a new text box draw shape.
     *
     * @param text the text displayed inside the text box
     */
    TextBoxShape(OdsRenderContext context, GraphicStyle style, String titFrame, String titEllipse,
                 String text, Rectangle2D rect, AffineTransform at, int id) {
        super(context, style, titFrame, rect, at, null, id);

        // The titEllipse argument is used as the style name of the text span.
        this.styleName = titEllipse;
        this.text = text;
    }

    /**
     * Writes the frame header attributes of this shape.
     */
    @Override
    void writeHeader(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        // Adds nothing to the base header.
        super.writeHeader(writer);
    }

    /**
     * Writes the text box content of this shape to the writer.
     */
    @Override
    void writeContent(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        // The text box is written before the content of the base class. A null style name or text
        // goes straight to the writer.
        writer.writeStartElement("draw:text-box");
        writer.writeStartElement("text:p");
        writer.writeStartElement("text:span");
        writer.writeAttribute("text:style-name", styleName);
        writer.writeCharacters(text);
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();

        super.writeContent(writer);
    }

}
