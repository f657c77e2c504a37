package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.od.ods.OdsBorder.BorderLineStyle;
import com.inet.report.renderer.od.ods.OdsTextLayout.HorizontalAlignment;
import com.inet.report.renderer.od.ods.OdsTextLayout.TextStyle;
import com.inet.report.renderer.od.ods.OdsTextLayout.VerticalAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to handle the information about each cell within a grid matrix. The cell object contains information
 * about the rectangular area it relates to, its span, border, alignment, style and text and the annotations that
 * should be written to the cell.
 */
class GridCell
{
    /** the left start coordinate */
    private final int colStart;

    /** the right end coordinate */
    private final int colEnd;

    /** the span object of this element */
    private OdsTextSink span;

    /** The span owner object */
    private GridCell spanOwner;

    /** the annotations within this cell, empty if there are none */
    private List<GroupShape> annotations = new ArrayList<GroupShape>();

    /** The cell index of this cell */
    private final int columnIndex;

    /** The grid row this Cell belonging to */
    private final GridRow row;

    /** The border object of this grid cell */
    private OdsBorder border = OdsBorder.DEFAULT;

    /** The rotation style value of this object */
    private int rotation = -1;

    /** The vertical alignment of this cell */
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    /** The horizontal alignment of this cell */
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.DEFAULT;

    /** the automatic style of this object if no text needs to be set */
    private TextStyle cellStyle = TextStyle.DEFAULT;

    /** The text object to print into the text layer */
    private String text;

    /**
     * Creates a new Cell for the provided area. The Cell will relate to the provided StartCol and EndCol coordinates.
     * 
     * @param row
     *            This grid cell origin row object.
     * @param startCol
     *            - the left x coordinate
     * @param endCol
     *            - the right x coordinate
     * @param columnIndex
     *            - the cell index of this cell
     */
    GridCell( GridRow row, int startCol, int endCol, int columnIndex )
    {
        // Only the horizontal extent is stored. Row start, row end and row index are read from the
        // row on each call, so all cells of a row share them.
        this.row = row;
        colStart = startCol;
        colEnd = endCol;
        this.columnIndex = columnIndex;
    }

    /**
     * Returns the left side cell start coordinate.
     * 
     * @return the cellStart
     */
    int getColStart()
    {
        return colStart;
    }

    /**
     * Returns the right side cell border coordinate.
     * 
     * @return the cellEnd
     */
    int getColEnd()
    {
        return colEnd;
    }

    /**
     * Returns the top side cell start coordinate.
     * 
     * @return the rowStart
     */
    int getRowStart()
    {
        return row.getStartRow();
    }

    /**
     * Returns the bottom side cell end coordinate.
     * 
     * @return the rowEnd
     */
    int getRowEnd()
    {
        return row.getEndRow();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String sep = " ";
        // "O" marks a cell covered by another cell's span, and "F" marks a free cell or a span
        // owner. OV shows the span, or 0 if there is none, and AO shows the number of annotations.
        String ownerFlag = spanOwner != null ? "O" : "F";
        String spanText = span == null ? "0" : span.toString();
        return "[OV:" + spanText + "|AO:" + annotations.size() + "|" + ownerFlag + "]";
    }

    /**
     * Returns the spanOwner of this Cell.
     * 
     * @return the spanOwner
     */
    GridCell getSpanOwner()
    {
        // setCellSpan leaves this null on the cell that holds the span, and sets it on every other
        // cell the span covers.
        return spanOwner;
    }

    /**
     * Sets the spanOwner of this cell.
     * 
     * @param owner
     *            the spanOwner to set
     */
    void setSpanOwner( GridCell owner )
    {
        spanOwner = owner;
    }

    /**
     * Returns the span object of this Cell. This will be null if the cell has no span value.
     * 
     * @return the span
     */
    OdsTextSink getSpan()
    {
        return span;
    }

    /**
     * Sets the span object to this cell.
     * 
     * @param span
     *            the span to set
     */
    void setSpan( OdsTextSink span )
    {
        this.span = span;
    }

    /**
     * Adds an annotation to the list.
     * 
     * @param maker
     *            - maker shape
     */
    void addAnnotation( GroupShape maker )
    {
        // The list starts empty and is never null, so callers can add without a check.
        annotations.add( maker );
    }

    /**
     * Returns a list of annotations for this cell.
     * 
     * @return the annotations
     */
    List<GroupShape> getAnnotations()
    {
        // Returns the live list rather than a copy.
        return annotations;
    }

    /**
     * Returns the column index of this cell.
     * 
     * @return the columnIndex
     */
    int getColumnIndex()
    {
        return columnIndex;
    }

    /**
     * Returns the row index of this cell.
     * 
     * @return the rowIndex
     */
    int getRowIndex()
    {
        return row.getIndex();
    }

    /**
     * Returns the rotation value of this cell.
     * 
     * @return the rotation value
     */
    int getRotation()
    {
        return rotation;
    }

    /**
     * Sets the rotation value for this cell.
     * 
     * @param rotation
     *            the rotation value to set
     */
    void setRotation( int rotation )
    {
        // The value -1 is kept until a rotation is first set.
        this.rotation = rotation;
    }

    /**
     * Updates the bottom edge of this cell's border with the provided line style.
     * 
     * @param style
     *            the border line style
     * @param fieldId
     *            the field index
     * @param id
     *            the special id to paint
     */
    void addBorderStyle( BorderLineStyle style, int fieldId, int id )
    {
        // The border is replaced with the result of withBottom. CellGrid uses this call for the
        // row above an area and for inner bottom edges.
        border = OdsBorder.withBottom( border, style, fieldId, id );
    }

    /**
     * Updates the top edge of this cell's border with the provided line style.
     * 
     * @param style
     *            the border line style
     * @param fieldId
     *            the field index
     * @param id
     *            the special id to paint
     */
    void removeBorderStyle( BorderLineStyle style, int fieldId, int id )
    {
        // Sets the top edge. CellGrid uses it for an area's first row and for inner top edges.
        border = OdsBorder.withTop( border, style, fieldId, id );
    }

    /**
     * Updates the left edge of this cell's border with the provided line style.
     * 
     * @param style
     *            the border line style
     * @param fieldId
     *            the field index
     * @param id
     *            the special id to paint
     */
    void replaceBorderStyle( BorderLineStyle style, int fieldId, int id )
    {
        // Sets the left edge. CellGrid uses it for an area's first column and for inner left
        // edges.
        border = OdsBorder.withLeft( border, style, fieldId, id );
    }

    /**
     * Updates the right edge of this cell's border with the provided line style.
     * 
     * @param style
     *            the border line style
     * @param fieldId
     *            the field index
     * @param id
     *            the special id to paint
     */
    void resetBorderStyle( BorderLineStyle style, int fieldId, int id )
    {
        // Sets the right edge. CellGrid uses it for the column left of an area and for inner right
        // edges.
        border = OdsBorder.withRight( border, style, fieldId, id );
    }

    /**
     * Returns the border object.
     * 
     * @return the border object
     */
    OdsBorder getBorder()
    {
        return border;
    }

    /**
     * Sets the border object for this cell.
     * 
     * @param border
     *            the border object
     */
    void setBorder( OdsBorder border )
    {
        // If null is set here, computeBorder skips this cell when picking an edge.
        this.border = border;
    }

    /**
     * Sets the cell alignment values for this cell.
     * 
     * @param verticalAligned
     *            the vertical alignment value
     * @param halign
     *            the horizontal alignment value
     */
    void setAlignment( VerticalAlignment verticalAligned, HorizontalAlignment halign )
    {
        verticalAlignment = verticalAligned;
        horizontalAlignment = halign;
    }

    /**
     * Returns the vertical alignment value for this cell.
     * 
     * @return the vertical cell alignment constant
     */
    public VerticalAlignment getVerticalAlignment()
    {
        return verticalAlignment;
    }

    /**
     * Returns the horizontal alignment value for this cell.
     * 
     * @return the horizontal cell alignment constant
     */
    HorizontalAlignment getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    /**
     * Returns the cell style for this cell.
     * 
     * @return the cell style
     */
    TextStyle getCellStyle()
    {
        return cellStyle;
    }

    /**
     * Sets the cell style of this cell.
     * 
     * @param cellStyle
     *            the new text style
     */
    void setCellStyle( TextStyle cellStyle )
    {
        this.cellStyle = cellStyle;
    }

    /**
     * Sets the text value of this cell.
     * 
     * @param text
     *            the text value
     */
    void setText( String text )
    {
        this.text = text;
    }

    /**
     * Returns the text object for this cell.
     * 
     * @return the text object
     */
    String getText()
    {
        return text;
    }

}
