package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * Generates the xl/_rels/workbook.xml.rels part for the XLSX package.
 */
class WorkbookRelsWriter extends XmlPartWriter
{

    /**
     * The constructor.
     * 
     * @param writer the writer of the package.
     */
    public WorkbookRelsWriter( XmlWriter writer )
    {
        super( writer, "xl/_rels/workbook.xml.rels", "Relationships" );
    }

    /**
     * Write the relationship to the worksheets and the styles.
     * 
     * @see com.inet.report.renderer.xlsx.XmlPartWriter#writeContent()
     */
    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();

        writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );
        int lastRel = 0;

        // Worksheets get rId1 to rIdN in sheet order. The workbook part refers to sheet i as rId
        // i, so both loops must keep the same order.
        for( ; lastRel < writer.getLevel(); lastRel++ ) {
            writer.writeEmptyElement( "Relationship" );

            writer.writeAttribute( "Id", "rId" + (lastRel + 1) );
            writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" );
            writer.writeAttribute( "Target", "worksheets/sheet" + (lastRel + 1) + ".xml" );
        }

        // the styles follow the worksheets
        writer.writeEmptyElement( "Relationship" );
        // The styles take the id after the last sheet. With 3 sheets the styles get rId4.
        writer.writeAttribute( "Id", "rId" + (lastRel + 1) );
        lastRel++;
        writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles" );
        writer.writeAttribute( "Target", "styles.xml" );

        // the (empty) table of shared strings follows the styles
        writer.writeEmptyElement( "Relationship" );
        writer.writeAttribute( "Id", "rId" + (lastRel + 1) );
        writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings" );
        writer.writeAttribute( "Target", "sharedStrings.xml" );
    }
}
