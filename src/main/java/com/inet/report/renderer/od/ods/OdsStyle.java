package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base of every object that is written as XML into one of the parts of the spreadsheet package: styles, data styles,
 * font faces, cells and shapes. An element is written in two steps: {@link #writeStart(FastXmlUtf8Writer)} opens it
 * and writes its attributes, {@link #writeXml(FastXmlUtf8Writer)} writes the children and closes it.
 */
abstract class OdsStyle
{

    private final OdsRenderContext context;

    /**
     * Creates a new node.
     *
     * @param context the render context
     */
    OdsStyle( OdsRenderContext context )
    {
        // All writing of the subclasses goes through this context, for example to register fonts.
        this.context = context;
    }

    /**
     * Returns the render context.
     *
     * @return the context
     */
    OdsRenderContext getContext()
    {
        return context;
    }

    /**
     * Opens the element and writes its attributes.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    abstract void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException;

    /**
     * Writes the children of the element and closes it.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    abstract void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException;

    /**
     * Writes the complete element.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeElement( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // This order is required: writeXml writes children and closes the element that writeStart
        // opened. Calling writeXml alone would close an element that is not open.
        writeStart( writer );
        writeXml( writer );
    }

    /**
     * Writes the declaration of this style, for example a font face in office:font-face-decls.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeDeclaration( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // By default the declaration is the complete element; a subclass overrides this when its
        // declaration differs from its definition.
        writeElement( writer );
    }

    /**
     * Writes the definition of this style into office:styles or office:automatic-styles.
     *
     * @param writer the XML writer
     * @throws ReportException if any error occurs
     * @throws IOException if writing fails
     */
    void writeDefinition( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // By default the definition is the complete element; a subclass overrides this when it
        // writes a different form here.
        writeElement( writer );
    }
}
