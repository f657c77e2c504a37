/*
 * Writes a text-family automatic style from a FontContext: font name and size through
 * ContentWriter.writeFont, then colour, optional background and the bold, italic, underline and
 * strikethrough flags. Each flag adds its attributes only when set.
 */
package com.inet.report.renderer.od.odt;

import com.inet.font.layout.FontContext;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for text.
 */
record TextStyle(@Nonnull FontContext fontContext, int backColor) implements StyleWriter
{

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "text");
        xmlOut.writeEmptyElement("style:text-properties");
        // Font attributes are written onto the just-opened empty text-properties element, and the
        // font name is recorded for the font-face declarations.
        contentWriter.writeFont(fontContext.getFontLayout());
        // The text colour is always written, while a background of -1 is omitted.
        xmlOut.writeAttribute("fo:color", ColorBlend.formatColor(fontContext.getColor()));
        if (backColor != -1)
        {
            xmlOut.writeAttribute("fo:background-color", ColorBlend.formatColor(backColor));
        }

        if (fontContext.isBold())
        {
            xmlOut.writeAttribute("fo:font-weight", "bold");
        }
        if (fontContext.isItalic())
        {
            xmlOut.writeAttribute("fo:font-style", "italic");
        }
        if (fontContext.isUnderline())
        {
            // The underline is solid, of automatic width, and takes the font colour.
            xmlOut.writeAttribute("style:text-underline-style", "solid");
            xmlOut.writeAttribute("style:text-underline-width", "auto");
            xmlOut.writeAttribute("style:text-underline-color", "font-color");
        }
        if (fontContext.isStrikethrough())
        {
            xmlOut.writeAttribute("style:text-line-through-style", "solid");
        }

        xmlOut.writeEndElement();
    }
}
