/*
 * Writes one table-cell automatic style inheriting from "Default". It covers background, vertical
 * alignment, four independently styled borders and positive paddings. Borders go through
 * ContentWriter.writeBorder, so style 0 becomes "none", a double border triples its width, and
 * dashed or dotted sides set the writer's flags.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for table cells.
 */
record TableCellStyle(int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topColor, int leftColor,
                      int bottomColor, int rightColor, int topWidth, int leftWidth, int bottomWidth, int rightWidth,
                      int backColor, int paddingTop, int paddingLeft, int paddingBottom, int paddingRight,
                      int verticalAlign) implements StyleWriter
{

    /**
     * Write a table cell style.
     *
     * @param contentWriter the writer of the content
     * @param styleName the name of the style
     * @throws IOException IO errors
     */
    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "table-cell");
        xmlOut.writeAttribute("style:parent-style-name", "Default");
        xmlOut.writeEmptyElement("style:table-cell-properties");

        // A background of -1 means none and is not written, as in the other styles.
        if (backColor != -1)
        {
            xmlOut.writeAttribute("fo:background-color", ColorBlend.formatColor(backColor));
        }
        String alignValue;
        // 2 is middle, 3 bottom, and any other value top; unlike the graphic style, the attribute
        // is always written.
        switch (verticalAlign)
        {
            case 2:
                alignValue = "middle";
                break;
            case 3:
                alignValue = "bottom";
                break;
            default:
                alignValue = "top";
                break;
        }
        xmlOut.writeAttribute("style:vertical-align", alignValue);

        // Every side is always written, even when unused, because writeBorder emits "none" for
        // style 0.
        contentWriter.writeBorder(xmlOut, "fo:border-top", topStyle, topColor, topWidth);
        contentWriter.writeBorder(xmlOut, "fo:border-left", leftStyle, leftColor, leftWidth);
        contentWriter.writeBorder(xmlOut, "fo:border-bottom", bottomStyle, bottomColor, bottomWidth);
        contentWriter.writeBorder(xmlOut, "fo:border-right", rightStyle, rightColor, rightWidth);

        // Only positive paddings are written; zero or negative values leave the default padding.
        if (paddingTop > 0)
        {
            xmlOut.writeAttribute("fo:padding-top", ColorBlend.formatTwips(paddingTop));
        }
        if (paddingLeft > 0)
        {
            xmlOut.writeAttribute("fo:padding-left", ColorBlend.formatTwips(paddingLeft));
        }
        if (paddingBottom > 0)
        {
            xmlOut.writeAttribute("fo:padding-bottom", ColorBlend.formatTwips(paddingBottom));
        }
        if (paddingRight > 0)
        {
            xmlOut.writeAttribute("fo:padding-right", ColorBlend.formatTwips(paddingRight));
        }
        xmlOut.writeEndElement();
    }
}
