/*
 * Writes a table-column automatic style whose only property is the column width, given in twips
 * and formatted through ColorBlend.formatTwips.
 */
package com.inet.report.renderer.od.odt;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Styles for table columns.
 */
record TableColumnStyle(int columnWidth) implements StyleWriter
{

    @Override
    public void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException
    {
        FastXmlUtf8Writer xmlOut = contentWriter.stylesWriter;
        xmlOut.writeStartElement("style:style");
        xmlOut.writeAttribute("style:name", styleName);
        xmlOut.writeAttribute("style:family", "table-column");
        xmlOut.writeEmptyElement("style:table-column-properties");
        xmlOut.writeAttribute("style:column-width", ColorBlend.formatTwips(columnWidth));
        xmlOut.writeEndElement();
    }
}
