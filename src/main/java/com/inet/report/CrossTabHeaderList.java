package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The column or row header list inside a crosstab.
 */
@PublicApi
public class CrossTabHeaderList implements Serializable {

    /**
     * A list of crosstab headers for one axis. Index 0 always holds the grand total, and remove
     * and move refuse it.
     */
    private final CrossTab table;

    @Nonnull
    private final List<CrossTabHeader> items;

    /** sort the groups and show first the summary */
    private boolean totalOnStart;

    private FormulaField totalOnStartFormula;

    private FormulaField suppressEmptyLinesFormula;

    /** don't show elements that have no data */
    private boolean suppressEmptyLines;

    /** indent the labels */
    private boolean indentLabel;

    /** size of the label indentation */
    private int indentLabelSize;

    CrossTabHeaderList( CrossTab crossTab ) {
        this.table = crossTab;
        items = new ArrayList<>();
    }

    /**
     * Delete a Header in the specified Index.
     * 
     * @param index position where to delete the Header.
     * @throws ReportException the report exception
     */
    public void remove( int index ) throws ReportException {
        // Index 0 is refused. Any other invalid index throws IndexOutOfBoundsException from
        // items.get before the body is changed.
        if( index == 0 ) { // can't delete grand total header
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CantDropGrandTotal );
        }

        CrossTabHeader header = items.get( index );
        // The body cells are removed while the header is still in the list, and references are
        // reset after removal. Widths and heights are recomputed last.
        table.getBody().removeCellsFor( header );

        items.remove( index );
        header.resetReferences();

        table.getChangeListener().updateWidths();
        table.getChangeListener().updateHeights();
    }

    /**
     * Add a header for the given field.
     * 
     * @param group group for this header
     * @return the new header
     */
    public @Nonnull CrossTabHeader add( @Nonnull Field group ) {
        // A new header is always appended after the existing ones, so it becomes the innermost
        // group. Its body cells are added before it is sized.
        CrossTabHeader newItem = new CrossTabHeader( table, this, group );
        items.add( newItem );

        CrossTabBody body = table.getBody();
        boolean horSum = table.getOptions().getSummaryHorizontal();
        int valSize = Math.max( 1, body.getSummaryFieldsCount() );
        int width, height;
        if( isRow() ) {
            body.addRowCells( newItem );

            // DefaultSize - (Width - Height values in Twips)
            width = 2036;
            // Default row size is 2036 by 230 twips. The first real group (list size 2) is at
            // least as wide as the grand total text.
            height = 230;
            if( size() == 2 ) {
                // first group after the grand total
                CrossTabHeader col = items.get( 0 );
                width = Math.max( width, col.getText().getWidth() );
            }
            if( !horSum ) {
                // With vertical summaries a row holds one line per summary field. For example, 3
                // summary fields give 230 * 3 = 690 twips. valSize is at least 1 even without
                // summary fields.
                height *= valSize;
            }
        } else {
            body.addColumnCells( newItem );

            width = 810;
            height = 230;
            // Default column size is 810 by 230 twips. The first real group is at least as high as
            // the grand total text.
            if( size() == 2 ) {
                // first group after the grand total
                CrossTabHeader row = items.get( 0 );
                height = Math.max( height, row.getText().getHeight() );
            }
            if( horSum ) {
                // With horizontal summaries a column holds one summary field per slot. For
                // example, 3 summary fields give 810 * 3 = 2430 twips.
                width *= valSize;
            }
        }

        Element textElement = newItem.getFieldElement();
        // The size goes to the field element, or to the text when the header has no field element.
        if( textElement == null ) {
            textElement = newItem.getText();
        }
        textElement.setWidth( width );
        textElement.setHeight( height );
        return newItem;
    }

    /**
     * Move a Header to the new target Index. Row is move to top or down and columns to left or right.
     * 
     * @param source the Index of the Header to move.
     * @param target the Index of the old Header to be swapped.
     * @throws ReportException can be thrown when the move failed.
     */
    public void move( int source, int target ) throws ReportException {
        // The grand total is kept at index 0, so neither index may be 0.
        if( source == 0 || target == 0 ) { // leave first item (grand total) on same position
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CantDropGrandTotal );
        }
        // The result is unused. The call only makes an out-of-range target throw before anything
        // is moved.
        items.get( target );

        boolean row = isRow();
        // Sizes are recorded per position and restored per position after the move. Each slot
        // keeps its height (rows) or width (columns), and the moved header takes the size of its
        // new slot. sizes[0] stays unused.
        int[] sizes = new int[items.size()];
        for( int i = 1; i < sizes.length; i++ ) {
            Element disText = items.get( i ).getDisplayElement();
            sizes[i] = row ? disText.height : disText.width;
        }

        // move element
        items.add( target, items.remove( source ) );

        // target is applied after the source was removed. For example, [G,A,B,C] with move(1,3)
        // gives [G,B,C,A], and move(3,1) gives [G,C,A,B].
        for( int i = 1; i < sizes.length; i++ ) {
            Element disText = items.get( i ).getDisplayElement();
            if( row ) {
                disText.height = sizes[i];
            } else {
                disText.width = sizes[i];
            }
        }
        table.getChangeListener().updateWidths();
        table.getChangeListener().updateHeights();
    }

    /**
     * Add a header for the empty GroupField.
     * 
     * @return the new empty header
     */
    @Deprecated
    @Nonnull
    CrossTabHeader addEmptyHeader() {
        // Unlike add, this creates no field element, no body cells and no default size.
        CrossTabHeader newItem = new CrossTabHeader( table, this, null );
        items.add( newItem );
        return newItem;
    }

    /**
     * Get the hadder at the specified index.
     * 
     * @param index the index of the header to get. Index 0 contains the grand total
     * @return the header at the specified index
     */
    public @Nonnull CrossTabHeader get( int index ) {
        return items.get( index );
    }

    /**
     * Return true if this header belongs to the row part of the table.
     * 
     * @return true if this header belongs to the row part of the table
     */
    public boolean isRow() {
        // Identity check against the table's row list. Any other list, including the column list,
        // counts as columns.
        return this == table.getRows();
    }

    /**
     * Return the number of items in this list.
     * 
     * @return the number of items in this list.
     */
    public int size() {
        return items.size();
    }

    /**
     * Get the item that represent the totals for this column/row.
     * 
     * @return the item that represent the totals for this column/row
     */
    public @Nonnull CrossTabHeader getGrandTotal() {
        return items.get( 0 );
    }

    /**
     * Is the calculation showed on the start of the group.
     * 
     * @return the field
     */
    public boolean getTotalOnStart() {
        return totalOnStart;
    }

    /**
     * Set if this total should be show at the start of the group.
     * 
     * @param newValue if this total should be show at the start of the group
     */
    public void setTotalOnStart( boolean newValue ) {
        totalOnStart = newValue;
    }

    /**
     * Set the formula that evaluates if the row summary is displayed at the beginning of the row.
     * 
     * @param newFormula the formula
     */
    public void setTotalOnStartFormula( FormulaField newFormula ) {
        FormulaField.resetField( totalOnStartFormula );
        int type;
        String name;
        // The token and name depend on isRow(), so this list must already be the table's row or
        // column list when this is called.
        if( isRow() ) {
            type = 465;
            name = "rowTotalOnLeft";
        } else {
            type = 466;
            name = "columnTotalOnTop";
        }
        totalOnStartFormula = table.initPropertyFormula( newFormula, type, name );
    }

    /**
     * Return the formula that evaluates if a summary row is inserted before the row.
     * 
     * @return the formula
     */
    public FormulaField getTotalOnStartFormula() {
        return totalOnStartFormula;
    }

    /**
     * Should this group with no data suppressed.
     * 
     * @return if groups with no data are suppressed
     */
    public boolean getSuppressEmptyLines() {
        return suppressEmptyLines;
    }

    /**
     * Set that this group with no data suppressed.
     * 
     * @param newValue if groups with no data are suppressed
     */
    public void setSuppressEmptyLines( boolean newValue ) {
        this.suppressEmptyLines = newValue;
    }

    /**
     * Sets the formula that defines whether empty lines are suppressed.
     * 
     * @param newFormula a formula defining whether empty lines are suppressed.
     */
    public void setSuppressEmptyLinesFormula( FormulaField newFormula ) {
        FormulaField.resetField( suppressEmptyLinesFormula );
        int type;
        String name;
        // Rows use 455 and "suppressEmptyRows", columns use 454 and "suppressEmptyColumns". Like
        // the total-on-start formula, this depends on isRow().
        if( isRow() ) {
            type = 455;
            name = "suppressEmptyRows";
        } else {
            type = 454;
            name = "suppressEmptyColumns";
        }
        suppressEmptyLinesFormula = table.initPropertyFormula( newFormula, type, name );
    }

    /**
     * Gets the formula that defines whether empty lines are suppressed.
     * 
     * @return The formula object.
     */
    public FormulaField getSuppressEmptyLinesFormula() {
        return suppressEmptyLinesFormula;
    }

    /**
     * Is indent for Label activ.
     * 
     * @return the indent Label flag
     */
    public boolean getIndentLabel() {
        return indentLabel;
    }

    /**
     * Set is the indent for Label activ.
     * 
     * @param newValue the indent Label flag
     */
    public void setIndentLabel( boolean newValue ) {
        // Sizes are only recomputed on an actual change.
        if( indentLabel != newValue ) {
            indentLabel = newValue;
            table.getChangeListener().updateWidths();
            table.getChangeListener().updateHeights();
        }
    }

    /**
     * Get the value for indent labels.
     * 
     * @return the value for indent labels
     */
    public int getIndentLabelSize() {
        return indentLabelSize;
    }

    /**
     * Set the value for indent labels.
     * 
     * @param newValue the value for indent labels
     */
    public void setIndentLabelSize( int newValue ) {
        // Negative sizes are rejected. A change only affects the axis the indentation extends
        // along: widths for rows, heights for columns.
        if( newValue < 0 ) {
            throw ValueExceptions.invalidValue( "indentLabelSize", newValue, null );
        }

        if( indentLabelSize != newValue ) {
            indentLabelSize = newValue;
            if( isRow() ) {
                table.getChangeListener().updateWidths();
            } else {
                table.getChangeListener().updateHeights();
            }
        }
    }

    void setReferences() {
        for( int i = 0; i < items.size(); i++ ) {
            items.get( i ).setReferences();
        }
    }

    void resetReferences() {
        for( int i = 0; i < items.size(); i++ ) {
            items.get( i ).resetReferences();
        }
    }

    /**
     * Add all formulas of items in this list to the given list.
     * 
     * @param list list witch to add all formulas
     */
    void collectFormulas( @Nonnull List<FormulaField> list ) {
        // Header formulas come first, then the two list-level formulas, each passed through
        // setPropertyDefault with its current flag.
        for( int i = 0; i < items.size(); i++ ) {
            items.get( i ).collectFormulas( list );
        }
        list.add( PropertyConstants.setPropertyDefault( suppressEmptyLinesFormula, getSuppressEmptyLines() ) );
        list.add( PropertyConstants.setPropertyDefault( totalOnStartFormula, getTotalOnStart() ) );
    }

    /**
     * Return the index of this header.
     * 
     * @param header the header to search
     * @return the index or -1, if the element is not a part of this list
     */
    int indexOfHeader( CrossTabHeader header ) {
        return items.indexOf( header );
    }

    /**
     * Return the index of the header that contains the given Element.
     * 
     * @param e the Element to search
     * @return the index of the header that contains the given Element or -1, if the element is not a part of this list
     */
    int indexOfElement( Element e ) {
        // Matches by identity. getFieldElement refreshes fields, and getText may create missing
        // total texts for indexes below the label count.
        for( int i = 0; i < items.size(); i++ ) {
            CrossTabHeader header = items.get( i );
            FieldElement fieldElement = header.getFieldElement();
            if( fieldElement == e ) {
                return i;
            }

            for( int j = header.getSummaryLabelCount() - 1; j >= 0; j-- ) {
                Text text = header.getText( j );
                if( text == e ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * getText creates any missing label text before the listener is attached, so every label up to
     * getSummaryLabelCount() exists afterwards.
     */
    void registerListeners() {
        CrossTabChangeListener changeListener = table.getChangeListener();
        for( int i = 0; i < items.size(); i++ ) {
            CrossTabHeader header = items.get( i );

            for( int j = header.getSummaryLabelCount() - 1; j >= 0; j-- ) {
                Text text = header.getText( j );
                text.addPropertyChangeListener( changeListener );
            }
            FieldElement fieldElement = header.getFieldElement();
            if( fieldElement != null ) {
                fieldElement.addPropertyChangeListener( changeListener );
            }
        }
    }
}
