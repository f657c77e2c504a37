package com.inet.report.rowsource;

import com.inet.annotations.InternalApi;
import com.inet.lib.list.IntList;
import com.inet.report.BySummaryOrder;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.GroupTreeNode;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.list.DatabaseFieldList;

import javax.annotation.Nullable;

/**
 * This interface goes into the RowSource concept to allow the RowSource implementations to access part of the Report
 * state. Because the state variables like current FORMULAFIELD are not bound to the RowSource, but allowed to change
 * by report rendering, it is favorable / necessary to allow some control of the rendering process to populate state
 * during the rowsource building process. Groups, Fields etc are part of the accessor interface to be populated by
 * RowSource, so that formula interpretation can use current field and get current value triplets during the RowSource
 * building.
 *
 * @internal
 */
@InternalApi
public interface RowSourceAccessor
{
    /**
     * Access the object by x and level (for level 0 only). if level == 0 x is column index. If level == 1 the current
     * group level is x.
     *
     * @param x index for level or column
     * @return the object
     */
    public Object getObject( int x );

    /**
     * Access current row.
     *
     * @return the row index of the memory report
     */
    public int getRowPosition();

    /**
     * Access the total number of records.
     *
     * @return the number of records
     */
    public int getRowCount();

    /**
     * Set the current row source for a temporary usage.
     *
     * @param rowsource the temporary row source
     */
    public void setRowSource( RowSource rowsource );

    /**
     * Return the current row source
     *
     * @return the current row source
     */
    public RowSource getRowSource();

    /** Return whether selection formula can be executed later (as memory summary for example).
     * @return whether selection formula can be executed later
     */
    boolean getFilterLater();

    /**
     * Returns true if the query has the DISTINCT flag.
     *
     * @return true if the query has the DISTINCT flag
     */
    boolean getDistinct();

    /**
     * Get all column indexes which must be distinct ordered biggest first
     *
     * @return a list or <code>null</code>
     */
    IntList getColumnsForDistinct();

    /**
     * Let the AbstractRowSource apply the Selection Formula.
     *
     * @return if the current row should be filtered.
     */
    public boolean filterRecordSelection();

    /**
     * get group value at specified level at
     *
     * @param clearRS if rowsource is cleared before
     * @param level index of group
     * @return the group value
     * @throws ReportException exception
     */
    public Object getGroupValue( boolean clearRS, int level ) throws ReportException;

    /**
     * get field value at specified field
     *
     * @param clearRS if rowsource is cleared before
     * @param field specified field
     * @return the value of field
     * @throws ReportException exception
     */
    public Object getFieldValueByField( boolean clearRS, Field field ) throws ReportException;

    /**
     * getGroupSortOrder at specified level
     *
     * @param index index of group
     * @return the group sort order
     */
    int getGroupSortOrder( int index );

    /**
     * To know the group and sortfields counts.
     *
     * @return sort Counts
     */
    int getGroupCount();

    /**
     * return group at specified level
     *
     * @param index index of group
     * @return group
     */
    Group getGroup( int index );

    /**
     * if group has hierarchical grouping at level
     *
     * @param level index of group
     * @return true has hierarchical grouping, false otherwise
     */
    boolean hasHierarchicalGrouping( int level );

    /**
     * get bysummary order at level index
     *
     * @param index level index
     * @return BySummaryOrder object
     */
    BySummaryOrder getGroupBySummaryOrder( int index );

    /**
     * if customize group name enabled at index
     *
     * @param index index
     * @return true if enabled
     */
    boolean isCustomizeGroupNameEnabled( int index );

    /**
     * return if group has group tree
     *
     * @return true there is group node
     */
    boolean hasGroupTree();

    /**
     * add term of group
     *
     * @param value group value
     * @param index group index
     * @param sf filter
     * @throws ReportException exception
     */
    void addToTerm( Object value, int index, StringBuilder sf ) throws ReportException;

    /**
     * add group tree node of group
     *
     * @param index group index
     * @param sf filter
     * @param customizedGroupnameEnabled customizedGroupname enabled
     * @param value group value
     * @return newly create group tree node
     */
    GroupTreeNode addGroupTreeNodesList( int index, StringBuilder sf, boolean customizedGroupnameEnabled,
                                         Object value );

    /**
     * create group tree node
     *
     * @param summaryValue summary
     * @param index group index
     * @param sf filter
     * @param signature signature
     * @return tree node
     * @throws ReportException exception
     */
    Object createGroupTreeNode( Object summaryValue, int index, StringBuilder sf,
                                                   StringBuilder signature ) throws ReportException;

    /**
     * fill sub level summary
     *
     * @param summaryFieldIndex summaryField index
     * @param subSummaryFieldIndex sub level summaryField index
     * @param start begin row number
     * @param end end row number
     * @param isGlobalSummaryResults is Global
     * @param type the sub summary type
     */
    void fillSummaryNumber( int summaryFieldIndex, int subSummaryFieldIndex, int start, int end,
                            boolean isGlobalSummaryResults, int type );

    /**
     * fill indentation list
     *
     * @param levelIndex group level index
     * @param groupRowNumber group row number
     * @param nextGroupRowNumber next group row number
     * @param indentationLevel indentation value
     */
    void addIndentationList( int levelIndex, int groupRowNumber, int nextGroupRowNumber, int indentationLevel );

    /**
     * if has summary data
     *
     * @return true summary data exists
     */
    boolean hasSummaryData();

    /**
     * get sort value according to the given sort number
     *
     * @param sortNumber the number of sort
     * @return sort value likely to field object, summaryField object or BaseSort object
     * @throws ReportException exception
     */
    Object getSortValue( int sortNumber ) throws ReportException;

    /**
     * get sort order according to the given sort number
     *
     * @param sortNumber the number of sort
     * @return the order of sort
     * @throws ReportException exception
     */
    int getSortOrder( int sortNumber ) throws ReportException;

    /**
     * Retrieves the type designated by the index in the underlying data
     *
     * @param index the index is increased by 1
     * @return the column type
     */
    int getColumnType( int index );

    /**
     * Let the AbstractRowSource apply the Join Cycle Formula.
     *
     * @return if the current row should be filtered.
     */
    public boolean filterJoinCycle();

    /**
     * Sets the current row.
     *
     * @param row the row
     */
    public void setRowPosition( int row );

    /**
     * Returns true if local filter is to be executed, false otherwise.
     *
     * @return true if local filter is to be executed, false otherwise
     */
    public boolean getExecuteLocalFilter();

    /**
     * Returns engine for the report.
     *
     * @return engine for the report
     */
    public Engine getEngine();

    /**
     * Returns true if the engine converts null values to default values depending on database type and its version.
     *
     * @return true if the engine converts null values to default values
     * @throws ReportException on failure
     */
    public boolean isConvertNullValuesToDefault() throws ReportException;

    /**
     * Returns report which is retrieved data for.
     *
     * @return report
     */
    public RendererBase getReport();

    /**
     * Returns count of sort fields.
     *
     * @return the count
     */
    public int getSortFieldsCount();

    /**
     * Return if engine is stopped.
     *
     * @return if engine is stopped
     */
    boolean isEngineStopped();

    /**
     * Return the number of records to retrieve from the database.
     *
     * @return the row limit
     */
    int getRowLimit();

    /**
     * Returns a list of column indexes to retrieve from the database for the given field type.
     *
     * @param fieldValueType type of field
     * @param additionalColumns can be specified instead of fields from the report definition
     * @return a list of column indices or null, the index is increased by 1
     */
    @Nullable
    IntList getColumnIndexes( int fieldValueType, @Nullable DatabaseFieldList additionalColumns );
}
