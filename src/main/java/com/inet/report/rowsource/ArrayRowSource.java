package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Grouped and sorted data
 *
 */
public class ArrayRowSource extends GroupedRowSource {

    private Object[][] data;

    private int removedRowCount;

    /**
     * New instance for an empty ResultSet
     */
    public ArrayRowSource() {
        data = new Object[0][0];
        lastRow = -1;
        currentRow = 0;
        groupChangeMarks = new byte[0];
    }

    /**
     * {@link ArrayRowSource#handleSortedData()} must be called to set-up the sort, group, ... data
     *
     * @param data sorted and grouped relative to {@link #getRequiredColumns()}
     * @param request the request that delivers filter, group and sort information
     */
    public ArrayRowSource( Object[][] data, ReportRequest request ) {
        // A null array, one with no rows, or a null first row all give an empty source; the
        // request is then not stored, so handleSortedData later returns early.
        if( data == null || data.length <= 0 || data[0] == null ) {
            this.data = new Object[0][0];
        } else {
            this.data = data;
            this.request = request;
        }
        lastRow = this.data.length - 1;
        currentRow = 0;
        groupChangeMarks = new byte[0];
        // The request is dereferenced here even when data was empty, so it must not be null.
        filterLater = request.getFilterLater();
        distinct = request.getDistinct();
        try {
            // Replaces nulls with type defaults in place, changing the caller's array; column
            // types not listed keep their null.
            if( request.isConvertNullValuesToDefault() ) {
                for( Object[] row : this.data ) {
                    for( int i = 0; i < row.length; i++ ) {
                        if( row[i] == null ) {
                            switch( request.getColumnType( i ) ) {
                                case 6:
                                    row[i] = Integer.valueOf( 0 );
                                    break;
                                case 7:
                                    row[i] = Integer.valueOf( 0 );
                                    break;
                                case 8:
                                    row[i] = Boolean.FALSE;
                                    break;
                                case 11:
                                    row[i] = "";
                                    break;
                                case 14:
                                    row[i] = new byte[0];
                                    break;
                            }
                        }
                    }
                }
            }
        } catch( ReportException e ) {
            // should never happen
        }
    }

    /**
     * ArrayRowSource-specific logic.
     */
    @Override
    public boolean next() {
        // Post-increment: currentRow moves even when false is returned, so after the last row it
        // sits at lastRow + 1 and getObject returns null.
        return currentRow++ < lastRow;
    }

    /**
     * ArrayRowSource-specific logic.
     */
    @Override
    public boolean previous() {
        // Also decrements on false, leaving currentRow at -1 before the first row.
        return 0 < currentRow--;
    }

    /**
     * Grouped and sorted set the next row - see {@link GroupedRowSource}.<br>
     * You have to set currentRow in all methods except {@link #next()}. Also see {@link #currentRow}.
     *
     * @param rowPosition
     *            the next row to make sure that {@link #getObject(int)} works.
     */
    @Override
    public void setRowPosition( int rowPosition ) {
        currentRow = rowPosition;
    }

    /**
     * @return the column count of the first row, or 0 when there are no data
     */
    @Override
    public int getRowLength() {
        if( data.length == 0 || data[0] == null ) {
            return 0;
        }
        return data[0].length;
    }

    /**
     * The current number of rows.
     */
    @Override
    public int getRowCount() {
        return data.length;
    }

    /**
     * ArrayRowSource-specific logic. The column is only used on the current row.
     */
    @Override
    public Object getObject( int column ) {
        // Out-of-range rows and columns, including rows nulled during grouping, yield null instead
        // of an exception.
        if( currentRow < 0 || currentRow >= data.length ) {
            return null;
        }
        Object[] row = data[currentRow];
        if( column < 0 || column >= row.length ) {
            return null;
        }
        return row[column];
    }

    /**
     * Make the new group tree.<br>
     * Rows filtered later are skipped.
     *
     * @return the root map of the group tree, or null if there are no groups.
     */
    @Override
    protected HashMap<Object, Object> buildGroupMap() throws ReportException {
        if( groupCount == 0 ) {
            return null;
        }
        HashMap<Object, Object> root = new HashMap<Object, Object>(); // initialize the tree
        // Group values are read from the current row, so currentRow has to walk the data through
        // next().
        currentRow = 0; // start with the first row
        do {
            if( request.isEngineStopped() ) {
                throw new EngineStoppedException();
            }
            if( filterLater && request.filterRecordSelection() ) {
                skipRow( currentRow );
            } else {
                HashMap<Object, Object> nodeMap = root;
                for( int groupIndex = 0; groupIndex < groupCount; groupIndex++ ) {
                    Object groupValue = request.getGroupValue( false, groupIndex ); // the node value (= group name)
                    // Null group values are dropped for sort order 3 always and for order 4 only
                    // with summary data; the row is counted as removed and never reaches the tree.
                    if( groupValue == null && (request.getGroupSortOrder( groupIndex ) == 3
                        || (request.getGroupSortOrder( groupIndex ) == 4 && request.hasSummaryData())) ) {
                        removedRowCount++;
                        hasNullGroup = true;
                        break; // ignore group for these options
                    }
                    Object nextNodeMap = nodeMap.get( groupValue ); // try to get the next inner group

                    // ====== create the group node

                    if( nextNodeMap != null ) { // there is an inner group
                        if( nextNodeMap instanceof ArrayList<?> ) {
                            // it's already deepest group, so add the row to the inner group
                            @SuppressWarnings("unchecked")
                            ArrayList<Object[]> array = (ArrayList<Object[]>)nextNodeMap;
                            // Distinct only compares rows within the same deepest group, since
                            // equal rows always share their group values.
                            if( distinct && isDuplicateRow( currentRow, array ) ) {
                                removedRowCount++;
                                break;
                            }
                            array.add( data[currentRow] );
                            break;
                        }
                        // the node has already this group - use it
                        nodeMap = (HashMap<Object, Object>)nextNodeMap;
                    } else if( groupIndex == groupCount - 1 ) { // it's the deepest group
                        // add the first element
                        ArrayList<Object[]> list = new ArrayList<Object[]>( 1 );
                        list.add( data[currentRow] );
                        nodeMap.put( groupValue, list );
                        break;
                    } else {
                        // there is no inner group, so create it
                        HashMap<Object, Object> map = new HashMap<Object, Object>();
                        nodeMap.put( groupValue, map );
                        nodeMap = map;
                    }
                }
                // The row now lives only in the tree or was discarded, so its slot is emptied;
                // storeRows later rebuilds data from the tree.
                data[currentRow] = null;
            }
        } while( next() );
        currentRow = 0;
        return root;
    }

    /**
     * Add this group to data, so add each row to the new array first and add the array to the data at the end.
     */
    @Override
    protected void applyGroupingAndSort( HashMap<Object, Object> root ) throws ReportException {
        currentRow = 0; // set the first position
        if( root != null ) {
            if( hasNullGroup ) {
                // Dropped null-group rows may leave inner maps with no rows, which would otherwise
                // produce empty groups.
                pruneEmptyGroups( root );
            }
            if( sortFieldCount != 0 ) {
                sortGroups( root );
            }
            // groups was sorted, now add and sort all rows by the tree order with their groups
            ArrayList<Object[]> sorted = new ArrayList<Object[]>();
            addGroupRows( root, null, -1, null, sorted );
            storeRows( sorted );
            root.clear(); // clear memory
        } else if( filterLater || sortFieldCount != 0 || distinct ) {
            // No groups but filtering, sorting or distinct: rows are gathered in order and every
            // row gets mark 0; storeRows sets the first mark to 1.
            ArrayList<Object[]> rows = new ArrayList<Object[]>( lastRow + 1 );
            do {
                if( request.isEngineStopped() ) {
                    throw new EngineStoppedException();
                }
                if( (filterLater && request.filterRecordSelection()) || distinct && isDuplicateRow( currentRow, rows ) ) {
                    skipRow( currentRow );
                } else {
                    rows.add( data[currentRow] );
                    groupMarks.addElement( 0 );
                    data[currentRow] = null;
                }
            } while( next() );
            if( rows.size() > 1 && sortFieldCount != 0 ) {
                // sortRange reads from the clone and writes into rows, so the source must be a
                // separate copy.
                ArrayList<Object[]> clone = (ArrayList<Object[]>)rows.clone();
                sortRange( clone, rows, 0, rows.size(), 0 );
            }
            storeRows( rows );
        } else {
            // Nothing to regroup: data stays as is and only the first row starts a group.
            if( data.length > 0 ) {
                lastRow = data.length - 1;
            } else {
                // An empty source keeps lastRow 0 here, while the constructor uses -1 for empty.
                lastRow = 0;
            }
            removedRowCount = 0;
            groupChangeMarks = new byte[data.length]; // return new array
            for( int i = 0; i < groupChangeMarks.length; i++ ) {
                groupChangeMarks[i] = 0;
            }
            if( groupChangeMarks.length > 0 ) {
                groupChangeMarks[0] = 1; // the beginning of a group.
            }
            groupMarks = null;
        }
        currentRow = 0; // set the first position
    }

    /**
     * remove null values (not matched rows) and set mark array
     *
     * @param sorted
     *            the rows after all data operation
     *
     * @throws ReportException
     *             wrong count of rows after sorting
     */
    private void storeRows( ArrayList<Object[]> sorted ) throws ReportException {
        int cOut = 0;
        if( removedRowCount != 0 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[ArrayRowSource] grouping and sorting removes " + removedRowCount + " of " + (lastRow + 1) + " rows. Thereof by filter later " + filteredLaterCount + " rows" ); //$NON-NLS-1$ //$NON-NLS-3$
            }
            // Shrinks the array to the rows that survived; the count must match sorted exactly,
            // otherwise WrongCountOfSortedRecords is thrown.
            lastRow = lastRow - removedRowCount;
            data = new Object[lastRow + 1][];
        }
        if( data.length != sorted.size() ) {
            Object[] params = { data.length, sorted.size() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongCountOfSortedRecords, params );
        }
        for( int i = 0; i < sorted.size(); ++i ) {
            if( request.isEngineStopped() ) {
                throw new EngineStoppedException();
            }
            data[cOut++] = sorted.get( i );
        }
        removedRowCount = 0;
        // groupMarks must hold one mark per kept row, it is read here before being released.
        groupChangeMarks = new byte[groupMarks.size()];
        for( int i = 0, c = groupMarks.size(); i < c; i++ ) {
            groupChangeMarks[i] = (byte)groupMarks.elementAt( i );
        }
        if( groupChangeMarks.length != 0 ) {
            // The first kept row always starts a group, whatever mark it was given.
            groupChangeMarks[0] = 1;
        }
        groupMarks = null;
    }

    /**
     * Remove empty groups from tree-map.
     *
     * @param root
     *            Tree structure
     * @return true if the map is empty afterwards
     */
    static boolean pruneEmptyGroups( HashMap<Object, Object> root ) {
        Iterator<Map.Entry<Object, Object>> iterator = root.entrySet().iterator();
        ArrayList<Object> removables = new ArrayList<Object>( root.size() );
        while( iterator.hasNext() ) {
            Map.Entry<Object, Object> entry = iterator.next();
            // A leaf list means this level holds rows, so the map is reported as not empty and no
            // further siblings are checked.
            if( !(entry.getValue() instanceof HashMap) ) {
                return false;
            } else if( pruneEmptyGroups( (HashMap<Object, Object>)entry.getValue() ) ) {
                removables.add( entry.getKey() );
            }
        }
        for( int i = 0; i < removables.size(); i++ ) {
            // Removal happens after iteration, since changing the map while iterating its entry
            // set would fail.
            root.remove( removables.get( i ) );
        }
        if( root.isEmpty() ) {
            return true;
        }
        return false;
    }

    /**
     * Sort groups.
     *
     * @throws ReportException
     */
    private void sortGroups( HashMap<Object, Object> root ) throws ReportException {
        for( Map.Entry<Object, Object> entry : root.entrySet() ) {
            if( entry.getValue() instanceof HashMap ) {
                sortGroups( (HashMap<Object, Object>)entry.getValue() );
            }
            if( entry.getValue() instanceof ArrayList<?> ) {
                @SuppressWarnings("unchecked")
                ArrayList<Object[]> array = (ArrayList<Object[]>)entry.getValue();
                if( array.size() > 1 ) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Object[]> clone = (ArrayList<Object[]>)array.clone();
                    sortRange( clone, array, 0, array.size(), 0 );
                }
            }
        }
    }

    /**
     * This method goes automatically to the inner group. This deepest group is an ArrayList with data rows for this
     * group.<br>
     * It adds all rows of the inner groups to the return-ArrayList.<br>
     * When there is no ArrayList as the deepest group, so this group has an inner group, and it calls its self.
     *
     * @param outerGroup
     *            The tree-map for this group level
     * @param parentName
     *            the name of the parent group
     * @param lastDifferent
     *            the last group level that has changed
     * @param groupTreeNodes
     *            the group tree nodes that are not completed yet
     * @param sorted
     *            the collected rows
     */
    private void addGroupRows( HashMap<Object, Object> outerGroup, StringBuilder parentName, int lastDifferent,
                               ArrayList<Object> groupTreeNodes, ArrayList<Object[]> sorted ) throws ReportException {
        if( request.isEngineStopped() ) {
            throw new EngineStoppedException();
        }
        if( groupTreeNodes == null ) {
            groupTreeNodes = new ArrayList<Object>( request.getGroupCount() );
        }
        ArrayList<Object> levelGroups = new ArrayList<Object>( outerGroup.size() );
        for( Object groupKey : outerGroup.keySet() ) {
            levelGroups.add( groupKey );
        }
        if( levelGroups.size() > 1 ) {
            // Hierarchical groups are ordered by their parent-child relation before the regular
            // sort.
            if( request.hasHierarchicalGrouping( groupLevel ) ) {
                HierarchicalGroup.sortChildren( levelGroups );
            }
            // Group keys are sorted with the same comparator as rows, clone as source and
            // levelGroups as target.
            sortRange( (ArrayList<Object>)levelGroups.clone(), levelGroups, 0, levelGroups.size(), 0 );
        }
        for( int i = 0; i < levelGroups.size(); ++i ) {

            int firstRow = sorted.size();
            // Every group after the first at this level differs at this level, so the change level
            // is set for its first row.
            if( i != 0 ) {
                lastDifferent = groupLevel;
            }

            StringBuilder groupName = new StringBuilder();
            if( hasGroupTree ) {
                // Here must create the groups of this level. The last group of this level will be set in the following
                // method-call.
                groupTreeNodes.add( request.createGroupTreeNode( levelGroups.get( i ), groupLevel, groupName, parentName ) );
            }

            Object obj = outerGroup.get( levelGroups.get( i ) ); // the data at the present position
            if( obj instanceof HashMap<?, ?> ) { // there is an inner group. Go deeper in tree.
                // go one deeper with the inner group
                // all inner groups are on this level lower
                @SuppressWarnings("unchecked")
                HashMap<Object, Object> map = (HashMap<Object, Object>)obj;
                // groupLevel is a field shared across the recursion; each recursive call lowers it
                // again on return.
                groupLevel++;
                addGroupRows( map, groupName, lastDifferent, groupTreeNodes, sorted );
                outerGroup.remove( levelGroups.get( i ) );
            } else { // the deepest group reached
                int startRow = sorted.size();
                @SuppressWarnings("unchecked")
                ArrayList<Object[]> innerGroup = (ArrayList<Object[]>)obj;
                sorted.addAll( innerGroup );
                Object[] objectArray = innerGroup.toArray();
                // data is overwritten from startRow on; slots before it are already filled, so
                // compareRows may use slots 0 and 1 only if they were taken.
                System.arraycopy( objectArray, 0, data, startRow, objectArray.length );

                if( hasGroupTree ) {
                    // Group tree nodes read the current row, so it is placed on the first row of
                    // this group.
                    currentRow = startRow;
                    for( int g = 0; g < groupTreeNodes.size(); g++ ) {
                        GroupTreeNode groupTreeNode = (GroupTreeNode)groupTreeNodes.get( g );
                        groupTreeNode.setTreeIndex( startRow );
                        groupTreeNode.updateName( false );
                    }
                    groupTreeNodes.clear();
                }
                // ====== add data
                for( int c = 0; c < innerGroup.size(); c++ ) {
                    if( 0 == c ) {
                        // Mark is the changed level plus one, so the first row of the whole result
                        // gets 0 and storeRows raises it to 1.
                        groupMarks.addElement( lastDifferent + 1 ); // groupRecord is beginning of grouping
                    } else {
                        groupMarks.addElement( 0 );
                    }
                }
            }
            if( levelGroups.get( i ) instanceof SummarySortKey ) {
                if( 0 == i && firstRow == 0 ) {
                    // Only the very first group passes the total row count, lastRow minus removed
                    // rows plus 1.
                    request.fillSummaryNumber( groupLevel, (SummarySortKey)levelGroups.get( i ), firstRow, sorted.size(), true,
                                               lastRow - removedRowCount + 1 );
                } else {
                    request.fillSummaryNumber( groupLevel, (SummarySortKey)levelGroups.get( i ), firstRow, sorted.size(), false, 0 );
                }
            }
            if( levelGroups.get( i ) instanceof HierarchicalGroup ) {
                HierarchicalGroup hGroup = (HierarchicalGroup)levelGroups.get( i );
                request.addIndentationList( groupLevel, hGroup.getIndentation(), firstRow, sorted.size() );
            }
        }
        // go to the end of this group
        groupLevel--;
    }

    /**
     * Compare the whole row to sort groups
     *
     * @see GroupedRowSource#compareValues(Object, Object)
     */
    @Override
    protected int compareValues( Object object1, Object object2 ) throws ReportException {
        if( object1 instanceof Object[] || object2 instanceof Object[] ) {
            // compare the whole row
            return compareRows( (Object[])object1, (Object[])object2 );
        }
        return super.compareValues( object1, object2 );
    }

    private int compareRows( Object[] row1, Object[] row2 ) throws ReportException {
        // the sort values are read from the current row,
        // so the compared rows are placed temporarily at the positions 0 and 1
        data[0] = row1;
        data[1] = row2;

        CollationComparator comparator = getComparator();
        for( int i = 0; i < sortFieldCount; i++ ) {
            // the sort type
            int sortType = request.getSortOrder( i );
            // Sort order 2 is skipped for comparison.
            if( sortType != 2 ) {
                // compare the value
                currentRow = 0;
                Object element = request.getSortValue( i );
                currentRow = 1;
                int compare = comparator.compareCached( element, request.getSortValue( i ), sortType );
                if( 0 != compare ) {
                    return compare;
                }
            }
        }
        return 0;
    }

    /**
     * Remove rows and edit groupMarks
     */
    @Override
    public void removeRows( int[] removedRows ) {
        // Equal lengths mean every row is removed; lastRow becomes 0, not -1.
        if( groupChangeMarks.length == removedRows.length ) {
            // all rows are removed
            data = new Object[0][];
            groupChangeMarks = new byte[0];
            lastRow = 0;
            return;
        }
        // create complete new groupChangeMarks array and update marks accordingly
        byte[] newGroupChangeMarks = new byte[groupChangeMarks.length - removedRows.length];
        // needed index, because when a row will be removed the next maybe not to be removed!!
        int markNew = 0;
        for( int markMain = 0; markMain < groupChangeMarks.length; markMain++ ) {
            // only not removed rows will get mark set
            if( Arrays.binarySearch( removedRows, markMain ) >= 0 ) {
                continue;
            }
            newGroupChangeMarks[markNew++] = groupChangeMarks[markMain];
        }
        // always set first row to beginning of group
        groupChangeMarks = newGroupChangeMarks;
        // Fails with an index error if the result is empty, which the length check above rules out
        // only for distinct indexes.
        groupChangeMarks[0] = 1;

        // Save old values in temp array
        Object[][] newData = new Object[data.length - removedRows.length][data[0].length];
        int rowsNew = 0;
        for( int rowsMain = 0; rowsMain < data.length; rowsMain++ ) {
            if( Arrays.binarySearch( removedRows, rowsMain ) < 0 ) {
                newData[rowsNew++] = data[rowsMain];
                data[rowsMain] = null;
            }
        }
        data = newData;

        lastRow = data.length - 1;
    }

    /**
     * Computes the datas (filtering, distinct and group change marks) of the already sorted data.
     *
     * @throws ReportException
     * @throws EngineStoppedException if engine was stopped
     */
    @Override
    public void handleSortedData() throws ReportException, EngineStoppedException {
        if( request == null || data.length == 0 ) {
            if( request == null ) {
                BaseUtils.warning( "Renderer may not have been initialized" ); //$NON-NLS-1$
            } else if( data.length == 0 ) {
                BaseUtils.warning( "Object[][] data is empty" ); //$NON-NLS-1$
            }
            return; // be sure that the request is set
        }
        if( request.isEngineStopped() ) {
            throw new EngineStoppedException();
        }
        hasGroupTree = request.hasGroupTree();
        groupCount = request.getGroupCount();
        sortFieldCount = request.getSortFieldsCount();

        groupMarks = new IntList( data.length ); // new group marks array all of the grouping modes
        // get the first row that is not filtered
        ArrayList<Object[]> newData = new ArrayList<Object[]>( data.length );
        boolean bFirstRowNotFilteredFound = false;
        currentRow = 0;
        // Skips filtered rows at the start; the first kept row starts the group tree and gets mark
        // 1.
        while( !bFirstRowNotFilteredFound && currentRow < data.length ) {
            if( filterLater && request.filterRecordSelection() ) {
                skipRow( currentRow );
                currentRow++;
                continue;
            }
            bFirstRowNotFilteredFound = true;
            newData.add( data[currentRow] ); // add first not filtered row to newData
            if( hasGroupTree ) { // create group tree for group part with groups
                StringBuilder name = new StringBuilder();
                for( int j = 0; j < groupCount; j++ ) {
                    Object groupValue = request.getGroupValue( false, j ); // the node value
                    // is the first values.
                    if( name.length() != 0 ) {
                        name.append( " AND " ); //$NON-NLS-1$
                    }
                    request.addToTerm( groupValue, j, name );
                    GroupTreeNode groupTreeNode = request.addGroupTreeNodesList( j, name, false, null );
                    groupTreeNode.updateName( false );
                }
            }
        }
        if( newData.size() != 0 ) {
            groupMarks.addElement( 1 ); // groupRecord is beginning of grouping
        }
        // check second part, marks and max grouping of record
        int cStop, changedField = 0;
        boolean markAdded = false, removedLastRow = false;
        if( distinct ) {
            distinctColumns = request.getColumnsForDistinct();
        }
        // i stays on the last kept row while currentRow moves past skipped ones, so marks compare
        // neighbours among kept rows.
        for( int i = currentRow; i < data.length - 1; i = currentRow ) {

            setRowPosition( getRowPosition() + 1 );
            markAdded = false;
            // Skips every filtered or duplicate row; when the final row is skipped, the loop ends
            // without adding it.
            while( !markAdded && ((filterLater && request.filterRecordSelection())
                || (distinct && isDuplicateRow( currentRow, newData ))) ) {
                skipRow( currentRow );
                if( currentRow < data.length - 1 ) {
                    currentRow++;
                } else {
                    removedLastRow = true;
                    markAdded = true;
                }
            }
            if( removedLastRow ) {
                break;
            }
            // add data
            newData.add( data[currentRow] );
            // The sign of the compare result is dropped; only the first differing field level is
            // kept as the mark.
            cStop = compareRowsAt( i, currentRow );
            changedField = cStop > 0 ? cStop : -cStop;
            groupMarks.addElement( changedField );
            // clear the previous row
            data[i] = null;
        }
        currentRow = 0; // set the first position
        // remove null values (not matched rows) and set mark array
        storeRows( newData );
    }

    /**
     * Check, if the row is already added to a list. Only the executed columns used to compare the columns.
     *
     * @param curPos
     *            The position of the current processed row
     * @param rows
     *            The already added rows, with the grouping and sorting
     * @return true if the both row are same
     */
    private boolean isDuplicateRow( int curPos, ArrayList<Object[]> rows ) {
        Object[] objA = data[curPos];
        // Rows already removed, or an empty list, never count as duplicates.
        if( objA == null || rows == null || rows.size() == 0 ) {
            return false;
        }
        for( int i = 0; i < rows.size(); i++ ) {
            Object[] objB = rows.get( i );
            if( objB == null || objB.length == 0 ) {
                continue;
            }
            if( isSameRow( objA, objB ) ) {
                return true;
            }
        }
        return false;
    }

    private void skipRow( int curPos ) {
        // Counted as filtered even when removed as a duplicate, so the debug count includes both.
        filteredLaterCount++;
        data[curPos] = null;
        removedRowCount++;
    }

    @Override
    public DatabaseFieldList getRequiredColumns() {
        return null;
    }

    @Override
    public void close() {
        // nothing
    }
}
