package com.inet.report.renderer.crosstab;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Removes the rows and columns of a crosstab whose values are all empty.
 */
class CrosstabTrimmer {

	// column header
	private List<CrossTabCell2> columnHeaders;

	// row header
	private List<CrossTabCell2> rowHeaders;

	/**
	 * Indexed as [row][column]. Each CellRow holds the value cells of one crosstab cell.
	 */
	private CellRow[][] cells;

	// <code>true</code> if trim by line direction
	private boolean trimByRows;

	// number of values per cell
	private int valueCount;

	/**
	 * Creates a new instance of <code>CrosstabTrimmer</code>.
	 */
	CrosstabTrimmer( List<CrossTabCell2> rowHeaders, List<CrossTabCell2> columnHeaders, @Nonnull CellRow[][] cells, boolean trimByRows, int valueCount ) {
		this.rowHeaders = rowHeaders;
		this.columnHeaders = columnHeaders;
		this.cells = cells;
		this.trimByRows = trimByRows;
		this.valueCount = valueCount;
	}

	// ======================= row header methods ======================

	void pruneRowHeaders() {
		pruneRowList( rowHeaders, this.cells.length - 1 );
	}

	/**
	 * Walks headers from last to first so that index, the cell row of the current leaf, counts
	 * down in step. Returns the index left for the preceding headers. A parent is removed once all
	 * its children are gone.
	 */
	private int pruneRowList( List<CrossTabCell2> headerList, int index ) {
		boolean removed = false;
		// iterate over headers by last to first position
		for( int i = headerList.size() - 1; i >= 0; i-- ) {
			CrossTabCell2 g = headerList.get( i );
			List<CrossTabCell2> children = g.getChildren();
			if( children != null && children.size() > 0 ) {
				// search for values in the next layer
				index = pruneRowList( children, index );
				if( g.getChildren().size() == 0 ) {
					// remove this header
					headerList.remove( i );
					removed = true;
				}
			} else {
				// search for values
				if( !g.isKeepTogether() ) {
					CellRow[] elementArray = this.cells[index];
					boolean removeLine = true;
					for( int v = 0; v < elementArray.length; v++ ) {
						if( !allValuesEmpty( elementArray[v].getCells() ) ) {
							removeLine = false;
							break;
						}
					}
					if( removeLine ) {
						// remove this row
						removeRow( index );
						headerList.remove( i );
						removed = true;
					} else {
						// the line has values, remove only the empty value positions
						trimLineValues( index, true );
					}
				}
				// Index also moves down for keep-together leaves, which keep their row.
				index--;
			}
		}
		// If a removal leaves only one keep-together header, it goes too. Index + 1 is the row of
		// the leaf processed last.
		if( removed && headerList.size() == 1 && headerList.get( 0 ).isKeepTogether() ) {
			removeRow( index + 1 );
			headerList.remove( 0 );
		}
		return index;
	}

	private void removeRow( int r ) {
		// remove this row
		CellRow[][] newCells = new CellRow[this.cells.length - 1][];
		System.arraycopy( this.cells, 0, newCells, 0, r );
		System.arraycopy( this.cells, r + 1, newCells, r, newCells.length - r );
		this.cells = newCells;
	}

	private boolean allValuesEmpty( ElementCell[] elements ) {
		for( int j = 0; j < elements.length; j++ ) {
			if( !isEmptyValue( elements[j].getValue() ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null, numeric zero (0 or 0.0) and blank strings such as "  " are empty. Any other type is
	 * never empty.
	 */
	private boolean isEmptyValue( Object v ) {
		if( v == null ) {
			return true;
		}
		if( v instanceof Number ) {
			return ((Number)v).doubleValue() == 0;
		} else if( v instanceof String ) {
			return ((String)v).trim().isEmpty();
		}
		return false;
	}

	// ======================= column header ======================

	void pruneColumnHeaders() {
		// Without rows there is no cells[0], so no column is pruned.
		if( this.cells.length > 0 ) {
			pruneColumnList( columnHeaders, this.cells[0].length - 1 );
		}
	}

	private int pruneColumnList( List<CrossTabCell2> headerList, int index ) {
		boolean removed = false;
		// iterate over headers by last to first position
		for( int i = headerList.size() - 1; i >= 0; i-- ) {
			CrossTabCell2 g = headerList.get( i );
			List<CrossTabCell2> children = g.getChildren();
			if( children != null && children.size() > 0 ) {
				index = pruneColumnList( children, index );
				if( g.getChildren().size() == 0 ) {
					// remove this header
					headerList.remove( i );
					removed = true;
				}
			} else {
				if( !g.isKeepTogether() ) {
					boolean removeColumn = true;
					for( int v = 0; v < this.cells.length; v++ ) {
						if( !allValuesEmpty( this.cells[v][index].getCells() ) ) {
							removeColumn = false;
							break;
						}
					}
					if( removeColumn ) {
						// remove this column
						removeColumn( index );
						headerList.remove( i );
						removed = true;
					} else {
						// the column has values, remove only the empty value positions
						trimLineValues( index, false );
					}
				}
				index--;
			}
		}
		if( removed && headerList.size() == 1 && headerList.get( 0 ).isKeepTogether() ) {
			removeColumn( index + 1 );
			headerList.remove( 0 );
		}
		return index;
	}

	private void removeColumn( int c ) {
		// remove this column
		for( int r = 0; r < this.cells.length; r++ ) {
			CellRow[] values = this.cells[r];
			CellRow[] newValues = new CellRow[values.length - 1];
			System.arraycopy( values, 0, newValues, 0, c );
			System.arraycopy( values, c + 1, newValues, c, newValues.length - c );
			this.cells[r] = newValues;
		}
	}

	// ======================= values ======================
	/**
	 * Remove all value positions that are empty over the whole line.
	 * 
	 * @param index line index
	 * @param calculateByLine true if the calculation is row by row, false if column by column
	 */
	@SuppressWarnings({"unchecked"})
	private void trimLineValues( int index, boolean calculateByLine ) {
		// Value positions are trimmed only across the other direction. With trimByRows true only
		// columns are trimmed, otherwise only rows.
		if( trimByRows == calculateByLine ) {
			return;
		}
		if( valueCount <= 1 ) {
			// nothing to trim
			return;
		}
		LineView<CellRow> lineView = new LineView<>( cells, index, calculateByLine );
		int lineSize = lineView.size();
		// mark used cells
		boolean[] empty = new boolean[valueCount];
		Arrays.fill( empty, true );
		for( int i = 0; i < lineSize; i++ ) {
			CellRow value = lineView.get( i );
			ElementCell[] elements = value.getCells();
			for( int j = 0; j < valueCount; j++ ) {
				if( empty[j] && !isEmptyValue( elements[j].getValue() ) ) {
					empty[j] = false;
				}
			}
		}
		// remove unused
		for( int j = valueCount - 1; j >= 0; j-- ) {
			if( empty[j] ) {
				for( int i = 0; i < lineSize; i++ ) {
					CellRow value = lineView.get( i );
					ElementCell[] elements = value.getCells();
					ElementCell[] newElements = new ElementCell[elements.length - 1];
					System.arraycopy( elements, 0, newElements, 0, j );
					System.arraycopy( elements, j + 1, newElements, j, newElements.length - j );
					lineView.set( i, new CellRow( newElements ) );
				}
			}
		}
	}

	/**
	 * @return row headers
	 */
	List<CrossTabCell2> getRowHeaders() {
		return rowHeaders;
	}

	/**
	 * @return column headers
	 */
	List<CrossTabCell2> getColumnHeaders() {
		return columnHeaders;
	}

	/**
	 * @return values
	 */
	CellRow[][] getCells() {
		return cells;
	}

	/**
	 * List view of one row (byRow) or one column of a 2-D array. Set writes through to the array.
	 * The size is fixed; add and remove are not supported.
	 */
	private static class LineView<T> extends AbstractList<T> {

		private final T[][] array;

		private final int index;

		private final boolean byRow;

		public LineView( T[][] array, int index, boolean byRow ) {
			this.array = array;
			this.index = index;
			this.byRow = byRow;
		}

		@Override
		public T get( int i ) {
			return byRow ? array[index][i] : array[i][index];
		}

		@Override
		public T set( int i, T e ) {
			T old;
			if( byRow ) {
				old = array[index][i];
				array[index][i] = e;
			} else {
				old = array[i][index];
				array[i][index] = e;
			}
			return old;
		}

		@Override
		public int size() {
			return byRow ? array[index].length : array.length;
		}
	}
}
