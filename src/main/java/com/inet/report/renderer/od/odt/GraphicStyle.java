/*
 * Writes one graphic-family automatic style for a drawing object, taking its borders, fill and
 * shadow from an Adornment. The kind chooses how the outline is written. Frame gets fo:border
 * attributes and style:shadow. Line and TextField get draw:stroke, stroke width and colour, and
 * draw:shadow. Every kind except Line gets a fill. A dashed or dotted outline also sets the
 * matching flag on the ContentWriter.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for drawing frames.
 */
record GraphicStyle(int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth, int borderColor, int backColor,
                    boolean shadow, int verticalAlign, int minHeight, OdtDocumentWriter.FrameKind kind, boolean anchoredToText)
        implements StyleWriter
{

    /**
     * Initialize from {@link Adornment}.
     *
     * @param adornment The adornment
     * @param verticalAlign Vertical alignment of the text area.
     * @param minHeight Minimum height.
     * @param kind The kind of the drawing object, e.g. Frame, Line or TextField.
     * @param anchoredToText true if anchored to text.
     */
    GraphicStyle(@Nonnull Adornment adornment, int verticalAlign, int minHeight, OdtDocumentWriter.FrameKind kind,
                 boolean anchoredToText)
    {
        // Copies the four side styles, line width, colours and shadow flag from the adornment; the
        // other components are passed through.
        this(adornment.getTopStyle(), adornment.getLeftStyle(), adornment.getBottomStyle(), adornment.getRightStyle(),
             adornment.getLineWidth(), adornment.getBorderColor(), adornment.getBackColor(), adornment.isShadow(),
             verticalAlign, minHeight, kind, anchoredToText);
    }

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "graphic");
        // TextField styles have no parent; every other kind inherits from the "Frame" style.
        if (kind != OdtDocumentWriter.FrameKind.TextField)
        {
            xmlOut.writeAttribute("style:parent-style-name", "Frame");
        }

        xmlOut.writeEmptyElement("style:graphic-properties");
        // The horizontal reference is page-content either way; only the vertical reference depends
        // on the anchoring.
        xmlOut.writeAttribute("style:horizontal-rel", anchoredToText ? "page-content" : "page-content");
        // Text-anchored objects are positioned relative to their paragraph and flow with the text.
        xmlOut.writeAttribute("style:vertical-rel", anchoredToText ? "paragraph" : "page-content");
        xmlOut.writeAttribute("style:run-through", "foreground");
        xmlOut.writeAttribute("style:wrap", "run-through");
        if (anchoredToText)
        {
            xmlOut.writeAttribute("style:flow-with-text", "true");
        }

        // The minimum height is written only when positive, and draw:auto-grow-height lets the
        // object grow taller than it.
        if (this.minHeight > 0)
        {
            xmlOut.writeAttribute("draw:auto-grow-height", "true");
            xmlOut.writeAttribute("fo:min-height", ColorBlend.formatLength(ColorBlend.convertTwips(this.minHeight)));
        }

        // Only 2 (middle) and 3 (bottom) write an attribute; any other value leaves the text area
        // alignment at its default.
        switch (verticalAlign)
        {
            case 2:
                xmlOut.writeAttribute("draw:textarea-vertical-align", "middle");
                break;
            case 3:
                xmlOut.writeAttribute("draw:textarea-vertical-align", "bottom");
                break;
        }

        // Local copy, so tripling for a double line changes only this write and not the record
        // component.
        int lineWidth = this.lineWidth;
        // Frames draw their outline through fo:border further down; only other kinds take a
        // draw:stroke, picked by the top style, or by the left style for a vertical line.
        if (kind != OdtDocumentWriter.FrameKind.Frame)
        {
            // A horizontal Line usually has its style on top; for example, a Line with topStyle 0
            // and leftStyle 3 gets a dashed stroke.
            switch (kind == OdtDocumentWriter.FrameKind.Line && topStyle == 0 ? leftStyle : topStyle)
            {
                case 0:
                    xmlOut.writeAttribute("draw:stroke", "none");
                    break;
                case 2:
                    // Falls through to default, so a double line is drawn as a solid stroke three
                    // times as wide: 10 twips become 30.
                    lineWidth *= 3;// double line: line, gap and line
                default:
                    xmlOut.writeAttribute("draw:stroke", "solid");
                    break;
                case 3:
                    contentWriter.usesDashedStroke = true;
                    xmlOut.writeAttribute("draw:stroke", "dash");
                    xmlOut.writeAttribute("draw:stroke-dash", "Long_20_Dash");
                    break;
                case 4:
                    contentWriter.usesDottedStroke = true;
                    xmlOut.writeAttribute("draw:stroke", "dash");
                    xmlOut.writeAttribute("draw:stroke-dash", "Long_20_Dot");
                    break;
            }
            // Width and colour are written only for a positive width; with zero, draw:stroke
            // stands alone.
            if (lineWidth > 0)
            {
                xmlOut.writeAttribute("svg:stroke-width", ColorBlend.formatLength(ColorBlend.convertTwips(lineWidth)));
                xmlOut.writeAttribute("svg:stroke-color", ColorBlend.formatColor(borderColor));
            }
            if (shadow)
            {
                // The shadow is offset 75 twips right and down and takes the border colour.
                String shdw = ColorBlend.formatTwips(75.0F);
                xmlOut.writeAttribute("draw:shadow", "visible");
                xmlOut.writeAttribute("draw:shadow-color", ColorBlend.formatColor(borderColor));
                xmlOut.writeAttribute("draw:shadow-offset-x", shdw);
                xmlOut.writeAttribute("draw:shadow-offset-y", shdw);
            }
        }
        if (kind != OdtDocumentWriter.FrameKind.Line)
        {
            int backColor = this.backColor;
            // A background of -1 means no fill.
            if (backColor == -1)
            {
                xmlOut.writeAttribute("draw:fill", "none");
            }
            else
            {
                xmlOut.writeAttribute("draw:fill", "solid");
                xmlOut.writeAttribute("draw:fill-color", ColorBlend.formatColor(backColor));
            }
            // Opacity is written only when the background alpha is below 255; for example, alpha
            // 128 gives 128/255, about 0.502.
            int alpha = ColorUtils.getAlpha(backColor);
            if (alpha < 0xff)
            {
                xmlOut.writeAttribute("draw:opacity", ColorBlend.formatFraction((float)alpha / 255));
            }
        }
        if (kind == OdtDocumentWriter.FrameKind.Frame)
        {
            int topStyle = this.topStyle;
            int leftStyle = this.leftStyle;
            int bottomStyle = this.bottomStyle;
            int rightStyle = this.rightStyle;
            // When all four sides share one style, a single fo:border is written; otherwise each
            // side gets its own. writeBorder triples the width itself for style 2.
            if (topStyle == leftStyle && topStyle == bottomStyle && topStyle == rightStyle)
                contentWriter.writeBorder(xmlOut, "fo:border", topStyle, borderColor, lineWidth);
            else
            {
                contentWriter.writeBorder(xmlOut, "fo:border-top", topStyle, borderColor, lineWidth);
                contentWriter.writeBorder(xmlOut, "fo:border-left", leftStyle, borderColor, lineWidth);
                contentWriter.writeBorder(xmlOut, "fo:border-bottom", bottomStyle, borderColor, lineWidth);
                contentWriter.writeBorder(xmlOut, "fo:border-right", rightStyle, borderColor, lineWidth);
            }
            if (shadow)
            {
                // color, x offset and y offset
                String shdw = ColorBlend.formatTwips(75.0F);
                // style:shadow takes colour, x offset and y offset in a single value.
                xmlOut.writeAttribute("style:shadow", ColorBlend.formatColor(borderColor) + " " + shdw + " " + shdw);
            }
        }
        // Closes style:style; graphic-properties was written as an empty element.
        xmlOut.writeEndElement();
    }

}
