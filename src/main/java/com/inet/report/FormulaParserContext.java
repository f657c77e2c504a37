package com.inet.report;

import java.beans.PropertyChangeEvent;

/**
 * Keeps the layout of a cross tab consistent when the size of one of its elements changes: all cells of a column get
 * the width of the column, all cells of a row the height of the row, and the headers are placed around the body.
 */
public class FormulaParserContext implements CrossTabChangeListener {

    private final CrossTab crossTab;

    private boolean enabled;

    private boolean updating;

    /**
     * @param crossTab the cross tab
     */
    public FormulaParserContext( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * {@inheritDoc} A change of the width or height of an element of the cross tab updates the layout.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // While an update runs, change events that reach this listener return at once, so the
        // sizes set by the update don't start a nested update.
        if( !enabled || updating ) {
            return;
        }
        String name = evt.getPropertyName();
        // A null property name means that any properties may have changed, so both directions are
        // updated. The name is matched case-insensitively as a substring, so "Width" and
        // "minWidth" also match.
        if( name == null || name.toLowerCase().contains( "width" ) ) {
            updateWidths();
        }
        if( name == null || name.toLowerCase().contains( "height" ) ) {
            updateHeights();
        }
        // The bounds are recomputed for every event that passes the guard, even if its name names
        // neither width nor height.
        updateBounds();
    }

    /**
     * Update the widths and the heights.
     */
    public void updateLayout() {
        updateWidths();
        updateHeights();
    }

    /**
     * Give all cells of a column the width of the widest cell of the column, and all row headers of a level the width
     * of the widest of them.
     */
    public void updateWidths() {
        if( !enabled || updating ) {
            return;
        }
        // The finally block clears the flag even if an element throws, otherwise every later
        // update would return early.
        updating = true;
        try {
            CrossTabHeaderList columns = crossTab.getColumns();
            CrossTabBody body = crossTab.getBody();
            for( int c = 0; c < columns.size(); c++ ) {
                // The header width is the starting point, so a column never gets narrower than its
                // header. Example: header 50, cells 40 and 70 gives 70 for the header and all
                // cells.
                int width = elementWidth( columns.get( c ) );
                // This assumes the body has a cell for every pair of row and column index.
                for( int r = 0; r < crossTab.getRows().size(); r++ ) {
                    CrossTabBodyCell cell = body.getCell( r, c );
                    for( int i = 0; i < cell.getFieldElementCount(); i++ ) {
                        width = Math.max( width, cell.getFieldElement( i ).getWidth() );
                    }
                }
                setElementWidth( columns.get( c ), width );
                for( int r = 0; r < crossTab.getRows().size(); r++ ) {
                    CrossTabBodyCell cell = body.getCell( r, c );
                    for( int i = 0; i < cell.getFieldElementCount(); i++ ) {
                        cell.getFieldElement( i ).setWidth( width );
                    }
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Give all cells of a row the height of the highest cell of the row.
     */
    public void updateHeights() {
        if( !enabled || updating ) {
            return;
        }
        updating = true;
        try {
            CrossTabHeaderList rows = crossTab.getRows();
            CrossTabBody body = crossTab.getBody();
            for( int r = 0; r < rows.size(); r++ ) {
                int height = elementHeight( rows.get( r ) );
                for( int c = 0; c < crossTab.getColumns().size(); c++ ) {
                    CrossTabBodyCell cell = body.getCell( r, c );
                    int cellHeight = 0;
                    for( int i = 0; i < cell.getFieldElementCount(); i++ ) {
                        // The field elements of a cell are counted as stacked, so the cell height
                        // is the sum of their heights.
                        cellHeight += cell.getFieldElement( i ).getHeight();
                    }
                    height = Math.max( height, cellHeight );
                }
                setElementHeight( rows.get( r ), height );
                for( int c = 0; c < crossTab.getColumns().size(); c++ ) {
                    CrossTabBodyCell cell = body.getCell( r, c );
                    int count = cell.getFieldElementCount();
                    for( int i = 0; i < count; i++ ) {
                        // The row height is split evenly with integer division. Example: height
                        // 100 and 3 elements gives 33 each, 99 in total. The loop does not run for
                        // 0 elements.
                        cell.getFieldElement( i ).setHeight( height / Math.max( 1, count ) );
                    }
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Place the headers: the row headers in a band left of the body, the column headers in a band above it; the cross
     * tab gets the size of both bands and the body.
     */
    public void updateBounds() {
        // Unlike the width and height updates, this does not check the updating flag.
        if( !enabled ) {
            return;
        }
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        int left = 0;
        for( int r = 0; r < rows.size(); r++ ) {
            // The row header band is as wide as the widest row header, and the column header band
            // as high as the highest column header.
            left = Math.max( left, elementWidth( rows.get( r ) ) );
        }
        int top = 0;
        for( int c = 0; c < columns.size(); c++ ) {
            top = Math.max( top, elementHeight( columns.get( c ) ) );
        }
        // Column headers follow each other right of the row header band. Example: left 80 and
        // columns 50 and 70 gives x 80 and 130, and a total width of 200.
        int x = left;
        for( int c = 0; c < columns.size(); c++ ) {
            CrossTabHeader header = columns.get( c );
            int width = elementWidth( header );
            header.setBounds( x, 0, width, top );
            x += width;
        }
        int y = top;
        for( int r = 0; r < rows.size(); r++ ) {
            CrossTabHeader header = rows.get( r );
            int height = elementHeight( header );
            header.setBounds( 0, y, left, height );
            y += height;
        }
        // the cross tab takes the size of its headers and body
        crossTab.width = x;
        crossTab.height = y;
    }

    /**
     * The summary fields of the body changed: the cells get the sizes of their rows and columns again.
     */
    public void summaryFieldsChanged() {
        // Unlike bodyChanged and refresh, the header positions and the cross tab size are not
        // recomputed here.
        updateLayout();
    }

    /**
     * The cells of the body changed.
     */
    public void bodyChanged() {
        updateLayout();
        updateBounds();
    }

    /**
     * Compute the whole layout again.
     */
    public void refresh() {
        updateLayout();
        updateBounds();
    }

    /**
     * Reset the layout state, e.g. after the cross tab was read from a file.
     */
    public void reset() {
        // Only the re-entry flag is cleared; enabled keeps its value.
        updating = false;
    }

    private static int elementWidth( CrossTabHeader header ) {
        FieldElement fe = header.getFieldElement();
        // A header without a field element is measured by its text.
        return fe != null ? fe.getWidth() : header.getText().getWidth();
    }

    private static int elementHeight( CrossTabHeader header ) {
        FieldElement fe = header.getFieldElement();
        return fe != null ? fe.getHeight() : header.getText().getHeight();
    }

    private static void setElementWidth( CrossTabHeader header, int width ) {
        FieldElement fe = header.getFieldElement();
        if( fe != null ) {
            fe.setWidth( width );
        }
        // The text always gets the size as well, also when a field element exists.
        header.getText().setWidth( width );
    }

    private static void setElementHeight( CrossTabHeader header, int height ) {
        FieldElement fe = header.getFieldElement();
        if( fe != null ) {
            fe.setHeight( height );
        }
        header.getText().setHeight( height );
    }
}
