package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is the parent for all the tags representing one content unit.
 *
 */
class OdsTextSink extends FormulaNode {
    /**
     * The number of columns this cell spans.
     */
    private int columnSpan;
    /**
     * The number of rows this cell spans.
     */
    private int rowSpan;
    /**
     * Flag to indicate coverage.
     */
    private boolean covered = false;
    /**
     * Child draw nodes hosted in this text sink.
     */
    private List<GroupShape> children = new ArrayList<>();
    /**
     * Original textual content of the cell.
     */
    private final String text;
    /**
     * Pre-applied cell style.
     */
    private OdsFormatter cellStyle;
    /**
     * Font settings assigned to the cell.
     */
    private OdsFontSettings format;
    /**
     * Optional annotation text.
     */
    private String annotation;

    /**
     * Whether the annotation is already written.
     */
    private boolean annotationWritten;

    /**
     * @param context the render context
     * @param name The style of the cell
     * @param text the textual content of the cell, can be null
     */
    OdsTextSink(OdsRenderContext context, NamedStyle name, String text) {
        super(context, name);
        this.text = text;
    }

    /**
     * @param context the render context
     * @param name The style of the cell
     */
    OdsTextSink(OdsRenderContext context, NamedStyle name) {
        this(context, name, null);
    }

   
    @Override
    void writeHeader(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        // A named style must be set before writing, because its name is written into the
        // style-name attribute.
        NamedStyle style = getNamedStyle();
        writer.writeStartElement(covered ? "table:covered-table-cell" : "table:table-cell");
        writer.writeAttribute("table:style-name", style.getName());
        // Both span attributes are written as soon as either one exceeds 1. For example, spanning
        // 3 columns and 1 row writes "3" and "1".
        if (columnSpan > 1 || rowSpan > 1) {
            writer.writeAttribute("table:number-columns-spanned", com.inet.report.renderer.opendocument.ColorBlend.intToString(columnSpan)); //$NON-NLS-1$
            writer.writeAttribute("table:number-rows-spanned", com.inet.report.renderer.opendocument.ColorBlend.intToString(rowSpan)); //$NON-NLS-1$
        }
    }
    
    @Override
    void writeBody(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        writeAnnotation(writer);
        // A null text writes no paragraph. An empty string still writes an empty text:p.
        if (text != null) {
            String text = getText();
            writer.writeStartElement("text:p");
            writer.writeCharacters(text);
            writer.writeEndElement();
        }
        // Draw groups follow the text paragraph inside the cell.
        for (GroupShape gs : children) {
            gs.writeTo(writer);
        }
        // Closes the element opened in writeHeader, so writeHeader and writeBody must always be
        // called as a pair.
        writer.writeEndElement(); // closes table:table-cell
    }
    
    
    /**
     * Writes the parts of a value cell that follow its value attributes: the annotation of the cell. It closes the
     * start tag, so the value attributes must be written before.
     */
    void writeCellAttributes(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        writeAnnotation(writer);
    }

    /**
     * Writes nothing when no annotation is set. Fixed style names are used for the annotation's
     * drawing, its text and its paragraph.
     */
    void writeAnnotation(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
        // value cells write it with their attributes, the others with the body; it is written once
        if (annotation == null || annotationWritten) {
            return;
        }
        annotationWritten = true;
        writer.writeStartElement("office:annotation");
        writer.writeAttribute("office:display", "false");
        writer.writeAttribute("draw:style-name", "an_gr1");
        writer.writeAttribute("draw:text-style-name", "an_p1");
        writer.writeStartElement("text:p");
        writer.writeAttribute("text:style-name", "P1");
        writer.writeCharacters(annotation);
        writer.writeEndElement(); 
        writer.writeEndElement(); 
    }

    /**
     * Returns the number of columns spanned.
     */
    int getColumnSpan() {
        return columnSpan;
    }

    /**
     * Defines the column span for this cell.
     */
    void setColumnSpan(int span) {
        columnSpan = span;
    }

    /**
     * Returns the number of rows spanned.
     */
    int getRowSpan() {
        return rowSpan;
    }

    /**
     * Defines the row span for this cell.
     */
    void setRowSpan(int span) {
        rowSpan = span;
    }

    /**
     * Marks this sink as covered by an anchor cell.
     */
    void setCovered(boolean isCovered) {
        covered = isCovered;
    }

    /**
     * Provides the draw children attached to this cell.
     */
    List<GroupShape> getChildren() {
        return children;
    }

    /**
     * Assigns child draw nodes.
     */
    void setChildren(List<GroupShape> children) {
        this.children = children;
    }

    /**
     * Returns the textual content of the cell.
     */
    String getText() {
        return text;
    }

    /**
     * Sets the resolved cell style.
     */
    void setCellStyle(OdsFormatter cellStyle2) {
        cellStyle = cellStyle2;
    }

    /**
     * Returns the resolved cell style.
     */
    OdsFormatter getCellStyle() {
        return cellStyle;
    }

    /**
     * Defines the font settings for the cell.
     */
    void setFormat(OdsFontSettings f) {
        this.format = f;
    }

    /**
     * Returns the font settings for the cell.
     */
    OdsFontSettings getFormat() {
        return format;
    }
    
    /**
     * Sets the annotation text of the cell. if the text is null the cell has no annotation
     */
     void setAnnotation(String annotation) {
          
        // Gridlines are turned on in the context on every call, even when the annotation is null.
        getContext().setShowGridlines(true);
        this.annotation = annotation;
    }


}
