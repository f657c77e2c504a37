/*
 * Writes a table-row automatic style whose only property is the row height, given in twips and
 * formatted through ColorBlend.formatTwips.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for table rows.
 */
record TableRowStyle(int rowHeight) implements StyleWriter
{

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "table-row");
        xmlOut.writeEmptyElement("style:table-row-properties");
        xmlOut.writeAttribute("style:row-height", ColorBlend.formatTwips(rowHeight));
        xmlOut.writeEndElement();
    }
}
