package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * Options for a crosstab table content and appearance.
 */
@PublicApi
public class CrossTabOptions implements Serializable {

    /**
     * Crosstab-wide layout options. Margins are in twips. Changes that affect geometry trigger a
     * width or height recalculation through the table's change listener.
     */
    private final CrossTab table;

    /** Should the whole grid be showed */
    private boolean showGrid = true;

    /** repeat on page break the whole row label */
    private boolean repeatRowLabels;

    /** repeat on page break the whole column label */
    private boolean repeatColumnLabels = true;

    /**
     * Distance of the left and right cell text border.
     */
    private int cellMarginsX = 100;

    /**
     * Distance of the top and bottom cell text border.
     */
    private int cellMarginsY = 100;

    /**
     * Allow line breaks in the crosstab labels and values. Default is true.
     */
    private boolean wrapEnabled = true;

    /** are the totals in the horizontal direction */
    private boolean summaryHorizontal;

    /**
     * Show different values of summary fields in separate row in the same Table Cell. Default value is false.
     */
    private boolean separateLabelPerSummaryValue;

    CrossTabOptions( CrossTab crossTab ) {
        this.table = crossTab;
    }

    /**
     * Set if the grid should be showed..
     * 
     * @param newShowGrid if the grid should be showed
     */
    public void setShowGrid( boolean newShowGrid ) {
        // Sizes are only recomputed on an actual change.
        if( showGrid != newShowGrid ) {
            showGrid = newShowGrid;
            table.getChangeListener().updateWidths();
            table.getChangeListener().updateHeights();
        }
    }

    /**
     * Return if the grid should be showed.
     * 
     * @return if the grid should be showed
     */
    public boolean getShowGrid() {
        return showGrid;
    }

    /**
     * Set if the row Label should be repeated after each page break.
     * 
     * @param newValue if the row Label should be repeated after each page break
     */
    public void setRepeatRowLabels( boolean newValue ) {
        this.repeatRowLabels = newValue;
    }

    /**
     * Get if the row Label should be repeated after each page break.
     * 
     * @return if the row Label should be repeated after each page break
     */
    public boolean getRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * Set if the column labels should be repeated after each page break.
     * 
     * @param newValue if the column labels should be repeated after a page break.
     */
    public void setRepeatColumnLabels( boolean newValue ) {
        this.repeatColumnLabels = newValue;
    }

    /**
     * Get if the column labels should be repeated after each page break.
     * 
     * @return the whether the column labels should be repeated after a page break.
     */
    public boolean getRepeatColumnLabels() {
        return repeatColumnLabels;
    }

    /**
     * Gets the cell margins in x direction. Default value is 100 (approx. 0.06 inch).
     * 
     * @return the cell margins in x direction.
     */
    public int getCellMarginsX() {
        return cellMarginsX;
    }

    /**
     * Gets the cell margins in y direction.Default value is 100 (approx. 0.06 inch).
     * 
     * @return the cell margins in y direction.
     */
    public int getCellMarginsY() {
        return cellMarginsY;
    }

    /**
     * Sets the cell margins in x direction, Default value is 100 (approx. 0.06 inch).
     * 
     * @param cellMarginsX the cell margins in x direction.
     */
    public void setCellMarginsX( int cellMarginsX ) {
        // Only widths depend on the x margin. Negative values are accepted as they are.
        if( this.cellMarginsX != cellMarginsX ) {
            this.cellMarginsX = cellMarginsX;
            table.getChangeListener().updateWidths();
        }
    }

    /**
     * Sets the cell margins in y direction. Default value is 100 (approx. 0.06 inch).
     * 
     * @param cellMarginsY the cell margins in y direction.
     */
    public void setCellMarginsY( int cellMarginsY ) {
        // Only heights depend on the y margin.
        if( this.cellMarginsY != cellMarginsY ) {
            this.cellMarginsY = cellMarginsY;
            table.getChangeListener().updateHeights();
        }
    }

    /**
     * Sets whether line breaks are allowed in the crosstab labels and values.
     * 
     * @param wrap wrap the crosstab labels and cells
     */
    public void setWrapEnabled( boolean wrap ) {
        this.wrapEnabled = wrap;
    }

    /**
     * Are the crosstab labels and values wrapped.
     * 
     * @return the wrap flag
     */
    public boolean getWrapEnabled() {
        return this.wrapEnabled;
    }

    /**
     * Whatever to show different Summary fields or different values in different lines of the same cell, of if they
     * should be in the same line or not.
     * 
     * @param newValue draw the total horizontal if true.
     */
    public void setSummaryHorizontal( boolean newValue ) {
        if( summaryHorizontal != newValue ) {
            summaryHorizontal = newValue;

            CrossTabBody body = table.getBody();
            // Cell sizes are only adjusted while the listener is enabled and there is more than
            // one body cell. The flag itself is always stored.
            if( table.getChangeListener().isEnabled() && //
                    body.getCellCount() > 1 ) {
                // values are change, we can't simply swap heights and width
                // -> change cells to fit the content
                // Note keep this code here and don't call for every simple calc,
                // because we loos the custom defined sizes of the user.
                int[] wArray = new int[table.getColumns().size()];
                int[] hArray = new int[table.getRows().size()];

                // collect the maximum width per column and height per row
                for( int row = 0; row < hArray.length; row++ ) {
                    // Indexes cover every column and row header, including the grand totals at 0.
                    for( int col = 0; col < wArray.length; col++ ) {
                        CrossTabBodyCell cell = body.getCell( row, col );
                        for( int e = 0; e < cell.getFieldElementCount(); e++ ) {
                            FieldElement element = cell.getFieldElement( e );
                            wArray[col] = Math.max( wArray[col], element.getWidth() );
                            hArray[row] = Math.max( hArray[row], element.getHeight() );
                        }
                    }
                }

                // The recalculation runs with the new direction already stored. The maxima
                // collected before it are then forced onto every element. For example, widths 800
                // and 1200 in one column both become 1200.
                table.getChangeListener().updateHeights();
                table.getChangeListener().updateWidths();

                // set max value for all elements
                for( int row = 0; row < hArray.length; row++ ) {
                    for( int col = 0; col < wArray.length; col++ ) {
                        CrossTabBodyCell cell = body.getCell( row, col );
                        for( int e = 0; e < cell.getFieldElementCount(); e++ ) {
                            FieldElement element = cell.getFieldElement( e );
                            element.setWidth( wArray[col] );
                            element.setHeight( hArray[row] );
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the flag that defines if different Summary fields or different values are showed in different lines of the
     * same cell, of if they should be in the same line or not.
     * 
     * @return the showDifferentSummaryInLines value
     */
    public boolean getSummaryHorizontal() {
        return summaryHorizontal;
    }

    /**
     * Sets whatever to show different Summary fields or different values in different lines of the same cell, or if
     * they should be in the same line or not.
     * 
     * @param newValue should the summary fields values be shown in different lines.
     */
    public void setSeparateLabelPerSummaryValue( boolean newValue ) {
        // Only with more than one summary field and an enabled listener are label sizes touched.
        // Otherwise just the flag changes.
        if( separateLabelPerSummaryValue != newValue ) {
            separateLabelPerSummaryValue = newValue;
            CrossTabBody body = table.getBody();
            CrossTabChangeListener listener = table.getChangeListener();
            if( listener.isEnabled() && //
                    body.getSummaryFieldsCount() > 1 ) {
                if( newValue ) {
                    // when separate Label per Summary Value
                    // clear size for not use elements after calculation
                    listener.setEnabled( false );
                    // The listener is off while the label sizes are zeroed, so the zeroing
                    // triggers no recalculations. The finally block re-enables it even if a call
                    // throws.
                    try {
                        // Matches getSummaryLabelCount: with horizontal summaries the column
                        // headers carry the separate labels, otherwise the row headers do. Label 0
                        // of every header, grand total included, is zeroed along that axis.
                        CrossTabHeaderList headers = summaryHorizontal ? table.getColumns() : table.getRows();
                        for( int i = 0; i < headers.size(); i++ ) {
                            CrossTabHeader header = headers.get( i );
                            Text text = header.getText( 0 );
                            if( summaryHorizontal ) {
                                text.setWidth( 0 );
                            } else {
                                text.setHeight( 0 );
                            }
                        }
                    } finally {
                        listener.setEnabled( true );
                    }
                }
                // Sizes are recomputed whenever the guard holds, also when the flag was switched
                // off.
                table.getChangeListener().updateHeights();
                table.getChangeListener().updateWidths();
            }
        }
    }

    /**
     * Return the flag that defines if different Summary fields or different values are showed in separate rows in the same
     * Table Cell.
     * 
     * @return the showDifferentSummaryInCells value
     */
    public boolean getSeparateLabelPerSummaryValue() {
        return separateLabelPerSummaryValue;
    }
}
