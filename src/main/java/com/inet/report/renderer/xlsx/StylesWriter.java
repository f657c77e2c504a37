/*
 * Writes xl/styles.xml. Built-in defaults are combined with the user entries supplied by the
 * XlsxStyleWriter from writer.getDrawing(). The sections follow the order the SpreadsheetML schema
 * requires: number formats, fonts, fills, borders, cellStyleXfs, cellXfs, cellStyles, dxfs,
 * tableStyles. Every list begins with its fixed defaults, so user entries start at index 1, or at
 * index 2 for fills. Each count attribute is the number of defaults plus the user count; for
 * example, three user fonts give count 4.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Styles XML part.
 */
class StylesWriter extends XmlPartWriter
{
    /**
     * Constructor.
     * 
     * @param writer for the translation.
     */
    StylesWriter( XmlWriter writer )
    {
        super( writer, "xl/styles.xml", "styleSheet" );
    }

    /**
     * @see com.inet.report.renderer.xlsx.XmlPartWriter#writeContent()
     */
    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();
        XlsxStyleWriter styleWriter = writer.getDrawing();

        writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        // Number formats must come before fonts in the schema sequence.
        styleWriter.writeNumberFormats();

        // default font plus user fonts
        int size = 1 + styleWriter.getFontCount();
        writer.startElement( "fonts" );
        writer.writeAttribute( "count", String.valueOf( size ) );

        // default font with index "0"
        writer.startElement( "font" );
        // This default font takes index 0, so the first user font written by writeFonts has fontId
        // 1.
        writer.writeEmptyElement( "sz" );
        writer.writeAttribute( "val", "11" );
        writer.writeEmptyElement( "color" );
        writer.writeAttribute( "theme", "1" );
        writer.writeEmptyElement( "name" );
        writer.writeAttribute( "val", "Calibri" );
        writer.writeEmptyElement( "family" );
        writer.writeAttribute( "val", "2" );
        writer.writeEmptyElement( "scheme" );
        writer.writeAttribute( "val", "minor" );
        writer.endElement();

        // write user fonts
        styleWriter.writeFonts();

        writer.endElement();

        // default fill "none" and "gray125" plus user fills
        size = 2 + styleWriter.getFillColorCount();
        // Two defaults plus the user fills; for example, two user fills give count 4 with user
        // fillIds 2 and 3.
        writer.startElement( "fills" );
        writer.writeAttribute( "count", String.valueOf( size ));

        // default index "0" fill "none" plus index "1" fill "gray125"
        writer.startElement( "fill" );
        writer.writeEmptyElement( "patternFill" );
        writer.writeAttribute( "patternType", "none" );
        writer.endElement();

        // The gray125 fill must stay at index 1 next to none at index 0; writeFills assumes that
        // user fills begin at index 2.
        writer.startElement( "fill" );
        writer.writeEmptyElement( "patternFill" );
        writer.writeAttribute( "patternType", "gray125" );
        writer.endElement();

        // The index "2" and following are for user objects.
        styleWriter.writeFills();

        writer.endElement();

        // default border plus user borders
        size = 1 + styleWriter.getBorderCount();
        // One empty default border at index 0 plus the user borders, so user borderIds start at 1.
        writer.startElement( "borders" );
        writer.writeAttribute( "count", String.valueOf( size ) );

        // default border
        writer.startElement( "border" );
        writer.writeEmptyElement( "left" );
        writer.writeEmptyElement( "right" );
        writer.writeEmptyElement( "top" );
        writer.writeEmptyElement( "bottom" );
        writer.writeEmptyElement( "diagonal" );
        writer.endElement();

        // write user borders
        styleWriter.writeBorders();

        writer.endElement();

        // default cell style with index "0" for text
        size = 1;
        // A single master style; every cell format refers to it through xfId 0.
        writer.startElement( "cellStyleXfs" );
        writer.writeAttribute( "count", String.valueOf( size ) );
        writer.writeEmptyElement( "xf" );
        writer.writeAttribute( "borderId", "0" );
        writer.writeAttribute( "fillId", "0" );
        writer.writeAttribute( "fontId", "0" );
        writer.writeAttribute( "numFmtId", "0" );
        writer.endElement();

        // default cell Xf with index "0" for text
        writer.startElement( "cellXfs" );
        size = 1 + styleWriter.getCellFormatCount();
        writer.writeAttribute( "count", String.valueOf( size ) );
        // The default cell format at index 0 points at the default border, fill, font and number
        // format. The user formats written next are its siblings and take indices from 1.
        writer.writeEmptyElement( "xf" );
        writer.writeAttribute( "borderId", "0" );
        writer.writeAttribute( "fillId", "0" );
        writer.writeAttribute( "fontId", "0" );
        writer.writeAttribute( "numFmtId", "0" );
        writer.writeAttribute( "xfId", "0" );

        styleWriter.writeCellFormats();

        writer.endElement();

        // default cell style with index "0" for text
        size = 1;
        writer.startElement( "cellStyles" );
        writer.writeAttribute( "count", String.valueOf( size ) );
        writer.writeEmptyElement( "cellStyle" );
        writer.writeAttribute( "xfId", "0" );
        writer.writeAttribute( "builtinId", "0" );
        writer.writeAttribute( "name", "Standard" );
        writer.endElement();

        // No differential formats or table styles are written, so both counts stay 0.
        writer.writeEmptyElement( "dxfs" );
        writer.writeAttribute( "count", "0" );

        writer.writeEmptyElement( "tableStyles" );
        writer.writeAttribute( "count", "0" );
        writer.writeAttribute( "defaultPivotStyle", "PivotStyleLight16" );
        writer.writeAttribute( "defaultTableStyle", "TableStyleMedium9" );
    }
}
