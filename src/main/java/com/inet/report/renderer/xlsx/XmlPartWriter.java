package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation for XML based parts. 
 */
abstract class XmlPartWriter {

    private XmlWriter writer;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final String partPath;
    private final String rootElement;

    /**
     * Creates a new XML based part writer.
     * 
     * @param writer
     *            target object to write this part. Never <code>null</code>.
     * @param partPath
     *            archive path within the package. For example <code>"[Content_Types].xml"</code>. Never <code>null</code>.
     * @param rootElement
     *            root XML Element. Never <code>null</code>.
     */
    protected XmlPartWriter(XmlWriter writer, String partPath, String rootElement) {
        this.writer = writer;
        this.partPath = partPath;
        this.rootElement = rootElement;
    }

    /**
     * Writes the given part to the XML document. The content in the part is written within the
     * {@link #writeContent()}.
     */
    public void write() throws ReportException {
        // The order is fixed: begin the part, write the declaration, open the root, write the
        // content, close the root, close the part, finish the document.
        writer.beginPart(partPath);
        writer.writeXmlDeclaration();

        writer.startElement(rootElement);

        writeContent();

        writer.endElement();// rootElement
        writer.closePart();

        writer.finishDocument();
    }

    /**
     * @throws ReportException
     * @see #write()
     */
    protected abstract void writeContent() throws ReportException;

    /**
     * @return XmlWriter
     */
    protected XmlWriter getWriter() {
        return writer;
    }
}
