package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.chart.jfree.CategoryLabel;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A filter row source is a subset of a existing row source. It refers to the rows of the existing row source
 * by their indexes. Record selection, distinct, grouping and sorting are applied to this list of indexes,
 * without affecting the original row source instance.
 */
public class FilterRowSource extends GroupedRowSource
{

    /**
     * This rowsource that is filtered by this instance.
     */
    private final RowSource source;

    /**
     * The number of rows that are removed from all rows by the condition.
     */
    private int removedRows = 0;

    /**
     * The rowIndexes are the rows that are in the parent rowsource.
     */
    private IntList rowIndexes;

    /**
     * true if FilterRowSource is a range row source
     */
    private final boolean rangeMode;

    /**
     * Creates new filter row source... This row source is based on the
     * rows from startRow to endRow of the parent rowSource.
     *
     * @param source parent row source
     * @param request report request
     * @param rangeMode if true the group nodes are created also without a group tree
     * @param startRow the row index of first row (inclusive) that can be used
     * @param endRow the row index of last row (inclusive) that can be used
     */
    private FilterRowSource( RowSource source, ReportRequest request, boolean rangeMode, int startRow, int endRow )
    {
        // Each position maps to a row index of the source. For example, startRow 5 and endRow 9
        // give the indexes 5, 6, 7, 8, 9.
        if( source == null )
        {
            throw new RuntimeException( "RowSource must be not null" );
        }
        this.source = source;

        //create row indexes
        int count = endRow - startRow + 1;
        int curPos = startRow;
        rowIndexes = new IntList( count );
        for( int i = 0; i < count; i++ )
        {
            rowIndexes.addElement( curPos++ );
        }

        // lastRow holds the last valid position (size - 1), not the number of rows. An empty
        // range gives -1.
        lastRow = rowIndexes.size() - 1;
        currentRow = 0;
        this.request = request;
        this.groupChangeMarks = new byte[0];
        // With filter later, the record selection is applied here while sorting instead of by the
        // source.
        this.filterLater = request.getFilterLater();
        this.distinct = request.getDistinct();
        this.rangeMode = rangeMode;
    }

    /**
     * Wraps around the row source, to filter her records, if the records should be filtered later.
     *
     * @param rowSource a given rowsource, not filtered
     * @param request the report request
     * @return a filtered rowSource instance
     */
    public static RowSource wrapFilter( RowSource rowSource, ReportRequest request )
    {
        if( !request.getFilterLater() )
        {
            return rowSource;
        }
        // The full range 0..count-1 covers every source row. An empty source gives endRow -1 and
        // no indexes.
        return new FilterRowSource( rowSource, request, false, 0, rowSource.getRowCount() - 1 );
    }

    /**
     * Wraps around the given range of rows of the row source.
     *
     * @param rowSource a given rowsource, not filtered
     * @param request the report request
     * @param startRow the row index of first row (inclusive) that can be used
     * @param endRow the row index of last row (inclusive) that can be used
     * @return a filtered rowSource instance
     */
    public static RowSource wrapRange( RowSource rowSource, ReportRequest request, int startRow, int endRow )
    {
        return new FilterRowSource( rowSource, request, true, startRow, endRow );
    }

    //############################################################
    //
    // RowSource Methods
    //
    //############################################################

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        // The old position is compared and then advanced. A false result leaves currentRow at
        // lastRow + 1.
        boolean next = currentRow++ < lastRow;

        if( currentRow >= 0 && currentRow <= lastRow )
        {
            source.setRowPosition( rowIndexes.elementAt( currentRow ) );
        }
        // a position outside of the row indexes is passed unchanged to the source
        else
        {
            source.setRowPosition( currentRow );
        }
        return next;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        boolean previous = 0 < currentRow--;
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            source.setRowPosition( rowIndexes.elementAt( currentRow ) );
        }
        // a position outside of the row indexes is passed unchanged to the source
        else
        {
            source.setRowPosition( currentRow );
        }
        return previous;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowPosition( int currentRow )
    {
        this.currentRow = currentRow;
        //We can only read filtered records.
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            source.setRowPosition( rowIndexes.elementAt( currentRow ) );
        }
        // a position outside of the row indexes is passed unchanged to the source
        else
        {
            source.setRowPosition( currentRow );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength()
    {
        return source.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        //The true row count that is usable by this object
        return rowIndexes.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int index )
    {
        // The source has already been moved to the mapped row by setRowPosition, next or previous.
        if( currentRow >= 0 && currentRow <= lastRow )
        {
            return source.getObject( index );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort() throws ReportException
    {
        // An empty source is never sorted.
        if( request != null && source.getRowCount() == 0 )
        {
            return false;
        }
        return super.sort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HashMap<Object, Object> buildGroupMap() throws ReportException
    {
        // Without groups there is no tree. null makes applyGroupingAndSort take the ungrouped path.
        if( groupCount == 0 )
        {
            return null;
        }
        // The tree has one map level per group, keyed by group value. Its leaves are IntLists of
        // source row indexes.
        HashMap<Object, Object> tree = new HashMap<Object, Object>();

        setRowPosition( 0 );
        do
        {
            // With filter later, rows failing the selection are counted as removed and never enter
            // the tree.
            if( filterLater && request.filterRecordSelection() )
            {
                //ignore the record
                skipRow();
            }
            else
            {
                HashMap<Object, Object> curMap = tree;
                for( int i = 0; i < groupCount; i++ )
                {
                    Object value = request.getGroupValue( false, i );
                    //if the group value is null and the group is sorted by summary, the record is not used
                    if( value == null
                        && ( request.getGroupSortOrder( i ) == 3 || request
                            .getGroupSortOrder( i ) == 4 && request.hasSummaryData() ) )
                    {
                        removedRows++;
                        // Marks the tree for pruning of empty group nodes in applyGroupingAndSort.
                        hasNullGroup = true;
                        break;
                    }
                    // An unknown value starts a new branch. The inner loop builds all remaining
                    // levels and the leaf, then the outer loop ends for this row.
                    Object curNode = curMap.get( value );
                    if( curNode == null )
                    {
                        //we have reached a leaf node and
                        //begin to implement layers again
                        //check, if the order field is null
                        for( int j = i; j < groupCount; j++ )
                        {
                            value = request.getGroupValue( false, j );
                            if( ( value == ComparableValue.MARKER || value == null )
                                && ( request.getGroupSortOrder( j ) == 3 || request
                                    .getGroupSortOrder( j ) == 4 && request.hasSummaryData() ) )
                            {
                                removedRows++;
                                // Marks the tree for pruning of empty group nodes in applyGroupingAndSort.
                                hasNullGroup = true;
                                //the current row is not needed...
                                break;
                            }
                            if( j == groupCount - 1 )
                            {
                                //Leaf element, all sort columns are checked
                                IntList retIntList = new IntList( 1 );
                                // Leaves store the source row index, not the filter position.
                                retIntList.addElement( rowIndexes.elementAt( currentRow ) );
                                //add it
                                curMap.put( value, retIntList );
                                break;
                            }
                            HashMap<Object, Object> subMap = new HashMap<Object, Object>();
                            curMap.put( value, subMap );
                            curMap = subMap;
                        }
                        break;
                    }
                    if( curNode instanceof IntList )
                    {
                        IntList v = (IntList)curNode;
                        // Duplicates are only searched among rows with the same group values.
                        if( distinct && isDuplicate( currentRow, v ) )
                        {
                            removedRows++;
                            //the current row is not needed...
                            break;
                        }
                        //element is not groupable, but can be sorted
                        v.addElement( rowIndexes.elementAt( currentRow ) );
                        break;
                    }
                    curMap = (HashMap<Object, Object>)curNode;
                }
            }
        }
        while( next() );
        // The walk above moved the position through all rows, so it is reset for callers.
        setRowPosition( 0 );
        return tree;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void applyGroupingAndSort( HashMap<Object, Object> rowMap ) throws ReportException
    {
        setRowPosition( 0 );
        //sort was performed
        if( rowMap != null )
        {
            if( hasNullGroup )
            {
                //Remove empty summary tree nodes
                ArrayRowSource.pruneEmptyGroups( rowMap );
            }
            if( sortFieldCount != 0 )
            {
                sortGroups( rowMap );
            }
            //for list of group leafs, to fill names of group tree nodes
            //add groups to list
            IntList nodes = new IntList();
            // addGroupNodes collects the rows in group order into nodes and appends the matching
            // change marks to groupMarks.
            addGroupNodes( rowMap, null, -1, null, nodes );
            applyOrder( nodes );
            rowMap.clear();
        }
        //no grouping: filter, remove duplicates and sort the rows
        else if( filterLater || sortFieldCount != 0 || distinct )
        {
            //rebuild new row indexes table
            IntList rowIndexesTmp = new IntList( lastRow + 1 );
            //Get all usable rows
            do
            {
                if( ( filterLater && request.filterRecordSelection() )
                    || ( distinct && isDuplicate( currentRow, rowIndexesTmp ) ) )
                {
                    //the current row is not needed...
                    skipRow();
                }
                else
                {
                    rowIndexesTmp.addElement( rowIndexes.elementAt( currentRow ) );
                    groupMarks.addElement( 0 );
                }
            }
            while( next() );
            //sort rows
            if( rowIndexesTmp.size() > 1 && sortFieldCount != 0 )
            {
                // The clone serves as the scratch source. The sorted result ends up in
                // rowIndexesTmp.
                mergeSort( rowIndexesTmp.clone(), rowIndexesTmp, 0, rowIndexesTmp.size(), 0 );
            }
            applyOrder( rowIndexesTmp );
        }
        else
        {
            //do only init, because no sort or grouping needed.
            lastRow = rowIndexes.size() - 1;
            // Nothing was filtered or reordered: every row is kept as one group starting at row 0.
            removedRows = 0;//clean up values
            groupChangeMarks = new byte[rowIndexes.size()];
            for( int i = 0; i < groupChangeMarks.length; i++ )
            {
                groupChangeMarks[i] = 0;
            }
            if( groupChangeMarks.length > 0 )
            {
                groupChangeMarks[0] = 1;
            }
            groupMarks = null;
        }

        setRowPosition( 0 );
    }

    /**
     * Set the row properties. RowCount, groupChangeMarks and removedRows.
     *
     * @param rowIndexesTmp a list of all usable rows.
     * @throws ReportException if the number of usable rows does not match the row count
     */
    private void applyOrder( IntList rowIndexesTmp ) throws ReportException
    {
        if( removedRows != 0 )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[FilterRowSource] grouping and sorting removes " + removedRows + " of "
                    + ( lastRow + 1 ) + " rows. Thereof by filter later " + filteredLaterCount + " rows" );
            }
            // For example, 10 rows (lastRow 9) with 3 removed give lastRow 6, so exactly 7 kept
            // rows are expected.
            lastRow -= removedRows;
        }
        // The list of kept rows must agree with the counted removals. Otherwise the row positions
        // would no longer match the indexes.
        if( lastRow + 1 != rowIndexesTmp.size() )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongCountOfRecords, new Object[]{
                lastRow + 1, rowIndexesTmp.size() } );
        }
        rowIndexes = new IntList( rowIndexesTmp );

        //create the new changeMarks
        removedRows = 0;//clean up values
        // A mark of 0 means the row continues the current group. A mark n > 0 means a group change
        // at that row.
        groupChangeMarks = new byte[groupMarks.size()];
        for( int i = 0; i < groupMarks.size(); i++ )
        {
            groupChangeMarks[i] = (byte)groupMarks.elementAt( i );
        }
        if( groupChangeMarks.length != 0 )
        {
            // The first row always starts a group, whatever mark it received.
            groupChangeMarks[0] = 1;
        }
        // groupMarks is only valid for one pass. handleSortedData creates a new one.
        groupMarks = null;
    }

    /**
     * Sort the group items
     *
     * @param curMap all items of a group
     */
    @SuppressWarnings("unchecked")
    private void sortGroups( HashMap<Object, Object> curMap ) throws ReportException
    {
        // Only leaf row lists are sorted here. The group keys are ordered later in addGroupNodes.
        for( Map.Entry<Object, Object> entry : curMap.entrySet() )
        {
            if( entry.getValue() instanceof HashMap )
            {
                sortGroups( (HashMap<Object, Object>)entry.getValue() );
            }
            if( entry.getValue() instanceof IntList )
            {
                //sort records only, if more than one record is present
                IntList table = (IntList)entry.getValue();
                if( table.size() > 1 )
                {
                    mergeSort( table.clone(), table, 0, table.size(), 0 );
                }
            }
        }
    }

    /**
     * Add the group nodes to a internal list.
     *
     * @param curMap all items of a group
     * @param totalNodeName the name of the parent node
     * @param groupNumber a group number
     * @param groupNodeList nodes of this group
     * @param rowIndexesList The row indexes
     */
    @SuppressWarnings("unchecked")
    private void addGroupNodes( HashMap<Object, Object> curMap, StringBuilder totalNodeName, int groupNumber,
            ArrayList<Object> groupNodeList, IntList rowIndexesList ) throws ReportException
    {
        // Aborts a long tree walk as soon as the engine is stopped.
        if( request.isEngineStopped() )
        {
            throw new EngineStoppedException();
        }
        // Only the top-level call passes null. It starts a fresh node list and rebuilds
        // rowIndexes.
        if( groupNodeList == null )
        {
            groupNodeList = new ArrayList<Object>( request.getGroupCount() );
            rowIndexes = new IntList( lastRow + 1 );
        }
        // The keys are copied because entries are removed from curMap while iterating.
        ArrayList<Object> groupItemVector = new ArrayList<Object>( curMap.size() );
        for( Object obj : curMap.keySet() )
        {
            groupItemVector.add( obj );
        }
        if( groupItemVector.size() > 1 )
        {
            if( request.hasHierarchicalGrouping( groupLevel ) )
            {
                HierarchicalGroup.sortChildren( groupItemVector );
            }
            // Sorts the group values, after arranging them as a tree for hierarchical groups.
            sortRange( (ArrayList<Object>)groupItemVector.clone(), groupItemVector, 0, groupItemVector.size(), 0 );
        }
        // Group tree nodes are only needed with a group tree or in range mode.
        final boolean needsNodes = hasGroupTree || rangeMode;
        for( int j = 0; j < groupItemVector.size(); j++ )
        {
            int start = rowIndexesList.size();
            // The first child keeps the parent's group number, so a row opening several nested
            // groups is marked with the outermost one.
            if( j != 0 )
            {
                groupNumber = groupLevel;
            }
            StringBuilder newTotalNodeName2 = new StringBuilder();
            if( needsNodes )
            {
                groupNodeList.add( request.createGroupTreeNode(
                    groupItemVector.get( j ),
                    groupLevel,
                    newTotalNodeName2,
                    totalNodeName ) );
            }
            Object ml = curMap.get( groupItemVector.get( j ) );
            if( ml instanceof HashMap )
            {
                groupLevel++;
                addGroupNodes( (HashMap<Object, Object>)ml, newTotalNodeName2, groupNumber, groupNodeList, rowIndexesList );
                // A subtree is dropped once its rows have been collected.
                curMap.remove( groupItemVector.get( j ) );
            }
            else
            {
                // Position of the leaf's first row. Every node opened since the last leaf points
                // to this row.
                int temptStart = rowIndexesList.size();
                rowIndexesList.addAll( (IntList)ml );
                rowIndexes.addAll( (IntList)ml );
                //we need the start off the group item to fill the list of group values
                if( needsNodes )
                {
                    for( int k = 0; k < groupNodeList.size(); k++ )
                    {
                        Object pp = groupNodeList.get( k );
                        if( pp instanceof GroupTreeNode )
                        {
                            GroupTreeNode tmpNode = (GroupTreeNode)groupNodeList.get( k );
                            tmpNode.setTreeIndex( temptStart );
                            tmpNode.updateName( false );
                        }
                        else if( pp instanceof CategoryLabel )
                        {
                            CategoryLabel tmpNode = (CategoryLabel)pp;
                            tmpNode.setTreeIndex( temptStart );
                        }
                    }
                    groupNodeList.clear();
                }
                //add to group change marks
                int rowsToAdd = ( (IntList)ml ).size();
                for( int i = 0; i < rowsToAdd; i++ )
                {
                    if( i == 0 )
                    {
                        // The first row of a leaf gets the group number plus one as its change
                        // mark. The other rows get 0.
                        groupMarks.addElement( groupNumber + 1 );
                    }
                    else
                    {
                        groupMarks.addElement( 0 );
                    }
                }
            }
            if( groupItemVector.get( j ) instanceof SummarySortKey )
            {
                //fill the summary numbers of the group
                if( j == 0 && start == 0 )
                {
                    // Only the very first group passes true together with the total of kept rows.
                    request.fillSummaryNumber(
                        groupLevel,
                        (SummarySortKey)groupItemVector.get( j ),
                        start,
                        rowIndexesList.size(),
                        true,
                        lastRow - removedRows + 1 );
                }
                else
                {
                    request.fillSummaryNumber(
                        groupLevel,
                        (SummarySortKey)groupItemVector.get( j ),
                        start,
                        rowIndexesList.size(),
                        false,
                        0 );
                }
            }
            if( groupItemVector.get( j ) instanceof HierarchicalGroup )
            {
                HierarchicalGroup hier = (HierarchicalGroup)groupItemVector.get( j );
                request.addIndentationList( groupLevel, hier.getIndentation(), start, rowIndexesList.size() );
            }
        }
        // Balances the increment before the recursive call, so groupLevel is back at the
        // caller's level on return.
        groupLevel--;
    }

    /**
     * MergeSort algorithm
     *
     * @param src The source data
     * @param dst The destination data
     * @param start The start index of the data
     * @param stop The stop index of the data
     * @param olderFirst the offset between the index ranges of src and dst
     */
    @SuppressWarnings("cast")
    private void mergeSort( IntList src, IntList dst, int start, int stop, int olderFirst ) throws ReportException
    {
        // src and dst swap roles at each level. olderFirst is the index offset of src against dst
        // and is negated on each recursion.
        int length = stop - start;
        int logStart;

        // Insertion sort on smallest arrays
        if( length < 7 )
        {
            for( int i = start; i < stop; i++ )
            {
                for( int j = i; j > start && compareRows( (int)dst.elementAt( j - 1 ), (int)dst.elementAt( j ) ) > 0; j-- )
                {
                    logStart = dst.elementAt( j );
                    dst.setElementAt( dst.elementAt( j - 1 ), j );
                    dst.setElementAt( logStart, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = start;
        int destHigh = stop;
        start += olderFirst;
        stop += olderFirst;
        int mid = ( start + stop ) >> 1;
        mergeSort( dst, src, start, mid, -olderFirst );
        mergeSort( dst, src, mid, stop, -olderFirst );

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if( compareRows( (int)src.elementAt( mid - 1 ), (int)src.elementAt( mid ) ) <= 0 )
        {
            for( int i = start, j = destLow; j < destHigh; j++ )
            {
                dst.setElementAt( (int)src.elementAt( i++ ), j );
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        for( int i = start, p = mid, q = destLow; q < destHigh; q++ )
        {
            // On equal keys the left half wins, so rows with equal sort values keep their order.
            if( p >= stop || i < mid && compareRows( (int)src.elementAt( i ), (int)src.elementAt( p ) ) <= 0 )
            {
                dst.setElementAt( (int)src.elementAt( i++ ), q );
            }
            else
            {
                dst.setElementAt( (int)src.elementAt( p++ ), q );
            }
        }
    }

    /**
     * Compare method for row sort
     *
     * @param value1 the source row index of the first row
     * @param value2 the source row index of the second row
     * @return the result of the first sort field whose values differ, 0 if all are equal
     * @throws ReportException if the sort values can not be compared
     */
    private int compareRows( int value1, int value2 ) throws ReportException
    {
        // Reading sort values moves the row position, so callers must reset it after sorting.
        CollationComparator comparator = getComparator();

        //Does the comparison
        for( int i = 0; i < sortFieldCount; i++ )
        {
            int sortOrder = request.getSortOrder( i );
            if( sortOrder != 2 )
            {
                // value1 and value2 are source row indexes, so the source is positioned directly;
                // currentRow only has to lie in range so that getObject reads the source.
                this.currentRow = 0;
                source.setRowPosition( value1 );
                Object a;
                a = request.getSortValue( i );
                source.setRowPosition( value2 );
                Object b;
                b = request.getSortValue( i );
                int result = comparator.compareCached( a, b, sortOrder );
                if( result != 0 )
                {
                    return result;
                }
            }
        }
        return 0;
    }

    /**
     * Remove the rows from this row source. The rows are removed from the group change marks and
     * from the row indexes, and the row count is updated.
     *
     * @param rowsToRemove the rows that should be removed.
     */
    @Override
    public void removeRows( int[] rowsToRemove )
    {
        // rowsToRemove must be sorted ascending for the binary search and must hold distinct
        // positions within groupChangeMarks.
        byte[] newChangeMarks = new byte[groupChangeMarks.length - rowsToRemove.length];

        //remove the entry only from the flag table
        int j = 0;
        for( int i = 0; i < groupChangeMarks.length; i++ )
        {
            if( Arrays.binarySearch( rowsToRemove, i ) < 0 )
            {
                newChangeMarks[j++] = groupChangeMarks[i];
            }
        }

        //set the new groupChangeMarks
        groupChangeMarks = newChangeMarks;
        //the first item is always true and can not be removed
        groupChangeMarks[0] = 1;

        //remove all items from the index
        for( int i = 0; i < rowsToRemove.length; i++ )
        {
            rowIndexes.removeElement( rowsToRemove[i] );
        }

        // lastRow again holds the last valid position.
        lastRow = rowIndexes.size() - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSortedData() throws ReportException
    {
        if( request == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return;
        }
        // An empty source or range leaves marks and indexes unchanged.
        if( source.getRowCount() == 0 || rowIndexes.size() == 0 )
        {
            BaseUtils.warning( "RowSource is empty" );
            return;
        }

        hasGroupTree = request.hasGroupTree();
        groupCount = request.getGroupCount();
        sortFieldCount = request.getSortFieldsCount();
        //group change marks of the rows
        groupMarks = new IntList( rowIndexes.size() );
        IntList rowIndexesTmp = new IntList( rowIndexes.size() );
        setRowPosition( 0 );
        boolean firstRowFound = false;
        // Finds the first row that passes the selection. It opens the first group and, with a
        // group tree, creates its tree nodes.
        while( !firstRowFound && currentRow < rowIndexes.size() )
        {
            if( filterLater && request.filterRecordSelection() )
            {
                //ignore the record
                skipRow();
                setRowPosition( currentRow + 1 );
            }
            else
            {
                firstRowFound = true;
                rowIndexesTmp.addElement( rowIndexes.elementAt( currentRow ) );
                if( hasGroupTree )
                {
                    StringBuilder builder = new StringBuilder();
                    for( int i = 0; i < groupCount; i++ )
                    {
                        Object value = request.getGroupValue( false, i );
                        if( builder.length() != 0 )
                        {
                            builder.append( " AND " );
                        }
                        request.addToTerm( value, i, builder );
                        GroupTreeNode node = request.addGroupTreeNodesList( i, builder, false, null );
                        node.updateName( false );
                    }
                }
            }
        }
        if( rowIndexesTmp.size() != 0 )
        {
            groupMarks.addElement( 1 );
        }
        boolean allFiltered = false;
        if( distinct )
        {
            distinctColumns = request.getColumnsForDistinct();
        }
        // Each pass keeps the next row that passes the selection and is not a duplicate. Its
        // change mark is computed against the previously kept row.
        while( currentRow < rowIndexes.size() - 1 )
        {
            int rowPosition2 = currentRow;
            setRowPosition( currentRow + 1 );
            while( !allFiltered
                && ( ( filterLater && request.filterRecordSelection() ) || ( distinct && isDuplicate(
                    currentRow,
                    rowIndexesTmp ) ) ) )
            {
                //the current row is not needed. Go to the next row.
                skipRow();

                //special case for last element
                if( currentRow < rowIndexes.size() - 1 )
                {
                    setRowPosition( currentRow + 1 );
                }
                else
                {
                    // Set when the last row is filtered too. The outer loop then stops without
                    // adding it.
                    allFiltered = true;
                }
            }

            if( allFiltered )
            {
                break;
            }
            rowIndexesTmp.addElement( rowIndexes.elementAt( currentRow ) );
            int index = findGroupChangeIndex( rowPosition2, currentRow );
            // Only the magnitude of the group change index is used as the mark.
            groupMarks.addElement( index > 0 ? index : -index );
        }
        setRowPosition( 0 );
        //apply the new row indexes and group change marks
        applyOrder( rowIndexesTmp );
    }

    /**
     * Linear scan, so the distinct check costs grow with the number of rows already kept.
     */
    private boolean isDuplicate( int row, IntList rowSet )
    {
        if( rowSet != null && rowSet.size() != 0 )
        {
            for( int i = 0; i < rowSet.size(); i++ )
            {
                if( distinctPositionsEqual( row, rowSet.elementAt( i ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the row at a position equals a row of the source in the columns that decide about duplicates.
     *
     * @param position the position in this row source
     * @param sourceIndex the index of the other row in the source
     * @return true if the rows are equal
     */
    private boolean distinctPositionsEqual( int position, int sourceIndex )
    {
        int count = source.getRowLength();
        int columns = distinctColumns == null ? count : distinctColumns.size();
        Object[] values = new Object[columns];
        setRowPosition( position );
        for( int i = 0; i < columns; i++ ) {
            values[i] = source.getObject( distinctColumns == null ? i : distinctColumns.elementAt( i ) );
        }
        source.setRowPosition( sourceIndex );
        boolean equal = true;
        for( int i = 0; i < columns && equal; i++ ) {
            equal = CollationComparator.equalValues( values[i], source.getObject( distinctColumns == null ? i : distinctColumns.elementAt( i ) ) );
        }
        setRowPosition( position );
        return equal;
    }

    /**
     * Returns the first group level at which the rows at two positions differ.
     *
     * @param position1 the first position
     * @param position2 the second position, the current row afterwards
     * @return the group level plus 1, 0 if both rows are in the same group
     * @throws ReportException if a group value can not be evaluated
     */
    private int findGroupChangeIndex( int position1, int position2 ) throws ReportException
    {
        return compareRowsAt( position1, position2 );
    }

    private void skipRow()
    {
        // removedRows is later subtracted from lastRow. filteredLaterCount only appears in the
        // debug output.
        filteredLaterCount++;
        removedRows++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        //return data fields from parent rowsource
        return source.getRequiredColumns();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Closing this filter also closes the wrapped source.
        if( source != null )
        {
            source.close();
        }
    }
}
