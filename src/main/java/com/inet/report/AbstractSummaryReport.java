package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.chart.ChartConverter;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.CategoryLabel;
import com.inet.report.formula.Collations;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ComparableValue;
import com.inet.report.rowsource.DateSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SummarySortKey;
import com.inet.report.rowsource.TextSortKey;
import com.inet.report.rowsource.WrappedValue;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryResults;
import com.inet.report.summary.SummaryRowSource;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a report based on the data row contexts which include
 * summary fields. Upon uploading this kind of report a run through the input
 * table is performed which calculates all summary field values and prepares
 * these for usage. Positioning in the input data is placed in the first row
 * (beforeFirst), and all data row contexts are available in a form extended by
 * summary fields. In this fashion we enable further modification of the row
 * context combined with summary fields.
 */
public abstract class AbstractSummaryReport extends SummaryRowSource implements GroupedRowSource, Serializable {

    /**
     * Enables access to the most important report functions (e.g. data and
     * renderer).
     */
    private final ReportRenderer<?> renderer;

    /**
     * Enables navigation based on the result of summary fields.
     */
    private transient SummaryResults[] summaryResults;

    private final Group[] groups;

    private SummaryField[] sums;

    /**
     * Constructor which also defines groups and summary fields being used.
     * 
     * @param renderer used ReportRenderer instance
     * @param groups being used
     * @param sums summary fields being used
     */
    protected AbstractSummaryReport( ReportRenderer<?> renderer, Group[] groups, SummaryField[] sums ) {
        if( renderer == null ) {
            throw new IllegalArgumentException( "Parameter 'renderer' is null" );
        }
        if( groups == null ) {
            throw new IllegalArgumentException( "Parameter 'groups' is null" );
        }
        if( sums == null ) {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }

        this.renderer = renderer;
        this.groups = groups;
        this.sums = sums;
    }

    @Override
    public boolean getFilterLater() {
        return false;
    }

    /**
     * Checks whether or not report results are a "distinct" select list. Always
     * false.
     * 
     * @return true if results are "distinct", false otherwise
     */
    @Override
    public boolean getDistinct() {
        return false;
    }

    /**
     * Returns a list of columns for the distinct select. Always an empty list.
     * 
     * @return list of index columns
     */
    @Override
    public IntList getColumnsForDistinct() {
        return new IntList( 0 );
    }

    /**
     * Reads out if there are different filters for select and view.
     * 
     * @return true if different filters for select and report view, false
     *         otherwise
     */
    @Override
    public boolean filterRecordSelection() {
        return false;
    }

    /**
     * Returns the sorting order for the group whose index was given in the
     * parameter.
     * 
     * @param index index of the group
     * @return definition of the sorting order for the desired group
     */
    @Override
    public int getGroupSortOrder( int index ) {
        return getGroup( index ).getSortDirection();
    }

    /**
     * Retrieves the total number of groups.
     * 
     * @return the number of groups
     */
    @Override
    public int getGroupCount() {
        return groups.length;
    }

    /**
     * Returns the definition of the desired group.
     * 
     * @param index index of the desired group
     * @return definition of the desired group
     */
    @Override
    public Group getGroup( int index ) {
        return groups[index];
    }

    /**
     * Determines whether or not a hierarchical order has been defined for a certain 
     * group.
     * 
     * @param index index of the desired group
     * @return true if there exists a hierarchical order, false otherwise
     */
    @Override
    public boolean hasHierarchicalGrouping( int index ) {
        return false;
    }

    /**
     * Returns the definition of order based on the summary field (BySummaryOrder)
     * for the desired group.
     * 
     * @param index index of the desired group
     * @return the definition of order based on the summaryfield (BySummaryOrder)
     *         for the specific group
     */
    public BySummaryOrder getGroupBySummaryOrder( int index ) {
        return getGroup( index ).getBySummaryOrder();
    }

    /**
     * Determines whether or not the group name customization has been activated for
     * the desired group.
     * 
     * @param index index of the desired group
     * @return true when the group name customization has been activated for the
     *         specific group, false otherwise
     */
    public boolean isCustomizeGroupNameEnabled( int index ) {
        return getGroup( index ).getCustomizeGroupNameField() != 0;
    }

    /**
     * Determines whether or not the group tree has been defined.
     * 
     * @return true when a group tree has been defined, false otherwise
     */
    @Override
    public boolean hasGroupTree() {
        return false;
    }

    /**
     * Adds a group element to the group tree term. Does nothing here.
     * 
     * @param groupValue value of the group element
     * @param ebene level in the hierarchical tree
     * @param buf String with previously selected items
     * @throws ReportException if a problem occurs
     */
    @Override
    public void addToTerm( Object groupValue, int ebene, StringBuilder buf ) throws ReportException {
    }

    /**
     * Returns a list of new tree nodes for the group tree. Always null here.
     * 
     * @param startLevel the start level
     * @param term the term
     * @param getDataFromTree true: tree level, false: record level
     * @param groupValue the group value
     * @return null
     */
    @Override
    public GroupTreeNode addGroupTreeNodesList( int startLevel, StringBuilder term, boolean getDataFromTree, Object groupValue ) {
        return null;
    }

    /**
     * Returns a new group tree node. Always null here.
     * 
     * @param groupValue extended sort value
     * @param group index of sort value
     * @param term accumulated term to the GroupTreeNode
     * @param filterSuffix the suffix of the filter
     * @return null
     * @throws ReportException ReportException
     */
    @Override
    public Object createGroupTreeNode( Object groupValue, int group, StringBuilder term, StringBuilder filterSuffix ) throws ReportException {
        return null;
    }

    /**
     * Adds indentation to the group tree nodes. Does nothing here.
     * 
     * @param indentation the indentation
     * @param level the level
     * @param rowPosition the first row position
     * @param parentRowIndex the last row position
     */
    @Override
    public void addIndentationList( int indentation, int level, int rowPosition, int parentRowIndex ) {
    }

    /**
     * Returns the number of fields for sorting.
     * 
     * @return number of fields
     */
    @Override
    public int getSortFieldsCount() {
        return renderer.getFields().getSortFieldsCount();
    }

    /**
     * Returns the sorting order for a sort field.
     * 
     * @param index number of the sort field, beginning at index 0
     * @return sort order
     * @throws ReportException if a problem occurs
     */
    @Override
    public int getSortOrder( int index ) throws ReportException {
        return 0;
    }

    /**
     * Returns the value for a sort field.
     * 
     * @param sortIndex the index of the sort field
     * @return sort value
     * @throws ReportException throws exceptions
     */
    @Override
    public Object getSortValue( int sortIndex ) throws ReportException {
        return null;
    }

    /**
     * Returns the value type based on the assigned number of a database column.
     * 
     * @param index number of the desired column
     * @return the value type of the column
     */
    @Override
    public int getColumnType( int index ) {
        return ( (Field) getReport().getDatabaseColumns().get( index ) ).getValueType();
    }

    /**
     * Returns whether or not filter records, which cause a cycle within the
     * table-table linkage, will be filtered out or not.
     * 
     * @return true if these records will be filtered out, false otherwise
     */
    @Override
    public boolean filterJoinCycle() {
        return false;
    }

    /**
     * Determines whether or not the local filter needs to be performed internally.
     * 
     * @return true when the local filter needs to be executed
     */
    @Override
    public boolean getExecuteLocalFilter() {
        return true;
    }

    /**
     * Returns the associated engine.
     * 
     * @return the Engine object
     */
    @Override
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Queries whether or not null values should be converted to the default values.
     * 
     * @return true if null values are converted to default values, false otherwise
     * @throws ReportException ReportException
     */
    @Override
    public boolean isConvertNullValuesToDefault() throws ReportException {
        return renderer.getEngine().getReportProperties().isConvertNullValuesToDefault();
    }

    /**
     * Returns the report rendering object for the current row source.
     * 
     * @return current ReportRenderer object
     */
    @Override
    public ReportRenderer getReport() {
        return renderer;
    }

    /**
     * Returns whether or not the row source has been terminated.
     * 
     * @return true when the row source has been terminated, false otherwise
     */
    @Override
    public boolean isEngineStopped() {
        return renderer.isEngineStopped();
    }

    /**
     * Returns the limit for the result row.
     * 
     * @return limit for the result row
     */
    @Override
    public int getRowLimit() {
        return 0;
    }

    /**
     * Returns the position of the current group (!= current groupIndex).
     * 
     * @return current group number
     */
    @Override
    public int getCurrentGroupNumber() {
        return 1;
    }

    /**
     * Checks whether or not the last value cache is being used.
     * 
     * @return true if the last value cache is being used, false otherwise
     */
    @Override
    public boolean isUseLastValueCache() {
        return false;
    }

    /**
     * Checks whether or not the returned values are newly computed each time a row
     * source is read starting from the first row.
     * 
     * @return true when the returned values are computed anew, false otherwise
     */
    @Override
    public boolean isEvaluateNewWhileReading() {
        return true;
    }

    /**
     * Fills the summary order results of the desired group according to the specified values.
     * 
     * @param num index of the desired group
     * @param groupValue the sort key with the summary values
     * @param first the first row position to fill
     * @param last the last row position to fill
     * @param newSummaryNumber true if a new result array should be created
     * @param thisOne the length of a newly created result array
     */
    @Override
    public void fillSummaryNumber( int num, SummarySortKey groupValue, int first, int last, boolean newSummaryNumber, int thisOne ) {
        BySummaryOrder groupBySummaryOrder = getGroupBySummaryOrder( num );

        if( newSummaryNumber ) {
            groupBySummaryOrder.setRowResults( new Object[thisOne] );
        }

        groupBySummaryOrder.fillRowResults( groupValue, first, last );
    }

    /**
     * Returns the value of a report field (input field).
     * 
     * @param valueToDatabase whether an exception should be thrown if an error occurs
     * @param field the desired input field
     * @return value of the desired field
     * @throws ReportException throws exceptions
     */
    @Override
    public Object getFieldValueByField( boolean valueToDatabase, Field field ) throws ReportException {
        try {
            if( field == null ) {
                return null;
            }
            switch( field.type ) {
                case 11: // summary field
                    if( field instanceof SumField && hasSummaryData() ) {
                        // A negative position means the index is unresolved; it is looked up once
                        // by name and cached on the field, so later calls skip the search.
                        int position = field.getPosition();
                        if( position < 0 ) {
                            field.setPosition( findSumIndex( field ) );
                            position = field.getPosition();
                        }
                        // A position that stays negative after the lookup means no summary field
                        // has that name, so the call drops through to the data handler.
                        if( position >= 0 ) {
                            if( getSummaryResults() != null && getSummaryResults()[position] != null ) {
                                // Results are indexed by summary field and then read at the
                                // current row position of the underlying row source.
                                return getSummaryResults()[position].getValue( getRowSource().getRowPosition() );
                            }
                            return null;
                        }
                    }
                    return renderer.getDataHandler().getFieldValueByField( valueToDatabase, field );
                case 13: // formula field
                    // A fresh evaluator is built on every call so the formula sees this row source
                    // and its summary values rather than the renderer's own rows.
                    FormulaField formulaField = (FormulaField)field;
                    FormulaEvaluator2 fdf = new FormulaEvaluator2( this, renderer, formulaField );
                    fdf.setFormula( formulaField );
                    fdf.prepare();
                    return formulaField.evaluate( null, null, fdf );
                case 14:
                case 17: {
                    // Types 14 and 17 are read as columns; the column index is resolved once and
                    // cached on the field, the same way summary positions are.
                    int index = field.getPosition();
                    if( index < 0 ) {
                        field.setPosition( renderer.getDataHandler().getColumnIdx( field ) );
                        index = field.getPosition();
                    }
                    return getObject( index );
                }
                case 16: // prompt field
                    return ( (PromptField)field ).getValue();
                default:
                    return field.getValue();
            }
        } catch( FieldValueException ex ) {
            throw ex;
        } catch( final Throwable e ) {
            // When valueToDatabase is false, an error does not abort the call: it is logged and
            // the engine's error message is returned as the field value.
            if( valueToDatabase ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            BaseUtils.printStackTrace( e );
            renderer.getEngine().setErrorMsg( e.getMessage() );
            return renderer.getEngine().getErrorMsg();
        }
    }

    /**
     * Finds the index of the summary field with the same name.
     * 
     * @param aField the summary field
     * @return the index in the sums or -1
     */
    private final int findSumIndex( Field aField ) {
        // Matching is by name only; the first summary field with an equal name wins, and a field
        // with a null name never matches.
        if( aField != null && aField.type == 11 ) {
            for( int sum = 0; sum < getSums().length; sum++ ) {
                String aName;
                if( ( aName = aField.getName() ) != null && aName.equals( getSums()[sum].getName() ) ) {
                    return sum;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the current value of a group field (input field).
     * 
     * @param throwExceptOnDrawError defines whether an exception should be thrown
     *            when an error occurs
     * @param num the index of the desired group field
     * @return value of the desired group field
     * @throws ReportException throws exceptions
     */
    @Override
    public Object getGroupValue( boolean throwExceptOnDrawError, int num ) throws ReportException {
        Group group = groups[num];
        return getGroupValueInternal( throwExceptOnDrawError, num, group, null );
    }

    /**
     * Returns the current value of a group field (input field).
     * 
     * @param error defines whether an exception should be thrown when an error
     *            occurs
     * @param groupIndex the index of the desired group field
     * @param group The current group
     * @param formula of grouping; can be null
     * @return value of the desired group field
     * @throws ReportException throws exceptions
     */
    private final Object getGroupValueInternal( boolean error, int groupIndex, @Nonnull Group group, @Nullable FormulaField formula ) throws ReportException {
        // The raw field value is turned in order into a date key, a custom label or a text key,
        // and is then finally replaced according to the sort direction.
        Object value = getFieldValueByField( error, group.getField() );
        if( group.isDate() ) {
            if( value != null ) {
                DateSortKey dateSortKey = new DateSortKey();
                Collations coll = renderer.getFormulaContext().getCollations();
                // Numbers and strings are converted to a date first so that the date cast below
                // succeeds.
                if( value instanceof Number || value instanceof String ) {
                    value = coll.toDate( value );
                }

                dateSortKey.setDate( (Date)value );
                // Only the first date of the range becomes the group date, so every value within
                // one group interval maps to the same group key.
                Date[] cal = coll.getDateRange( group.getSectionWillBePrinted(), value );
                dateSortKey.setValue( cal[0] ); // new value of the group column

                Object groupName;
                // A custom group name is used only when a formula is passed, which happens only
                // through getGroupNameValue; getGroupValue always takes the formatted name.
                if( formula != null && group.getCustomizeGroupNameField() != 0 ) {
                    PromptValue pv = new PromptValue();
                    pv.setValue( cal[0] );
                    pv.setValueType( group.getField().getValueType() );
                    groupName = renderer.evaluateField( formula, pv );

                    CategoryLabel label = new CategoryLabel( this, cal[0], groupIndex );
                    label.setLabel( true, groupName );
                    value = label; // is used for the display of the label (group label)
                } else {
                    groupName = group.formatGroupValue( value, new FormatingProperties( renderer.getTimeZone(), renderer.locale, renderer.getNumeralLanguage() ), coll, error);
                    value = dateSortKey;
                }

                dateSortKey.setExtra( groupName );
            }
        } else if( formula != null && group.getCustomizeGroupNameField() != 0 ) {
            Object groupName = renderer.evaluateField( formula, group.getField() ); // customized group name field
            CategoryLabel label = new CategoryLabel( this, value, groupIndex );
            label.setLabel( true, groupName );
            value = label; // is used for the display of the label (group label)
        }

        // Plain strings are wrapped in a TextSortKey so that they sort through that key and not
        // through String ordering.
        if( value instanceof String ) {
            TextSortKey key = new TextSortKey();
            key.setText( (String)value );
            value = key;
        }

        int sort = group.getSortDirection();
        // Sort direction 3 takes its value from the data handler, 4 sorts by summary value once
        // summaries exist, and 2 wraps the value together with the row position.
        if( sort == 3 ) {
            value = renderer.getDataHandler().getSpecifiedOrderValue( group, this );

        } else if( sort == 4 && hasSummaryData() && hasBySummaryOrder() ) {
            value = computeBySummaryValue( group, groupIndex, value );

        } else if( sort == 2 ) {
            value = WrappedValue.create( 2, value, getRowPosition() );
        }

        return value; // is used for the sorting within the sorted areas
    }

    /**
     * Returns the group value including the customized group name.
     * @param throwExceptOnDrawError defines whether an exception should be thrown when an error occurs
     * @param num group index
     * @throws ReportException A report exception
     * @return the group value, never null
     */
    protected Object getGroupNameValue( boolean throwExceptOnDrawError, int num) throws ReportException {
        Group group = getGroup( num );
        Object groupName = getGroupValueInternal( throwExceptOnDrawError, num, group, group.getGroupNameFormula() );
        // A null group value is replaced by a shared null marker, so callers never receive null.
        if( groupName == null ) {
            groupName = ComparableValue.MARKER;
        }
        return groupName;
    }

    /**
     * Computes the sorting value based on the summary field.
     * 
     * @param group current group for which this summary value will be computed
     * @param groupIndex index of a group
     * @param value the value of a group field
     * @return the required value for sorting
     * @throws ReportException throws exceptions
     */
    private Object computeBySummaryValue( Group group, int groupIndex, Object value ) throws ReportException {
        BySummaryOrder bySummary = group.getBySummaryOrder();
        // Sort direction 4 requires a BySummaryOrder; a missing one is reported as a report error
        // naming the group.
        if( bySummary == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BySummaryOrderIsNull, group.toString() );
        }
        // The order is bound to this row source before the data handler reads summary values
        // through it.
        bySummary.setRowSource( this );

        return renderer.getDataHandler().getBySummaryOrderValue( this, group, groupIndex, value );

    }

    /**
     * Links every by-summary sort field to the equally defined field in the sums by copying its
     * name, so findSumIndex can later find it by name. Cached row results are cleared.
     */
    protected void completeGroupsImpl() {
        // Associate summary fields from BySummaryOrder definitions with those in the sums
        for( int i = 0; i < groups.length; i++ ) {
            Group group = groups[i];
            if( group.getSort() == 4 && group.bySummaryOrder != null ) {
                setHasBySummaryOrder( true );
                BySummaryOrder bySum = group.getBySummaryOrder();
                bySum.setRowResults( (Object[])null );
                for( int summaryFields = 0; summaryFields < bySum.getSummaryFieldCount(); summaryFields++ ) {
                    SummaryField aField = bySum.getSummaryField( summaryFields );
                    // associate aField with the field in the sums
                    for( int sum = 0; sum < getSums().length; sum++ ) {
                        SummaryField sumField = getSums()[sum];
                        // There is no break, so if several sums compare equal the name of the last
                        // match is kept.
                        if( ChartConverter.compareSummaryFields( aField, sumField ) ) {
                            aField.setName( sumField.getName() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets summary fields.
     * 
     * @param summaryFields new summary fields
     */
    protected void setSums( SummaryField[] summaryFields ) {
        if( summaryFields == null ) {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.sums = summaryFields;
    }

    /**
     * Returns the list of summary fields.
     * 
     * @return the list of summary fields
     */
    protected SummaryField[] getSums() {
        return sums;
    }

    /**
     * Constructs the summary index structures.
     * 
     * @param aSums summary fields describing summary functions to be calculated
     * @throws ReportException throws exceptions
     */
    protected void calcSummaryFields( SummaryField[] aSums ) throws ReportException {
        // Runs once through all rows to compute every summary field, then stores the results in
        // the same order as aSums.
        SummaryCalculator providr = new SummaryCalculator( this, getRowCount() );

        // Summary function calculation
        setRowPosition( 0 );
        for( SummaryField field : aSums ) {
            // Running totals are turned off, so each field is computed as a full summary over its
            // group and not as a row-by-row accumulation.
            field.setRunningTotal( false );
            providr.addSummaryField( field, getGroupIndex( field ), 0 );
        }
        providr.initialize();

        RowSource rowSource = getRowSource();
        int lastPosition = 0;
        while( rowSource.next() ) {
            lastPosition = rowSource.getRowPosition();
            providr.nextRow( rowSource.getGroupChangeMarksElement( lastPosition ) );
        }
        // Row positions are 1-based, so lastPosition + 1 is the count passed to finish, for
        // example 10 after the last row 10. With no rows it is 1.
        providr.finish( lastPosition + 1 );
        Map results = providr.getResults();

        // Passing back the summary results
        setSummaryResults( new SummaryResults[aSums.length] );
        for( int i = 0; i < aSums.length; i++ ) {
            // A summary field without an entry in the results map leaves a null slot;
            // getFieldValueByField then returns null for it.
            getSummaryResults()[i] = (SummaryResults)results.get( aSums[i] );
        }
        setHasSummaryData( true );

        setRowPosition( 0 );
    }

    /**
     * Returns the group index on which a summary function creates its result,
     * 0 for the report and group index + 1 for a group.
     * 
     * @param field summary field to be processed
     * @return the required group index
     * @throws ReportException throws exceptions
     */
    protected int getGroupIndex( Field field ) throws ReportException {
        Group fieldGroup = field.getGroup();
        int grIndex = 0;

        // A field with no matching group gets 0, the report level. A match at index i gives i + 1,
        // for example 1 for the first group.
        for( int i = 0; i < getGroupCount(); i++ ) {
            if( getGroup( i ) == fieldGroup ) {
                grIndex = i + 1;
            }
        }

        return grIndex;
    }

    /**
     * Sets summary results.
     * 
     * @param sumres the summary results.
     */
    protected void setSummaryResults( SummaryResults[] sumres ) {
        summaryResults = sumres;
    }

    /**
     * @return the summaryResults
     */
    protected SummaryResults[] getSummaryResults() {
        return summaryResults;
    }

    /**
     * Returns the value for a certain Field as text.
     * 
     * @param field specifies the returned data field
     * @return the value of the field represented as text
     * @throws ReportException throws exceptions if error occurs during data
     *             conversion
     */
    public Object getFieldText( Field field ) throws ReportException {
        // Only group name fields (type 12) of date groups can be redirected to the raw group field
        // value; every other field is resolved directly.
        if( field == null || field.getType() != 12 ) {
            return getFieldValueByField( false, field );
        } else {
            // Group and showing date group, not group name field
            Group group = field.getGroup();
            if( group.isDate() ) {
                // Need for group field type (not <>GroupName formula)
                boolean getGroupFieldValue = true;
                getGroupFieldValue &= group.getSortDirection() != 3;
                getGroupFieldValue &= group.hierarchyLevel < 1;
                if( group.getSortDirection() == 4 && hasSummaryData() ) {
                    BySummaryOrder bySummary = group.getBySummaryOrder();
                    // By-summary row results are built lazily the first time they are needed here.
                    if( bySummary.getRowResults() == null ) {
                        bySummary.orderGroups( getGroupIndex( field ) - 1 );
                    }
                    // Row positions start at 1, so position 1 reads index 0.
                    Object groupValue = bySummary.getRowResults()[this.getRowPosition() - 1];// rowPosition is 1-relative
                    if( groupValue instanceof String ) {
                        getGroupFieldValue = false;
                    }
                }
                if( getGroupFieldValue ) {
                    return getFieldValueByField( false, group.getField() );
                }
            }
        }
        return getFieldValueByField( false, field );
    }

    /**
     * Returns the indexes of the table columns that are required.
     * 
     * @param dbColumnsCount the number of database fields, required for import.
     * @param requiredColumns the required column names.
     * @return null if all columns are required or not all required columns are
     *         available, else only the required indexes.
     */
    @Override
    public @Nullable IntList getColumnIndexes( int dbColumnsCount, @Nullable DatabaseFieldList requiredColumns ) {
        IntList readOut = null;
        if( requiredColumns != null ) {
            List databaseColumns = renderer.getDatabaseColumns();
            // The requested columns are the last dbColumnsCount entries; for example 8 columns
            // with a count of 5 gives an offset of 3.
            int off = databaseColumns.size() - dbColumnsCount;
            for( int i = 0; i < dbColumnsCount; i++ ) {
                String name = ( (Field)databaseColumns.get( off + i ) ).getName();
                // Only database fields that are not required are skipped; every other column type
                // is always read.
                if( !requiredColumns.contains( name ) && databaseColumns.get( off + i ) instanceof DatabaseField ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[RowReader] ignore read out column " + name );
                    }
                } else {
                    if( readOut == null ) {
                        readOut = new IntList();
                    }
                    // Returned indexes are 1-based, as JDBC column indexes are.
                    readOut.addElement( i + 1 );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[RowReader] read out column " + name );
                    }
                }
            }
            // If fewer columns were found than were requested, null is returned, which means all
            // columns are read.
            if( readOut != null && requiredColumns.size() > readOut.size() ) {
                BaseUtils.error( "[RowReader] There are not all required columns in the ResultSet." );
                readOut = null;
            }
        }
        return readOut;
    }
}
