package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.doc.Adornment;

/**
 * This class contains formatting settings for a cross table.
 */
public class CrossTabFormatSettings {
    /**
     * All fields start at Java defaults (zero, false, null) until a setter is called.
     */
    private int paddingHorizontal;
    private int paddingVertical;
    private boolean showGrid;
    private boolean showBorder;
    private boolean showHeader;
    private int indentLevel;
    private boolean wrapFlag;
    private boolean showSummaryLabel;
    private boolean wrapEnabled;
    private CrossTabGridLineFormat[] gridLineFormats;
    private String rowLabel;
    private String columnLabel;
    private boolean summaryHorizontal;
    private boolean separateLabelPerSummaryValue;

    private Adornment adornment;

    private boolean keepTogether;
    private boolean repeatHeader;
    private boolean showTitle;
    private int spacing;

    private boolean suppressEmpty;
    private boolean fitToPage;
    private boolean compactRows;
    private boolean compactColumns;

    /**
     * Value for the cell padding horizontal.
     *
     * @return the cell padding horizontal
     */
    int getPaddingHorizontal() {
        return paddingHorizontal;
    }

    /**
     * Sets the cell padding horizontal.
     *
     * @param horizontal value of cell padding
     */
    public void setPaddingHorizontal( int horizontal ) {
        this.paddingHorizontal = horizontal;
    }

    /**
     * Value for the cell padding vertical.
     *
     * @return the cell padding vertical
     */
    int getPaddingVertical() {
        return paddingVertical;
    }

    /**
     * Sets the cell padding vertical.
     *
     * @param vertical value
     */
    public void setPaddingVertical( int vertical ) {
        this.paddingVertical = vertical;
    }

    /**
     * State of showing the grid for an cross table.
     *
     * @return the state for showing the grid
     */
    boolean isShowGrid() {
        return showGrid;
    }

    /**
     * Sets the state for showing the grid of the cross table.
     *
     * @param show The state
     */
    public void setShowGrid( boolean show ) {
        this.showGrid = show;
    }

    /**
     * State of showing the border for an cross table.
     *
     * @return the state for showing the border
     */
    boolean isShowBorder() {
        return showBorder;
    }

    /**
     * Sets the state for showing the border of the cross table.
     *
     * @param showBorder The state
     */
    public void setShowBorder( boolean showBorder ) {
        this.showBorder = showBorder;
    }

    /**
     * State of showing the header for an cross table.
     *
     * @return the state for showing the header
     */
    boolean isShowHeader() {
        return showHeader;
    }

    /**
     * Sets the state for showing the header of the cross table.
     *
     * @param show The state
     */
    public void setShowHeader( boolean show ) {
        this.showHeader = show;
    }

    /**
     * Value for the cell indent level.
     *
     * @return the indent level
     */
    int getIndentLevel() {
        return indentLevel;
    }

    /**
     * Sets the cell indent level.
     *
     * @param level indent level
     */
    public void setIndentLevel( int level ) {
        this.indentLevel = level;
    }

    /**
     * Sets the cell wrapping.
     *
     * @param wrap The value
     */
    public void setWrapEnabled( boolean wrap ) {
        this.wrapFlag = wrap;
    }

    /**
     * Value for the cell wrapping.
     *
     * @return the cell wrapping
     */
    boolean isWrapFlag() {
        return wrapEnabled;
    }

    /**
     * Sets the cell wrapping.
     *
     * @param wrap The value
     */
    public void setWrapFlag( boolean wrap ) {
        this.wrapEnabled = wrap;
    }

    /**
     * Sets the format of the grid lines.
     *
     * @param g the grid line formats
     */
    public void setGridLineFormats( CrossTabGridLineFormat[] g ) {
        // The array is kept as passed, and its entries are changed in place by the loop below.
        gridLineFormats = g;

        // a grid line format without style takes the line settings of its counterpart, if that has a style
        for( int i = 0; i < g.length; i++ ) {
            CrossTabGridLineFormat base = g[i];
            if( base.style == 0 ) {
                // find other grid line format to copy settings from
                int fromLine = -1;
                switch( i ) {
                    case 1:
                        fromLine = 13;
                        break;
                    case 2:
                        fromLine = 9;
                        break;
                    case 3:
                        fromLine = 14;
                        break;
                    case 5:
                        fromLine = 10;
                        break;
                    case 6:
                        fromLine = 12;
                        break;
                    case 9:
                        fromLine = 2;
                        break;
                    case 10:
                        fromLine = 5;
                        break;
                    case 11:
                        fromLine = 15;
                        break;
                    case 12:
                        fromLine = 6;
                        break;
                    case 13:
                        fromLine = 1;
                        break;
                    case 14:
                        fromLine = 3;
                        break;
                    case 15:
                        fromLine = 11;
                        break;
                    default:
                        continue;
                }
                CrossTabGridLineFormat from = g[fromLine];
                // If the partner has no style either, both stay without a style.
                if( from.style == 0 ) {
                    continue;
                }
                // Only style and width are taken from the partner; the color is reset rather than
                // copied.
                base.color = -1;
                base.style = from.style;
                base.width = from.width;
            }
        }
    }

    CrossTabGridLineFormat[] getGridLineFormats() {
        return gridLineFormats;
    }

    /**
     * Sets the row labels.
     *
     * @param label The value
     */
    public void setRowLabel( String label ) {
        this.rowLabel = label;
    }

    /**
     * Sets the column labels.
     *
     * @param label The value
     */
    public void setColumnLabel( String label ) {
        this.columnLabel = label;
    }

    /**
     * Sets the summaries horizontal.
     *
     * @param horizontal The value
     */
    public void setSummaryHorizontal( boolean horizontal ) {
        this.summaryHorizontal = horizontal;
    }

    boolean isSummaryHorizontal() {
        return summaryHorizontal;
    }

    /**
     * Set if a separate summary label is used for each summary field.
     *
     * @param differentLabels true if a separate summary label should be used for each summary field.
     */
    public void setSeparateLabelPerSummaryValue( boolean differentLabels ) {
        this.separateLabelPerSummaryValue = differentLabels;
    }

    boolean isSeparateLabelPerSummaryValue() {
        return separateLabelPerSummaryValue;
    }

    /**
     * Controls if summary labels are shown.
     */
    public void setShowSummaryLabel( boolean b ) {
        showSummaryLabel = b;
    }

    boolean isShowSummaryLabel() {
        return showSummaryLabel;
    }

    /**
     * Gets the adornment of the cross table.
     *
     * @return The adornment
     */
    public Adornment getAdornment() {
        return adornment;
    }

    /**
     * Sets the adornment of the cross table.
     *
     * @param adornment The value
     */
    public void setAdornment( Adornment adornment ) {
        this.adornment = adornment;
    }

    /**
     * Gets the keep together strategy of the cross table.
     *
     * @return The keep together strategy
     */
    boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Sets the keep together strategy of the cross table.
     *
     * @param keepTogether The strategy
     */
    public void setKeepTogether( boolean keepTogether ) {
        this.keepTogether = keepTogether;
    }

    /**
     * Gets the repeat header strategy of the cross table.
     *
     * @return The repeat header strategy
     */
    boolean isRepeatHeader() {
        return repeatHeader;
    }

    /**
     * Sets the repeat header strategy of the cross table.
     *
     * @param repeatHeader The strategy
     */
    public void setRepeatHeader( boolean repeatHeader ) {
        this.repeatHeader = repeatHeader;
    }

    /**
     * Flag of showing title for a cross table.
     *
     * @return the flag for title visibility
     */
    boolean isShowTitle() {
        return showTitle;
    }

    /**
     * Sets a flag for showing title of the cross table.
     *
     * @param show The flag as boolean value
     */
    public void setShowTitle( boolean show ) {
        this.showTitle = show;
    }

    /**
     * Gets the spacing between single cell elements.
     *
     * @return The spacing value
     */
    int getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing between single cell elements.
     *
     * @param spacing The spacing value
     */
    public void setSpacing( int spacing ) {
        this.spacing = spacing;
    }

    boolean isSuppressEmpty() {
        return suppressEmpty;
    }

    public void setSuppressEmpty( boolean suppressEmpty ) {
        this.suppressEmpty = suppressEmpty;
    }

    boolean isFitToPage() {
        return fitToPage;
    }

    public void setFitToPage( boolean fitToPage ) {
        this.fitToPage = fitToPage;
    }

    boolean isCompactRows() {
        return compactRows;
    }

    public void setCompactRows( boolean compactRows ) {
        this.compactRows = compactRows;
    }

    boolean isCompactColumns() {
        return compactColumns;
    }

    public void setCompactColumns( boolean compactColumns ) {
        this.compactColumns = compactColumns;
    }
}
