/*
 * Writes one paragraph-family automatic style covering alignment, indents, line height, optional
 * tab stops and an optional font. style:paragraph-properties is opened with children only when tab
 * stops exist; otherwise it is an empty element. When a font layout is present, text properties
 * are added through ContentWriter.writeFont, which also records the font name for the font-face
 * declarations.
 */
package com.inet.report.renderer.od.odt;

import com.inet.font.layout.FontLayout;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Styles for paragraphs.
 */
record ParagraphStyle(int align, int textIndent, int marginLeft, int marginRight, int lineHeight, double lineSpacing,
                      @Nullable FontLayout fontLayout, int @Nullable [] tabPositions, int @Nullable [] tabTypes)
        implements StyleWriter
{

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "paragraph");
        // Tab stops need child elements, so the properties element stays open and is closed after
        // the tab-stops element.
        if (tabPositions != null)
        {
            xmlOut.writeStartElement("style:paragraph-properties");
        }
        else
        {
            xmlOut.writeEmptyElement("style:paragraph-properties");
        }
        String alignValue;
        // 0, 1 and any unknown value give "start"; 2 is center, 3 end, 4 justify.
        switch (align)
        {
            case 0:
            default:
                alignValue = "start";
                break;
            case 2:
                alignValue = "center";
                break;
            case 3:
                alignValue = "end";
                break;
            case 4:
                alignValue = "justify";
                break;
        }
        xmlOut.writeAttribute("fo:text-align", alignValue);

        // Zero indents and margins are omitted, leaving the inherited defaults.
        if (textIndent != 0)
        {
            xmlOut.writeAttribute("fo:text-indent", ColorBlend.formatTwips(textIndent));
        }
        if (marginLeft != 0)
        {
            xmlOut.writeAttribute("fo:margin-left", ColorBlend.formatTwips(marginLeft));
        }
        if (marginRight != 0)
        {
            xmlOut.writeAttribute("fo:margin-right", ColorBlend.formatTwips(marginRight));
        }

        // line height
        if (lineHeight > 0)
        {
            // A fixed line height in twips takes precedence over the spacing factor.
            xmlOut.writeAttribute("fo:line-height", ColorBlend.formatTwips(lineHeight));
        }
        else if (lineSpacing > 0 && lineSpacing != 1)
        {
            // The spacing factor becomes a percentage, for example 1.5 gives 150; a factor of 1,
            // zero or negative writes nothing.
            xmlOut.writeAttribute("fo:line-height", ColorBlend.formatPercent((int) Math.round(lineSpacing * 100)));
        }

        // tab stops
        if (tabPositions != null)
        {
            xmlOut.writeStartElement("style:tab-stops");
            // tabTypes is read at the same index, so it must be non-null and at least as long as
            // tabPositions.
            for (int k = 0; k < tabPositions.length; k++)
            {
                xmlOut.writeStartElement("style:tab-stop");
                xmlOut.writeAttribute("style:position", ColorBlend.formatTwips(tabPositions[k]));
                String type;
                // 2 is center, 3 right, and any other value left.
                switch (tabTypes[k])
                {
                    default:
                        type = "left";
                        break;
                    case 2:
                        type = "center";
                        break;
                    case 3:
                        type = "right";
                        break;
                }
                xmlOut.writeAttribute("style:type", type);
                xmlOut.writeEndElement();
            }
            xmlOut.writeEndElement();
            // This second end closes style:paragraph-properties, which was opened as a start
            // element in this case.
            xmlOut.writeEndElement();
        }
        if (fontLayout != null)
        {
            // writeFont adds the name and size attributes to this empty element and records the
            // font name.
            xmlOut.writeEmptyElement("style:text-properties");
            contentWriter.writeFont(fontLayout);
        }
        xmlOut.writeEndElement();
    }
}
