package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Packages the XML parts to the valid XLSX file.
 */
class PackageWriter
{

    private XmlWriter writer;

    /**
     * Creates the XLSX package.
     * 
     * @param xmlWriter the writer to access all XML parts and resources
     * @throws ReportException if a part can not be written
     */
    PackageWriter( XmlWriter xmlWriter ) throws ReportException
    {
        writer = xmlWriter;
        // Errors are logged and rethrown, so an incomplete package is not returned normally.
        try {
            writeAllParts();
        } catch( ReportException e ) {
            BaseUtils.error( e );
            throw e;
        }
    }

    /**
     * Writes the parts to the XLSX package.
     */
    private void writeAllParts() throws ReportException
    {
        int sheetLevel = writer.getLevel();

        // Sheet indexes are 1-based, matching the drawingN part names.
        for( int i = 1; i <= sheetLevel; i++ ) {
            if( !writer.isRowHidden( i ) ) {
                continue;
            }

            ArrayList<XlsxShape> shapes = writer.getSheetCells( i );
            ArrayList<ImageInfo> images = writer.getImages();

            // The drawing and its rels are written when either list exists, even if it is empty.
            if( shapes != null || images != null ) {
                DrawingRelsWriter rels = new DrawingRelsWriter( writer, i );
                rels.setContents( shapes, images );
                rels.write();

                DrawingPartWriter drawing = new DrawingPartWriter( writer, i );
                drawing.setDrawings( shapes );
                drawing.write();
            }
        }

        new ImageExporter( writer ).writeImages();
        new WorkbookSheets( writer );
        new WorkbookRelsWriter( writer ).write();
        writer.getStyles().write();
        new WorkbookWriter( writer ).write();
    }
}
