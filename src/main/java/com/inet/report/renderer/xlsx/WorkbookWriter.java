/*
 * Writes xl/workbook.xml: the view settings and one sheet entry for each level reported by the
 * writer. Sheet n uses relationship id rIdn, the same numbering that WorkbookRelsWriter gives the
 * worksheet relationships. Titles come from getSheetNames, with a generated name where one is
 * missing. Each title is cut to 31 characters and trimmed, and case-insensitive duplicates get a
 * numbered suffix.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Generates the workbook.xml part of the XLSX package.
 */
class WorkbookWriter extends XmlPartWriter
{
    /**
     * Constructor.
     * 
     * @param writer the writer of the package
     */
    WorkbookWriter( XmlWriter writer )
    {
        super( writer, "xl/workbook.xml", "workbook" );
    }

    /**
     * Writes the XML representation of this document.
     * 
     * @throws ReportException if the document cannot be converted to an XML representation
     * @see com.inet.report.renderer.xlsx.XmlPartWriter#writeContent()
     */
    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();

        writer.writeAttribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        writer.writeEmptyElement( "fileVersion" );
        writer.writeAttribute( "appName", "xl" );
        writer.writeAttribute( "lastEdited", "4" );
        writer.writeAttribute( "lowestEdited", "4" );
        writer.writeAttribute( "rupBuild", "4507" );
        writer.writeEmptyElement( "workbookPr" );
        writer.writeAttribute( "defaultThemeVersion", "124226" );

        // Write the sheet titles
        ArrayList<String> sheetNames = writer.getSheetNames();

        writer.startElement( "bookViews" );
        writer.writeEmptyElement( "workbookView " );
        writer.writeAttribute( "xWindow", "0" );
        writer.writeAttribute( "yWindow", "0" );
        writer.writeAttribute( "windowWidth", "16095" );
        writer.writeAttribute( "windowHeight", "9660" );
        // When the first group is exported as sheets and the layout never used the first sheet,
        // tab index 1 (the second sheet, counting from zero) is opened and shown first. That first
        // sheet is then marked hidden below.
        if( writer.isFirstGroupAsSheets() && !sheetNames.isEmpty() && !((XlsxStyledLayout)writer.getDocumentWriter().getLayout()).isFirstSheetUsed() ) {  
            writer.writeAttribute( "activeTab", "1" );
            writer.writeAttribute( "firstSheet", "1" );
        }
        writer.endElement();

        writer.startElement( "sheets" );
        // Excel rejects a workbook whose sheet names are equal ignoring case
        Set<String> used = new HashSet<>();
        for( int i = 1; i <= writer.getLevel(); i++ ) {
            writer.writeEmptyElement( "sheet" );
            if( i == 1 && writer.isFirstGroupAsSheets() && !sheetNames.isEmpty() && !((XlsxStyledLayout)writer.getDocumentWriter().getLayout()).isFirstSheetUsed() ) {  
                writer.writeAttribute( "state", "hidden" );
            }
            // This must match the worksheet relationship ids in xl/_rels/workbook.xml.rels, which
            // number the sheets from rId1 in the same order.
            writer.writeAttribute( "r:id", "rId" + i );
            writer.writeAttribute( "sheetId", String.valueOf( i ) );
            // Levels beyond the list of names, or with an empty name, fall back to "Sheet-" plus
            // the level, e.g. "Sheet-3".
            String title = (i <= sheetNames.size()) ? sheetNames.get( i - 1 ) : null;
            if( StringFunctions.isEmpty( title ) ) {
                title = "Sheet-" + i;
            }
            if( title.length() > 31 ) {
                title = title.substring( 0, 31 );
            }
            // Trimming happens after the cut, so a title can end up shorter than 31 characters.
            title = title.trim();
            String name = title;
            // HashSet.add returns false for a name already used, ignoring case, and then the next
            // suffix is tried. For example, "Data" then "data" gives "data (2)". A 31-character
            // duplicate is cut to 27 characters so that " (2)" still fits in 31.
            for( int n = 2; !used.add( name.toLowerCase( Locale.ROOT ) ); n++ ) {
                String suffix = " (" + n + ")";
                name = title.substring( 0, Math.min( title.length(), 31 - suffix.length() ) ) + suffix;
            }
            writer.writeAttribute( "name", name );
        }
        writer.endElement();
        writer.writeEmptyElement( "calcPr " );
        writer.writeAttribute( "calcId", "0" );
    }
}
