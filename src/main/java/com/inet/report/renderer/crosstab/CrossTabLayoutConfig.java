package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import javax.annotation.Nullable;

/**
 * The lines, paddings and summary settings of one part of a cross tab: a header, the body or the description. A line
 * format of null means no line.
 */
class CrossTabLayoutConfig {

    /**
     * getSummaryCount, getSummarySize and getLevelCount all return this one count.
     */
    private final int summaryCount;

    private final boolean summaryHorizontal;

    @Nullable
    private final CrossTabGridLineFormat top;

    @Nullable
    private final CrossTabGridLineFormat bottom;

    @Nullable
    private final CrossTabGridLineFormat left;

    @Nullable
    private final CrossTabGridLineFormat right;

    @Nullable
    private final CrossTabGridLineFormat vertical;

    @Nullable
    private final CrossTabGridLineFormat horizontal;

    private final int horizontalPadding;

    private final int verticalPadding;

    /**
     * Applies to this part only; summaryHorizontal describes the whole cross tab.
     */
    private final boolean horizontalSummary;

    /**
     * Creates the settings.
     * @param columnCount the initial count of columns; the layout counts its own columns
     * @param rowCount the initial count of rows; the layout counts its own rows
     * @param summaryCount the count of summaries or of levels of the header
     * @param summaryHorizontal true if the summaries of the cross tab lie side by side
     * @param left the left line
     * @param right the right line
     * @param top the top line
     * @param bottom the bottom line
     * @param vertical the line between columns
     * @param horizontal the line between rows
     * @param border true if the part draws its border or background
     * @param horizontalPadding the padding left and right of the content in twips
     * @param verticalPadding the padding above and below the content in twips
     * @param horizontalSummary true if the summaries of this part lie side by side
     */
    CrossTabLayoutConfig( int columnCount, int rowCount, int summaryCount, boolean summaryHorizontal, @Nullable CrossTabGridLineFormat left,
                          @Nullable CrossTabGridLineFormat right, @Nullable CrossTabGridLineFormat top, @Nullable CrossTabGridLineFormat bottom,
                          @Nullable CrossTabGridLineFormat vertical, @Nullable CrossTabGridLineFormat horizontal, boolean border,
                          int horizontalPadding, int verticalPadding, boolean horizontalSummary ) {
        this.summaryCount = summaryCount;
        this.summaryHorizontal = summaryHorizontal;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.vertical = vertical;
        this.horizontal = horizontal;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.horizontalSummary = horizontalSummary;
    }

    /**
     * The space that a line takes: its width, three widths for a double line, nothing for no line.
     * @param line the line format or null
     * @return the size in twips
     */
    static int lineSize( @Nullable CrossTabGridLineFormat line ) {
        // Style 0 counts as no line, the same as a null format, so it takes no space.
        if( line == null || line.style == 0 ) {
            return 0;
        }
        // A double line takes three widths, for example width 15 gives 45 twips; any other style
        // takes its width once.
        return line.style == 2 ? 3 * line.width : line.width;
    }

    /**
     * @return the count of summaries
     */
    int getSummaryCount() {
        return summaryCount;
    }

    /**
     * @return the count of summaries
     */
    int getSummarySize() {
        return summaryCount;
    }

    /**
     * @return the count of levels of the header
     */
    int getLevelCount() {
        return summaryCount;
    }

    /**
     * @return true if the summaries of the cross tab lie side by side
     */
    boolean isSummaryHorizontal() {
        return summaryHorizontal;
    }

    /**
     * @return true if the summaries of this part lie side by side
     */
    boolean isHorizontalSummary() {
        return horizontalSummary;
    }

    @Nullable
    CrossTabGridLineFormat getTopLine() {
        return top;
    }

    @Nullable
    CrossTabGridLineFormat getBottomLine() {
        return bottom;
    }

    @Nullable
    CrossTabGridLineFormat getLeftLine() {
        return left;
    }

    @Nullable
    CrossTabGridLineFormat getRightLine() {
        return right;
    }

    /**
     * The border getters return the same formats as the line getters, so getTopBorder and
     * getTopLine always agree.
     */
    @Nullable
    CrossTabGridLineFormat getTopBorder() {
        return top;
    }

    @Nullable
    CrossTabGridLineFormat getBottomBorder() {
        return bottom;
    }

    @Nullable
    CrossTabGridLineFormat getLeftBorder() {
        return left;
    }

    @Nullable
    CrossTabGridLineFormat getRightBorder() {
        return right;
    }

    /**
     * getInnerColumnBorder, getColumnSeparatorLine and getVerticalGridLine all return the line
     * between columns.
     */
    @Nullable
    CrossTabGridLineFormat getInnerColumnBorder() {
        return vertical;
    }

    @Nullable
    CrossTabGridLineFormat getColumnSeparatorLine() {
        return vertical;
    }

    @Nullable
    CrossTabGridLineFormat getVerticalGridLine() {
        return vertical;
    }

    /**
     * getInnerRowBorder, getRowSeparatorLine and getHorizontalGridLine all return the line between
     * rows.
     */
    @Nullable
    CrossTabGridLineFormat getInnerRowBorder() {
        return horizontal;
    }

    @Nullable
    CrossTabGridLineFormat getRowSeparatorLine() {
        return horizontal;
    }

    @Nullable
    CrossTabGridLineFormat getHorizontalGridLine() {
        return horizontal;
    }

    /**
     * Zero for a missing line or a line of style 0; these sizes follow lineSize.
     */
    int getTopBorderSize() {
        return lineSize( top );
    }

    int getBottomBorderSize() {
        return lineSize( bottom );
    }

    int getLeftBorderSize() {
        return lineSize( left );
    }

    int getRightBorderSize() {
        return lineSize( right );
    }

    int getInnerColumnBorderSize() {
        return lineSize( vertical );
    }

    int getInnerRowBorderSize() {
        return lineSize( horizontal );
    }

    /**
     * @return the padding left and right of the content in twips
     */
    int getHorizontalPadding() {
        return horizontalPadding;
    }

    /**
     * @return the padding above and below the content in twips
     */
    int getVerticalPadding() {
        return verticalPadding;
    }
}
