/*
 * Writes the relationships part of one worksheet, listing the comments part with its VML drawing,
 * the image drawing and each external hyperlink. The ids must match those the worksheet part
 * writes: rId3 and rId4 for comments and VML, rId2 for the drawing, and the hyperlink ids taken
 * from the map values. Which entries appear depends on the sheet's attachments, so the comments
 * flag must be set before write is called.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * All used items in a sheet .rels files
 */
class SheetRelsPart extends XmlPartWriter {

    private int sheetIndex;
    private int nextRelId;

    /**
     * @param writer see {@link XmlPartWriter#XmlPartWriter(XmlWriter, String, String)}
     * @param sheetIndex the 1 based index of the sheet
     */
    SheetRelsPart(XmlWriter writer, int sheetIndex) {
        super(writer, "xl/worksheets/_rels/sheet" + sheetIndex + ".xml.rels", "Relationships");
        this.sheetIndex = sheetIndex;
        // rId2 is the drawing id that WorksheetPart refers to; rId1 stays unused.
        this.nextRelId = 2;
    }

    @Override
    protected void writeContent() throws ReportException {
        XmlWriter writer = getWriter();

        writer.attribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");

        // hasComments and hasDrawing are read at write time, so this part reflects the flags set
        // earlier for the same sheet.
        SheetAttachments attachments = writer.getAttachments(sheetIndex);

        // External Links should use http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink
        if (attachments.hasComments()) { //comments
            // Comments use two fixed ids: rId3 for the comments part and rId4 for the VML shapes,
            // which matches the legacyDrawing id the worksheet writes.
            writer.emptyElement("Relationship");
            writer.attribute("Id", "rId3");
            writer.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
            writer.attribute("Target", "../comments" + sheetIndex + ".xml");

            //comments textbox rectangles
            writer.emptyElement("Relationship");
            writer.attribute("Id", "rId4");
            writer.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
            writer.attribute("Target", "../drawings/vmlDrawing" + sheetIndex + ".vml");
        }

        // attached images
        if (attachments.hasDrawing()) {
            // Targets are built from the sheet index, e.g. sheet 2 points to
            // ../drawings/drawing2.xml.
            writer.emptyElement("Relationship");
            writer.attribute("Id", "rId" + nextRelId);
            writer.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing");
            writer.attribute("Target", "../drawings/drawing" + sheetIndex + ".xml");
        }

        // hyperlinks
        Map<String, Integer> hyperlinks = writer.getHyperlinks(sheetIndex);
        // Each map key is the external target and each value becomes the id number, so the
        // worksheet's hyperlink elements must use the same numbers. A null map writes no hyperlink
        // relations.
        if (hyperlinks != null) {
            Set<Entry<String, Integer>> entrySet = hyperlinks.entrySet();
            Iterator<Entry<String, Integer>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Entry<String, Integer> entry = iterator.next();
                writer.emptyElement("Relationship");
                writer.attribute("Id", "rId" + entry.getValue());
                writer.attribute("TargetMode", "External");
                writer.attribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
                writer.attribute("Target", entry.getKey());
            }
        }
    }
}
