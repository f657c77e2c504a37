package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the row sources that group, sort, filter and make distinct their rows themselves. A subclass builds a tree
 * of the group values ({@link #buildGroupMap()}) and writes the rows back in the order of the sorted tree
 * ({@link #applyGroupingAndSort(HashMap)}); this class holds the state of that run and the comparison of values and
 * rows. The row position is {@link #currentRow}; the report request evaluates group and sort values on the current
 * row.
 */
public abstract class GroupedRowSource implements RowSource
{
    /** The report that evaluates the group, sort and filter values; null for an empty source. */
    protected ReportRequest        request;

    /** The current row, 0 based. */
    protected int                  currentRow;

    /** The index of the last row. */
    protected int                  lastRow;

    /** Whether duplicate rows are removed. */
    protected boolean              distinct;

    /** The columns that are compared to find duplicate rows, null for all. */
    protected IntList              distinctColumns;

    /** Whether the record selection is evaluated on the rows. */
    protected boolean              filterLater;

    /** The number of rows removed by the record selection or as duplicates. */
    protected int                  filteredLaterCount;

    /** For each row the group level that starts there plus 1, 0 if no group starts. */
    protected byte[]               groupChangeMarks;

    /** The number of groups. */
    protected int                  groupCount;

    /** The group level that is processed while the groups are sorted. */
    protected int                  groupLevel;

    /** The group change marks that are collected while the rows are sorted. */
    protected IntList              groupMarks;

    /** Whether a group tree is built. */
    protected boolean              hasGroupTree;

    /** Whether rows were dropped because of a null group value, so empty groups must be pruned. */
    protected boolean              hasNullGroup;

    /** The number of sort fields. */
    protected int                  sortFieldCount;

    private CollationComparator    comparator;

    /**
     * Builds the tree of group values of all rows. Each map level is a group level; the innermost level maps the group
     * values to the lists of rows.
     *
     * @return the tree, null if there are no groups
     * @throws ReportException if a group value can not be evaluated
     */
    protected abstract HashMap<Object, Object> buildGroupMap() throws ReportException;

    /**
     * Sorts the groups of the tree and the rows within the groups and stores the rows in that order, with the group
     * change marks.
     *
     * @param root the tree of {@link #buildGroupMap()}
     * @throws ReportException if a value can not be evaluated
     */
    protected abstract void applyGroupingAndSort( HashMap<Object, Object> root ) throws ReportException;

    /**
     * Groups, sorts, filters and removes duplicates as the report request requires.
     *
     * @return true if the rows were processed, false if there is no report request
     * @throws ReportException if a value can not be evaluated
     */
    @Override
    public boolean sort() throws ReportException
    {
        // A source without a request is not grouped, sorted or filtered.
        if( request == null ) {
            return false;
        }
        // A stopped engine aborts before any group value is evaluated.
        if( request.isEngineStopped() ) {
            throw new EngineStoppedException();
        }
        // These fields are read before buildGroupMap and applyGroupingAndSort use them. groupLevel
        // and hasNullGroup are reset so that each run starts at level 0.
        hasGroupTree = request.hasGroupTree();
        groupCount = request.getGroupCount();
        sortFieldCount = request.getSortFieldsCount();
        filterLater = request.getFilterLater();
        distinct = request.getDistinct();
        distinctColumns = distinct ? request.getColumnsForDistinct() : null;
        hasNullGroup = false;
        groupLevel = 0;
        // lastRow + 1 is the row count. The minimum of 1 keeps the capacity positive when that
        // count is 0 or less.
        groupMarks = new IntList( Math.max( 1, lastRow + 1 ) );
        applyGroupingAndSort( buildGroupMap() );
        return true;
    }

    /**
     * Returns the comparator for sort values; it caches the collation keys of strings.
     *
     * @return the comparator
     */
    protected CollationComparator getComparator()
    {
        // The comparator is created once, so its cache of collation keys serves every comparison
        // of this source.
        if( comparator == null ) {
            comparator = new CollationComparator();
        }
        return comparator;
    }

    /**
     * Compares two group values with the sort order of the current group level.
     *
     * @param object1 the first value
     * @param object2 the second value
     * @return a negative number, zero or a positive number
     * @throws ReportException if the sort order can not be evaluated
     */
    protected int compareValues( Object object1, Object object2 ) throws ReportException
    {
        // The sort order follows groupLevel, so it must be set to the level being sorted first.
        // Without a request, order 0 is used.
        int order = request == null ? 0 : request.getGroupSortOrder( groupLevel );
        return getComparator().compareCached( object1, object2, order );
    }

    /**
     * Sorts a range of a list with a stable merge sort. The elements are read from src and written to dst; both must
     * hold the same elements when called.
     *
     * @param <T> the type of the elements
     * @param src the source, it is changed
     * @param dst the target
     * @param start the first index
     * @param stop the index after the last
     * @param offset the offset of the range in src against dst
     * @throws ReportException if two elements can not be compared
     */
    protected <T> void sortRange( ArrayList<T> src, ArrayList<T> dst, int start, int stop, int offset ) throws ReportException
    {
        int length = stop - start;
        // Ranges under 7 elements are insertion sorted in dst. The swap happens only when the left
        // element is strictly greater, so equal elements keep their order.
        if( length < 7 ) {
            for( int i = start; i < stop; i++ ) {
                for( int j = i; j > start && compareValues( dst.get( j - 1 ), dst.get( j ) ) > 0; j-- ) {
                    T tmp = dst.get( j );
                    dst.set( j, dst.get( j - 1 ) );
                    dst.set( j - 1, tmp );
                }
            }
            return;
        }
        int destLow = start;
        int destHigh = stop;
        start += offset;
        stop += offset;
        // Each half is sorted from dst into src with the roles and the offset swapped, so the
        // merge below reads sorted halves from src. Example: a range of 10 splits at 5 into two
        // halves of 5, each insertion sorted.
        int mid = ( start + stop ) >> 1;
        sortRange( dst, src, start, mid, -offset );
        sortRange( dst, src, mid, stop, -offset );
        // If the last element of the lower half is not greater than the first of the upper half,
        // the halves are already in order and are copied without a merge.
        if( compareValues( src.get( mid - 1 ), src.get( mid ) ) <= 0 ) {
            for( int i = start, j = destLow; j < destHigh; j++ ) {
                dst.set( j, src.get( i++ ) );
            }
            return;
        }
        for( int i = start, p = mid, q = destLow; q < destHigh; q++ ) {
            // On equal elements the lower half is taken first, which keeps the sort stable.
            if( p >= stop || i < mid && compareValues( src.get( i ), src.get( p ) ) <= 0 ) {
                dst.set( q, src.get( i++ ) );
            } else {
                dst.set( q, src.get( p++ ) );
            }
        }
    }

    /**
     * Returns the first group level at which two rows differ.
     *
     * @param row1 the index of the first row
     * @param row2 the index of the second row; it is the current row afterwards
     * @return the group level plus 1, 0 if the rows are in the same group
     * @throws ReportException if a group value can not be evaluated
     */
    protected int compareRowsAt( int row1, int row2 ) throws ReportException
    {
        // The values of row1 are stored first because the request evaluates group values only on
        // the current row.
        Object[] values = new Object[groupCount];
        setRowPosition( row1 );
        for( int i = 0; i < groupCount; i++ ) {
            values[i] = request.getGroupValue( false, i );
        }
        setRowPosition( row2 );
        for( int i = 0; i < groupCount; i++ ) {
            if( !CollationComparator.equalValues( values[i], request.getGroupValue( false, i ) ) ) {
                // The result is level plus 1 so that 0 can mean no difference; rows that first
                // differ in the second group give 2.
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns whether two rows are equal in the columns that decide about duplicates.
     *
     * @param row1 the first row
     * @param row2 the second row
     * @return true if equal
     */
    protected boolean isSameRow( Object[] row1, Object[] row2 )
    {
        // Without chosen columns, rows of different length are never duplicates.
        if( distinctColumns == null ) {
            if( row1.length != row2.length ) {
                return false;
            }
            for( int i = 0; i < row1.length; i++ ) {
                if( !CollationComparator.equalValues( row1[i], row2[i] ) ) {
                    return false;
                }
            }
            return true;
        }
        for( int i = 0; i < distinctColumns.size(); i++ ) {
            int col = distinctColumns.elementAt( i );
            // A column beyond the end of a row counts as null, so a short row can equal a longer
            // one whose extra columns are null.
            Object a = col < row1.length ? row1[col] : null;
            Object b = col < row2.length ? row2[col] : null;
            if( !CollationComparator.equalValues( a, b ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst()
    {
        return getRowPosition() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return getRowPosition() == lastRow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void last()
    {
        setRowPosition( lastRow );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowPosition()
    {
        return currentRow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getGroupChangeMarksElement( int index )
    {
        // A missing array or an index out of range reads as 0, meaning no group starts there.
        return groupChangeMarks != null && index >= 0 && index < groupChangeMarks.length ? groupChangeMarks[index] : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupChangeMarksLength()
    {
        return groupChangeMarks == null ? 0 : groupChangeMarks.length;
    }
}
