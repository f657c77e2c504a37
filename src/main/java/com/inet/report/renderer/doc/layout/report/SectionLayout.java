/*
 * Lays out a section whose content repeats across the page in cells that are cellWidth wide and
 * separated by gap. Column positions are computed on first request: the edges of the first cell
 * and of every descendant layout are collected in absolute coordinates, then repeated once for
 * each cell that fits in the root's content width. The result is cached, so children added after
 * the first call to getColumnPositions are not reflected.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Section;
import com.inet.report.renderer.doc.layout.LayoutNode;
import com.inet.report.renderer.doc.layout.LayoutUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SectionLayout extends LayoutNode {

    private final Section section;

    private final int left;

    private final int top;

    private final int cellWidth;

    private final int height;

    private final int gap;

    private int[] columnPositions;

    public SectionLayout(LayoutNode parent, Section section, int startX, int startY, int cellWidth, int height, int gap) {
        super(parent, false, true);
        this.left = startX;
        this.top = startY;
        this.section = section;
        this.cellWidth = cellWidth;
        this.height = height;
        this.gap = gap;
    }

    @Override
    public int[] getColumnPositions() {
        if (columnPositions == null) {
            // Computed only once; later calls return the cached array.
            computeColumnPositions();
        }
        return columnPositions;
    }

    private void computeColumnPositions() {
        // A set avoids duplicate column positions.
        Set<Integer> columnPositionsSet = new HashSet<>();
        // Positions are absolute, matching the absolute X and X2 values collected from the
        // descendants.
        int x = getAbsoluteX();
        // assign first cell
        columnPositionsSet.add(x);
        columnPositionsSet.add(x + cellWidth);
        List<LayoutNode> children = getChildren();
        if (children != null) {
            for (LayoutNode child : children) {
                collectColumnBoundaries(child, columnPositionsSet);
            }
        }
        // From here on, x is the offset of each repeated cell, starting at the first cell.
        x = 0;

        //
        // Repeat the positions for every label that fits in the content width.
        //
        Set<Integer> result = new HashSet<>();
        int contentW = getRoot().getX2() - getRoot().getX();
        // Counts the full cell-plus-gap steps in the content width, and adds one more cell if the
        // leftover holds a cell without its trailing gap. For example, contentW 1000, cellWidth
        // 300 and gap 50 give 1000/350 = 2 with a leftover of 300 >= 300, so 3 cells at offsets 0,
        // 350 and 700.
        int availableWidth = contentW / (cellWidth + gap);
        if ((contentW - availableWidth * (cellWidth + gap)) >= cellWidth) {
            availableWidth++;
        }
        for (int n = 0; n < availableWidth; n++) {
            for (int i : columnPositionsSet) {
                result.add(x + i);
            }
            x += cellWidth + gap;
        }
        columnPositions = LayoutUtils.toIntArray(result);
    }

    /**
     * Recursively compute a set of all the X-values where columns can be in this layout.
     */
    private void collectColumnBoundaries(LayoutNode l, Set<Integer> x) {
        // Descendants are visited depth first, so positions from the whole subtree end up in the
        // one shared set.
        if (l == null) {
            return;
        }
        List<LayoutNode> children = l.getChildren();
        if (children != null) {
            for (LayoutNode child : children) {
                collectColumnBoundaries(child, x);
            }
        }
        int[] local = l.getColumnPositions();
        if (local != null) {
            for (int i = 0; i < local.length; i++) {
                x.add(local[i]);
            }
        }
        // X and X2 are always added
        x.add(l.getAbsoluteX());
        x.add(l.getAbsoluteX2());
    }

    @Override
    public int getX() {
        return left;
    }

    @Override
    public int getY() {
        return top;
    }

    @Override
    public int getX2() {
        // The right edge covers only the first cell, not the repeated cells added in
        // computeColumnPositions.
        return left + cellWidth;
    }

    @Override
    public int getY2() {
        return top + height;
    }
}
