package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.IntList;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreDataPath;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Collations;
import com.inet.report.formula.FormulaVariableMap;
import com.inet.report.formula.FormulaVariableStore;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.LoopVariable;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.DateSortKey;
import com.inet.report.rowsource.FormulaSortKey;
import com.inet.report.rowsource.HierarchicalGroup;
import com.inet.report.rowsource.ReportRequest;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SummarySortKey;
import com.inet.report.rowsource.TextSortKey;
import com.inet.report.rowsource.WrappedValue;
import com.inet.report.rowsource.cache.CachedRowSource;
import com.inet.report.rowsource.cache.RowSourceCache;
import com.inet.report.rowsource.cache.RowSourceCacheKey;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryResults;

import java.io.File;
import java.net.URL;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.SuppressFBWarnings;

/**
 * This object is responsible for fetching and managing the data handled by a
 * report object. This includes data queries.
 * 
 */
@InternalApi
public class ReportDataHandler extends AbstractSummaryReport
{
    private static final ConfigValue<Integer> compatibilityLevelValue = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    private static final ConfigValue<Boolean> hasGroupTreeValue = new ConfigValue<>( ConfigKey.HAS_GROUP_TREE );

    private static final ConfigValue<Integer> rowLimitValue = new ConfigValue<>( ConfigKey.ROW_LIMIT );

    private RowSource originalRowSource;

    private boolean filterLater;
    private boolean needsLocalSort;
    private boolean lastValueCacheEnabled = true;

    private boolean returnSqlValues;

    /**
     * The current group number
     */
    private int currentGroupNumber = 1;

    /**
     * the formula to filter the rows when the tables are joined
     */
    private transient FormulaField joinCycleFormula;

    private transient ArrayList<GroupTreeNode> groupTreeNodes;
    private transient SummaryCalculator summaryAggregator;
    private boolean evaluateNewWhileReading = false;
    private transient Map<LocalVariable, Object> storedVariables;

    private boolean groupTreeRootAdded;
    private transient int groupTreeNodeLevel;

    private boolean filterLocally = true;
    private boolean sortLocally = true;
    private boolean distinctLocally = true;

    /**
     * Join conditions used to build the join filter formula. Null or empty means no join
     * filtering.
     */
    private java.util.Set<Join> joins = null;

    private boolean filterErrorLogged;

    private List<Field> columnFields;

    /**
     * Cache keys that are reused over multiple calls.
     */
    private HashSet<RowSourceCacheKey> cacheReportKeys;

    /**
     * Default constructor. Normally used by the Engine for a new Report object.
     * 
     * @param report the report the data is set to.
     */
    public ReportDataHandler( ReportRenderer<?> report )
    {
        // The groups and sums of the base class are empty arrays, because this handler takes its
        // groups from the report.
        super( report, new Group[0], new SummaryField[0] );
    }

    /**
     * When set to <code>true</code>, the last row value will be stored for use with previous, next and lookup conditionals.
     * 
     * @param useLastValueCache the value cache
     */
    public void setUseLastValueCache( boolean useLastValueCache )
    {
        lastValueCacheEnabled = useLastValueCache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUseLastValueCache()
    {
        return lastValueCacheEnabled;
    }

    /**
     * Instructs SQLDataBase to get the SQL values as well as the default JDBC
     * values of each field.
     * 
     * @param returnSQLvalues if it is to return SQL values.
     */
    protected void setReturnSQLvalues( boolean returnSQLvalues )
    {
        returnSqlValues = returnSQLvalues;
    }

    /**
     * Returns whether SQL values are to be returned by SQLDataBase.
     * 
     * @return whether SQL values are to be returned by SQLDataBase.
     */
    protected boolean getReturnSQLvalues()
    {
        return returnSqlValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupTreeNode addGroupTreeNodesList( int group, StringBuilder term, boolean nameenabled, Object name )
    {
        // The layout level is offset by the report's base level, while the node level is the
        // 1-based group number.
        int layoutLevel = group + getReport().getBaseLevel();
        if( name instanceof TextSortKey )
        {
            name = ( (TextSortKey)name ).getKey();
        }
        if( name instanceof DateSortKey )
        {
            name = ( (DateSortKey)name ).getKey();
        }
        GroupTreeNode node = new GroupTreeNode( getReport(), group + 1, layoutLevel, term, nameenabled, name );
        // The current row position is remembered so that writeSummaryInGroupTree can go back to
        // this row later.
        node.setTreeIndex( getRowSource().getRowPosition() );
        groupTreeNodes.add( node );
        return node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIndentationList( int i, int count, int start, int end )
    {
        Group group = getGroup( i );
        if( group.indentations == null )
        {
            // The array is created once with one slot per row and reused on later calls. Only rows
            // from start up to but excluding end are set, for example count 2 with indentation 120
            // gives 240.
            group.indentations = new int[getRowCount()];
        }
        for( int r = start; r < end; r++ )
        {
            group.indentations[r] = count * group.getIndentation();
        }
    }

    /**
     * method for adding a conditional e.g. for conditional grouping
     * 
     * @param value data value
     * @param ebene group level
     * @param buf formula term to add to
     * @throws ReportException there was an exception tying to create this term
     */
    @Override
    public void addToTerm( Object value, int ebene, StringBuilder buf ) throws ReportException
    {
        Group group = getGroup( ebene );
        int sortDir = group.getSortDirection();

        if( group.getHierarchicalGrouping() )
        {
            value = ( (HierarchicalGroup)value ).getKey();
        }
        if( sortDir == 3 && value instanceof FormulaSortKey )
        {
            FormulaSortKey fsk = (FormulaSortKey)value;
            if( fsk.isOther() )
            {
                if( group.getSpecifiedOrder().getCount() != 0 )
                {
                    buf.append( '(' );
                    group.getSpecifiedOrder().appendCondition( buf );
                    // A key for the other bucket describes itself as the negation of all specified
                    // formulas. With no formulas it adds nothing.
                    buf.append( ')' );
                }
            }
            else
            {
                buf.append( '(' );
                ( (FormulaSortKey)value ).appendFormula( buf, group.getSpecifiedOrder() );
                buf.append( ')' );
            }
            return;
        }
        if( sortDir == 4 && hasSummaryData() && hasBySummaryOrder() )
        {
            SummarySortKey ssk = (SummarySortKey)value;
            value = ssk.getKey();
            if( ssk.isOther() )
            {
                // A key for the other bucket is written as its label instead of a field
                // comparison.
                buf.append( '(' ).append( ssk.getLabel() ).append( ')' );
                return;
            }
        }
        if( sortDir == 2 || sortDir == 5 )
        {
            value = ( (WrappedValue)value ).getKey();
        }

        if( value instanceof TextSortKey )
        {
            value = ( (TextSortKey)value ).getKey();
        }
        if( value instanceof DateSortKey )
        {
            value = ( ( (DateSortKey)value ).getDate() );
        }

        if( value != null )
        {
            buf.append( group.toFormulaTerm( true, value ) );
        }
        else
        {
            // Null values are matched with IsNull on the group field, because a comparison with
            // null would not match.
            buf.append( "IsNull({" ).append( group.getField().getRefName() ).append( "})" );
        }
    }

    /**
     * Creates an insert for the GroupTree and the next group term in the string buffer
     * 
     * @param value The value of the current group
     * @param group The group for this level
     * @param term The base term for this position
     * @param newData a term that is prepended to the base term, may be null
     * @return An object for the Tabs or the HTML output
     */
    @Override
    public Object createGroupTreeNode( Object value, int group, StringBuilder term, StringBuilder newData )
    {
        Object toParse = value;
        if( value instanceof HierarchicalGroup )
        {
            groupTreeNodeLevel = ( (HierarchicalGroup)value ).childCount();
            value = ( (HierarchicalGroup)value ).getKey();
        }
        if( value instanceof WrappedValue )
        {
            value = ( (WrappedValue)value ).getKey();
        }
        if( value instanceof SummarySortKey )
        {
            SummarySortKey sortKey = (SummarySortKey)value;
            if( !sortKey.isOther() )
            {
                value = sortKey.getKey();
            }
        }
        if( newData != null )
        {
            term.append( newData );
        }
        if( term.length() != 0 )
        {
            term.append( " AND " );
        }
        try
        {
            // The original, still wrapped value is passed because addToTerm does its own
            // unwrapping and casts the value to HierarchicalGroup, WrappedValue or SummarySortKey
            // by group settings. Passing the unwrapped value would break those casts.
            addToTerm( toParse, group, term );
        }
        catch( ReportException e )
        {
            // ignored
        }

        GroupTreeNode result = null;

        if( value instanceof FormulaSortKey )
        {
            result = addGroupTreeNodesList( group, term, true, value );
        }
        else if( value instanceof SummarySortKey && ( (SummarySortKey)value ).isOther() )
        {
            result = addGroupTreeNodesList( group, term, true, getGroupBySummaryOrder( group ).getOtherName() );
        }
        else if( isCustomizeGroupNameEnabled( group ) )
        {
            result = addGroupTreeNodesList( group, term, false, null );
        }
        else if( value instanceof DateSortKey )
        {
            result = addGroupTreeNodesList( group, term, false, null );
        }
        else
        {
            result = addGroupTreeNodesList( group, term, true, value );
        }
        // A non-zero child count from a hierarchical value is stored as node flags.
        if( groupTreeNodeLevel != 0 )
        {
            result.setFlags( groupTreeNodeLevel );
        }
        return result;
    }

    /**
     * Creates the term that is used to filter the rows when the tables are joined. The term each join condition forms is connected with an '<code>AND</code>'. The term of one condition is between parantheses:<br>
     * ({source.column} LinkType {target.column})
     * 
     * @param formula a formula that is to contain the join expression
     */
    void buildJoinCycleFormula( FormulaField formula )
    {
        StringBuilder term = new StringBuilder();
        // Conditions from all joins are joined with AND, for example ({a.x} = {b.y}) AND ({a.z} >
        // {c.w}).
        for( Join join : joins )
        {
            if( term == null )
            {
                term = new StringBuilder();
            }
            for( int i = 0; i < join.getConditionCount(); i++ )
            {
                StringBuilder sub = new StringBuilder();
                sub.append( '(' );
                sub.append( '{' ).append( join.getSourceAlias() ).append( '.' ).append( join.getConditionSourceColumn( i ) ).append( '}' );
                switch( join.getConditionLinkType( i ) )
                {
                    case 1:
                        sub.append( " = " );
                        break;
                    case 2:
                        sub.append( " > " );
                        break;
                    case 3:
                        sub.append( " >= " );
                        break;
                    case 4:
                        sub.append( " < " );
                        break;
                    case 5:
                        sub.append( " <= " );
                        break;
                    case 6:
                        sub.append( " <> " );
                        break;
                    default:
                        break;
                }
                sub.append( '{' ).append( join.getTargetAlias() ).append( '.' ).append( join.getConditionTargetColumn( i ) ).append( '}' );
                sub.append( ')' );
                if( term.length() != 0 )
                {
                    term.append( " AND " );
                }
                term.append( sub );
            }
        }
        formula.setFormula( term.toString() );
    }

    @Override
    public boolean filterJoinCycle()
    {
        if( joins == null || joins.size() == 0 )
        {
            return false;
        }

        // The formula is built once and then reused for every row.
        if( joinCycleFormula == null )
        {
            joinCycleFormula = new FormulaField( getReport() );
            buildJoinCycleFormula( joinCycleFormula );
        }
        return evaluateSelectionFormula( joinCycleFormula );
    }

    /**
     * Evaluates the record selection formula of the report for the current row, if filtering is done locally or later.
     * 
     * @return <code>true</code> if the row should be filtered out
     */
    @Override
    public boolean filterRecordSelection()
    {
        FormulaField selectionformula = getReport().getRecordSelectionFormula();
        if( selectionformula == null )
        {
            return false;
        }
        // The record selection formula is applied only when local filtering is on or filtering was
        // deferred.
        if( !filterLocally && !getFilterLater() )
        {
            return false;
        }
        return evaluateSelectionFormula( selectionformula );
    }

    /**
     * This method returns an <code>IntList</code> representing all column indices for distinct rows.
     * 
     * @return An <code>IntList</code> -- empty if there are no columns.
     */
    @Override
    public IntList getColumnsForDistinct()
    {
        List columnFields = this.columnFields;
        if( columnFields == null )
        {
            return new IntList( 0 );
        }
        IntList ret = new IntList( columnFields.size() );
        for( int i = 0; i < columnFields.size(); i++ )
        {
            Field field = (Field)columnFields.get( i );
            // A column is part of the distinct key only if it is used and is referenced by
            // something other than sort fields or type-1 formulas.
            if( field.isUsed() && !isUnreferenced( field ) )
            {
                ret.addElement( i );
            }
        }
        return ret;
    }

    /**
     * Method isUnreferenced.
     * 
     * @param referencedObject ReferencedObject
     * @return boolean
     */
    private boolean isUnreferenced( ReferencedObject referencedObject )
    {
        if( referencedObject.getReferenceHolderCount() > 0 )
        {
            ReferenceHolder[] holders = referencedObject.getReferenceHolders();
            for( ReferenceHolder holder : holders )
            {
                if( holder instanceof FormulaField )
                {
                    FormulaField ff = (FormulaField)holder;
                    if( ff.getFormulaType() != 1 )
                    {
                        if( !isUnreferenced( ff ) )
                        {
                            return false;
                        }
                    }
                }
                else if( !( holder instanceof SortField ) )
                {
                    // An any other ReferencedObject means "maybe used"
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the index of the data column that corresponds to <code>field</code>.
     * 
     * @param field the field specifying the column.
     * @return the column index.
     * @throws ReportException if no datacolumn is found or if there are no columnNames and/or no ResultSet
     */
    public int getColumnIdx( Field field ) throws ReportException
    {
        ReportException e = null;
        List columnFields = this.columnFields;
        try
        {
            return indexOfColumn( field, columnFields );
        }
        catch( ReportException ex )
        {
            e = ex;
        }

        if( columnFields == null )
        {
            Object[] messageParams = { toString(), e.getMessage() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataOrColumnsSet, messageParams );
        }
        // print out available colums:
        if( getEngine().statusCounterA < 10 )
        {
            BaseUtils.info( "available columns:" );
            for( int i = 0; i < columnFields.size(); i++ )
            {
                if( columnFields.get( i ) != null )
                {
                    BaseUtils.info( ">" + ( (Field)columnFields.get( i ) ).getName() + "<" );
                }
            }
        }
        throw e;
    }

    /**
     * Returns whether the report's <code>distinct</code> property is set to true and distinct is done locally.
     */
    @Override
    public boolean getDistinct()
    {
        return getReport().getReportProperties().isDistinct() && distinctLocally;
    }

    /**
     * Indicates if the Selection Formula should be used for local filtering. Otherwise filtering is done on the database.
     * 
     * @return use local filtering
     */
    @Override
    public boolean getFilterLater()
    {
        // A drill-down engine filters later whenever filterLater is set, even with
        // ignoreFiltering. In all other cases ignoreFiltering turns later filtering off.
        if( filterLater && getReport().getEngine().isDrillDownEngine() )
        {
            return true;
        }
        if( getReport().getReportProperties().isIgnoreFiltering() )
        {
            return false;
        }
        return filterLater;
    }

    /**
     * Returns a Group object based on it's number.
     * 
     * @param index group Number
     * @return A Group object, may be null
     */
    @Override
    public Group getGroup( int index )
    {
        return getReport().getGroup( index );
    }

    /**
     * The number of groups defined within the scope of this object.
     * 
     * @return group count.
     */
    @Override
    public int getGroupCount()
    {
        return getReport().getGroupCount();
    }

    /**
     * Returns the group value of the current record for the group whose level is specified by parameter <code>level</code>.
     * 
     * @param report whether evaluation errors are thrown, passed to getFieldValueByField
     * @param level the level that represents the requested group
     * @return the group value of the current record for the group whose level is specified by parameter <code>level</code>. This object must be promoted to it's type before it can be used.
     * @throws ReportException if the group could not be created from the data's <code>DefaultField</code>
     */
    @Override
    public Object getGroupValue( boolean report, int level ) throws ReportException
    {
        Object value = null;
        Group group = getGroup( level );
        if( group.isDate() )
        {
            Object fieldValue = getFieldValueByField( report, group.getField() );
            // A null date value leaves the group value null rather than a DateSortKey.
            if( fieldValue != null )
            {
                DateSortKey date = new DateSortKey();
                Collations collations = getReport().getFormulaContext().getCollations();
                // The date group key is the first key computed by the collations. The group name
                // field is kept as extra data, and numbers and strings are converted to Date
                // before the cast below.
                date.setValue( collations.computeGroupKeys( group.getSectionWillBePrinted(), fieldValue )[0] );
                date.setExtra( getFieldValueByField( report, group.getGroupNameField() ) );
                if( fieldValue instanceof Number || fieldValue instanceof String )
                {
                    fieldValue = collations.toDate( fieldValue );
                }
                date.setDate( (Date)fieldValue );
                value = date;
            }
        }
        else
        {
            value = getFieldValueByField( report, group.getField() );
        }

        // Strings are wrapped for sorting only when this handler sorts locally or a local sort is
        // forced.
        if( ( value instanceof String ) && ( isSortLocally() || needsLocalSort ) )
        {
            TextSortKey key = new TextSortKey();
            key.setText( (String)value );
            value = key;
        }

        int sortDir = group.getSortDirection();
        // Directions 3 and 4 return early, so their values are never wrapped as hierarchical.
        if( sortDir == 3 )
        {
            return getSpecifiedOrderValue( group, this );
        }
        else if( sortDir == 4 && hasSummaryData() && hasBySummaryOrder() )
        {
            return getBySummaryOrderValue( this, group, level, value );
        }
        else if( sortDir == 2 || sortDir == 5 )
        {
            value = WrappedValue.create( sortDir, value, getRowPosition() );
        }

        if( sortDir == 16 || sortDir == 17 )
        {
            // String.valueOf turns a null value into the text null, so null values also get a
            // collation key.
            value = new CollationComparator.CollationKey( String.valueOf( value ) );
        }

        if( group.getHierarchicalGrouping() )
        {
            return createParentGroupValue( report, value, level );
        }

        return value;
    }

    /**
     * Creates a {@link HierarchicalGroup} instance. This method is called if the group value is requested and {@link Group#getHierarchicalGrouping()} returns <code>true</code>.
     * 
     * @param report whether evaluation errors are thrown, passed to getFieldValueByField
     * @param value the group value
     * @param level level in the group tree
     * @return new {@link HierarchicalGroup} instance
     * @throws ReportException if the parent field is not defined or valid
     */
    private Object createParentGroupValue( boolean report, Object value, int level ) throws ReportException
    {
        Group group = getGroup( level );
        if( group.getParentField() == null )
        {
            Object[] messageParams = { group.toString() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.ParentFieldNotFound, messageParams );
        }
        // The group field and its parent field must be of the same class, otherwise the parent
        // value could not be compared with the child values.
        if( !group.getField().getClass().equals( group.getParentField().getClass() ) )
        {
            Object[] messageParams = { group.toString() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidParentOfGroup, messageParams );
        }
        HierarchicalGroup ret = new HierarchicalGroup();
        ret.setValue( value );
        ret.setParent( getFieldValueByField( report, group.getParentField() ) );
        return ret;
    }

    /**
     * A method to get the value of the value to sort by when using specified order.
     * 
     * @param group the group
     * @param groupedRowSource the grouprow
     * @return the sort key
     * @throws com.inet.report.ReportException in case of errors
     */
    Object getSpecifiedOrderValue( Group group, GroupedRowSource groupedRowSource ) throws ReportException
    {
        SpecifiedOrder specifiedOrder = group.getSpecifiedOrder();
        if( specifiedOrder == null )
        {
            Object[] messageParams = { group.toString() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.SpecificSortOrderNotDefined, messageParams );
        }
        FormulaSortKey formulaSortKey = new FormulaSortKey();
        // The first formula that yields Boolean true decides. Its name and index go into the key.
        for( int i = 0; i < specifiedOrder.getCount(); i++ )
        {
            FormulaField field = specifiedOrder.getFormulaField( i );
            if( field != null )
            {
                // A new evaluator is created per formula on every call, bound to the given row
                // source.
                FormulaEvaluator2 evaluator = new FormulaEvaluator2( groupedRowSource, getReport(), field );
                evaluator.setFormulaField( field );
                evaluator.initialize();
                Object result = field.evaluateWithContext( group.getField(), null, evaluator );
                if( result != null && result instanceof Boolean && ( (Boolean)result ).booleanValue() )
                {
                    formulaSortKey.setName( specifiedOrder.getName( i ) );
                    formulaSortKey.setFormulaIndex( i );
                    return formulaSortKey;
                }
            }
        }
        // Rows matching no formula get a key for the other bucket in mode 0, their plain field
        // value in mode 2, and null in any other mode.
        switch( specifiedOrder.getOtherType() )
        {
            case 0:
                if( specifiedOrder.getOtherName() == null )
                {
                    BaseUtils.warning( "The name for other elements is null" );
                }
                formulaSortKey.setName( specifiedOrder.getOtherName() );
                formulaSortKey.setOther( true );
                return formulaSortKey;
            case 2:
                return getFieldValueByField( false, group.getField() );
            default:
                return null;
        }
    }

    Object getBySummaryOrderValue( ReportRequest request, Group group, int groupIdx, Object value ) throws ReportException
    {
        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
        if( bySummaryOrder == null )
        {
            Object[] messageParams = { group.toString() };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BySummaryOrderIsNull, messageParams );
        }
        bySummaryOrder.setRowSource( request );
        if( bySummaryOrder.getRowResults() == null )
        {
            // Ordering is computed only once, until sortRowSource clears the row results.
            bySummaryOrder.orderGroups( groupIdx );
        }
        SummarySortKey key = new SummarySortKey();
        key.setValue( value );

        int row = request.getRowPosition();
        // Row results are indexed by row position minus one, so row 1 reads slot 0. An Integer
        // entry is an order; any other entry is the label of the other bucket.
        Object value2 = bySummaryOrder.getRowResults()[row - 1];
        if( value2 instanceof Integer )
        {
            key.setOrder( (Integer)value2 );
        }
        else
        {
            // With other mode 1, rows in the other bucket get a null group value.
            if( bySummaryOrder.getOther() == 1 )
            {
                return null;
            }
            key.setOther( true );
            key.setLabel( (String)value2 );
            key.setOtherName( bySummaryOrder.getOtherName() );
        }
        return key;
    }

    /**
     * A property to limit the number of rows to be evaluated, a value of <code>0</code> represents no limitation.
     * 
     * @return The row limit to be processed, <code>0</code> if no limit to be used
     */
    @Override
    public int getRowLimit()
    {
        return rowLimitValue.get().intValue();
    }

    /**
     * Returns the sort order of the Sort Field for the specified sortfield number.
     * 
     * @param index sortfield Number, beginning with 0
     * @return the sort order, ASC or DESC of the sort field.
     * @throws ReportException if the sort order cannot be evaluated
     */
    @Override
    public int getSortOrder( int index ) throws ReportException
    {
        SortField field = getReport().getFields().getSortField( index );
        if( field.getSortDirectionFormula() != null )
        {
            return field.evaluateSortDirection();
        }
        return field.getSort();
    }

    /**
     * Returns the value of the Sort Field for the specified sortfield number.
     * 
     * @param index sortfield Number, beginning with 0
     * @return the value of the sort field.
     * @throws ReportException if the field's value cannot be fetched.
     */
    @Override
    public Object getSortValue( int index ) throws ReportException
    {
        Field sortField = getReport().getFields().getSortField( index );
        Field underlyingField = sortField.getField();
        if( underlyingField == null )
        {
            return getFieldValueByName( false, sortField.getName() );
        }

        return getFieldValueByField( false, underlyingField );
    }

    /**
     * Indicates if the Selection Formula should and can be evaluated locally.
     * The returned value is <code>true</code> depending on fields and formulas
     * relevant.
     * 
     * @return if the selection formula can be evaluated locally.
     */
    @Override
    public boolean getExecuteLocalFilter()
    {
        boolean ignoreFiltering = getReport().getReportProperties().isIgnoreFiltering();
        if( ignoreFiltering && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Property 'ignoreFiltering' was set." );
        }

        if( !ignoreFiltering && filterLocally )
        {
            FormulaField formula = getReport().getRecordSelectionFormula();

            if( formula != null )
            {
                // A formula that is already parsed counts as executable locally.
                if( formula.getFormulaTree() != null )
                {
                    return true;
                }
                Validity validity = formula.validate();
                if( validity.getErrorData() == null )
                {
                    formula.setFormulaTree( null );
                    formula.resetReferences();
                }
                return ( validity.getErrorData() == null );
            }
        }
        return false;
    }

    /**
     * Indicates if the report should have a group tree.
     * 
     * @return does the report have a group tree
     */
    @Override
    public boolean hasGroupTree()
    {
        // No group tree exists until summary data is available for a by-summary order.
        if( hasBySummaryOrder() && !hasSummaryData() )
        {
            return false;
        }

        ReportRenderer<?> report = getReport();
        ReportProperties ro = report.getReportProperties();
        return report.isSupportsGroupTree() && hasGroupTreeValue.get().booleanValue() && report.isMainReport() && ( ro.getLabelWidth() == 0 || !ro.isFormatWithMultipleColumns() ) && ro.isGroupTreeVisible();
    }

    /**
     * Checks whether the group has a hierarchical data. If returns <code>true</code>, the {@link #getGroupValue(boolean, int)} returns a {@link HierarchicalGroup}.
     * 
     * @param grp the group number
     * @return <code>true</code> if the group has hierarchical data.
     */
    @Override
    public boolean hasHierarchicalGrouping( int grp )
    {
        return getGroup( grp ).getHierarchicalGrouping();
    }

    /**
     * Gets the RowSource containing all data read from the database before any
     * operations like sort and filter are done.
     * 
     * @return the original RowSource.
     */
    public RowSource getOriginalRowSource()
    {
        return originalRowSource;
    }

    /**
     * Sets the RowSource containing all data read from the database.
     * 
     * @param originalRowSource the original RowSource.
     */
    public void setOriginalRowSource( RowSource originalRowSource )
    {
        this.originalRowSource = originalRowSource;
    }

    /**
     * Releases the current row source and the summary results, before the rows of a subreport are read again.
     */
    public void resetRowSource()
    {
        setRowSource( null );
        resetSummaryValues();
    }

    /**
     * Indicates whether filtering has to be done locally in this
     * ReportData object.
     * 
     * @param b does the selection formula still have to be evaluated
     */
    public void setFilterLater( boolean b )
    {
        filterLater = b;
    }

    /**
     * Sorts the RowSource. If necessary this may or may not be done locally in the VM.
     * 
     * @param rowSourceHasData if <code>false</code>, the original RowSource is used as current RowSource before sorting
     * @throws ReportException if there was an exception
     */
    public final void sortRowSource( boolean rowSourceHasData ) throws ReportException
    {
        BaseUtils.info( "Sort checkpoint reached." );
        BaseUtils.debugMemory( "beforeSort" );

        needsLocalSort = false;

        // Without data of its own, the handler sorts the unsorted original row source.
        if( !rowSourceHasData )
        {
            setRowSource( getOriginalRowSource() );
        }

        RowSource rowSource = getRowSource();
        if( rowSource == null )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoRowSource );
        }

        // The list must exist before sorting. buildGroupTree reads its size and then sets it back
        // to null.
        groupTreeNodes = new ArrayList<>();

        for( int i = 0; i < getGroupCount(); i++ )
        {
            Group group = getGroup( i );
            // Runs before the sort-direction checks below, so a hierarchical group with fixed sort
            // 3 or 4 and no direction formula is handled as sort 0 from here on.
            if( group.getHierarchicalGrouping() && group.getGroupDirectionFormula() == null && ( group.getSort() == 3 || group.getSort() == 4 ) )
            {
                group.setSortInternal( 0 );
            }
            if( group.getSortDirection() == 3 )
            {
                needsLocalSort = true;
            }
            else if( group.getSortDirection() == 4 )
            {
                setHasBySummaryOrder( true );
                if( hasSummaryData() )
                {
                    needsLocalSort = true;
                    if( group.getBySummaryOrder() != null )
                    {
                        // Dropping the cached row results makes getBySummaryOrderValue call
                        // orderGroups again for the new order.
                        group.getBySummaryOrder().setRowResults( null );
                    }
                }
            }
            else if( group.getHierarchicalGrouping() )
            {
                needsLocalSort = true;
            }
        }

        if( getReport().getReportProperties().isIgnoreSorting() && BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Property 'ignoreSorting' was set." );
        }

        if( shouldSortOnRowSource() )
        {
            BaseUtils.info( "Must sort on RowSource ..." );
            if( BaseUtils.isDebug() )
            {
                for( int i = 0; i < getGroupCount(); i++ )
                {
                    BaseUtils.debug( "Must sort groups: " + getGroup( i ).getField().paramString() );
                }
                Fields f = getReport().getFields();
                for( int i = 0; i < f.getSortFieldsCount(); i++ )
                {
                    BaseUtils.debug( "Must sort fields: " + f.getSortField( i ).paramString() );
                }
            }
            rowSource.sort();
            BaseUtils.info( "Sort on RowSource completed." );
        }
        else
        {
            BaseUtils.info( "Sort on database succeeded." );
            rowSource.handleSortedData();
        }

        // The tree and formula passes below rely on the row position starting at 0.
        setRowPosition( 0 );

        // With a by-summary order but no summary data yet, building the group tree and the
        // while-reading evaluation are both left to a later call.
        if( hasBySummaryOrder() )
        {
            if( hasSummaryData() )
            {
                buildGroupTree();
                resetSummaryValues();
                evaluateWhileReading( true );
            }
        }
        else
        {
            buildGroupTree();
            evaluateWhileReading( true );
        }

        BaseUtils.debugMemory( "afterSort" );
    }

    /**
     * Filters the RowSource according to the group selection filter.
     * 
     * @param selectionformula the formula
     * @throws ReportException if the formula fails
     */
    public final void filterGroupSelection( FormulaField selectionformula ) throws ReportException
    {
        if( selectionformula == null || selectionformula.getFormula() == null || FormulaField.stripComments( selectionformula ).length() == 0 || selectionformula.isEmpty() )
        {
            return;
        }

        // Counting starts at 0 so that the first change mark gives group number 1.
        setCurrentGroupNumber( 0 );

        IntList deletelist = new IntList( getRowCount() );

        resetFormulaVariables( getReport().formulaOptions.getGlobalVariables() );
        RowSource rowSource = getRowSource();
        try
        {
            for( int i = 0; i < rowSource.getRowCount(); i++ )
            {
                // The row source itself counts rows from 0, unlike setRowPosition of this handler.
                rowSource.setRowPosition( i );
                // Group numbers count up at each row that carries a change mark, starting from 0.
                if( rowSource.getGroupChangeMarksElement( i ) > 0 )
                {
                    setCurrentGroupNumber( getCurrentGroupNumber() + 1 );
                }
                if( evaluateSelectionFormula( selectionformula ) )
                {
                    // Row indices are only collected here. Removing rows during the scan would
                    // shift the indices still to be visited.
                    deletelist.addElement( i );
                }
            }

            setRowPosition( 0 );
            setCurrentGroupNumber( 0 );

            if( deletelist.size() != 0 )
            {
                // A fresh list is needed because the earlier buildGroupTree set it to null.
                groupTreeNodes = new ArrayList<>();

                rowSource.removeRows( deletelist.toArray() );
                // Per-row formula values no longer match after rows are removed, so they are
                // dropped before the tree, summaries and formulas are rebuilt in this order.
                clearFormulaFieldValues();
                rowSource.handleSortedData();
                buildGroupTree();
                resetSummaryValues();
                // false keeps the current formula variables instead of resetting them.
                evaluateWhileReading( false );
                calcSummaryFields();
            }
        }
        catch( OutOfMemoryError notEnoughMemory )
        {
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "OOM by group selection filter", notEnoughMemory );
        }
        catch( SelectionFormulaException e )
        {
            throw new SelectionFormulaException( selectionformula.getFormula(), "Filter group selection failed", e );
        }
        catch( ReportException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * delete any cache values for formula fields.
     * 
     * @throws ReportException if the reset failed
     */
    void clearFormulaFieldValues() throws ReportException
    {
        Fields fields = getReport().getFields();
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
        {
            FormulaField formulaField = fields.getFormulaField( i );
            formulaField.setEvaluationValues( (Object[])null );
            formulaField.setOwner( formulaField );
        }
    }

    /**
     * Evaluate the SELECTION formula (for selection and group selection) and return if the row/group must be deleted
     * 
     * @param formulaField the field to filter with
     * @return <code>true</code> if the row should be filtered out
     * @throws SelectionFormulaException thrown if the selection formula could not be evaluated or did not result in a boolean
     */
    private final boolean evaluateSelectionFormula( final FormulaField formulaField ) throws SelectionFormulaException
    {
        if( formulaField == null || formulaField.getFormula() == null || FormulaField.stripComments( formulaField ).length() <= 0 || formulaField.isEmpty() )
        {
            return false;
        }
        Object returnObject;
        boolean useLastValueCache = lastValueCacheEnabled;
        // Stored last-row values stay off while a selection formula runs, and the finally block
        // puts back the caller's setting even when evaluation throws.
        lastValueCacheEnabled = false;
        try
        {
            try
            {
                returnObject = formulaField.evaluateField( (Field)null, (Object)null );
                if( returnObject == null )
                {
                    // A null result counts as false, so the row or group is removed.
                    returnObject = Boolean.FALSE;
                }
            }
            catch( Throwable ex )
            {
                // Details are logged only for the first failure per handler until
                // setFilterSelectionErrorLogged resets the flag. Every failure still throws.
                if( !filterErrorLogged )
                {
                    filterErrorLogged = true;
                    BaseUtils.info( "Could not parse FormulaField.  Please report this bug to bugs@reporting.example" );
                    BaseUtils.info( "FormulaField:" + formulaField );
                    BaseUtils.printStackTrace( ex );
                }
                throw new SelectionFormulaException( formulaField.getFormula(), ex );
            }
            if( returnObject != null )
            {
                // Check the result
                if( returnObject instanceof Boolean )
                {
                    // Only a Boolean false removes the row. Boolean true keeps it, and any
                    // non-Boolean result throws.
                    if( ! ( (Boolean)returnObject ).booleanValue() )
                    {
                        return true;
                    }
                }
                else
                {
                    throw new SelectionFormulaException( formulaField.getFormula(), "Selection Formula did not result in a boolean" );
                }
            }
        }
        finally
        {
            lastValueCacheEnabled = useLastValueCache;
        }
        return false;
    }

    /**
     * Helper method that is called for value SQL strings in a Crystal formula to format all other objects into a String usable by Crystal.
     * 
     * @param value the value to serialize for Crystal
     * @param buf the output buffer
     */
    public static void addCCFormatString( Object value, StringBuilder buf )
    {
        if( value == null )
        {
            buf.append( "null" );
        }
        else if( value instanceof Boolean )
        {
            buf.append( ( (Boolean)value ).booleanValue() ? "true" : "false" );
        }
        else if( value instanceof java.sql.Date )
        {
            java.sql.Date d = (java.sql.Date)value;
            // getYear counts from 1900 and getMonth from 0, so both are shifted into calendar
            // numbers. java.sql.Date and Time are tested before java.util.Date because both extend
            // it.
            buf.append( "Date(" ).append( 1900 + d.getYear() ).append( ',' ).append( d.getMonth() + 1 ).append( ',' ).append( d.getDate() ).append( ')' );
        }
        else if( value instanceof Time )
        {
            Time t = (Time)value;
            buf.append( "Time(" ).append( t.getHours() ).append( ',' ).append( t.getMinutes() ).append( ',' ).append( t.getSeconds() ).append( ')' );
        }
        else if( value instanceof Date )
        {
            Date c = (Date)value;
            buf.append( "DateTime(" ).append( 1900 + c.getYear() ).append( ',' ).append( c.getMonth() + 1 ).append( ',' ).append( c.getDate() ).append( ',' ).append( c.getHours() ).append(
                                                                                                                                                                                           ',' ).append( c.getMinutes() ).append( ',' ).append( c.getSeconds() ).append( ')' );
        }
        else if( value instanceof String )
        {
            String s = String.valueOf( value );

            char quote = '\'';
            // duplicate the quote sign in strings (sql standard)
            StringTokenizer tok = new StringTokenizer( s, String.valueOf( quote ), true );
            if( tok.countTokens() == 0 )
            {
                // An empty string has no tokens and is written as two quote characters.
                buf.append( quote ).append( quote );
            }
            boolean lastWasQuote = false;
            while( tok.hasMoreTokens() )
            {
                String var = tok.nextToken();
                if( var.equals( String.valueOf( quote ) ) )
                {
                    if( lastWasQuote )
                    {
                        // A second quote in a row writes two quote characters, so consecutive
                        // quotes also come out doubled.
                        buf.append( var ).append( quote );
                    }
                    lastWasQuote = true;
                }
                else
                {
                    buf.append( quote ).append( var ).append( quote );
                    lastWasQuote = false;
                }
            }
        }
        else
        {
            buf.append( value.toString() );
        }
    }

    /**
     * Creates the group tree and sets it to the report.
     * 
     * @throws ReportException if the report could not be sorted cause the sorting field/group could not be evaluated.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only used for string opertions" )
    final void buildGroupTree() throws ReportException
    {
        boolean usesTreeGroups = hasGroupTree();
        if( usesTreeGroups && groupTreeNodes.size() == 0 )
        {
            // Row positions are 1-based, so the nodes are built from the values of the first row.
            setRowPosition( 1 );

            // Clearing this flag also makes hasSummaryData false, so the summary-order branches in
            // getGroupValue and addToTerm are skipped while the nodes are built from the first
            // row.
            setHasBySummaryOrder( false );
            StringBuilder term = new StringBuilder();

            for( int i = 0; i < getGroupCount(); i++ )
            {
                Object value = getGroupValue( true, i );
                if( term.length() != 0 )
                {
                    term.append( " AND " );
                }
                addToTerm( value, i, term );
                // The same term builder is passed for every level, so each deeper node's term
                // extends the term of the level above with AND.
                addGroupTreeNodesList( i, term, false, null ).updateName( false );
            }
        }
        Engine engine = getEngine();
        ReportRenderer<?> renderer = getReport();

        // an additional root node is needed unless a drill down has a single root
        int offset = 1;
        if( engine.isDrillDownEngine() && !hasMultipleRootNodes() )
        {
            offset = 0;
        }

        GroupTree newGroupTree = GroupTree.create( groupTreeNodes.size() + offset, renderer.getReportProperties().isShowSuppressedGroupTreeNodes() );

        if( offset == 1 )
        {
            String name = renderer.getSummaryInfo().getReportTitle();
            if( name == null || name.trim().length() == 0 )
            {
                // A blank title falls back to the file name of the report URL.
                URL reportURL = renderer.getEngine().getReportFile();
                name = new File( reportURL.getFile() ).getName();
            }
            newGroupTree.setNode( 0, new GroupTreeNode( renderer, name ) );
            groupTreeRootAdded = true;
        }
        if( usesTreeGroups )
        {
            for( int p = offset; p < newGroupTree.getLength(); p++ )
            {
                newGroupTree.setNode( p, groupTreeNodes.get( p - offset ) );
            }
        }
        renderer.setGroupTree( newGroupTree );
        // The collected list is released here. sortRowSource or filterGroupSelection must create a
        // new list before any node is added again.
        groupTreeNodes = null;

        synchronized( engine.lock )
        {
            engine.lock.notifyAll();
        }
        setRowPosition( 0 );
    }

    /**
     * If {@code true}, the first row in the group tree is an additional root and does not have to be processed.
     * 
     * @return if an additional root node was added to the group tree.
     */
    public boolean groupTreeHasAdditionalRoot()
    {
        return groupTreeRootAdded;
    }

    /**
     * Checks, if the {@link #groupTreeNodes} has a group tree with more than one root node.
     * 
     * @return {@code true} if more than one root node was detected
     */
    private boolean hasMultipleRootNodes()
    {
        if( groupTreeNodes.size() == 0 )
        {
            return false;
        }

        // The level of the first node is taken as the root level. Any later node at that same
        // level means there is more than one root.
        byte rootLevel = groupTreeNodes.get( 0 ).getLevel();
        for( int i = 1; i < groupTreeNodes.size(); i++ )
        {
            if( groupTreeNodes.get( i ).getLevel() == rootLevel )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if summary field values were calculated by sorting the data locally ("sort ordered by summary").
     * 
     * @return true if summary field value were calculated by sorting the data locally.
     */
    @Override
    public boolean hasSummaryData()
    {
        return hasBySummaryOrder() & super.hasSummaryData();
    }

    /**
     * Removes all summary data.
     */
    public void resetSummaryData()
    {
        setHasSummaryData( false );
        setHasBySummaryOrder( false );
    }

    /**
     * Returns the number of the current group.
     * 
     * @return the number of the current group.
     */
    @Override
    public int getCurrentGroupNumber()
    {
        return currentGroupNumber;
    }

    /**
     * Sets the number of the current group.
     * 
     * @param number the number of the current group.
     */
    public void setCurrentGroupNumber( int number )
    {
        this.currentGroupNumber = number;
    }

    /**
     * Calculates all aggregations declared for the summary fields.
     * 
     * @throws ReportException if the aggregations cannot be calculated
     */
    public void calcSummaryFields() throws ReportException
    {
        if( summaryAggregator == null )
        {
            initSummaryFields();
        }

        Fields rf = getReport().getFields();
        if( rf.getSummaryFieldsCount() == 0 )
        {
            return;
        }

        // Read the value of each summaryField
        for( int i = 0; i < rf.getSummaryFieldsCount(); i++ )
        {
            // Reading offset 0 of each field creates and stores its results.
            getSummaryValue( i, 0 );
        }
        setHasSummaryData( true );
        setRowPosition( 0 );
    }

    /**
     * Initializes all aggregations declared for the summary fields.
     * 
     * @throws ReportException if the summary field group cannot be found
     */
    public void initSummaryFields() throws ReportException
    {
        Fields rf = getReport().getFields();
        // With no summary fields, the aggregator stays null, so later callers run this check
        // again.
        if( rf.getSummaryFieldsCount() == 0 )
        {
            return;
        }
        summaryAggregator = new SummaryCalculator( this, getRowCount() );

        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "Initializing Summary Aggregator..." );
        }
        for( int i = 0; i < rf.getSummaryFieldsCount(); i++ )
        {
            SummaryField summaryField = rf.getSummaryField( i );
            summaryAggregator.addSummaryField( summaryField, getGroupIndex( summaryField.getChangeField() ), getGroupIndex( summaryField.getResetField() ) );
        }

        setHasSummaryData( true );
    }

    /**
     * Resets all aggregations declared for the summary fields.
     */
    public void resetSummaryValues()
    {
        if( summaryAggregator != null )
        {
            summaryAggregator.reset();
        }
        if( getSummaryResults() != null )
        {
            // Emptied slots make getSummaryValue create the results again.
            Arrays.fill( getSummaryResults(), null );
        }
    }

    /**
     * Returns the number of the group of this field.
     * 
     * @param summaryField the SummaryField
     * @return the group number of the <code>DefaultField</code> of the summary field. -1 is returned if the field is not a group field.
     * @throws ReportException if the group of the summary field was not found
     */
    @Override
    protected int getGroupIndex( Field summaryField ) throws ReportException
    {
        if( summaryField instanceof GroupField )
        {
            Group field = ( (GroupField)summaryField ).getGroup();
            int index = -1;
            for( int i = 0; i < getGroupCount(); i++ )
            {
                if( getGroup( i ) == field )
                {
                    // The index is 1-based, and -1 means not found. If a group occurs more than
                    // once, the last match wins.
                    index = i + 1;
                }
            }
            // on drill down data the groups may not exist as they are not defined in the report defintion
            if( !getReport().getEngine().isDrillDownEngine() && index < 0 )
            {
                Object[] messageParams = { field.getField().paramString() };
                throw ReportExceptionFactory.createReportException( ReportErrorCode.GroupNotFound, messageParams );
            }
            return index;
        }
        return -1;
    }

    /**
     * Returns the value of the summary field specified by the SummaryField object.
     * 
     * @param i Index of the field to evaluate the summary value for
     * @param offset the offset in the current group
     * @return The value as Object, numeric values might be a Double object instance, i.e. null
     * @throws ReportException if the summary field cannot be evaluated to the field specified.
     */
    public final Object getSummaryValue( int i, int offset ) throws ReportException
    {
        if( summaryAggregator == null )
        {
            initSummaryFields();
        }

        Fields rf = getReport().getFields();
        if( getSummaryResults() == null )
        {
            setSummaryResults( new SummaryResults[rf.getSummaryFieldsCount()] );
        }
        SummaryField summaryfield = rf.getSummaryField( i );
        SummaryResults results = getSummaryResults()[i];
        if( results == null )
        {
            results = summaryAggregator.createResults( summaryfield );
            getSummaryResults()[i] = results;
        }

        if( results != null )
        {
            return results.get( offset );
        }
        return null;
    }

    /**
     * Writes the summary data to the group tree nodes.
     */
    public void writeSummaryInGroupTree()
    {
        if( getSummaryResults() == null )
        {
            return;
        }
        try
        {
            for( int i = 0; i < getReport().getGroupTree().getLength(); i++ )
            {
                GroupTreeNode node = getReport().getGroupTree().getNode( i );
                int index = node.getTreeIndex();
                // Nodes with tree index -1 have no row and are skipped. Any failure only stops the
                // update, and the row position is reset either way.
                if( index != -1 )
                {
                    getRowSource().setRowPosition( index );
                    node.updateName( true );
                }
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Write Summary to GroupTreeNode failed" );
            }
        }
        finally
        {
            setRowPosition( 0 );
        }
    }

    /**
     * Sets whether formula fields outside of summary fields are evaluated while reading.
     * 
     * @param evaluateNewWhileReading whether formula fields are evaluated while reading
     */
    protected void setEvaluateNewWhileReading( boolean evaluateNewWhileReading )
    {
        this.evaluateNewWhileReading = evaluateNewWhileReading;
    }

    /**
     * Gets whether formula fields outside of summary fields should be evaluated while reading.
     * 
     * @return whether formula fields should be evaluated while reading
     */
    @Override
    public boolean isEvaluateNewWhileReading()
    {
        return evaluateNewWhileReading;
    }

    /**
     * Reads in the values of formula fields outside of summary fields.
     * 
     * @param createNew whether the formula variables are reset before evaluating
     * @throws ReportException if new formula fields cannot be evaluated/parsed
     */
    public void evaluateWhileReading( boolean createNew ) throws ReportException
    {
        // Below compatibility level 9, nothing is pre-evaluated and evaluateNewWhileReading is
        // left false.
        if( compatibilityLevelValue.get().intValue() < 9 )
        {
            setEvaluateNewWhileReading( false );
            return;
        }
        setEvaluateNewWhileReading( true );
        boolean useLastValueCache = lastValueCacheEnabled;
        // Stored last-row values are forced on while formulas are read row by row. The caller's
        // setting is put back at the end of the method.
        lastValueCacheEnabled = true;
        Fields f = getReport().getFields();

        // get all the formula fields to evaluate
        List<FormulaField> formuaFieldsWithoutSummary = new ArrayList<>();
        List<FormulaField> formuaFieldsWithSummary = new ArrayList<>();
        for( int i = 0; i < f.getFormulaFieldsCount(); i++ )
        {
            FormulaField ff = f.getFormulaField( i );
            if( ff.isUsed() )
            {
                ReferenceHolder[] used = ff.getReferenceHolders();
                // Formulas with no holders, or held only by the record selection formula, are not
                // pre-evaluated.
                if( used == null || used.length == 0 || ( used.length == 1 && used[0] == getReport().getRecordSelectionFormula() ) )
                {
                    continue;
                }

                int evaltype;
                try
                {
                    evaltype = ff.evaluateTimeOf( true );
                }
                catch( ReportException e )
                {
                    BaseUtils.error( e );
                    // An evaluation time that cannot be determined is treated as 3, so the
                    // summary-field check decides.
                    evaltype = 3;
                }
                boolean hasSummary = false;
                if( evaltype == 3 )
                {
                    hasSummary = ff.usesSummaryFields();
                }
                if( evaltype == 1 || hasSummary )
                {
                    if( ff.getFormula() != null )
                    {
                        String strip = FormulaField.stripComments( ff );
                        if( strip == null || strip.trim().length() == 0 )
                        {
                            continue;
                        }
                        // Clears any cached per-row values before recomputing, the same reset that
                        // clearFormulaFieldValues performs.
                        ff.setOwner( ff );
                        ff.setEvaluationValues( (Object[])null );

                        if( hasSummary )
                        {
                            formuaFieldsWithSummary.add( ff );
                        }
                        else
                        {
                            formuaFieldsWithoutSummary.add( ff );
                        }
                    }
                }
            }
        }

        if( ( formuaFieldsWithoutSummary.size() > 0 || formuaFieldsWithSummary.size() > 0 ) && getRowCount() > 0 )
        {
            if( createNew )
            {
                resetFormulaVariables( getReport().formulaOptions.getGlobalVariables() );
            }
            // Runs after the optional reset, so variables saved by storeVariables override the
            // reset values.
            restoreVariables();

            if( formuaFieldsWithoutSummary.size() > 0 )
            {
                setRowPosition( 0 );
                // Values are indexed by row position minus one, because positions are 1-based
                // after next(). The first row, at position 1, lands in slot 0.
                Object[][] values = new Object[formuaFieldsWithoutSummary.size()][getRowCount()];
                while( getRowSource().next() )
                {
                    for( int i = 0; i < formuaFieldsWithoutSummary.size(); i++ )
                    {
                        Object value = getFieldValueByField( false, formuaFieldsWithoutSummary.get( i ) );
                        values[i][getRowPosition() - 1] = value;
                    }
                }
                for( int i = 0; i < formuaFieldsWithoutSummary.size(); i++ )
                {
                    formuaFieldsWithoutSummary.get( i ).setEvaluationValues( values[i] );
                }
            }
            // Formulas that use summary fields get their own pass, which runs after the evaluation
            // values of the other formulas have been set.
            if( formuaFieldsWithSummary.size() > 0 )
            {
                setRowPosition( 0 );
                Object[][] values = new Object[formuaFieldsWithSummary.size()][getRowCount()];
                while( getRowSource().next() )
                {
                    for( int i = 0; i < formuaFieldsWithSummary.size(); i++ )
                    {
                        Object value = getFieldValueByField( false, formuaFieldsWithSummary.get( i ) );
                        values[i][getRowPosition() - 1] = value;
                    }
                }
                for( int i = 0; i < formuaFieldsWithSummary.size(); i++ )
                {
                    formuaFieldsWithSummary.get( i ).setEvaluationValues( values[i] );
                }
            }
        }
        setEvaluateNewWhileReading( false );
        lastValueCacheEnabled = useLastValueCache;
    }

    /**
     * Reads in the values of formula fields that are evaluated before reading the records.
     * 
     * @throws ReportException if new formula fields cannot be evaluated/parsed
     */
    public void evaluateBeforeReading() throws ReportException
    {
        Fields f = getReport().getFields();
        for( int i = 0; i < f.getFormulaFieldsCount(); i++ )
        {
            FormulaField field = f.getFormulaField( i );

            if( field.isUsed() )
            {
                int evaltype;
                try
                {
                    evaltype = field.evaluateTimeOf( true );
                }
                catch( ReportException e )
                {
                    BaseUtils.error( e );
                    evaltype = 3;
                }
                if( evaltype == 0 && field.getFormula() != null )
                {
                    String strip = FormulaField.stripComments( field );
                    if( strip == null || strip.trim().length() == 0 )
                    {
                        continue;
                    }
                    // Fields evaluated before reading are computed once here, and the value is
                    // stored as their owner.
                    field.resetState();
                    field.setOwner( getFieldValueByField( false, field ) );
                }
            }
        }
    }

    /**
     * Saves the values of the used formula variables.
     */
    public void storeVariables()
    {
        FormulaVariableStore store = getReport().getFormulaContext().getVariableStore();
        storedVariables = new HashMap<>();
        Collection<LocalVariable> variables = store.getGlobalVariables().values();
        for( LocalVariable var : variables )
        {
            // Only used variables are saved, keyed by the variable object itself.
            if( var.isUsed() )
            {
                // if the variable is not used do not store variable
                storedVariables.put( var, var.getValue( null ) );
            }
        }
        variables = store.getSharedVariables().values();
        for( LocalVariable var : variables )
        {
            if( var.isUsed() )
            {
                // if the variable is not used do not store variable
                storedVariables.put( var, var.getValue( null ) );
            }
        }
        variables = store.getLocalVariables().values();
        for( LocalVariable var : variables )
        {
            if( var.isUsed() )
            {
                // if the variable is not used do not store variable
                storedVariables.put( var, var.getValue( null ) );
            }
        }
    }

    /**
     * Restores the values of the formula variables saved by {@link #storeVariables()}.
     */
    public void restoreVariables()
    {
        if( storedVariables == null || storedVariables.size() == 0 )
        {
            return;
        }

        FormulaVariableStore store = getReport().getFormulaContext().getVariableStore();
        Collection<LocalVariable> variables = store.getGlobalVariables().values();
        for( LocalVariable var : variables )
        {
            // Only variables saved earlier are restored, and only when the store holds the same
            // variable instances.
            if( storedVariables.containsKey( var ) )
            {
                // if the variable is not used do not restore variable
                var.assignValue( storedVariables.get( var ), null );
            }
        }
        variables = store.getSharedVariables().values();
        for( LocalVariable var : variables )
        {
            if( storedVariables.containsKey( var ) )
            {
                // if the variable is not used do not restore variable
                var.assignValue( storedVariables.get( var ), null );
            }
        }
        variables = store.getLocalVariables().values();
        for( LocalVariable var : variables )
        {
            if( storedVariables.containsKey( var ) )
            {
                // if the variable is not used do not restore variable
                var.assignValue( storedVariables.get( var ), null );
            }
        }
    }

    /**
     * resets the lookup table for formula variables.
     * 
     * @param reportVars variable used in this report
     * @throws ReportException if an error occurs
     */
    private void resetFormulaVariables( FormulaVariableMap reportVars ) throws ReportException
    {
        if( reportVars != null )
        {
            Iterator<LoopVariable> localVars = reportVars.values().iterator();
            while( localVars.hasNext() )
            {
                LoopVariable localVar = localVars.next();
                // Binds each loop variable of the report to the current variable context. A null
                // map binds nothing.
                localVar.bind( getReport().getFormulaContext().getVariableContext() );
            }
        }
    }

    /**
     * Evaluates the a field value of the given field.
     * 
     * @param report if the field evaluation exceptions should be thrown again
     * @param field the field to evaluate the value from
     * @return The value as object, e.g. a java.lang.Number or a java.lang.String. Should return null if the field cannot evaluated
     * @throws ReportException if <code>report</code> is set and a field cannot be evaluated
     */
    @Override
    public Object getFieldValueByField( final boolean report, final Field field ) throws ReportException
    {
        try
        {
            Object fieldvalue = null;
            if( field == null )
            {
                return null;
            }
            fieldvalue = field.getValue();
            return fieldvalue;
        }
        catch( ElementEntry e )
        {
            throw e;
        }
        catch( StackOverflowError soe )
        {
            throw soe;
        }
        catch( AccessDeniedException ade )
        {
            throw ade;
        }
        catch( Throwable t )
        {
            if( report )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }
            if( field != null )
            {
                // When errors are not thrown, the field is marked with value type 11 and the error
                // text is returned as its value, not null.
                field.valueType = 11;
            }
            BaseUtils.printStackTrace( t );
            getEngine().setErrorMsg( t.getMessage() );
            Object[] messageParams = { getEngine().getErrorMsg() };
            return ReportErrorCode.FormulaError.getMsg( messageParams );
        }
    }

    /**
     * Evaluates the a field value of the registered field.
     * 
     * @param report if the field evaluation exceptions should be thrown again
     * @param fieldName the case sensitive name of the field to evaluate the value from
     * @return The value as object, e.g. a java.lang.Number or a java.lang.String. Should return null if the field cannot evaluated
     * @throws com.inet.report.ReportException possible evalution exception and publick field not found
     */
    public final Object getFieldValueByName( final boolean report, final String fieldName ) throws ReportException
    {
        int type = ReportRenderer.fieldTypeOf( fieldName );
        String fieldname;
        // Type 14 keeps the whole name. Every other type drops the first character.
        if( type == 14 )
        {
            fieldname = fieldName;
        }
        else
        {
            fieldname = fieldName.substring( 1 );
        }
        if( fieldname == null )
        {
            return Integer.toString( type );
        }
        // Without a row source, a type-14 name returns the identifier converted by the data
        // factory instead of a row value.
        if( type == 14 && getRowSource() == null )
        {
            DatabaseField field = (DatabaseField)getReport().findFieldByType( report, type, fieldname );
            Datasource datasource;
            Database dataProvider;
            if( field.tableSource != null )
            {
                datasource = field.tableSource.getDatasource();
                dataProvider = (Database)datasource.getDataFactory();
            }
            else
            {
                datasource = getReport().getDatabaseTables().getDatasource( 0 );
                dataProvider = (Database)datasource.getDataFactory();
            }
            return dataProvider.convertIdentifier( datasource, fieldname );
        }
        Field field = getReport().findFieldByType( report, type, fieldname );
        if( field == null )
        {
            Object[] messageParams = { fieldname, Field.typeNameOf( type ) };
            ReportException exception = ReportExceptionFactory.createReportException( ReportErrorCode.FieldNotFound, messageParams );
            // When errors are not thrown, the error message text is returned as the value.
            if( report )
            {
                throw exception;
            }
            return exception.getMessage();
        }
        return getFieldValueByField( report, field );
    }

    /**
     * Evaluates the a field value of the registered field.
     * 
     * @param fieldName the case sensitive name of the field to evaluate the value from
     * @return The value as object, e.g. a java.lang.Number or a java.lang.String. Returns null if the field cannot evaluated
     */
    public Object getFieldValueByName( String fieldName )
    {
        try
        {
            int type = ReportRenderer.fieldTypeOf( fieldName );
            String fieldname;
            if( type == 14 )
            {
                fieldname = fieldName;
            }
            else
            {
                fieldname = fieldName.substring( 1 );
            }
            if( fieldname == null )
            {
                return Integer.toString( type );
            }
            if( type == 14 && getRowSource() == null )
            {
                DatabaseField field = (DatabaseField)getReport().findFieldByType( false, type, fieldname );
                Datasource datasource;
                SqlSyntax dataProvider;
                if( field.tableSource != null )
                {
                    datasource = field.tableSource.getDatasource();
                    dataProvider = (Database)field.tableSource.getDatasource().getDataFactory();
                }
                else
                {
                    datasource = getReport().getDatabaseTables().getDatasource( 0 );
                    dataProvider = (Database)datasource.getDataFactory();
                }
                return dataProvider.convertIdentifier( datasource, fieldname );
            }
            Field field = getReport().findFieldByType( false, type, fieldname );
            if( field == null )
            {
                return null;
            }
            return field.getValue();
        }
        catch( Throwable e )
        {
            return null;
        }
    }

    /**
     * Checks whether the specific report data should be read from the cache.
     *
     * @param ds the data source to read from
     * @return {@code true}, if caching should be tried; {@code false}, if caching should not be tried.
     * @throws ReportException if the data factory of the data source can not be created
     */
    private static boolean usesReportDataCache( Datasource ds ) throws ReportException
    {
        if( !RowSourceCache.isActive() )
        {
            return false;
        }

        String type = ds.getDataSourceConfigurationName();
        // Data sources named Core or with an empty configuration name are not cached.
        // DatabaseSetData is excluded only as the exact class, so its subclasses are still cached.
        if( "Core".equals( type ) || "".equals( type ) )
        {
            return false;
        }

        DataFactory dataProvider = ds.resolveDataFactory( false );
        if( dataProvider != null && dataProvider.getClass() == DatabaseSetData.class )
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the data from the database or from the report data cache.
     *
     * @param database the database to load data from.
     * @param ds       the data source to read from
     * @throws ReportException if database errors occur.
     */
    public void fetchData( DatabaseTables database, Datasource ds ) throws ReportException
    {
        try
        {
            if( usesReportDataCache( ds ) )
            {
                RowSourceCacheKey cacheKey = RowSourceCache.createKey( this );
                CachedRowSource cachedRowSource = null;
                // Once deleteCacheReportKey has installed a key set, the first fetch of each key
                // removes any cached entry and records the key, so that call loads fresh data.
                // Later calls with the same key read the cache. With no key set, the cache is
                // always consulted.
                if( cacheReportKeys != null && !cacheReportKeys.contains( cacheKey ) )
                {
                    RowSourceCache.removeEntry( cacheKey );
                    cacheReportKeys.add( cacheKey );
                }
                else
                {
                    cachedRowSource = RowSourceCache.getEntry( cacheKey );
                }
                if( cachedRowSource != null )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Use cached report data" );
                    }
                    cachedRowSource.applyTo( this );
                }
                else
                {
                    long nanos = System.nanoTime();
                    fetchDatabaseData( database, ds );
                    // The first 5,000,000 ns (5 ms) of the fetch time are not counted, and the
                    // result never drops below 0. Data is cached only above 4000 ns per row. For
                    // example, 1000 rows fetched in 15 ms give 10,000,000 / 1000 = 10,000 ns and
                    // are cached, while 1000 rows in 8 ms give 3000 ns and are not.
                    long fetchTime = Math.max( 0, System.nanoTime() - nanos - 5000000 );
                    int rowCount = originalRowSource != null ? originalRowSource.getRowCount() : 0;
                    // cache only if fetching took more than 4000 ns per row
                    if( rowCount > 0 && (double)fetchTime / rowCount > 4000 )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Store report data in data cache" );
                        }
                        RowSourceCache.putEntry( cacheKey, this );
                    }
                    else if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Caching unnecessary, the data fetching time: " + fetchTime / 1000000 + "ms" );
                    }
                }
            }
            else
            {
                fetchDatabaseData( database, ds );
            }

            if( CoreDataPath.shouldLogData( getReport().getEngine() ) )
            {
                DatabaseCore.logReportData( getReport() );
            }
        }
        catch( ReportException exception )
        {
            // Report errors pass unchanged. Anything else is wrapped with a readable message.
            throw exception;
        }
        catch( Exception re )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( re, ReportErrorCode.dataFetching, "\n\n" + StringFunctions.getUserFriendlyErrorMessage( re ) );
        }
    }

    /**
     * Loads the report data from the database.
     *
     * @param database the database to load from.
     * @param ds the data source
     * @throws ReportException if database errors occur.
     */
    private void fetchDatabaseData( DatabaseTables database, Datasource ds ) throws ReportException
    {
        ReportRenderer<?> report = getReport();
        // A main report loads through its tables. A subreport gets its data through the engine.
        if( report.isMainReport() )
        {
            database.loadData();
        }
        else
        {
            DatabaseUtils.getReportData( report.getEngine() );
        }
    }

    /**
     * Checks whether the report data should be sorted on rowsource or not.
     *
     * @return <code>true</code> if the data should be sorted locally, <code>false</code> if the data has already been pre-sorted on the DB.
     */
    public boolean shouldSortOnRowSource()
    {
        boolean sortLocal = true;
        // A forced local sort wins over ignoreSorting and over a disabled local sort. Otherwise
        // either of those leaves the sorting to the data source.
        if( !needsLocalSort && ( getReport().getReportProperties().isIgnoreSorting() || !isSortLocally() ) )
        {
            sortLocal = false;
        }
        return sortLocal;
    }

    /**
     * Set the data for the report ignoring the info of the report. This will set the report also to filterLater.
     * 
     * @param label the labels for the columns
     * @param data the object data
     * @param sorted if the data is already sorted
     * @param filtered if filtering should be applied to the report later
     * @param distinct if the values are already distinct
     */
    public void setData( String[] label, Object[][] data, boolean sorted, boolean filtered, boolean distinct )
    {
        // Data that is already sorted or already distinct turns off the matching local step.
        this.distinctLocally = !distinct;
        this.sortLocally = !sorted;
        setFilterLater( filtered );
        setColumns( label );
        setOriginalRowSource( new ArrayRowSource( data, this ) );
    }

    /**
     * Sets the columns of the RowSource.
     * 
     * @param columns an array containing the names of columns created for the RowSource.
     */
    void setColumns( String[] columns )
    {
        columnFields = createFieldList( columns, getReport() );
    }

    /**
     * Creates a list of all columns of the new table defined by the array of names.
     * 
     * @param columns the array of names of columns
     * @param report {@link ReportRenderer} instance
     * @return the list of all columns of the new table defined by the array of names.
     */
    public static List<Field> createFieldList( String[] columns, ReportRenderer<?> report )
    {
        List<Field> columnFields = new ArrayList<>();
        // A name is resolved in this order: any report field, then the short database field name,
        // then SQL fields ignoring case, and finally a new database field that uses the name as
        // both name and column. A name whose lookup throws is logged and left out, so later
        // columns move up one index.
        names: for( int i = 0; i < columns.length; i++ )
        {
            String field = columns[i];
            try
            {
                Field f = report.findField( false, field );
                if( f != null )
                {
                    columnFields.add( f );
                    continue;
                }
                int pos = report.getDatabaseFieldList().indexOfShortName( field );
                if( pos >= 0 )
                {
                    columnFields.add( report.getDatabaseFieldList().elementAt( pos ) );
                }
                else
                {
                    if( report.sqlFields != null )
                    {
                        for( int j = 0; j < report.sqlFields.length; j++ )
                        {
                            if( field.equalsIgnoreCase( report.sqlFields[j].getName() ) )
                            {
                                columnFields.add( report.sqlFields[j] );
                                continue names;
                            }
                        }
                    }
                    DatabaseField dbf = new DatabaseField( report );
                    dbf.name = field;
                    dbf.shortName = field;
                    columnFields.add( dbf );
                }
            }
            catch( ReportException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return columnFields;
    }

    /**
     * In case the report data cache is active, clear the cache entries for the current report and all its sub reports.
     * @throws ReportException may occur if cached data in needed.
     */
    public void deleteCacheReportKey() throws ReportException
    {
        if( RowSourceCache.isActive() )
        {
            cacheReportKeys = new HashSet<>();
            ReportBase report = getReport();
            for( int i = 0; i < report.getSubReportCount(); i++ )
            {
                // Subreports share the same set instance, so a key cleared through any of these
                // handlers counts as already cleared for all of them.
                report.getSubReport( i ).getDataHandler().cacheReportKeys = cacheReportKeys;
            }
        }
    }

    @Override
    protected void completeGroupsImpl()
    {
        // This handler takes its groups from the report, so the chart and crosstab hooks always
        // throw.
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    @Override
    protected void setSums( SummaryField[] sumFields )
    {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    @Override
    protected SummaryField[] getSums()
    {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    private static int indexOfColumn( Field field, List<Field> columnFields ) throws ReportException
    {
        // The lookup uses equals, and a miss lists all known column names in the error.
        int idx = columnFields.indexOf( field );
        if( idx < 0 )
        {
            StringBuilder colNames = new StringBuilder();
            for( int i = 0; i < columnFields.size(); i++ )
            {
                if( i > 0 )
                {
                    colNames.append( ", " );
                }
                colNames.append( columnFields.get( i ).getName() );
            }
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoColumn, field.getName(), colNames );
        }
        return idx;
    }

    /**
     * @return Returns the sortLocally.
     */
    public boolean isSortLocally()
    {
        return sortLocally;
    }

    /**
     * @param sortLocally The sortLocally to set.
     */
    public void setSortLocally( boolean sortLocally )
    {
        this.sortLocally = sortLocally;
    }

    /**
     * Sets whether filtering is done locally
     * @param filterLocally true if filtering should be done locally
     */
    public void setFilterLocally( boolean filterLocally )
    {
        this.filterLocally = filterLocally;
    }

    /**
     * @param value The distinctLocally to set.
     */
    public void setDistinctLocally( boolean value )
    {
        this.distinctLocally = value;
    }

    /**
     * @return Returns the distinctLocally.
     */
    public boolean isDistinctLocally()
    {
        return distinctLocally;
    }

    /**
     * @return Returns the filterSelectionErrorLogged.
     */
    public boolean isFilterSelectionErrorLogged()
    {
        return filterErrorLogged;
    }

    /**
     * Sets whether an error has already been logged.
     * @param filterErrorLogged true to skip logging an error.
     */
    public void setFilterSelectionErrorLogged( boolean filterErrorLogged )
    {
        this.filterErrorLogged = filterErrorLogged;
    }

    /**
     * Gets the columns created for the RowSource and required to be read in from the database.
     *
     * @return the columns created for the RowSource and required to be read in from the database.
     */
    public List<Field> getDatabaseColumns()
    {
        return columnFields;
    }

    /**
     * Sets the columns to be created for the RowSource and required to be read in from the database.
     * 
     * @param columns the columns to be created for the RowSource and required to be read in from the database.
     */
    public void setDatabaseColumns( List<Field> columns )
    {
        columnFields = columns;
    }
}
