/*
 * Writes a table-family automatic style using the collapsing border model and margin alignment,
 * with an optional background and positive left and right margins. The Adornment constructor takes
 * the background colour and line width from the adornment.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for tables.
 */
record TableStyle(int backColor, int lineWidth, int marginLeft, int marginRight) implements StyleWriter
{

    /**
     * Initialize from {@link Adornment}.
     *
     * @param adornment The adornment
     * @param marginLeft Margin at the left table border.
     * @param marginRight Margin at the right table border.
     */
    TableStyle(@Nonnull Adornment adornment, int marginLeft, int marginRight)
    {
        // Only the background and line width come from the adornment; the margins are supplied by
        // the caller.
        this(adornment.getBackColor(), adornment.getLineWidth(), marginLeft, marginRight);
    }

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "table");
        xmlOut.writeEmptyElement("style:table-properties");
        xmlOut.writeAttribute("table:border-model", "collapsing");
        // The table is aligned to its margins, so the margins written below decide its horizontal
        // position.
        xmlOut.writeAttribute("table:align", "margins");

        if (backColor != -1)
        {
            xmlOut.writeAttribute("fo:background-color", ColorBlend.formatColor(backColor));
        }
        // Only positive margins are written; zero leaves none.
        if (marginLeft > 0)
        {
            xmlOut.writeAttribute("fo:margin-left", ColorBlend.formatTwips(marginLeft));
        }
        if (marginRight > 0)
        {
            xmlOut.writeAttribute("fo:margin-right", ColorBlend.formatTwips(marginRight));
        }

        xmlOut.writeEndElement();
    }
}
