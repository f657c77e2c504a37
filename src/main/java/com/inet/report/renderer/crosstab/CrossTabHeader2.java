package com.inet.report.renderer.crosstab;

import java.awt.Insets;
import java.util.List;

/**
 * Abstract layout for header sections of CrossTabs.
 */
abstract class CrossTabHeader2 extends CrossTabLayout {

    final List<CrossTabCell2> cells;

    private final boolean vertical;

    /**
     * The cells list is kept as given, not copied. The vertical flag marks the top header, and the
     * index mapping below depends on it.
     */
    CrossTabHeader2(List<CrossTabCell2> cells, boolean vertical, CrossTabLayoutConfig lc, CrossTabContext wc) {
        super(lc, wc);
        this.cells = cells;
        this.vertical = vertical;
    }

    @Override
    Insets cellInsets(int column, int row) {
        boolean isVar = getLayoutConfig().isSummaryHorizontal();
        int mColumn = mapIndex(column, isVar, false);
        int mRow = mapIndex(row, isVar, true);
        int top = getTopInset(mRow);
        int left = getLeftInset(mColumn);
        int bottom = getBottomInset(mRow);
        int right = getRightInset(mColumn);
        Insets insets = new Insets(top, left, bottom, right);
        return insets;
    }

    /**
     * Finds the end column index for the given available width.
     *
     * @param start startindex inside crosstab
     * @param end available width
     * @param crossTabBeginDistance distance to start of the crosstab (left side for the first column node)
     * @param rightBottomSpace space reserved at the end
     * @return the end index, mapped back to the header's index space where needed
     */
    int countFittingColumns(int start, int end, int crossTabBeginDistance, int rightBottomSpace) {
        CrossTabLayoutConfig lc = getLayoutConfig();
        boolean isVar = lc.isSummaryHorizontal();
        int mStart = mapIndex(start, isVar, false);
        return unmapIndex(CrossTabArrays.findEndIndex(getColumnWidths(), mStart, end, lc.getLeftBorderSize(), lc.getInnerColumnBorderSize(),
            lc.getRightBorderSize(), crossTabBeginDistance, rightBottomSpace), isVar, false);
    }

    int countFittingRows(int start, int end, int crossTabBeginDistance, int rightBottomSpace) {
        CrossTabLayoutConfig lc = getLayoutConfig();
        boolean isVar = lc.isSummaryHorizontal();
        int mStart = mapIndex(start, isVar, true);
        return unmapIndex(CrossTabArrays.findEndIndex(getRowHeights(), mStart, end, lc.getTopBorderSize(), lc.getInnerRowBorderSize(),
            lc.getBottomBorderSize(), crossTabBeginDistance, rightBottomSpace), isVar, true);
    }

    boolean isVertical() {
        return vertical;
    }

    /**
     * Only two cases are converted through toModelIndex: the x axis of a top header when the
     * summary is horizontal, and the y axis of a left header when it is not. Any other index
     * passes unchanged.
     */
    private int mapIndex(int index, boolean isVar, boolean y) {
        if (isVar && vertical && !y || (!isVar && !vertical && y)) {
            return getContext().getBodyModel().toModelIndex(index, y);
        }
        return index;
    }

    /**
     * Like mapIndex, this converts back only for the x axis of a top header when the summary is
     * horizontal, and the y axis of a left header when it is not.
     */
    private int unmapIndex(int index, boolean isVar, boolean y) {
        if (isVar && vertical && !y || (!isVar && !vertical && y)) {
            return getContext().getBodyModel().toVisibleIndex(index, y);
        }
        return index;
    }
}
