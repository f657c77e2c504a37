package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * provides access the Body of a Cross-Tab
 */
@PublicApi
public class CrossTabBody implements Serializable
{

    private final CrossTab crossTab;

    /**
     * Element i of every cell belongs to summary field i of this list. Adding, removing and moving
     * summaries applies the same change to every cell to keep that order.
     */
    private final List<CrossTabBodyCell> cells;
    private final List<SummaryField> summaryFields;

    CrossTabBody( @Nonnull CrossTab crossTab )
    {
        this.crossTab = crossTab;
        this.cells = new ArrayList<>();
        this.summaryFields = new ArrayList<>();
    }

    /**
     * Return the number of cells in the cross tab.
     *
     * @return the number of cells
     */
    public int getCellCount()
    {
        return cells.size();
    }

    /**
     * Removes a summary field. 
     * 
     * @param index the index of the summary field
     * @throws ReportException if no summary field exists at the index
     */
    public void removeSummaryField( int index ) throws ReportException
    {
        // An index at or past the end is reported as a missing element. Only a negative index gets
        // the value error.
        if( index >= summaryFields.size() )
            throw ReportExceptionFactory.createReportException( ReportErrorCode.elementNotFound );
        
        if( index < 0 )
            throw ValueExceptions.negativeValue( "index", index, null );
        
        SummaryField field = summaryFields.remove( index );
        
        // The same index is dropped from every cell so the remaining elements stay aligned with
        // the remaining summary fields.
        for( int i = 0; i < cells.size(); i++ )
        {
            cells.get(i).remove( index );
        }
        // The cross tab holds the reference on the source field, as set up by addSummaryField, so
        // the cross tab is what gets released here.
        if( field.getField() != null )
        {
            field.getField().removeReferenceHolder( crossTab );
        }

        crossTab.getChangeListener().summaryFieldsChanged();
        crossTab.getChangeListener().bodyChanged();
    }

    /**
     * Moves a summary field to another position.
     * 
     * @param from the current index of the summary field
     * @param to the new index of the summary field
     */
    public void moveSummaryField( int from, int to )
    {
        if( from >= summaryFields.size() )
            throw ValueExceptions.valueTooHigh( from, "from", null );
        
        if( to >= summaryFields.size() )
            throw ValueExceptions.valueTooHigh( to, "to", null );
        
        if( from < 0 )
            throw ValueExceptions.negativeValue( "from", from, null );
        if( to < 0 )
            throw ValueExceptions.negativeValue( "to", to, null );
        // The target index counts after the removal, so moving 0 to 2 in [A, B, C] gives [B, C,
        // A]. Each cell's elements get the same permutation.
        summaryFields.add( to, summaryFields.remove( from ));
        for( int i = 0; i < cells.size(); i++ )
        {
            cells.get(i).move( from, to );
        }
        
        crossTab.getChangeListener().summaryFieldsChanged();
        crossTab.getChangeListener().bodyChanged();
    }

    /**
     * Return the summary field with the given index.
     *
     * @param index the index of the summary field
     * @return the summary field
     * @throws IndexOutOfBoundsException if the index is too low or too high
     */
    @Nonnull
    public SummaryField getSummaryField( int index )
    {
        return summaryFields.get( index );
    }

    /**
     * Return the number of summary fields in the cross tab.
     *
     * @return the number of summary fields
     */
    public int getSummaryFieldsCount()
    {
        return summaryFields.size();
    }

    /**
     * Adds a new summary SummaryField
     *
     * @param field The field
     * @param summaryType The summary operation
     * @return the summary field
     */
    public SummaryField addSummaryField( @Nonnull Field field, int summaryType )
    {
        // The summary is named after the source field and is appended as the last summary.
        SummaryField summaryField = new SummaryField( crossTab.engine );
        summaryField.setName( field.getName() );
        summaryField.setField( field );
        summaryField.setSummaryOperation( summaryType );
        summaryField.setSummaryFieldType( 1 );
        addSummaryField( summaryField );
        return summaryField;
    }

    /**
     * Adds a new summary SummaryField
     *
     * @param field The field
     */
    void addSummaryField( @Nonnull SummaryField field )
    {
        // The new summary goes last, and every existing cell gets a matching element at the same
        // last position.
        summaryFields.add( field );
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            cell.createElement( field );
        }
        crossTab.getChangeListener().summaryFieldsChanged();
        crossTab.getChangeListener().bodyChanged();
        // The reference on the source field is moved from the summary field to the cross tab. This
        // matches what removeSummaryField releases later.
        Field f = field.getField();
        if( f != null )
        {
            f.removeReferenceHolder( field );
            f.addReferenceHolder( crossTab );
        }
    }

    /**
     * Fills the summary field list from the elements of the first cell that are not yet in the list.
     */
    void populateSummaryFields()
    {
        // Summaries are recovered from the first cell only. Entries already in the list are kept,
        // so only elements past the current count add a summary. Without cells nothing changes.
        // Each element's field must be a SummaryField, or the cast fails.
        if( cells.size() > 0 )
        {
            CrossTabBodyCell firstCell = cells.get( 0 );
            for( int i = summaryFields.size(); i < firstCell.getFieldElementCount(); i++ )
            {
                summaryFields.add( (SummaryField)firstCell.getFieldElement( i ).getField() );
            }
        }
    }

    void setReferences()
    {
        // The summary list must be complete before references are registered for its fields.
        populateSummaryFields();
        for( int i = 0; i < summaryFields.size(); i++ )
        {
            SummaryField summaryField = summaryFields.get( i );
            if( summaryField.getField() != null )
            {
                summaryField.getField().addReferenceHolder( crossTab );
            }
            if( summaryField.getField2nd() != null )
            {
                summaryField.getField2nd().addReferenceHolder( crossTab );
            }
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int j = 0; j < cell.getFieldElementCount(); j++ )
            {
                cell.getFieldElement( j ).setReferences();
            }
        }
    }

    void resetReferences()
    {
        for( int i = 0; i < summaryFields.size(); i++ )
        {
            SummaryField summaryField = summaryFields.get( i );
            if( summaryField.getField() != null )
            {
                summaryField.getField().removeReferenceHolder( crossTab );
            }
            summaryField.resetReferences();
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int j = 0; j < cell.getFieldElementCount(); j++ )
            {
                cell.getFieldElement( j ).resetReferences();
            }
        }
    }

    /**
     * Returns the cell at the given index. This index is in the order the cells are stored internally. It is
     * independent from the number of rows and columns.
     *
     * @param idx the internal index of the cell
     * @return the cell
     * @throws IndexOutOfBoundsException if the index is too low or too high
     */
    @Nonnull
    public CrossTabBodyCell getCell( int idx )
    {
        return cells.get( idx );
    }

    /**
     * Returns the cell for a fixed row and column. Use this method if you want to specify the cell by the displayed
     * column and not by the internal index.
     *
     * @param rowIdx the row index (0-based, top down)
     * @param columnIdx the column index (0-based, left to right)
     * @return the cell
     * @throws IndexOutOfBoundsException if the index is too low or too high
     * @throws IllegalStateException if no cell for the coordinates is found
     */
    @Nonnull
    public CrossTabBodyCell getCell( int rowIdx, int columnIdx )
    {
        // Out-of-range row or column indexes fail here, before any cell is looked at.
        CrossTabHeader row = crossTab.getRows().get( rowIdx );
        CrossTabHeader column = crossTab.getColumns().get( columnIdx );

        // the cells are sorted by column and row
        int idx = cells.size() - rowIdx - columnIdx * crossTab.getRows().size() - 1;
        // Cells are kept in reverse order, so row 0 of column 0 is last. With 2 rows, 3 columns
        // and 6 cells, (0,0) maps to 5, (1,0) to 4 and (0,1) to 3.
        CrossTabBodyCell cell = cells.get( idx );
        if( cell.getRow() == row && cell.getColumn() == column )
        {
            return cell;
        }
        // When the direct lookup misses, the list is re-sorted in place and the lookup is tried
        // once more. The sort also changes the indexes seen by getCell(int).
        Collections.sort( cells, new CellOrderComparator( crossTab ) );
        cell = cells.get( idx );
        if( cell.getRow() == row && cell.getColumn() == column )
        {
            return cell;
        }
        throw new IllegalStateException( "Cell not found: " + rowIdx + ", " + columnIdx );
    }

    /**
     * Creates the missing cells, one for each row and column, and assigns the row and the column headers to
     * the cells that were read without them. The cells are kept in
     * reverse order of column and row, as in {@link #getCell(int, int)}.
     */
    void ensureCells()
    {
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        int rowCount = rows.size();
        while( cells.size() < rowCount * columns.size() )
        {
            appendCell();
        }
        for( int c = 0; c < columns.size(); c++ )
        {
            for( int r = 0; r < rowCount; r++ )
            {
                int idx = cells.size() - r - c * rowCount - 1;
                if( idx < 0 )
                {
                    return;
                }
                CrossTabBodyCell cell = cells.get( idx );
                if( cell.getRow() == null )
                {
                    cell.setRow( rows.get( r ) );
                }
                if( cell.getColumn() == null )
                {
                    cell.setColumn( columns.get( c ) );
                }
            }
        }
    }

    @Nonnull
    CrossTabBodyCell appendCell()
    {
        // The appended cell has no row or column, so insertCell gives it no elements. Its elements
        // come from parsing.
        return insertCell( cells.size(), null, null );
    }

    void removeCellsFor( @Nullable CrossTabHeader header )
    {
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            if( cell.getRow() == header || cell.getColumn() == header )
            {
                // A null header matches cells without a row or column.
                cells.remove( i );
                // Stepping back after a removal keeps the following cell from being skipped.
                i--;
            }
        }
    }

    void addRowCells( @Nonnull CrossTabHeader row )
    {
        CrossTabHeaderList columns = crossTab.getColumns();
        int columnsSize = columns.size();
        int rowsSize = crossTab.getRows().size();
        for( int i = 0; i < columnsSize; i++ )
        {
            // we insert a cell after the last row element of each column
            int insertIdx = (i + 1) * rowsSize - 1;
            // Each column owns a block of rowsSize cells, counting the new row. For example, with
            // 3 rows and 2 columns the cells go in at 2 and then 5, and each insert shifts the
            // later blocks by one.
            insertCell( insertIdx, row, columns.get( i ) );
        }
    }

    void addColumnCells( @Nonnull CrossTabHeader column )
    {
        CrossTabHeaderList rows = crossTab.getRows();
        int rowSize = rows.size();
        for( int i = 0; i < rowSize; i++ )
        {
            CrossTabHeader row = rows.get( i );

            // One cell per row is appended at the end of the list.
            insertCell( cells.size(), row, column );
        }
    }

    @Nonnull
    private CrossTabBodyCell insertCell( int i, @Nullable CrossTabHeader row, @Nullable CrossTabHeader column )
    {
        CrossTabBodyCell cell = new CrossTabBodyCell( crossTab, row, column );
        cells.add( i, cell );
        // Only cells bound to both a row and a column get elements: one per summary field, in
        // summary order.
        if( row != null && column != null )
        {
            int size = summaryFields.size();
            for( int j = 0; j < size; j++ )
            {
                SummaryField summaryField = summaryFields.get( j );
                cell.createElement( summaryField );
            }
        }
        return cell;
    }

    /**
     * Returns the index of the cell holding the element, not the element's index. Elements are
     * compared by identity, and -1 means no cell holds it.
     */
    int indexOfElement( @Nullable Element element )
    {
        for( int i = cells.size() - 1; i >= 0; i-- )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int j = cell.getFieldElementCount() - 1; j >= 0; j-- )
            {
                if( element == cell.getFieldElement( j ) )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    void attachChangeListeners()
    {
        // Registers the cross tab's listener on every element of every cell.
        CrossTabChangeListener listener = crossTab.getChangeListener();
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            int elCount = cell.getFieldElementCount();
            for( int j = 0; j < elCount; j++ )
            {
                FieldElement element = cell.getFieldElement( j );
                element.addPropertyChangeListener( listener );
            }
        }
    }

    /**
     * Sorts cells by descending column index, then by descending row index. The cell of the first
     * row and first column therefore ends up last, which matches the index formula in getCell.
     */
    private static class CellOrderComparator implements Comparator
    {

        private final CrossTabHeaderList rows;
        private final CrossTabHeaderList columns;

        private CellOrderComparator( @Nonnull CrossTab crossTab )
        {
            this.rows = crossTab.getRows();
            this.columns = crossTab.getColumns();
        }

        public int compareCells( CrossTabBodyCell cell1, CrossTabBodyCell cell2 )
        {
            int thisColIndex = columns.indexOfHeader( cell1.getColumn() );
            int otherColIndex = columns.indexOfHeader( cell2.getColumn() );
            if( thisColIndex == otherColIndex )
            {
                int thisRowIndex = rows.indexOfHeader( cell1.getRow() );
                int otherRowIndex = rows.indexOfHeader( cell2.getRow() );
                return thisRowIndex < otherRowIndex ? 1 : thisRowIndex == otherRowIndex ? 0 : -1;
            }
            return thisColIndex < otherColIndex ? 1 : -1;
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareCells( (CrossTabBodyCell)o1, (CrossTabBodyCell)o2 );
        }

    }
}
