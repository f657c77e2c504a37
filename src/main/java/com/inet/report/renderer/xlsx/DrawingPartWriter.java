/*
 * Writes the drawing part of one sheet, whose part name and anchor index both come from the sheet
 * index given to the constructor. setDrawings must be called before the part is written, as
 * PackageWriter does.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Exports the sheet drawings.
 */
class DrawingPartWriter extends XmlPartWriter
{

    private ArrayList<XlsxShape> drawings;
    private int                  drawingIndex;

    DrawingPartWriter( XmlWriter writer, int sheetIndex )
    {
        super( writer, "xl/drawings/drawing" + sheetIndex + ".xml", "xdr:wsDr" );
        drawingIndex = sheetIndex;
    }

    /**
     * Write the drawings table.
     * 
     * @see com.inet.report.renderer.xlsx.XmlPartWriter#writeContent()
     */
    @Override
    protected void writeContent() throws ReportException
    {
        final XmlWriter writer = getWriter();

        final XlsxTable table = writer.getCurrentSheet();

        writer.writeAttribute( "xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing" );
        writer.writeAttribute( "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main" );

        // The namespace declarations are written before this return, so a sheet without shapes
        // still gets a root element that declares both prefixes.
        if( drawings == null || drawings.isEmpty() ) {
            return;
        }

        for( XlsxShape shape : drawings ) {
            // Each shape is matched against the current sheet's table before its anchor is
            // written.
            shape.applyCellOverlap( table );

            shape.writeAnchor( writer, drawingIndex );
        }
    }

    /**
     * Set the shapes.
     * 
     * @param drawings to export.
     */
    public void setDrawings( ArrayList<XlsxShape> drawings )
    {
        this.drawings = drawings;
    }
}
