package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

import java.util.List;

/**
 * Factory to create plain or hierarchical layouts for headers as rows or columns.
 */
class HeaderFactory {

    /**
     * Creates a plain-text or hierarchical layouts for headers.
     *
     * @param cells cells to render
     * @param vertical define orientation. Top(horizontal) row = <code>true</code>, left(vertical) column = <code>false</code>
     * @param initialIndentation number of columns of the top header or number of rows of the left header
     * @param css format settings of the crosstab
     * @param wc the crosstab context
     * @param cachedTopCalculation flag passed on to the layout configuration
     * @return a grid layout-manager for two-dimensional grid of rows and columns.
     */
    static CrossTabHeader2 createHeader(List<CrossTabCell2> cells, boolean vertical, int initialIndentation,
            CrossTabFormatSettings css, CrossTabContext wc, boolean cachedTopCalculation) {

        CrossTabGridLineFormat topLeftOuterFmt, topRightOuterFmt, topLeftInnerFmt, topRightInnerFmt, bottomLeftInnerFmt, bottomRightInnerFmt;
        topLeftOuterFmt = topRightOuterFmt = topLeftInnerFmt = topRightInnerFmt = bottomLeftInnerFmt = bottomRightInnerFmt = null;
        int mPaddingLeftRight = 0, mPaddingTopBottom = 0;
        boolean showBorder = false;

        // Padding stays 0 unless the border is shown.
        if (css.isShowBorder()) {
            showBorder = true;
            mPaddingLeftRight = css.getPaddingHorizontal();
            mPaddingTopBottom = css.getPaddingVertical();
        }

        // Without a grid, all six formats stay null and go into the layout configuration as null.
        // The top header takes entries 6 to 11 of the format array and the left header takes
        // entries 0 to 5, each as left/right pairs.
        if (css.isShowGrid()) {
            CrossTabGridLineFormat[] al = css.getGridLineFormats();
            if (vertical) {
                topLeftOuterFmt = al[10];
                topRightOuterFmt = al[11];
                topLeftInnerFmt = al[8];
                topRightInnerFmt = al[9];
                bottomLeftInnerFmt = al[6];
                bottomRightInnerFmt = al[7];
            } else {
                topLeftOuterFmt = al[4];
                topRightOuterFmt = al[5];
                topLeftInnerFmt = al[2];
                topRightInnerFmt = al[3];
                bottomLeftInnerFmt = al[0];
                bottomRightInnerFmt = al[1];
            }
        }
        int totalCols = 1;
        int totalRows = 1;
        boolean plainHeader = false; // default mode is hierarchical
        int intendation = 0;

        // The top header gets initialIndentation columns and one row; the left header gets one
        // column and initialIndentation rows. Showing the title (top) or the header (left)
        // switches to the flat layout, indented by the spacing or the indent level.
        if (vertical) {
            totalCols = initialIndentation;
            if (css.isShowTitle()) {
                plainHeader = true;
                intendation = css.getSpacing();
            }
        } else {
            totalRows = initialIndentation;
            if (css.isShowHeader()) {
                plainHeader = true;
                intendation = css.getIndentLevel();
            }
        }
        CrossTabLayoutConfig lc = new CrossTabLayoutConfig(totalCols, totalRows, initialIndentation, css.isSummaryHorizontal(), topLeftOuterFmt, topRightOuterFmt,
            topLeftInnerFmt, topRightInnerFmt, bottomLeftInnerFmt, bottomRightInnerFmt, showBorder, mPaddingLeftRight, mPaddingTopBottom, cachedTopCalculation);

        CrossTabHeader2 header;
        if (plainHeader) {
            header = new CrossTabFlatLayout(cells, vertical, intendation, lc, wc);
        } else {
            header = new HierarchicalHeader(cells, vertical, lc, wc);
        }
        // The dump name combines both choices, e.g. "HierarchicalHeaderTop".
        if (BaseUtils.isDebug()) {
            String type = plainHeader ? "PlainHeader" : "HierarchicalHeader";
            String axis = vertical ? "Top" : "Left";
            header.dump(type + axis, BaseUtils.getLogStream());
        }
        return header;
    }

}
