package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Writes "xl/sharedStrings.xml". The sheets hold their texts as inline strings (with the rich text
 * runs of the report's fonts), so the table of shared strings is empty.
 */
class SharedStringsPart extends XmlPartWriter
{
    /**
     * @param writer the writer of the workbook
     */
    SharedStringsPart( XmlWriter writer )
    {
        super( writer, "xl/sharedStrings.xml", "sst" );
    }

    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();
        writer.attribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
        // Both counts are 0 because no string entries are written; the sheets use inline strings.
        writer.attribute( "count", "0" );
        writer.attribute( "uniqueCount", "0" );
    }
}
