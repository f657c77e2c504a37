package com.inet.report.renderer.crosstab;

import com.inet.report.Element;
import com.inet.report.renderer.base.CrossTabState;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A single column or row of the crosstab
 */
public class CrossTabCell2 extends ElementCell {

    /** data cells contained in this one */
    private List<CrossTabCell2> children = new ArrayList<>();

    /** true if the child cells must be kept together */
    private boolean keepTogether;

    /** level in the hierarchy */
    private int level;

    /** number of columns */
    private int columnSpan = 1;

    /** number of rows */
    private int rowSpan = 1;

    /**
     * The width difference between the insets of this cell at the left or the
     * height difference at top.
     */
    private int indentation;

    /** true if the element is a horizontal layout element, false if vertical */
    private boolean horizontal;

    /**
     * Order number.
     */
    private int order = -1;


    /**
     * Create a cell.
     */
    public CrossTabCell2(Object elementAndAdornment, @Nonnull Element element, int hashCode, @Nonnull CrossTabState state) {
        super(elementAndAdornment, element, hashCode, state);
    }

    @Override
    public Element layoutElement(int x, int y, int width, int height) {
        Insets nInsets = getInsets();
        Element e = getElement();

        e.setX(x);
        e.setY(y);
        // Growing is switched off so the element keeps exactly the cell size computed here.
        e.setCanGrow(false);
        e.setCanGrowFormula(null);
        // Horizontal cells without indentation fill the width minus the insets, e.g. 100 - 10 - 5
        // = 85. With indentation, the element keeps its own width and the right inset takes the
        // rest: width 100, left 10 and element width 60 give right 30. Vertical cells do the same
        // with heights and the bottom inset.
        if (horizontal) {
            if (indentation == 0) {
                e.setWidth(width - nInsets.left - nInsets.right);
            } else {
                nInsets.right = width - nInsets.left - e.getWidth();
            }
            e.setHeight(height - nInsets.top - nInsets.bottom);
        } else {
            if (indentation == 0) {
                e.setHeight(height - nInsets.top - nInsets.bottom);
            } else {
                nInsets.bottom = height - nInsets.top - e.getHeight();
            }
            e.setWidth(width - nInsets.left - nInsets.right);
        }

        return e;
    }

    @Override
    Insets computeInsets() {
        CrossTabLayout headerLayout = getLayout();
        int column = getColumn();
        int row = getRow();
        // The layout must already be set, as assignCells does, before insets are computed.
        Insets ni = headerLayout.cellInsets(column, row);
        int top = ni.top;
        int left = ni.left;
        int bottom = ni.bottom;
        int right = ni.right;

        // adjust right to right border when cell spans several columns
        if (columnSpan > 1) {
            Insets ei = headerLayout.cellInsets(column + columnSpan - 1, row);
            right = ei.right;
        }

        // adjust bottom to bottom border when cell spans several rows
        if (rowSpan > 1) {
            Insets ei = headerLayout.cellInsets(column, row + rowSpan - 1);
            bottom = ei.bottom;
        }

        // add indentation at left for horizontal cells or top for vertical cells
        if (indentation > 0) {
            if (horizontal) {
                left += indentation;
            } else {
                top += indentation;
            }
        }
        return new Insets(top, left, bottom, right);
    }

    CrossTabCell2 subCell(int x, int y, int columnSpan, int rowSpan) {
        // The copy keeps everything from copy() except position and spans, which are overridden
        // here.
        CrossTabCell2 nc = (CrossTabCell2)copy();
        nc.setColumn(x);
        nc.setRow(y);
        nc.setColumnSpan(columnSpan);
        nc.setRowSpan(rowSpan);
        return nc;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    /**
     * Get the children of this cell.
     * @return the children
     */
    public List<CrossTabCell2> getChildren() {
        return children;
    }

    boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Define if child cells must be kept together.
     * @param used true if the child cells must be kept together
     */
    public void setKeepTogether(boolean used) {
        keepTogether = used;
    }

    int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    int getIndentation() {
        return indentation;
    }

    void setIndentation(int indentation) {
        this.indentation = indentation;
    }

    void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Get the order number.
     * @return the order number
     */
    public int getOrder() {
        return order;
    }

    /**
     * Set the order number
     * @param order the order numbers
     */
    public void setOrder(int order) {
        this.order = order;
    }
}
