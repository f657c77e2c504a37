/*
 * Builds the content.xml entry of an ODT archive from two disk-buffered XML streams, one for
 * automatic styles and one for the document body, which are filled while the report renders. The
 * style records write into stylesWriter and call writeFont and writeBorder on it. Those calls also
 * collect font names and set the dashed and dotted stroke flags. writeContent then writes the root
 * namespaces and one font-face per collected name, and splices the style bytes into
 * office:automatic-styles and the body bytes into office:body/office:text. All styles and body
 * content must therefore be written before writeContent runs, since it reads fontNames and closes
 * both buffers.
 */
package com.inet.report.renderer.od.odt;

import com.inet.font.layout.FontLayout;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;
import com.inet.report.renderer.od.base.XmlPart;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;

/**
 * Document write content/content.xml style descriptions
 */
class ContentWriter extends XmlPart
{

    /**
     * Insertion order plus de-duplication means each font gets exactly one style:font-face, in the
     * order writeFont first saw it.
     */
    final LinkedHashSet<@Nonnull String> fontNames = new LinkedHashSet<>();

    @Nonnull
    private final DiskBufferedOutputStream stylesBuffer = new DiskBufferedOutputStream();
    @Nonnull
    final FastXmlUtf8Writer stylesWriter = new FastXmlUtf8Writer(stylesBuffer);
    @Nonnull
    private final DiskBufferedOutputStream bodyBuffer = new DiskBufferedOutputStream();
    /**
     * Body content is written here and copied inside office:text when the document is finished.
     */
    @Nonnull
    final FastXmlUtf8Writer bodyWriter  = new FastXmlUtf8Writer(bodyBuffer);

    /**
     * Set by writeBorder and GraphicStyle.writeStyle when a style of 3 (dashed) or 4 (dotted) is
     * written.
     */
    boolean usesDashedStroke;
    boolean usesDottedStroke;

    ContentWriter(@Nonnull ZipArchiveOutput zipOut)
    {
        // Passes the archive entry name and the root element that XmlPart writes around
        // writeContent.
        super(zipOut, "content.xml", "office:document-content");
    }

    @Override
    protected void writeContent(@Nonnull FastXmlUtf8Writer w, @Nonnull DiskBufferedOutputStream documentContent) throws ReportException, IOException
    {
        w.writeAttribute("xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0");
        w.writeAttribute("xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0");
        w.writeAttribute("xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0");
        w.writeAttribute("xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0");
        w.writeAttribute("xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0");
        w.writeAttribute("xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0");
        w.writeAttribute("xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0");
        w.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        w.writeAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
        w.writeAttribute("xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0");
        w.writeAttribute("office:version", "1.4");

        // font declarations
        w.writeStartElement("office:font-face-decls");
        // fontNames is complete only once every style has called writeFont, which is why this runs
        // at the end of rendering.
        for (String name : fontNames)
        {
            w.writeStartElement("style:font-face");
            w.writeAttribute("style:name", name);
            // The family attribute is derived from the style name through ColorBlend.fontFamily.
            w.writeAttribute("svg:font-family", ColorBlend.fontFamily(name));
            w.writeEndElement();
        }
        w.writeEndElement();

        // styles
        w.writeStartElement("office:automatic-styles");
        // The null character write comes before the raw copy, so the buffered bytes go directly
        // into documentContent and not through w.
        w.writeCharacters(null);
        stylesBuffer.writeTo(documentContent);
        // The buffer is closed after the copy, so styles written after this point do not reach the
        // output.
        stylesBuffer.close();
        w.writeEndElement();

        // body
        w.writeStartElement("office:body");
        w.writeStartElement("office:text");
        w.writeCharacters(null);

        // Ending the body document closes any elements still open in bodyWriter before its bytes
        // are appended.
        bodyWriter.writeEndDocument();
        bodyBuffer.writeTo(documentContent);
        bodyBuffer.close();

        // These two end elements match office:text and office:body, in reverse order of opening.
        w.writeEndElement(); // text
        w.writeEndElement(); // body
    }

    /**
     * Write parameters for a font
     *
     * @param fl the FontLayout
     * @throws IOException IO errors
     */
    void writeFont(@Nonnull FontLayout fl) throws IOException
    {
        // Attributes go onto whatever element is currently open in stylesWriter, so the caller
        // must have just started an element such as style:text-properties.
        FastXmlUtf8Writer xmlOut = stylesWriter;
        String name = fl.getName();
        // A null or empty name writes no font-name attributes and adds no font-face declaration;
        // only the size is written.
        if (name != null && !name.isEmpty())
        {
            fontNames.add(name);
            xmlOut.writeAttribute("style:font-name", name);
            xmlOut.writeAttribute("style:font-name-complex", name);
            xmlOut.writeAttribute("style:font-name-asian", name);
        }
        // Twips are divided by 20 to get points: a size of 240 twips gives 12.
        String height = ColorBlend.formatPoints(fl.getSizeTwips() / 20f);
        xmlOut.writeAttribute("fo:font-size", height);
        xmlOut.writeAttribute("style:font-size-complex", height);
        xmlOut.writeAttribute("style:font-size-asian", height);
    }

    /**
     * Write the parameters for a border
     *
     * @param xmlOut      The XML writer
     * @param paramName   param value e.g. "fo:border-top"
     * @param style       style of border
     * @param borderColor Color of border
     * @param width       width of border
     * @throws IOException IO errors
     */
    void writeBorder(@Nonnull FastXmlUtf8Writer xmlOut, @Nonnull String paramName, int style, int borderColor, int width) throws IOException
    {
        String type;
        // Style 0 writes "none" and returns; 2 is double, 3 dashed, 4 dotted, and 1 or any unknown
        // value is solid.
        switch (style)
        {
            default:
                type = "solid";
                break;

            case 0:
                xmlOut.writeAttribute(paramName, "none");
                return;

            case 2:
                type = "double";
                // A width of 20 twips with style 2 becomes 60 twips before conversion.
                width *= 3;// double line: line, gap and line
                break;
            case 3:
                usesDashedStroke = true;
                type = "dashed";
                break;
            case 4:
                usesDottedStroke = true;
                type = "dotted";
                break;
        }
        // The value has the form "<length> <type> <color>", with the width converted from twips.
        xmlOut.writeAttribute(paramName, ColorBlend.formatLength(ColorBlend.convertTwips(width)) + " " + type + " " + ColorBlend.formatColor(borderColor));
    }

}
