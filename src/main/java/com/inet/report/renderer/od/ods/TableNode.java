package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Generates the table tag.
 */
class TableNode extends NamedStyle {

   
    /**
     * Creates a new table node.
     */
    TableNode(OdsRenderContext context) {
        super(context, "table");
    }

    /**
     * Sets the table name.
     */
    @Override
    void applyIndex(int tableIndex) {
        // For example, index 3 gives the style name "ta3".
        setName("ta"+tableIndex);
    }

    /**
     * Writes the table header including the table properties.
     */
    @Override
    void writeHeader(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        super.writeHeader(writer);
        writer.writeStartElement("style:table-properties");
        // Every table style marks its table as displayed.
        writer.writeAttribute("table:display", "true"); //$NON-NLS-1$
        writer.writeEndElement();
    }

   

}
