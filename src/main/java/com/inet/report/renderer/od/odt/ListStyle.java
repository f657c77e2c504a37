/*
 * Writes a one-level text:list-style whose marker comes from listType: 0 to 2 are bullet
 * characters, 5 to 9 are number formats. Any other type throws IllegalArgumentException.
 * Indentation grows with the zero-based level.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for lists.
 */
record ListStyle(int listType, int level) implements StyleWriter
{

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("text:list-style");
        xmlOut.writeAttribute("style:name", styleName);

        String markerValue;
        switch (listType)
        {
            case 0:
                markerValue = "\u25CF"; // BLACK CIRCLE
                break;
            case 1:
                markerValue = "\u25A0"; // BLACK SQUARE
                break;
            case 2:
                markerValue = "\u25CB"; // WHITE CIRCLE
                break;
            case 5:
                markerValue = "1";
                break;
            case 6:
                markerValue = "I";
                break;
            case 7:
                markerValue = "i";
                break;
            case 8:
                markerValue = "A";
                break;
            case 9:
                markerValue = "a";
                break;
            default:
                throw new IllegalArgumentException("Unexpected value: " + listType);
        }

        // This second switch only picks the element; types 0 to 2 reach the default branch and
        // become bullet levels.
        switch (listType)
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                xmlOut.writeStartElement("text:list-level-style-number");
                xmlOut.writeAttribute("style:num-format", markerValue);
                // Numbered entries get a "." suffix, so format "I" renders as "I.", "II." and so
                // on.
                xmlOut.writeAttribute("style:num-suffix", ".");
                break;
            default:
                xmlOut.writeStartElement("text:list-level-style-bullet");
                xmlOut.writeAttribute("text:bullet-char", markerValue);
        }
        // level is zero-based while text:level counts from 1: level 0 is written as "1".
        xmlOut.writeAttribute("text:level", Integer.toString(level + 1));
        xmlOut.writeEmptyElement("style:list-level-properties");
        // Each level indents by 300 twips, so level 2 starts 600 twips in, with a 300-twip minimum
        // label width.
        xmlOut.writeAttribute("text:space-before", ColorBlend.formatTwips(level * 300));
        xmlOut.writeAttribute("text:min-label-width", ColorBlend.formatTwips(300.0F));
        // The first end closes the level style element and the second closes text:list-style;
        // list-level-properties was empty.
        xmlOut.writeEndElement();
        xmlOut.writeEndElement();
    }
}
