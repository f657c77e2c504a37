package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base of the nodes of the sheet content: bands, cells and shapes. A node refers to the style with which it is
 * written. {@link #writeHeader(FastXmlUtf8Writer)} opens the element, {@link #writeBody(FastXmlUtf8Writer)} writes the
 * content and closes it.
 */
abstract class FormulaNode extends OdsStyle
{

    private NamedStyle namedStyle;

    /**
     * Creates a new node.
     *
     * @param context the render context
     * @param namedStyle the style of the node, can be null
     */
    FormulaNode( OdsRenderContext context, NamedStyle namedStyle )
    {
        super( context );
        this.namedStyle = namedStyle;
    }

    /**
     * Returns the style of this node.
     *
     * @return the style or null
     */
    NamedStyle getNamedStyle()
    {
        return namedStyle;
    }

    /**
     * Sets the style of this node.
     *
     * @param namedStyle the style
     */
    void setNamedStyle( NamedStyle namedStyle )
    {
        this.namedStyle = namedStyle;
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeHeader( writer );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeBody( writer );
    }

    /**
     * Writes the complete node.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeNode( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeElement( writer );
    }

    /**
     * Opens the element of this node and writes its attributes.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    abstract void writeHeader( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException;

    /**
     * Writes the content of this node and closes its element.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    abstract void writeBody( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException;
}
