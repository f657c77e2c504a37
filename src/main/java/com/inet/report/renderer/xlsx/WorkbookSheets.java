/*
 * Writes, for each sheet from 1 to the writer's sheet count, the worksheet part, then the comment
 * parts when the sheet's table has extra cells, and last the sheet's relationships part. The order
 * matters: the comments flag is set on the sheet's attachments just before the relationships part
 * is written, and that part reads the flag to decide whether to list the comments and VML parts.
 * Comments are written twice, once as the SpreadsheetML comment list and once as VML note shapes
 * that place and size each note box.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the worksheets of the workbook together with their comments and relations.
 */
class WorkbookSheets {

    WorkbookSheets(XmlWriter writer) throws ReportException {
        int sheetCount = writer.getSheetCount();
        for (int sheetIndex = 1; sheetIndex <= sheetCount; sheetIndex++) {
            new WorksheetPart(writer, sheetIndex).write();

            // Tables are indexed from 0 while sheets are numbered from 1. A non-null extra cell
            // list, even an empty one, marks the sheet as having comments.
            XlsxTable table = writer.getTable(sheetIndex - 1);
            List<LayoutBox> comments = table == null ? null : table.getExtraCells();
            if (comments != null) {
                writer.getAttachments(sheetIndex).setHasComments(true);
                writeComments(writer, comments, sheetIndex);
            }

            new SheetRelsPart(writer, sheetIndex).write();
        }
    }

    private void writeComments(XmlWriter writer, List<LayoutBox> comments, int sheetIndex) throws ReportException {
        // The name comments{n}.xml matches the target the relationships part writes for sheet n.
        writer.beginPart("xl/comments" + sheetIndex + ".xml");

        writer.writeXmlDeclaration();

        writer.startElement("comments");
        writer.attribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");

        // Only one empty author is written, so every comment refers to authorId 0.
        writer.startElement("authors");
        writer.emptyElement("author");
        writer.endElement();//authors

        writer.startElement("commentList");
        Iterator<LayoutBox> itCells = comments.iterator();
        while (itCells.hasNext()) {
            LayoutBox cell = itCells.next();
            writer.startElement("comment");
            // The cell's x goes through toColumnName while its y is used directly as the row
            // number of the reference.
            writer.attribute("ref", XlsxTable.toColumnName(cell.getX()) + cell.getY());
            writer.attribute("authorId", "0");
            writer.attribute("shapeId", "0");

            writer.startElement("text");
            writer.startElement("r");
            writer.startElement("rPr");
            // Each comment is a single run with font size 9 that holds the cell description.
            writer.emptyElement("sz");
            writer.attribute("val", "9");
            writer.endElement();
            writer.startElement("t");
            writer.writeText(cell.getDescription());
            writer.endElement();
            writer.endElement();
            writer.endElement();
            writer.endElement();//comment
        }
        writer.endElement();//commentList

        writer.endElement();
        writer.closePart();

        writer.finishDocument();

        //////////////////////////////////////////
        //write vml
        writer.beginPart("xl/drawings/vmlDrawing" + sheetIndex + ".vml");

        writer.startElement("xml");
        writer.attribute("xmlns:v", "urn:schemas-microsoft-com:vml");
        writer.attribute("xmlns:o", "urn:schemas-microsoft-com:office:office");
        writer.attribute("xmlns:x", "urn:schemas-microsoft-com:office:excel");

        writer.emptyElement("o:shapelayout");
        writer.attribute("v:ext", "edit");

        // One shared shape type with id _x0000_t202, which every note shape below refers to
        // through its type attribute.
        writer.startElement("v:shapetype");
        writer.attribute("id", "_x0000_t202");
        writer.attribute("coordsize", "21600,21600");
        writer.attribute("o:spt", "202");
        writer.attribute("path", "m,l,21600r21600,l21600,xe");

        writer.emptyElement("v:stroke");
        writer.attribute("joinstyle", "miter");
        writer.emptyElement("v:path");
        writer.attribute("gradientshapeok", "t");
        writer.attribute("o:connecttype", "rect");
        writer.endElement();//v:shapetype

        // Note box sizes are measured with a 10 point Arial font on an offscreen image graphics.
        // The pixel width of the description and the font's line height are then written as pt
        // values.
        Font font = new Font("Arial", Font.PLAIN, 10);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int font_height = metrics.getHeight();

        itCells = comments.iterator();
        while (itCells.hasNext()) {
            LayoutBox cell = itCells.next();
            int pixelWidth = metrics.stringWidth(cell.getDescription());
            writer.startElement("v:shape");

            // Shape ids combine row and column, e.g. y 5 and x 2 give _x0000_s5_2, so each cell's
            // note gets its own id.
            writer.attribute("id", "_x0000_s" + cell.getY() + "_" + cell.getX());
            writer.attribute("type", "#_x0000_t202");

            writer.attribute("style", "display:inline-block;" + "width:" + pixelWidth + "pt;height:" + font_height + "pt;z-index:1;" + "   visibility:hidden;");

            writer.attribute("fillcolor", "#ffffe1");
            writer.attribute("o:insetmode", "auto");

            writer.emptyElement("v:fill");
            writer.attribute("color2", "#ffffe1");

            writer.emptyElement("v:shadow");
            writer.attribute("color", "black");
            writer.attribute("obscured", "t");

            writer.emptyElement("v:path");
            writer.attribute("o:connecttype", "none");

            writer.startElement("v:textbox");
            writer.attribute("style", "mso-direction-alt:auto");
            writer.emptyElement("div");
            writer.attribute("style", "text-align:left");
            writer.endElement();

            writer.startElement("x:ClientData");
            writer.attribute("ObjectType", "Note");
            writer.emptyElement("x:MoveWithCells");
            writer.emptyElement("x:SizeWithCells");

            writer.startElement("x:AutoFill");
            writer.writeText("False");
            writer.endElement();
            writer.startElement("x:Row");
            // The VML row is y - 1 while the column is x unchanged, e.g. a comment with y 5 and x
            // 2 is anchored at row 4, column 2.
            writer.writeText(cell.getY() - 1 + "");
            writer.endElement();
            writer.startElement("x:Column");
            writer.writeText(cell.getX() + "");
            writer.endElement();

            writer.endElement(); //x:ClientData
            writer.endElement(); //v:shape
        }
        writer.endElement();//xml
        writer.finishDocument();
    }
}
