package com.inet.report.renderer.doc.layout.report;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.layout.LayoutNode;
import com.inet.report.renderer.doc.layout.LayoutUtils;
import com.inet.report.renderer.doc.layout.RectLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Laying out a crosstab changes it permanently. The constructor changes its options, border
 * formatting, summary widths and possibly its X. It then adds one child RectLayout for each column
 * between the computed boundaries.
 */
public class CrossTabLayout extends LayoutNode {

    private final CrossTab crossTab;

    /**
     * Crosstab whose X position and cell widths this crosstab is snapped to; may be null.
     */
    private final CrossTab referenceCrossTab;

    // Widest summary field per column.
    private int[] columnWidths;

    private int left;

    private int top;

    private int width;

    private int height;

    public CrossTabLayout(LayoutNode parent, CrossTab crossTab, CrossTab referenceCrossTab) {
        // X2 changes are not applied to this node, Y2 changes are.
        super(parent, false, true);
        this.crossTab = crossTab;
        left = crossTab.getX();
        top = crossTab.getY();
        this.referenceCrossTab = referenceCrossTab;

        // The order matters. X is snapped before computeColumnBounds reads crossTab.getX().
        // layoutCells fills columnWidths, which computeColumnBounds needs.
        snapXToReference();
        layoutCells();
        computeColumnBounds();
    }

    /**
     * Moves crossTab to the X of referenceCrossTab if both differ by less than 5% of the smaller width.
     */
    private void snapXToReference() {
        if (referenceCrossTab == null) {
            return;
        }
        int referenceX = referenceCrossTab.getX();
        int currentX = crossTab.getX();
        if (referenceX == currentX) {
            return;
        }
        // The tolerance is 5% of the smaller width. For widths 2000 and 3000 it is 100, so an X of
        // 1080 snaps to 1000 (80/2000 = 0.04). If the smaller width is 0, the quotient is Infinity
        // and nothing snaps.
        int widthAvg = Math.min(referenceCrossTab.getWidth(), crossTab.getWidth());
        if ((double) Math.abs(referenceX - currentX) / widthAvg < 0.05) {
            crossTab.setX(referenceX);
        }
    }

    /**
    * Sets the width of cell to the width of the matching cell of referenceCrossTab if they are similar enough.
    */
    private void snapWidthToReference(FieldElement cell, int cellI, int fieldElementI) {
        if (referenceCrossTab == null) {
            return;
        }
        CrossTabBody referenceBody = referenceCrossTab.getBody();
        // The reference crosstab may have fewer cells or summary fields. Positions it lacks keep
        // their own width.
        if (cellI >= referenceBody.getCellCount()) {
            return;
        }
        CrossTabBodyCell referenceCell = referenceBody.getCell(cellI);
        if (fieldElementI >= referenceCell.getFieldElementCount()) {
            return;
        }
        FieldElement referenceFieldElement = referenceCell.getFieldElement(fieldElementI);
        int referenceWidth = referenceFieldElement.getWidth();
        int width = cell.getWidth();
        if (referenceWidth == width) {
            return;
        }
        int widthAvg = Math.min(referenceWidth, width);
        // Same 5% rule as for X. For example, 1040 snaps to 1000 (40/1000 = 0.04), but 1060 does
        // not.
        if ((double) Math.abs(referenceWidth - width) / widthAvg < 0.05) {
            cell.setWidth(referenceWidth);
        }
    }

    void layoutCells() {
        CrossTabOptions options = crossTab.getOptions();
        // The grid flag is switched off only while the cells are reset and resized, then restored
        // below. The wrap and repeat-label options stay changed.
        final boolean showGrid = options.getShowGrid();
        options.setShowGrid(false);
        options.setWrapEnabled(true);
        options.setRepeatRowLabels(true);
        // Clear header formatting
        CrossTabHeaderList columns = crossTab.getColumns();
        clearHeaderFormatting(columns);
        clearHeaderFormatting(crossTab.getRows());
        ReportUtils.resetCrossTab(crossTab);

        CrossTabBody body = crossTab.getBody();
        final int summaryFieldsCount = body.getSummaryFieldsCount();
        final boolean showSummariesHorizontally = options.getSummaryHorizontal();
        final boolean separateLabelPerSummaryValue =
                showSummariesHorizontally && options.getSeparateLabelPerSummaryValue();
        // Summary margins apply only when horizontal summaries have separate labels. Otherwise the
        // margin is 0.
        final int leftOrRightEdge = separateLabelPerSummaryValue ? options.getCellMarginsX() : 0;
        // Horizontal summaries get one column width per summary field. Otherwise all summaries
        // share a single width.
        columnWidths = showSummariesHorizontally ? new int[summaryFieldsCount] : new int[1];

        //
        // Clear the cell formatting and compute the widest summary per column
        //
        for (int c = 0, cellCount = body.getCellCount(); c < cellCount; c++) {
            CrossTabBodyCell cell = body.getCell(c);
            // Expects every body cell to hold at least summaryFieldsCount field elements.
            for (int s = 0; s < summaryFieldsCount; s++) {
                FieldElement summary = cell.getFieldElement(s);
                clearElementFormatting(summary);
                // The width is snapped before it is measured, so the column maximum already
                // includes the snapped width.
                snapWidthToReference(summary, c, s);
                int col = showSummariesHorizontally ? s : 0;
                columnWidths[col] = Math.max(columnWidths[col], summary.getWidth());
            }
        }

        // Apply column widths
        CrossTabHeader lastColumn = columns.get(columns.size() - 1);
        for (int c = 0, cellCount = body.getCellCount(); c < cellCount; c++) {
            CrossTabBodyCell cell = body.getCell(c);
            for (int s = 0; s < summaryFieldsCount; s++) {
                int margin;
                // With a margin of 40 and 3 summaries, the first and last summaries get the column
                // width minus 40 and the middle one gets minus 80. Cells of the last column get
                // the full width.
                if (leftOrRightEdge > 0 && lastColumn == cell.getColumn()) {
                    // if each summary value is separate, the cells of the last column get no margin
                    margin = 0;
                } else if (s == 0 || s == summaryFieldsCount - 1) {
                    margin = leftOrRightEdge;
                } else {
                    margin = leftOrRightEdge * 2;
                }
                int col = showSummariesHorizontally ? s : 0;
                cell.getFieldElement(s).setWidth(columnWidths[col] - margin);
            }
        }
        ReportUtils.setCrossTabEnabled(crossTab, false);

        // restore the show grid flag
        options.setShowGrid(showGrid);
        // Read after the widths are applied. computeColumnBounds later replaces width with the
        // repeated column span.
        width = crossTab.getWidth();
        height = crossTab.getHeight();
    }

    /**
     * Computes left and width of the crosstab and adds a child layout
     * for each column between the computed column boundaries.
     */
    private void computeColumnBounds() {
        // singleEntryWidth is the width of one repeat of the summary columns, without margins. If
        // it is 0, no column children are added and the crosstab width is kept.
        int singleEntryWidth = 0;
        for (int columnWidth : columnWidths) {
            singleEntryWidth += columnWidth;
        }
        if (singleEntryWidth == 0) {
            return;
        }
        int contentW = getRoot().getX2() - getRoot().getX();

        // This must be a set to avoid getting two columns at
        // exactly the same x.
        Set<Integer> cbxSet = new HashSet<>();

        CrossTabHeaderList rows = crossTab.getRows();
        int rowsSize = rows.size();

        int cellMarginX = crossTab.getOptions().getCellMarginsX();
        // Widths of suppressed row headers that have a suppress formula. They are subtracted from
        // the X of later headers so those headers move left into the gap.
        int hiddenW = 0;

        left = crossTab.getX();
        int rightMostSoFar = 0;
        int levelCount = 0;
        for (int r = 0; r < rowsSize; r++) {
            CrossTabHeader rowHeader = rows.get(r);
            // Remove suppress formulas that are not evaluated immediately
            try {
                FormulaField suppressTotal = rowHeader.getSuppressTotalFormula();
                if ((suppressTotal != null) && (suppressTotal.getEvaluateTime() != 0)) {
                    rowHeader.setSuppressTotalFormula(null);
                }
                FormulaField suppressLabel = rowHeader.getSuppressGroupLabelFormula();
                if ((suppressLabel != null) && (suppressLabel.getEvaluateTime() != 0)) {
                    rowHeader.setSuppressGroupLabelFormula(null);
                }
            } catch (ReportException e) {
                // A failure here is only logged, and the header is laid out anyway.
                BaseUtils.printStackTrace(e);
            }
            if (rows.getIndentLabel()) {
                if (RendererUtils.isHeaderSuppressed(rowHeader)) {
                    // nothing to do
                } else {
                    levelCount++;
                    // Each visible level is indented one more step. For the third level with
                    // indent size 200, a label width of 1000 and a margin of 40, the width is 400
                    // + 1000 + 80 = 1480.
                    int indentation = (levelCount - 1) * rows.getIndentLabelSize();

                    Element label = rowHeader.getFieldElement();
                    if (label == null) {
                        // If a header has no field element, it is expected to have a text.
                        label = rowHeader.getText();
                    }
                    rightMostSoFar = Math.max(rightMostSoFar, label.getWidth() + indentation + 2 * cellMarginX);
                }
            } else {
                if (RendererUtils.isHeaderSuppressed(rowHeader) && RendererUtils.hasHeaderSuppressFormula(rowHeader)) {
                    // suppressed header with a suppress formula; its width is counted as hidden
                    hiddenW += rowHeader.getWidth();
                } else {
                    // Boundaries are stored relative to the crosstab's left edge.
                    cbxSet.add(rowHeader.getX() - hiddenW - left);
                }
            }
        }
        if (!rows.getIndentLabel()) {
            CrossTabHeader rowHeader = rows.get(rowsSize - 1);
            // Without indented labels, the fixed part ends at the right edge of the last row
            // header, less the hidden widths.
            rightMostSoFar = rowHeader.getX() + rowHeader.getWidth() - hiddenW - left;
        }

        // Move the crosstab to the left edge if it does not fit
        // in the content width at its position.
        if (left + rightMostSoFar + singleEntryWidth > contentW) {
            // Only left is reset. The X stored in the crosstab is unchanged.
            left = 0;
        }

        int rightBound = contentW - left;
        int availableWidth = rightBound - rightMostSoFar;
        // Integer division. For a content width of 10000, left 1000, fixed part 2000 and single
        // entry 1500, there are 7000 / 1500 = 4 repeats. A negative available width gives no
        // repeats.
        int nRepeats = availableWidth / singleEntryWidth;

        // the fixed part of the crosstab has a right border
        cbxSet.add(rightMostSoFar);

        // Each repeat adds one boundary per non-zero column. The cell margin is added before the
        // first column and after the last.
        for (int n = 0; n < nRepeats; n++) {
            for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                int columnSize = columnWidths[columnIndex];
                if (columnSize > 0) {
                    rightMostSoFar += columnSize;
                    // add the left border for the first column
                    if (columnIndex == 0) {
                        rightMostSoFar += cellMarginX;
                    }
                    // add the right border for the last column
                    if (columnIndex == (columnWidths.length - 1)) {
                        rightMostSoFar += cellMarginX;
                    }
                    cbxSet.add(rightMostSoFar);
                }
            }
        }
        // The width runs from left to the last boundary, because boundaries are relative to left.
        width = rightMostSoFar;

        // sorted column boundaries
        int[] cbx = LayoutUtils.toIntArray(cbxSet);
        Arrays.sort(cbx);

        if (BaseUtils.isDebug()) {
            // cbx holds at least the fixed part's right border, so this array is never given a
            // negative length.
            int[] cbxWidth = new int[cbx.length - 1];
            for (int i = 0; i < cbxWidth.length; i++) {
                cbxWidth[i] = cbx[i + 1] - cbx[i];
            }
            BaseUtils.debug("**************************************************************************");
            BaseUtils.debug("Crosstab [X:Y]: [" + left + ":" + top + "]");
            BaseUtils.debug("Crosstab column positions from Prerenderer: " + Arrays.toString(cbx));
            BaseUtils.debug("Crosstab column widths from Prerenderer: " + Arrays.toString(cbxWidth));
            BaseUtils.debug("**************************************************************************");
        }

        for (int i = 1; i < cbx.length; i++) {
            // Each child spans the full crosstab height between two consecutive sorted boundaries.
            addChild(new RectLayout(this, cbx[i - 1], 0, cbx[i], height, false, false));
        }
    }

    /**
     * A null header list is ignored.
     */
    static void clearHeaderFormatting(CrossTabHeaderList headers) {
        if (headers != null) {
            for (int s = 0, size = headers.size(); s < size; s++) {
                CrossTabHeader header = headers.get(s);
                clearElementFormatting(header.getFieldElement());
                clearElementFormatting(header.getText());
            }
        }
    }

    /**
     * Removes the drop shadow and the border lines of the element, including their formulas.
     */
    static void clearElementFormatting(Element element) {
        // A null element is ignored. Line styles are set to 0 and their formulas removed so that
        // no formula can bring a border back.
        if (element != null) {
            element.setDropShadow(false);
            element.setDropShadowFormula(null);
            element.setTopLineStyle(0);
            element.setTopLineStyleFormula(null);
            element.setLeftLineStyle(0);
            element.setLeftLineStyleFormula(null);
            element.setBottomLineStyle(0);
            element.setBottomLineStyleFormula(null);
            element.setRightLineStyle(0);
            element.setRightLineStyleFormula(null);
        }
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
        return left + width;
    }

    @Override
    public int getY2() {
        return top + height;
    }
}
