package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import java.awt.Insets;

import javax.annotation.Nullable;

/**
 * A cell of a part of a cross tab: its position in the grid of its layout, its lines, its outer borders and its
 * background. The border of a side is the line of the side unless an outer border is set for it.
 */
abstract class CrossTabCell implements Cloneable {

    /**
     * Null until a layout is set, and while it is null computeInsets returns all-zero insets.
     * setLayout, setHeader and setParent all write this field.
     */
    @Nullable
    private CrossTabLayout layout;

    private int column;

    private int row;

    private int visibleColumn;

    private int visibleRow;

    /**
     * The grid lines of the sides. An outer border of the same side takes precedence over them in
     * the get...Border methods.
     */
    @Nullable
    private CrossTabGridLineFormat topLine;

    @Nullable
    private CrossTabGridLineFormat leftLine;

    @Nullable
    private CrossTabGridLineFormat bottomLine;

    @Nullable
    private CrossTabGridLineFormat rightLine;

    @Nullable
    private CrossTabGridLineFormat topBorder;

    @Nullable
    private CrossTabGridLineFormat leftBorder;

    @Nullable
    private CrossTabGridLineFormat bottomBorder;

    @Nullable
    private CrossTabGridLineFormat rightBorder;

    /**
     * -1 means no background. applyRowBackground and applyColumnBackground of the layout fill in
     * only a cell that still has -1.
     */
    private int backColor = -1;

    /**
     * A side with padding false loses the padding of the layout in its inset but keeps its border.
     */
    private boolean paddingTop = true;

    private boolean paddingLeft = true;

    private boolean paddingBottom = true;

    private boolean paddingRight = true;

    /**
     * @return the layout that the cell belongs to
     */
    @Nullable
    CrossTabLayout getLayout() {
        return layout;
    }

    /**
     * @return the layout that the cell belongs to
     */
    @Nullable
    CrossTabLayout getHeader() {
        return layout;
    }

    /**
     * @param layout the layout that the cell belongs to
     */
    void setLayout( CrossTabLayout layout ) {
        this.layout = layout;
    }

    /**
     * @param layout the header that the cell belongs to
     */
    void setHeader( CrossTabLayout layout ) {
        this.layout = layout;
    }

    /**
     * @param layout the model that the cell belongs to
     */
    void setParent( CrossTabLayout layout ) {
        this.layout = layout;
    }

    /**
     * Column and row are the position in the grid of the layout and choose the insets of the cell.
     * The setters ending in Index write the same fields.
     */
    int getColumn() {
        return column;
    }

    void setColumn( int column ) {
        this.column = column;
    }

    void setColumnIndex( int column ) {
        this.column = column;
    }

    int getRow() {
        return row;
    }

    void setRow( int row ) {
        this.row = row;
    }

    void setRowIndex( int row ) {
        this.row = row;
    }

    /**
     * @param visibleColumn the column of the cell among the printed columns
     */
    void setVisibleColumn( int visibleColumn ) {
        this.visibleColumn = visibleColumn;
    }

    /**
     * @param visibleRow the row of the cell among the printed rows
     */
    void setVisibleRow( int visibleRow ) {
        this.visibleRow = visibleRow;
    }

    /**
     * @return the count of rows that the cell spans
     */
    public int getRowSpan() {
        // A cell covers one grid position unless a subclass overrides the spans.
        return 1;
    }

    /**
     * @return the count of columns that the cell spans
     */
    public int getColumnSpan() {
        return 1;
    }

    /**
     * @return the count of columns that the cell spans
     */
    public int getColSpan() {
        return getColumnSpan();
    }

    @Nullable
    CrossTabGridLineFormat getTopLine() {
        return topLine;
    }

    @Nullable
    CrossTabGridLineFormat getLeftLine() {
        return leftLine;
    }

    @Nullable
    CrossTabGridLineFormat getBottomLine() {
        return bottomLine;
    }

    @Nullable
    CrossTabGridLineFormat getRightLine() {
        return rightLine;
    }

    void setTopLine( @Nullable CrossTabGridLineFormat line ) {
        topLine = line;
    }

    void setLeftLine( @Nullable CrossTabGridLineFormat line ) {
        leftLine = line;
    }

    void setBottomLine( @Nullable CrossTabGridLineFormat line ) {
        bottomLine = line;
    }

    void setRightLine( @Nullable CrossTabGridLineFormat line ) {
        rightLine = line;
    }

    void setTopGridLine( @Nullable CrossTabGridLineFormat line ) {
        topLine = line;
    }

    void setLeftGridLine( @Nullable CrossTabGridLineFormat line ) {
        leftLine = line;
    }

    void setBottomGridLine( @Nullable CrossTabGridLineFormat line ) {
        bottomLine = line;
    }

    void setRightGridLine( @Nullable CrossTabGridLineFormat line ) {
        rightLine = line;
    }

    void setTopBorder( @Nullable CrossTabGridLineFormat border ) {
        topBorder = border;
    }

    void setLeftBorder( @Nullable CrossTabGridLineFormat border ) {
        leftBorder = border;
    }

    void setBottomBorder( @Nullable CrossTabGridLineFormat border ) {
        bottomBorder = border;
    }

    void setRightBorder( @Nullable CrossTabGridLineFormat border ) {
        rightBorder = border;
    }

    void setTopBorderLine( @Nullable CrossTabGridLineFormat border ) {
        topBorder = border;
    }

    void setLeftBorderLine( @Nullable CrossTabGridLineFormat border ) {
        leftBorder = border;
    }

    void setBottomBorderLine( @Nullable CrossTabGridLineFormat border ) {
        bottomBorder = border;
    }

    void setRightBorderLine( @Nullable CrossTabGridLineFormat border ) {
        rightBorder = border;
    }

    /**
     * Null only when neither an outer border nor a line is set for the side.
     */
    @Nullable
    CrossTabGridLineFormat getTopBorder() {
        return topBorder != null ? topBorder : topLine;
    }

    @Nullable
    CrossTabGridLineFormat getLeftBorder() {
        return leftBorder != null ? leftBorder : leftLine;
    }

    @Nullable
    CrossTabGridLineFormat getBottomBorder() {
        return bottomBorder != null ? bottomBorder : bottomLine;
    }

    @Nullable
    CrossTabGridLineFormat getRightBorder() {
        return rightBorder != null ? rightBorder : rightLine;
    }

    int getTopBorderSize() {
        return CrossTabLayoutConfig.lineSize( getTopBorder() );
    }

    int getLeftBorderSize() {
        return CrossTabLayoutConfig.lineSize( getLeftBorder() );
    }

    int getBottomBorderSize() {
        return CrossTabLayoutConfig.lineSize( getBottomBorder() );
    }

    int getRightBorderSize() {
        return CrossTabLayoutConfig.lineSize( getRightBorder() );
    }

    /**
     * @return the background color, -1 for none
     */
    int getBackColor() {
        return backColor;
    }

    /**
     * @param backColor the background color, -1 for none
     */
    void setBackColor( int backColor ) {
        this.backColor = backColor;
    }

    void setPaddingTop( boolean padding ) {
        paddingTop = padding;
    }

    void setPaddingLeft( boolean padding ) {
        paddingLeft = padding;
    }

    void setPaddingBottom( boolean padding ) {
        paddingBottom = padding;
    }

    void setPaddingRight( boolean padding ) {
        paddingRight = padding;
    }

    /**
     * @return the space between the edges of the cell and its content
     */
    Insets getInsets() {
        return computeInsets();
    }

    /**
     * Computes the insets from the layout; a side without padding keeps only its border.
     * @return the insets, a new instance
     */
    Insets computeInsets() {
        if( layout == null ) {
            return new Insets( 0, 0, 0, 0 );
        }
        // cellInsets returns a new instance, so the changes below reach neither the layout nor
        // other cells.
        Insets insets = layout.cellInsets( column, row );
        CrossTabLayoutConfig config = layout.getLayoutConfig();
        if( !paddingTop ) {
            // Clamped at 0 in case the inset holds less than the padding. Example: padding 3 and
            // an inner border of 1 give a top inset of 4, which drops to 1 without padding.
            insets.top = Math.max( 0, insets.top - config.getVerticalPadding() );
        }
        if( !paddingBottom ) {
            insets.bottom = Math.max( 0, insets.bottom - config.getVerticalPadding() );
        }
        if( !paddingLeft ) {
            insets.left = Math.max( 0, insets.left - config.getHorizontalPadding() );
        }
        if( !paddingRight ) {
            insets.right = Math.max( 0, insets.right - config.getHorizontalPadding() );
        }
        return insets;
    }

    /**
     * @return a copy of the cell with the same settings
     */
    CrossTabCell copy() {
        // Object.clone copies the fields shallowly, so the copy shares the layout and the line
        // formats with this cell. The class is Cloneable, so the exception is not expected here;
        // it is rethrown unchecked.
        try {
            return (CrossTabCell)clone();
        } catch( CloneNotSupportedException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + column + ',' + row + " visible " + visibleColumn + ',' + visibleRow + ']';
    }
}
