package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportRenderer;
import com.inet.report.list.DatabaseFieldList;

import javax.annotation.Nullable;

/**
 * This interface is used by {@link RowSource} implementations to find out which data is needed.
 *
 */
public interface ReportRequest
{

    /**
     * @return the current row position.
     */
    int getRowPosition();

    /**
     * @return the count of rows in the actual RowSource
     */
    int getRowCount();

    /**
     * @param rowsource the new actual RowSource.
     */
    void setRowSource( RowSource rowsource );

    /**
     * @return the actual RowSource.
     */
    RowSource getRowSource();

    /**
     * @return true, if the report only stores one level of groups, false if there is a tree structure of groups.
     */
    boolean getFilterLater();

    /**
     * @return flag for distinct
     */
    boolean getDistinct();

    /**
     * @return array of indices for distinct
     */
    IntList getColumnsForDistinct();
    
    /**
     * Filters the selected record. This evaluation will be performed by the renderer,
     * because it might be necessary to evaluate the formulas again.
     *
     * @return true, if the record is rejected by the filter, otherwise false.
     */
    boolean filterRecordSelection();

    /**
     * Creates a group value from the group with the given index.
     *
     * @param allFullGroup if true, all values will used for group value otherwise only the first value
     * @param group the index of group
     * @return the group value
     * @throws ReportException if an error occurs
     */
    Object getGroupValue( boolean allFullGroup, int group ) throws ReportException;

    /**
     * @param local if <code>true</code> return a resolved local field value
     * @param field the field
     * @return the value of the given field from the current result set row.
     * @throws ReportException if an error occurs
     */
    Object getFieldValueByField( boolean local, Field field ) throws ReportException;

    /**
     * @param i the index
     * @return the sort order (ascending/descending) of the sort field with the given index.
     */
    int getGroupSortOrder( int i );

    /**
     * @return count of groups.
     */
    int getGroupCount();

    /**
     * @param i index of group
     * @return reference to the group (from local or template)
     */
    Group getGroup( int i );

    /**
     * @param group group, that should be checked
     * @return true, if this group 'group' use hierarchical grouping in the group number 'group'.
     */
    boolean hasHierarchicalGrouping( int group );

    boolean hasGroupTree();

    /**
     * Adds the value of row element, given by the index to the end of the string buffer.
     * 
     * @param iconv the value
     * @param index the row element index
     * @param sb the string-buffer
     */
    void addToTerm( Object iconv, int index, StringBuilder sb ) throws ReportException;

    /**
     * @param firstRowOfDataSource if this is first time, that a group value is in this datasource
     * @param group the group index
     * @param groupValue the name of the group
     * @param option if container should display as summary data
     * @return the new list with group tree nodes
     */
    GroupTreeNode addGroupTreeNodesList( int group, StringBuilder groupValue, boolean firstRowOfDataSource, Object option );

    /**
     * @param i the index of the group
     * @param term the term
     * @param val the value
     * @param container the container that get a child node
     * @return the created node
     * @throws ReportException if an error occurs
     */
    Object createGroupTreeNode( Object val, int i, StringBuilder term, StringBuilder container ) throws ReportException;

    /**
     * Adds the given group entry as summary information into the RowSource.
     *
     * @param level the level, where the data exists
     * @param skey the sort key of the entry
     * @param parentSum the unique number of the parent entry
     * @param position the position of this entry in the parent entry
     * @param leaf if this is a final level (a leaf in the tree)
     * @param thisSum the unique number of this group entry
     */
    void fillSummaryNumber( int level, SummarySortKey skey, int parentSum, int position, boolean leaf, int thisSum );

    /**
     * Saves the list of indentation lengths.
     *
     * @param index the index
     * @param left left hand border of rectangle
     * @param right right hand border
     * @param bottom bottom border of rectangle
     */
    void addIndentationList( int index, int left, int right, int bottom );

    /**
     * @return true, if the Engine should store summary data.
     */
    boolean hasSummaryData();

    /**
     * @param index the index of a sort column
     * @return the sort order for the given sort column
     */
    int getSortOrder( int index ) throws ReportException;

    /**
     * @param level the sort level
     * @return the value of the sort field.
     * @throws ReportException if an error occurs
     */
    Object getSortValue( int level ) throws ReportException;

    /**
     * Returns true if the join data should be filtered, or not.<br>
     * Used in {@link JoinRowSource}, having the local filters.
     *
     * @return if the join data should be filtered.
     */
    boolean filterJoinCycle();

    /**
     * Sets the row-position to the given position
     *
     * @param result the new position
     */
    void setRowPosition( int result );

    /**
     * @return if the local...filter must be executed.
     */
    boolean getExecuteLocalFilter();

    /**
     * @return the engine, which uses the renderer, which implements this interface.
     */
    Engine getEngine();

    /**
     * @return if all null values should convert to an empty value (<code>Booleans</code>=false, <code>Dates</code>=current date,
     *         <code>Numbers</code>=0, <code>Objects</code>="".
     * @throws ReportException if an error occurs
     */
    boolean isConvertNullValuesToDefault() throws ReportException;

    /**
     * @return the report this <code>ReportRequest</code> belongs to
     */
    ReportRenderer getReport();

    /**
     * @return The number of sort fields
     */
    int getSortFieldsCount();

    /**
     * @return <code>true</code> if the report execution should be stopped as soon as possible
     */
    boolean isEngineStopped();

    int getRowLimit();

    /**
     * @param columnCount the count of columns
     * @param subtotalFields the required columns or null
     * @return list of indexes of the columns, that correspond with the input columns from subtotalFields
     */
    @Nullable IntList getColumnIndexes( int columnCount, @Nullable DatabaseFieldList subtotalFields );

    /**
     * @param index the column index
     * @return the type of a column at the given index
     */
    int getColumnType( int index );

}
