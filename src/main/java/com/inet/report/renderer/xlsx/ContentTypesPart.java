package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Writes "[Content_Types].xml", the list of the content types of all parts of the package. It is
 * written after the other parts, so it knows which sheets have drawings and comments.
 */
class ContentTypesPart extends XmlPartWriter
{
    /**
     * @param writer the writer of the workbook
     */
    ContentTypesPart( XmlWriter writer )
    {
        super( writer, "[Content_Types].xml", "Types" );
    }

    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();
        writer.attribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/content-types" );

        // Default entries cover every part by file extension, so images and VML drawings need no
        // entry of their own; the Override entries below name single parts.
        writeDefault( writer, "rels", "application/vnd.openxmlformats-package.relationships+xml" );
        writeDefault( writer, "xml", "application/xml" );
        writeDefault( writer, "png", "image/png" );
        writeDefault( writer, "vml", "application/vnd.openxmlformats-officedocument.vmlDrawing" );

        writeOverride( writer, "/xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml" );
        writeOverride( writer, "/xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml" );
        writeOverride( writer, "/xl/sharedStrings.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml" );
        // Sheets are numbered from 1, the same numbers used in the part names of the worksheets,
        // drawings and comments.
        for( int sheetIndex = 1; sheetIndex <= writer.getSheetCount(); sheetIndex++ )
        {
            writeOverride( writer, "/xl/worksheets/sheet" + sheetIndex + ".xml",
                           "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml" );
            SheetAttachments attachments = writer.getAttachments( sheetIndex );
            // the drawing part is written for the sheets with shapes or images, see PackageWriter
            if( writer.isRowHidden( sheetIndex ) && attachments.hasDrawing() )
            {
                writeOverride( writer, "/xl/drawings/drawing" + sheetIndex + ".xml", "application/vnd.openxmlformats-officedocument.drawing+xml" );
            }
            // A comments part is listed only for sheets that have comments.
            if( attachments.hasComments() )
            {
                writeOverride( writer, "/xl/comments" + sheetIndex + ".xml",
                               "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml" );
            }
        }
        // The property parts are written by DocPropsPart; the part names here must match the names
        // used there.
        writeOverride( writer, "/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml" );
        writeOverride( writer, "/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml" );
    }

    private static void writeDefault( XmlWriter writer, String extension, String contentType )
    {
        writer.emptyElement( "Default" );
        writer.attribute( "Extension", extension );
        writer.attribute( "ContentType", contentType );
    }

    private static void writeOverride( XmlWriter writer, String partName, String contentType )
    {
        writer.emptyElement( "Override" );
        writer.attribute( "PartName", partName );
        writer.attribute( "ContentType", contentType );
    }
}
