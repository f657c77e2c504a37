package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionXml;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/**
 * This class delivers all fields with references
 */
@PublicApi
public class Fields implements Serializable
{
    /**
     * Registers the XML tag codes of the field groups.
     */
    static void registerFieldTypes( StringIntMap fieldTypes )
    {
        // These codes are the tag codes of the field group elements in the XML.
        fieldTypes.put( "DatabaseFields", 142 );
        fieldTypes.put( "FormulaFields", 143 );
        fieldTypes.put( "SQLFields", 144 );
        fieldTypes.put( "PromptFields", 145 );
        fieldTypes.put( "GroupNameFields", 146 );
        fieldTypes.put( "SummaryFields", 147 );
        fieldTypes.put( "SortFields", 148 );
    }

    private ReportRenderer<?>                  renderer;

    /**
     * Line elements collected while parsing, linked to their end sections later.
     */
    List<Element>                              lineElements;

    /**
     * Group name fields collected while parsing.
     */
    List<Field>                                groupFields = null;

    /**
     * true if updating references should be done as soon as a field is added/changed. false disables this updates which
     * otherwise may take a considerable amount of time with larger reports
     */
    private boolean                            updateReferences = true;

    /**
     * Transient and created lazily by addListener, so it is null after deserialization until a
     * listener is added again.
     */
    private transient EventListenerList        listenerList;

    Fields( final ReportRenderer renderer )
    {
        this.renderer = renderer;
    }

    /**
     * Get a database field from the report.
     *
     * @param index the index
     * @return the database field
     * @throws ReportException if the methode fails
     */
    public DatabaseField getDatabaseField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkDatabaseIndex( index, renderer.getDatabaseFieldList() );
        return renderer.getDatabaseFieldList().elementAt( index );
    }

    /**
     * Get the count of fields.
     *
     * @return the count of database fields.
     */
    public int getDatabaseFieldsCount()
    {
        if( renderer.getDatabaseFieldList() != null )
        {
            return renderer.getDatabaseFieldList().size();
        }
        return 0;
    }

    /**
     * Removes a database field from the report
     *
     * @param index the index of the field
     * @throws ReportException if the methode fails
     */
    public void removeDatabaseField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.getDatabaseFieldList() == null )
        {
            return;
        }
        checkDatabaseIndex( index, renderer.getDatabaseFieldList() );
        removeDatabaseColumn( renderer.getDatabaseFieldList(), index );
    }

    /**
     * Get a database field from the report.
     *
     * @param dbColName the database column name.
     * @return the database field
     */
    public DatabaseField getDatabaseField( String dbColName )
    {
        if( renderer.getDatabaseFieldList() == null )
        {
            return null;
        }
        return renderer.getDatabaseFieldList().get( dbColName );
    }

    /**
     * Get a formula field return null, if a field for this name can not be found.
     *
     * @param name the formula name
     * @return the field
     */
    public FormulaField getFormulaField( String name )
    {
        if( renderer.formulaFields == null )
        {
            return null;
        }
        // Every name lookup stops at the first null entry and treats it as the end of the array.
        // Names are compared ignoring case.
        for( int index = 0; index < renderer.formulaFields.length; index++ )
        {
            FormulaField field = renderer.formulaFields[index];
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( name ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Get a summary field. return null, if a field for this name can not be found.
     *
     * @param name the field name
     * @return the field
     */
    public SummaryField getSummaryField( String name )
    {
        if( renderer.summaryFields == null )
        {
            return null;
        }
        for( int index = 0; index < renderer.summaryFields.length; index++ )
        {
            SummaryField field = renderer.summaryFields[index];
            if( field == null )
            {
                return null;
            }
            if( field.name.equalsIgnoreCase( name ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Get a group field. return null, if a field for this name can not be found.
     *
     * @param name the field name
     * @return the field
     */
    public GroupField getGroupNameField( String name )
    {
        if( renderer.groupFields == null )
        {
            return null;
        }
        for( int index = 0; index < renderer.groupFields.length; index++ )
        {
            GroupField field = renderer.groupFields[index];
            if( field == null )
            {
                return null;
            }
            // An exception from getName is logged and the scan continues with the next group
            // field.
            try
            {
                String fieldName = field.getName();
                if( fieldName == null || !fieldName.equalsIgnoreCase( name ) )
                {
                    continue;
                }
                return field;
            }
            catch( Exception ex )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "problems checking group name in Fields.getGroupNameField..." );
                }
                BaseUtils.printStackTrace( ex );
            }
        }
        return null;
    }

    /**
     * Get a prompt field. return null, if a field for this name can not be found.
     *
     * @param name the field name
     * @return the field
     */
    public PromptField getPromptField( String name )
    {
        PromptField[] ppf = renderer.getPromptFields();
        if( ppf == null )
        {
            return null;
        }
        for( int index = 0; index < ppf.length; index++ )
        {
            PromptField f = ppf[index];
            if( f == null )
            {
                return null;
            }
            if( f.name.equalsIgnoreCase( name ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Get a SQL field. return null, if a field for this name can not be found.
     *
     * @param name the field name
     * @return the field
     */
    public SQLField getSQLExpressionField( String name )
    {
        if( renderer.sqlFields == null )
        {
            return null;
        }
        for( int index = 0; index < renderer.sqlFields.length; index++ )
        {
            SQLField f = renderer.sqlFields[index];
            if( f == null )
            {
                return null;
            }
            if( f.name.equalsIgnoreCase( name ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Get a formula field
     *
     * @param index the index
     * @return the formula field
     * @throws ReportException if the methode fails
     */
    public FormulaField getFormulaField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkIndex( index, renderer.formulaFields );
        return renderer.formulaFields[index];
    }

    /**
     * Get the count of formula fields.
     *
     * @return the count of formula fields.
     */
    public int getFormulaFieldsCount()
    {
        if( renderer.formulaFields != null )
        {
            return renderer.formulaFields.length;
        }
        return 0;
    }

    /**
     * Add a formula field. For a type other than 0 the name can be null or empty.
     *
     * @param name give the fieldname without curly braces.
     * @param formula the formula to calculate the fields value
     * @param type 0 for a normal formula or 3 for a special formula that is not listed with the formula fields
     * @return the new FormulaField
     * @throws IllegalArgumentException if name or type is invalid.
     */
    public FormulaField addFormulaField( final String name, final String formula, final int type )
    {
        if( type == 0
            && ( name == null || name.trim().length() == 0 ) )
        {
            throw new IllegalArgumentException( Msg.getMsg( ReportErrorCode.EmptyFieldNameForbidden.name() ) );
        }
        if( type != 0 && type != 3 )
        {
            throw new IllegalArgumentException( "Illegal type of formula: " + type );
        }
        FormulaField newField = new FormulaField( renderer );
        newField.setFormulaType( type );
        if( name != null )
        {
            newField.setName( name.trim() );
        }
        newField.setFormula( formula );
        // valueType -1 marks the type as not yet resolved. updateFormulaReferences recomputes
        // references only for formulas still at -1.
        newField.valueType = -1;
        if( type != 3 )
        {
            renderer.formulaFields = (FormulaField[])appendField( renderer.formulaFields, newField );
        }
        fireFieldRefresh( newField, 0 );
        updateFormulaReferences( newField );
        return newField;
    }

    private void updateFormulaReferences( FormulaField newField )
    {
        if( !updateReferences )
        {
            return;
        }
        if( renderer.formulaFields != null )
        {
            for( FormulaField ff : renderer.formulaFields )
            {
                if( ff != null && ff != newField && ff.getFormulaTree() != null
                    && ff.valueType == -1 )
                {
                    int refCount = ff.getReferenceHolderCount();
                    int record = ff.getReferencedObjectCount();
                    ff.resetReferences();
                    ff.setReferences();
                    if( refCount != ff.getReferenceHolderCount() || record != ff.getReferencedObjectCount() )
                    {
                        fireFieldRefresh( ff, 2 );
                    }
                }
            }
        }
        FormulaField formulaA = renderer.getReservedFieldA();
        if( formulaA != null )
        {
            formulaA.resetReferences();
            formulaA.setReferences();
        }
    }

    /**
     * Remove a formula field.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    public void removeFormulaField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.formulaFields == null )
        {
            return;
        }
        checkIndex( index, renderer.formulaFields );
        FormulaField f = renderer.formulaFields[index];
        renderer.formulaFields = (FormulaField[])removeFieldAt( renderer.formulaFields, index );
        fireFieldRefresh( f, 1 );
        // Variables that no formula references any more are dropped from the global, shared and
        // local maps.
        if( renderer.formulaOptions != null )
        {
            removeFieldFromReferences( renderer.formulaOptions.getGlobalVariables(), f );
            removeFieldFromReferences( renderer.formulaOptions.getSharedVariables(), f );
            removeFieldFromReferences( renderer.formulaOptions.getLocalVariables(), f );
        }
    }

    /**
     * Remove a field from the reference map.
     */
    private void removeFieldFromReferences( com.inet.report.formula.VariableMap formulaFields, FormulaField v )
    {
        Iterator it = formulaFields.values().iterator();
        while( it.hasNext() )
        {
            com.inet.report.formula.ast.LocalVariable variable = (com.inet.report.formula.ast.LocalVariable)it.next();
            ArrayList<?> list = variable.getReferencingFields();
            // After the field is removed from a variable's list, the variable itself is dropped
            // when the list becomes empty.
            list.remove( v );
            if( list.size() == 0 )
            {
                it.remove();
            }
        }
    }

    /**
     * Get a prompt field.
     *
     * @param index the index
     * @return the prompt field
     * @throws ReportException if the methode fails
     */
    public PromptField getPromptField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkIndex( index, renderer.getPromptFields() );
        return renderer.getPromptFields()[index];
    }

    /**
     * Get the count of prompt fields.
     *
     * @return the count of prompt fields.
     */
    public int getPromptFieldsCount()
    {
        PromptField[] f = renderer.getPromptFields();
        if( f != null )
        {
            return f.length;
        }
        return 0;
    }

    /**
     * Moves a prompt field.
     *
     * @param sourceIndex zero based index of the prompt field that should be moved.
     * @param targetIndex the new index for the field.
     * @throws ReportException if the methode fails
     * @throws IndexOutOfBoundsException -
     */
    public void movePromptField( int sourceIndex, int targetIndex ) throws ReportException
    {
        moveField( sourceIndex, targetIndex, renderer.getPromptFields() );
    }

    /**
     * Moves a field within the given array and notifies the listeners.
     */
    private void moveField( int sourceIndex, int targetIndex, Field[] f ) throws ReportException
    {
        if( sourceIndex == targetIndex )
        {
            return;
        }
        renderer.getEngine().checkState();
        checkIndex( sourceIndex, f );
        checkIndex( targetIndex, f );
        Field field = f[sourceIndex];
        System.arraycopy( f, Math.min( sourceIndex + 1, targetIndex ), f, Math.min( sourceIndex, targetIndex + 1 ),
                Math.abs( sourceIndex - targetIndex ) );
        f[targetIndex] = field;
        fireFieldRefresh( field, 3 );
    }

    /**
     * Add a prompt field.
     *
     * @param name the name without parentheses.
     * @param prompt the prompt for the value
     * @param type the value type
     * @return the PromptField.
     * @throws ReportException if the methode fails
     */
    public PromptField addPromptField( final String name, final String prompt, final int type ) throws ReportException
    {
        PromptField newField = new PromptField( renderer );
        newField.setName( name.trim() );
        newField.promptText = prompt;
        newField.setValueType( type );
        renderer.setPromptFields( (PromptField[])appendField( renderer.getPromptFields(), newField ) );
        // Existing formulas may already name the new prompt, so their references are recomputed.
        updateFormulaReferences( null );
        fireFieldRefresh( newField, 0 );
        return newField;
    }

    /**
     * Remove a prompt field.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    public void removePromptField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.getPromptFields() == null )
        {
            return;
        }
        checkIndex( index, renderer.getPromptFields() );
        PromptField field = renderer.getPromptFields()[index];
        // Prompts that are stored procedure parameters cannot be removed.
        if( field.isParameterOfStoredProcedure() )
        {
            Object[] args = new Object[0];
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CantDeletePromptField, args );
        }
        // Prompts that cascade from this one get a static FieldValueProvider with the same values,
        // descriptions and sort type, so that they no longer point to the removed parent.
        ReferenceHolder[] refs = field.getReferenceHolders();
        for( int i = 0; i < refs.length; i++ )
        {
            ReferenceHolder ref = refs[i];
            if( ref instanceof PromptField )
            {
                PromptField parent = (PromptField)ref;
                DynamicValueProvider provider = parent.getDefaultValueProvider();
                if( provider instanceof CascadingValueProvider
                    && ( (CascadingValueProvider)provider ).getParent().equals( field ) )
                {
                    CascadingValueProvider pvp = (CascadingValueProvider)provider;
                    ( (PromptField)ref ).setDefaultValueProvider(
                            new FieldValueProvider( pvp.getValues(), pvp.getDescriptions(), pvp.getSortType() ) );
                }
            }
        }
        renderer
                .setPromptFields( (PromptField[])removeFieldAt( renderer.getPromptFields(), index ) );
        fireFieldRefresh( field, 1 );
    }

    /**
     * Get a group field.
     *
     * @param index the index
     * @return the group field
     * @throws ReportException if the methode fails
     */
    public GroupField getGroupNameField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkIndex( index, renderer.groupFields );
        return renderer.groupFields[index];
    }

    /**
     * Get the count of group fields.
     *
     * @return the count of group fields.
     */
    public int getGroupNameFieldsCount()
    {
        if( renderer.groupFields != null )
        {
            return renderer.groupFields.length;
        }
        return 0;
    }

    /**
     * Get a summary field.
     *
     * @param index the index
     * @return the summary field
     * @throws ReportException if the methode fails
     */
    public SummaryField getSummaryField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkIndex( index, renderer.summaryFields );
        return renderer.summaryFields[index];
    }

    /**
     * Get the count of summary fields.
     *
     * @return the count of summary fields.
     */
    public int getSummaryFieldsCount()
    {
        if( renderer.summaryFields != null )
        {
            return renderer.summaryFields.length;
        }
        return 0;
    }

    /**
     * Add a summary field with a single operation.
     *
     * @param field the field that should be summarized
     * @param operation the summary operation, from 0 to 20
     * @param name the name of the summary field
     * @return the summary field
     * @throws ReportException if the methode fails
     */
    public SummaryField addSummaryField( Field field, int operation, String name ) throws ReportException
    {
        SummaryField newField = new SummaryField( renderer );
        newField.setName( name.trim() );
        newField.setField( field );
        // The summary field type and summary type are fixed here; the second-field overload only
        // adds field2nd afterwards.
        newField.setSummaryFieldType( 0 );
        newField.summaryType = 1;
        if( operation < 0 || operation > 20 )
        {
            Object[] args = new Object[0];
            throw ReportExceptionFactory.createReportException( ReportErrorCode.wrongSummaryType, args );
        }
        newField.summaryOperation = operation;
        renderer.summaryFields = (SummaryField[])appendField( renderer.summaryFields, newField );
        fireFieldRefresh( newField, 0 );
        updateFormulaReferences( null );
        return newField;
    }

    /**
     * Add a summary field with a second field.
     *
     * @param field the field that should be summarized
     * @param nth the second or nth field
     * @param operation the summary operation, from 0 to 20
     * @param name the name of the summary field
     * @return the summary field
     * @throws ReportException if the methode fails
     */
    public SummaryField addSummaryField( Field field, Field nth, int operation, String name ) throws ReportException
    {
        SummaryField summary = addSummaryField( field, operation, name );
        summary.setField2nd( nth );
        return summary;
    }

    /**
     * Remove a summary field.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    public void removeSummaryField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.summaryFields == null )
        {
            return;
        }
        checkIndex( index, renderer.summaryFields );
        SummaryField field = renderer.summaryFields[index];
        renderer.summaryFields = (SummaryField[])removeFieldAt( renderer.summaryFields, index );
        fireFieldRefresh( field, 1 );
    }

    /**
     * This methode returns a special field. Types below the length of the alternative field order are mapped through
     * that order, higher types are used as index directly.
     */
    public SpecialField getSpecialField( final int type )
    {
        if( type >= RDC.altFieldOrder.length )
        {
            if( type >= renderer.specialFields.length )
            {
                throw new IndexOutOfBoundsException( "Arrayindex out of Bounds:" + type );
            }
            return renderer.specialFields[type];
        }
        return renderer.specialFields[RDC.altFieldOrder[type]];
    }

    /**
     * Get the count of special fields.
     *
     * @return the count of special fields.
     */
    public int getSpecialFieldsCount()
    {
        if( renderer.specialFields == null )
        {
            return 0;
        }
        return renderer.specialFields.length;
    }

    /**
     * Get a SQL field.
     *
     * @param index the index
     * @return the SQLField field
     * @throws ReportException if the methode fails
     */
    public SQLField getSQLExpressionField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        checkIndex( index, renderer.sqlFields );
        return renderer.sqlFields[index];
    }

    /**
     * Get the count of SQL fields.
     *
     * @return the count of SQL fields.
     */
    public int getSQLExpressionFieldsCount()
    {
        if( renderer.sqlFields == null )
        {
            return 0;
        }
        return renderer.sqlFields.length;
    }

    /**
     * Add an SQL expression field. Uses the first datasource
     *
     * @param name the name without parentheses
     * @param sql the expression for example "upper({Country.Name})"
     * @return the new SQL field
     * @throws ReportException if the methode fails
     */
    public SQLField addSQLField( String name, String sql ) throws ReportException
    {
        if( !onlyTablesAndOneConnection() )
        {
            Object[] args = new Object[0];
            throw ReportExceptionFactory.createReportException( ReportErrorCode.noNewSQLs, args );
        }
        return addSQLField( name, -1, sql, renderer.getDatabaseTables().getDatasource( 0 ) );
    }

    /**
     * Add an SQL expression field.
     *
     * @param name the name without parentheses
     * @param type the value type of the field, -1 if unknown
     * @param sql the expression for example "upper({Country.Name})"
     * @param dc the datasource (connection)
     * @return the new SQL field
     * @throws ReportException if the methode fails
     */
    public SQLField addSQLField( String name, int type, String sql, Datasource dc ) throws ReportException
    {
        if( !isSimpleDatasource( dc ) )
        {
            Object[] args = new Object[0];
            throw ReportExceptionFactory.createReportException( ReportErrorCode.noNewSQLs2, args );
        }

        SQLField field = new SQLField( renderer, dc );
        field.setValueType( type );
        field.setExpressionText( sql );
        field.setName( name.trim() );
        // The field is added to the array before the expression is set, so the expression is set
        // on a field that is already listed. With type -1 the expression is type-checked;
        // otherwise the given type is kept.
        renderer.sqlFields = (SQLField[])appendField( renderer.sqlFields, field );
        if( sql != null )
        {
            if( type == -1 )
            {
                field.setSQLExpression( sql );
            }
            else
            {
                field.setExpressionText( sql );
            }
        }
        fireFieldRefresh( field, 0 );
        updateFormulaReferences( null );
        return field;
    }

    /**
     * Remove an SQL expression fields.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    public void removeSQLField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.sqlFields == null )
        {
            return;
        }
        checkIndex( index, renderer.sqlFields );
        SQLField f = renderer.sqlFields[index];
        renderer.sqlFields = (SQLField[])removeFieldAt( renderer.sqlFields, index );
        fireFieldRefresh( f, 1 );
    }

    /**
     * Get a sort field from the field list.
     *
     * @param name the name of the field without bracett
     * @return the field
     */
    public SortField getSortField( String name )
    {
        if( renderer.sortFields == null )
        {
            return null;
        }
        for( int index = 0; index < renderer.sortFields.length; index++ )
        {
            SortField f = renderer.sortFields[index];
            if( f == null )
            {
                return null;
            }
            if( f.name.equalsIgnoreCase( name ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Get a sort field.
     *
     * @param index the index
     * @return the sort field
     * @throws ReportException if the methode fails
     */
    public SortField getSortField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        // A null array returns null here, while a bad index on an existing array throws from
        // checkIndex.
        if( renderer.sortFields == null || !checkIndex( index, renderer.sortFields ) )
        {
            return null;
        }
        return renderer.sortFields[index];
    }

    /**
     * Get the count of sort fields.
     *
     * @return the count of sort fields.
     */
    public int getSortFieldsCount()
    {
        int count = 0;
        if( renderer.sortFields != null )
        {
            count = renderer.sortFields.length;
        }
        return count;
    }

    /**
     * Add a sort field.
     *
     * @param fieldName the fieldname or field that should be used for sorting
     * @param type the sort direction
     * @return the new sort field
     * @throws ReportException if the methode fails
     */
    public SortField addSortField( String fieldName, int type ) throws ReportException
    {
        return addSortField( renderer.findField( true, fieldName ), type );
    }

    /**
     * Add a sort field to report.
     *
     * @param field the field that should be used for sorting
     * @param type the sort direction
     * @return the new sort field
     * @throws ReportException if the methode fails
     * @throws IllegalArgumentException if field is null.
     */
    public SortField addSortField( Field field, int type ) throws ReportException
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "Fields.addSortField null is not a valid field" );
        }
        // The field's own group is used if it has one; otherwise the first group whose field is
        // this same instance is used. A sort on a field that already has a group of type 0 is
        // refused.
        Group group = field.getGroup();
        if( group == null )
        {
            int index = 0;
            for( index = 0; index < renderer.getGroups().length; ++index )
            {
                if( ( renderer.getGroups()[index].getField() != null )
                    && ( renderer.getGroups()[index].getField() == field ) )
                {
                    group = renderer.getGroups()[index];
                    break;
                }
            }
        }

        if( group != null && group.getGroupType() == 0 )
        {
            Object[] params = new Object[2];
            params[0] = field.getName();
            params[1] = field.getTypeAsString();
            throw ReportExceptionFactory.createReportException( ReportErrorCode.groupAlreadyExists, params );
        }

        // Sorting by anything that contains a summary field is refused.
        if( field instanceof ReferenceHolder
            && ParameterApplier
                    .containsReference( (ReferenceHolder)field, SummaryField.class, false ) )
        {
            Object[] args = new Object[1];
            args[0] = field.getName();
            throw ReportExceptionFactory.createReportException( ReportErrorCode.summaryInSortField, args );
        }

        SortField sort = new SortField( renderer );
        // The sort field is named by the reference name of the target field.
        sort.setName( field.getRefName() );
        sort.setSort( type );
        renderer.sortFields = (SortField[])appendField( renderer.sortFields, sort );

        fireFieldRefresh( sort, 0 );
        return sort;
    }

    /**
     * Add a sort field to report.
     *
     * @param field the field that should be used for sorting
     * @param sortDirectionFormula a formula that returns the sort direction as number
     * @return the new sort field
     * @throws ReportException if the methode fails
     */
    public SortField addSortField( Field field, FormulaField sortDirectionFormula ) throws ReportException
    {
        // The sort direction 0 given here is there only to create the field; the direction formula
        // set afterwards supplies the direction.
        SortField sort = addSortField( field, 0 );
        sort.setSortDirectionFormula( sortDirectionFormula );
        return sort;
    }

    /**
     * Remove a sort field from report.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    public void removeSortField( int index ) throws ReportException
    {
        renderer.getEngine().checkState();
        if( renderer.sortFields == null )
        {
            return;
        }
        checkIndex( index, renderer.sortFields );
        SortField f = renderer.sortFields[index];
        renderer.sortFields = (SortField[])removeFieldAt( renderer.sortFields, index );
        fireFieldRefresh( f, 1 );
    }

    /**
     * Moves a sort fields.
     *
     * @param sourceIndex zero based index of the sort field that should be moved.
     * @param targetIndex the new index for sort field.
     * @throws ReportException if the methode fails
     * @throws IndexOutOfBoundsException -
     */
    public void moveSortField( int sourceIndex, int targetIndex ) throws IndexOutOfBoundsException, ReportException
    {
        moveField( sourceIndex, targetIndex, renderer.sortFields );
    }

    /**
     * This function creates a Field-Array from src and adds a Field element .
     *
     * @param src The source Array.
     * @param fieldToAdd The field that should added.
     * @return The newly created Array.
     */
    static final Field[] appendField( final Field[] src, final Field fieldToAdd )
    {
        int size = 0;
        if( src != null )
        {
            size = src.length;
        }
        Field[] dest = fieldToAdd.getSubFields( size + 1 );
        // A length of 1 means src was null or empty, so nothing is copied. This also keeps
        // System.arraycopy from being called with a null src.
        if( dest.length == 1 )
        {
            dest[0] = fieldToAdd;
            return dest;
        }

        System.arraycopy( src, 0, dest, 0, size );
        dest[dest.length - 1] = fieldToAdd;

        return dest;
    }

    /**
     * This methode checks whether a field can be removed or not. If it is only referenced by layout objects or joins,
     * then it may be removed.
     */
    private static boolean canRemoveField( Field field )
    {
        ReferenceHolder[] rh = field.getReferenceHolders();
        for( int index = 0; index < rh.length; index++ )
        {
            if( !( rh[index] instanceof Element ) && !( rh[index] instanceof Join ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This methode removes all references of the field and removes referencing elements from their sections.
     */
    private static void clearReferences( Field field )
    {
        if( field instanceof ReferenceHolder )
        {
            ( (ReferenceHolder)field ).resetReferences();
        }
        ReferenceHolder[] ref = field.getReferenceHolders();
        for( int index = 0; index < ref.length; index++ )
        {
            ( ref[index] ).resetReferences();
            if( ref[index] instanceof Element )
            {
                Element e = (Element)ref[index];
                Section s = (Section)e.getParent();
                if( s.contains( e ) )
                {
                    s.remove( e );
                }
            }
        }
    }

    /**
     * This function creates a Field-Array from src, but with one element less, since it removes a particular element.
     *
     * @param src The source Array.
     * @param index Index of the element to be removed.
     * @return The newly created Array.
     */
    private final Field[] removeFieldAt( final Field[] src, int index ) throws ReportException
    {
        if( src == null )
        {
            return null;
        }
        checkIndex( index, src );
        Field field = src[index];
        BaseUtils.info( Msg.getMsg( "removing", src[index].paramString() ) );
        if( canRemoveField( src[index] ) )
        {
            // removes the references to this field
            clearReferences( src[index] );
            Field[] dest = src[index].getSubFields( src.length - 1 );

            // Example: with src length 4 and index 1, dest has length 3. Element 0 is copied
            // first, then src[2..3] goes into dest[1..2]; the second count is 3 - 1 = 2.
            System.arraycopy( src, 0, dest, 0, index );
            System.arraycopy( src, index + 1, dest, index, dest.length - index );

            return dest;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            // Only reached when canRemoveField found at least one holder, so index 0 exists.
            ReferenceHolder ref = field.getReferenceHolders()[0];
            if( ref instanceof Field )
            {
                sb.append( ( (Field)ref ).getName() );
            }
            else if( ref instanceof ReportComponent )
            {
                sb.append( ( (ReportComponent)ref ).paramString() );
            }
            else
            {
                sb.append( ref );
            }
            Object[] args = new Object[2];
            args[0] = field.getName();
            args[1] = sb;
            throw ReportExceptionFactory.createReportException( ReportErrorCode.cantRemove, args );
        }

    }

    /**
     * Removes the column of the database field at the given index from its table source.
     *
     * @param src The database field list.
     * @param index Index of the field to be removed.
     */
    private final void removeDatabaseColumn( DatabaseFieldList src, int index ) throws ReportException
    {
        if( src == null )
        {
            return;
        }
        checkDatabaseIndex( index, src );
        DatabaseField column = src.elementAt( index );
        // Only the column is removed from its table source; the database field list is not changed
        // directly here.
        column.tableSource.removeColumn( column.getShortName() );
    }

    /**
     * Searches an existing summary field with the given data.
     *
     * @param summaryType the summary operation
     * @param field1 the name of the summarized field
     * @param field2 the name of the second field or null
     * @param groupTyp the name of the group's field or null
     * @param groupLevel the nth value of the summary
     * @param summaryInGroupType the section-will-be-printed condition of the group
     * @return null or the SummaryField which is identical or so similar that it seems
     *         useful to return this field (instead of a new one with similar/identical data)
     */
    public SummaryField sumFieldExists( final int summaryType, final String field1, final String field2,
            final String groupTyp, final int groupLevel, final int summaryInGroupType )
    {
        if( renderer.summaryFields == null )
        {
            return null;
        }
        for( int index = 0; index < renderer.summaryFields.length; index++ )
        {
            SummaryField h = renderer.summaryFields[index];
            if( h == null )
            {
                continue;
            }
            if( h.getField() == null )
            {
                continue;
            }
            if( h.summaryOperation == summaryType
                && h.summaryNth == groupLevel )
            {
                if( h.getField().name.equalsIgnoreCase( field1 ) )
                {
                    if( h.field2nd != null && field2 != null )
                    {
                        if( !h.field2nd.name.equalsIgnoreCase( field2 ) )
                        {
                            continue;
                        }
                    }
                    else if( h.field2nd == null && field2 != null )
                    {
                        continue;
                    }
                    else if( h.field2nd != null && field2 == null )
                    {
                        continue;
                    }
                    if( groupTyp == null && h.getGroup() == null )
                    {
                        return h;
                    }
                    if( groupTyp != null && renderer.summaryFields[index].getGroup() != null
                        && h.getGroup().getField() != null && h.getGroup().getField().name.equalsIgnoreCase( groupTyp )
                        && h.getGroup().getSectionWillBePrinted() == summaryInGroupType )
                    {
                        return h;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This function gets when one object is parsed, the id's and set the fields.
     */
    void linkFieldsAndSections()
    {
        if( renderer.formulaFields == null )
        {
            renderer.formulaFields = new FormulaField[0];
        }
        if( renderer.summaryFields == null )
        {
            renderer.summaryFields = new SummaryField[0];
        }
        if( renderer.groupFields == null )
        {
            renderer.groupFields = new GroupField[0];
        }
        if( renderer.getPromptFields() == null )
        {
            renderer.setPromptFields( new PromptField[0] );
        }
        if( renderer.sqlFields == null )
        {
            renderer.sqlFields = new SQLField[0];
        }
        int index;
        for( index = 0; index < groupFields.size(); index++ )
        {
            GroupField g = (GroupField)groupFields.get( index );
            if( g.getGroupNumber() >= 0 )
            {
                if( g.getGroup() == null )
                {
                    for( int gr = 0; gr < renderer.getGroups().length; gr++ )
                    {
                        Group group = renderer.getGroups()[gr];
                        if( group.getField() != null )
                        {
                            // The stored group number counts down across the groups that have a
                            // field, and it is decremented on each step. The group where the old
                            // value was 0 is taken, so number n selects the (n+1)-th group with a
                            // field. Example: with number 1, the first grouped group sets it to 0
                            // and the second sets it to -1 and is chosen. The number is left
                            // changed afterwards.
                            int ref = g.getGroupNumber();
                            g.setGroupNumber( ref - 1 );
                            if( ref == 0 )
                            {
                                g.setGroup( group );
                                // Only a group name field of type 12 becomes the group's name
                                // field here. For an already linked field, the rule is instead
                                // group type 2.
                                if( g.type == 12 )
                                {
                                    group.groupNameField = g;
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    Group group = g.getGroup();
                    if( group.getGroupType() == 2 )
                    {
                        group.groupNameField = g;
                    }
                }
            }
        }
        // Parameters are resolved only after all field arrays exist and group fields are linked.
        ParameterApplier.resolveParameters( renderer );

        for( index = 0; index < lineElements.size(); index++ ) //look for ends of lines
        {
            AbstractLineElement line = (AbstractLineElement)lineElements.get( index );
            // selectedIndex holds the section id of the line end; -1 means no end section was
            // recorded.
            int endSectionId = line.selectedIndex;
            if( endSectionId != -1 )
            {
                for( int group = 0; group < renderer.getGroups().length; group++ )
                {
                    // Header sections are matched by section id, and then footer sections are
                    // matched too. The last match wins.
                    if( renderer.getGroups()[group].headerArea.sections != null )
                    {
                        for( int subSection = 0; subSection < renderer.getGroups()[group].headerArea.sections.length; subSection++ )
                        {
                            if( renderer.getGroups()[group].headerArea.sections[subSection].getSectionId() == endSectionId )
                            {
                                line.setEndSection( renderer.getGroups()[group].headerArea.sections[subSection] );
                            }
                        }
                    }
                    if( renderer.getGroups()[group].footerArea != null )
                    {
                        for( int subSection = 0; subSection < renderer.getGroups()[group].footerArea.sections.length; subSection++ )
                        {
                            if( renderer.getGroups()[group].footerArea.sections[subSection].getSectionId() == endSectionId )
                            {
                                line.setEndSection( renderer.getGroups()[group].footerArea.sections[subSection] );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Write an array of fields as XML code.
     */
    static void writeFieldArray( PrintWriter writer, Engine engine, int indentLevel, Field[] f, String groupName )
            throws ReportException
    {
        String indent = BaseUtils.getIndent( indentLevel );
        if( f != null )
        {
            writer.print( indent + "<" + groupName + ">\n" );
            // fields in this list are not written
            ArrayList fControlList = engine.renderer.getFormulaContext().getExcludedFields();
            for( int index = 0; index < f.length; index++ )
            {
                if( !fControlList.contains( f[index] ) )
                {
                    f[index].writeXml( writer, indentLevel + 1 );
                }
            }
            writer.print( indent + "</" + groupName + ">\n" );
        }
    }

    /**
     * Write all current fields as XML.
     */
    static final void writeFields( PrintWriter writer, Engine engine, int indentLevel ) throws ReportException
    {
        String indent = BaseUtils.getIndent( indentLevel );
        List<FormulaField> fl = new ArrayList<FormulaField>();
        if( engine.renderer.formulaFields != null )
        {
            FormulaField[] f = engine.renderer.formulaFields;
            for( int i = 0; i < f.length; i++ )
            {
                FormulaField field = f[i];
                // Type 0 is kept as is. Types 1 and 2 are kept and changed to type 0 unless they
                // are the renderer's reserved field A or B. Type 3 is dropped. Any other type is
                // changed to 0 and kept.
                switch( field.getFormulaType() )
                {
                    case 0:
                        fl.add( field );
                        break;
                    case 1:
                        if( field != engine.renderer.getReservedFieldA() )
                        {
                            field.setFormulaType( 0 );
                            fl.add( field );
                        }
                        break;
                    case 2:
                        if( field != engine.renderer.getReservedFieldB() )
                        {
                            field.setFormulaType( 0 );
                            fl.add( field );
                        }
                        break;
                    case 3:
                        break;
                    default:
                        field.setFormulaType( 0 );
                        fl.add( field );
                }
            }
        }
        //replace origin with reduced copy
        engine.renderer.formulaFields = new FormulaField[fl.size()];
        fl.toArray( engine.renderer.formulaFields );

        writeFieldArray( writer, engine, indentLevel, engine.renderer.formulaFields, "FormulaFields" );

        // Prompts are sorted before writing so that cascading parents come first in the file.
        sortPromptFields( engine.renderer );
        writeFieldArray( writer, engine, indentLevel, engine.renderer.getPromptFields(), "PromptFields" );

        writeFieldArray( writer, engine, indentLevel, engine.renderer.sqlFields, "SQLFields" );
        if( engine.renderer.sqlFields == null )
        {
            writer.print( indent + "<SQLFields>" );
            writer.print( indent + "</SQLFields>" );
        }
        writeFieldArray( writer, engine, indentLevel, engine.renderer.summaryFields, "SummaryFields" );

        writeFieldArray( writer, engine, indentLevel, engine.renderer.sortFields, "SortFields" );

        writeUserFunctions( writer, engine.renderer.getFields(), indentLevel );

        if( engine.renderer.groupFields != null )
        {
            int max = engine.renderer.groupFields.length;
            for( int index = 0; index < engine.renderer.groupFields.length; index++ )
            {
                // Only group name fields with groupIndex <= 0 are written.
                if( engine.renderer.groupFields[index].groupIndex > 0 )
                {
                    max--;
                }
            }

            writer.print( indent + "<GroupNameFields>\n" );
            for( int index = 0; index < engine.renderer.groupFields.length; index++ )
            {
                if( engine.renderer.groupFields[index].groupIndex <= 0 )
                {
                    try
                    {
                        engine.renderer.groupFields[index].writeXml( writer, indentLevel + 1 );
                    }
                    catch( IllegalArgumentException ill )
                    {
                        BaseUtils.warning( "issues saving group field "
                                + engine.renderer.groupFields[index].name + "..." );
                        BaseUtils.printStackTrace( ill );
                    }
                }
            }
            writer.print( indent + "</GroupNameFields>\n" );
        }
    }

    /**
     * Write XML of all user functions.
     */
    private static void writeUserFunctions( PrintWriter writer, Fields fields, int indentLevel )
    {
        String indent = BaseUtils.getIndent( indentLevel );
        if( fields == null )
        {
            return;
        }
        writer.print( indent + "<UserFunctions>\n" );
        for( int index = 0; index < fields.getFunctionsCount(); index++ )
        {
            writeUserFunction( fields.getFunction( index ), indentLevel + 1, writer );
        }
        writer.print( indent + "</UserFunctions>\n" );
    }

    /**
     * Write XML of a user function.
     */
    private static void writeUserFunction( UserFunction function, int indentLevel, PrintWriter writer )
    {
        String indent = BaseUtils.getIndent( indentLevel );
        indentLevel++;
        StringBuilder sb = new StringBuilder();
        writer.print( indent + "<Field" + ReportXmlWriter.attribute( "type", "UserFunction" )
                + ReportXmlWriter.attribute( "valueType",
                        ReportXmlWriter.intToString( function.getValueType() ) )
                + ">\n" );

        if( function.getName() != null )
        {
            ReportXmlWriter.appendValueElement( sb, indentLevel, UserFunctionXml.Tag.Name.name(),
                    function.getName() );
        }
        if( function.getDescription() != null )
        {
            ReportXmlWriter.appendValueElement( sb, indentLevel, UserFunctionXml.Tag.Description.name(),
                    function.getDescription() );
        }
        ReportXmlWriter.appendValueElement( sb, indentLevel, UserFunctionXml.Tag.BasicSyntax.name(),
                ReportXmlWriter.intToString( function.getSyntax() ) );
        sb.append( BaseUtils.getIndent( indentLevel ) );
        sb.append( ReportXmlWriter.toXmlText( function.getFormula() ) );
        sb.append( '\n' );
        writer.write( sb.toString() );

        writer.print( indent + "</Field>\n" );
    }

    /**
     * Puts all depending prompt fields after its parent field
     *
     * @param renderer The renderer with the prompts for sorting
     */
    private static void sortPromptFields( ReportRenderer renderer )
    {
        if( renderer.getPromptFields() == null )
        {
            return;
        }
        List<PromptField> fields = new ArrayList<PromptField>();
        Collections.addAll( fields, renderer.getPromptFields() );
        boolean moved;
        do
        {
            moved = false;
            for( int index = 0; index < fields.size(); index++ )
            {
                PromptField prompt = fields.get( index );
                DynamicValueProvider vp = prompt.getDefaultValueProvider();
                if( vp instanceof HasCascadingParent )
                {
                    Field parent = ( (HasCascadingParent)vp ).getParent();
                    int parentIndex = parent == null ? -1 : fields.indexOf( parent );
                    if( parentIndex > index )
                    {
                        fields.remove( index );
                        fields.add( parentIndex, prompt );
                        moved = true;
                        break;
                    }
                }
            }
        }
        while( moved );
        // The list has the same size as the current array, so toArray fills and returns that
        // existing array.
        renderer.setPromptFields( fields.toArray( renderer.getPromptFields() ) );
    }

    /**
     * Checks whether a field name is in use.
     *
     * @param type the field type: 10 special, 11 summary, 12 group name, 13 formula, 14 database, 15 sort, 16 prompt,
     *            17 SQL field
     * @param name the field name
     * @return true, if the given field name is already in use for that type
     */
    public boolean checkIfNameExists( final int type, final String name )
    {
        Field[] fields = null;
        switch( type )
        {
            case 10:
                fields = renderer.specialFields;
                break;
            case 11:
                fields = renderer.summaryFields;
                break;
            case 12:
                fields = renderer.groupFields;
                break;
            case 13:
                fields = renderer.formulaFields;
                break;
            case 14:
                // The database field list is used without a null check here, unlike in
                // getDatabaseFieldsCount.
                return renderer.getDatabaseFieldList().contains( name );
            case 15:
                fields = renderer.sortFields;
                break;
            case 16:
                fields = renderer.getPromptFields();
                break;
            case 17:
                fields = renderer.sqlFields;
                break;
            default:
                throw ValueExceptions.illegalValue( type, "type", null );
        }
        return containsFieldName( fields, name );
    }

    static boolean containsFieldName( Field[] fields, String name )
    {
        if( fields == null )
        {
            return false;
        }
        for( int index = 0; index < fields.length; index++ )
        {
            if( fields[index].checkNameExists( name ) )
            {
                return true;
            }
        }
        return false;
    }

    //------------------methods for field event listeners-----------------------------

    /**
     * Add as new field listener.
     *
     * @param frl the listener that will added.
     */
    public void addListener( final RDC.FieldsRefreshListener frl )
    {
        // The list may be null here, either because no listener was added yet or because the
        // object was deserialized.
        if( listenerList == null )
        {
            listenerList = new EventListenerList();
        }
        listenerList.add( RDC.FieldsRefreshListener.class, frl );
    }

    /**
     * Remove a field listener.
     *
     * @param frl the field listener that will removed.
     */
    public void removeListener( final RDC.FieldsRefreshListener frl )
    {
        if( listenerList == null )
        {
            return;
        }
        listenerList.remove( RDC.FieldsRefreshListener.class, frl );
    }

    /**
     * Notifies all listeners.
     *
     * @param field the changed field, may only be null for mode 3
     * @param mode 0 added, 1 removed, 2 updated, 3 moved or renamed
     */
    void fireFieldRefresh( Field field, int mode )
    {
        // Null is accepted only for mode 3, which is used after alias changes that affect many
        // fields.
        if( field == null && mode != 3 )
        {
            throw new RuntimeException( "Field is null" );
        }
        if( listenerList == null )
        {
            return;
        }
        Object[] listeners = listenerList.getListenerList();

        for( int index = listeners.length - 2; index >= 0; index -= 2 )
        {
            if( listeners[index] == RDC.FieldsRefreshListener.class )
            {
                ( (RDC.FieldsRefreshListener)listeners[( index + 1 )] )
                        .refresh( new RDC.FieldsRefreshEvent( renderer.getEngine(), field, mode ) );
            }
        }
    }

    static void notifyFieldRefresh( ReportBase report, Field field, int mode )
    {
        // Any Throwable from a listener is logged, so callers of this helper never see listener
        // errors.
        try
        {
            report.getFields().fireFieldRefresh( field, mode );
        }
        catch( Throwable e1 )
        {
            BaseUtils.printStackTrace( e1 );
            BaseUtils.info( "Problems occurred while submit refresh event." );
        }
    }

    /**
     * Check the index.
     */
    private boolean checkIndex( int index, Field[] array )
    {
        if( index < 0 )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less than zero ("
                    + index + ") is impossible." );
        }
        int count = array == null ? 0 : array.length;
        if( index >= count )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + index + " of "
                    + count + " field(s) is impossible." );
        }
        return true;
    }

    /**
     * Check the index.
     */
    private boolean checkDatabaseIndex( int index, DatabaseFieldList array )
    {
        if( index < 0 )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index less than zero ("
                    + index + ") is impossible." );
        }
        int count = array == null ? 0 : array.size();
        if( index >= count )
        {
            throw new IndexOutOfBoundsException( "The access to a field with zero based index " + index + " of "
                    + count + " field(s) is impossible." );
        }
        return true;
    }

    /**
     * Add a new group level field.
     *
     * @return the GroupField
     */
    GroupField addGroupNameField( Group group )
    {
        GroupField groupField = new GroupField( renderer, group );
        renderer.groupFields = (GroupField[])appendField( renderer.groupFields, groupField );
        fireFieldRefresh( groupField, 0 );
        return groupField;
    }

    /**
     * Remove a group name field.
     *
     * @param index zero based index of the field that will be removed
     * @throws ReportException if the methode fails
     */
    void removeGroupNameField( int index ) throws ReportException
    {
        // No state check is done here, and an invalid index throws ArrayIndexOutOfBoundsException
        // before removeFieldAt checks it.
        GroupField g = renderer.groupFields[index];
        renderer.groupFields = (GroupField[])removeFieldAt( renderer.groupFields, index );
        fireFieldRefresh( g, 1 );
    }

    /**
     * Change the value of all alias names in the tables.
     *
     * @param newAlias The new alias name for all old aliases.
     * @param dc The datasource to change.
     * @throws ReportException if the function failed.
     */
    public void changeAllAliases( String newAlias, Datasource dc ) throws ReportException
    {
        changeAliases( "", newAlias, dc, true );
    }

    /**
     * Change the alias name in the tables.
     *
     * @param oldAlias The old Alias name for the tables.
     * @param newAlias The new alias name
     * @param dc The datasource to change.
     * @throws ReportException if the function failed.
     */
    public void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        changeAliases( oldAlias, newAlias, dc, false );
    }

    private void changeAliases( String oldAlias, String newAlias, Datasource dc, boolean allAliases )
            throws ReportException
    {
        if( renderer == null )
        {
            return;
        }
        if( renderer.getGroups() == null )
        {
            return;
        }

        ReportRenderer _render = renderer;

        int count = getDatabaseFieldsCount();
        StringList oldAliasList = new StringList( dc.getAliasList() );
        // This snapshot of the names is used to restore every field if the rename fails part way.
        String[] oldNames = new String[count];
        String name;
        DatabaseField f;
        int index; // field index
        for( index = 0; index < count; ++index )
        {
            oldNames[index] = getDatabaseField( index ).getName();
        }

        Map<String, String> fieldsToUpdate = new HashMap<>();
        ArrayList<DatabaseField> removedFields = new ArrayList<>();
        try
        {
            // The target table source's SQL is used to find the column name behind an alias in a
            // hand-written query.
            TableSource tableSource = dc.getTableSource( newAlias );
            String sql = tableSource.getSql();

            for( index = 0; index < count; ++index )
            {
                f = getDatabaseField( index );
                // When all aliases change, unreferenced fields, fields used only by joins, and
                // filtered columns under ignore-filtering are left under their old name.
                if( allAliases && f.getReferenceHolderCount() <= 0 )
                {
                    continue;
                }

                if( allAliases )
                {
                    // finds out if the field is only used by joins
                    boolean onlyJoins = true;
                    ReferenceHolder[] refs = f.getReferenceHolders();
                    for( int i = 0; i < refs.length; i++ )
                    {
                        if( !( refs[i] instanceof Join ) )
                        {
                            onlyJoins = false;
                            break;
                        }
                    }

                    if( onlyJoins || _render.getReportProperties().isIgnoreFiltering()
                        && Database.isFilteredColumn( f, _render.getReservedFieldA() ) )
                    {
                        continue;
                    }
                }

                name = f.getName();

                StringBuilder columnName = new StringBuilder();
                // The substring test is a cheap pre-check; the tokenizer below does the real
                // matching.
                if( sql != null && sql.toLowerCase().contains( name.toLowerCase() ) ) // make the check faster with easy case
                {
                    // this remove quotes and alias name, to get the real column name.
                    StringTokenizer sqlTokenizer = new StringTokenizer( sql, " \"\'`\n\r\t,", true );
                    boolean nameFound = false;
                    boolean foundAS = false;
                    String quote = null;
                    while( sqlTokenizer.hasMoreTokens() )
                    {
                        String token = sqlTokenizer.nextToken();
                        switch( token.toLowerCase() )
                        {
                            case " ":
                            case "\n":
                            case "\r":
                            case "\t":
                                continue;
                            case "\"":
                            case "\'":
                            case "`":
                            case "\u00B4":
                                // a quoted alias follows
                                if( foundAS )
                                {
                                    quote = token;
                                    break;
                                }
                                continue;
                            case ",":
                                // next name
                                nameFound = false;
                                foundAS = false;
                                continue;
                            case "as":
                                if( nameFound )
                                {
                                    foundAS = true;
                                    nameFound = false;
                                }
                                continue;
                            default: //NOSONAR
                                if( token.equalsIgnoreCase( name ) )
                                {
                                    nameFound = true;
                                    continue;
                                }
                                break;
                        }

                        // Reached on a non-name token or on an opening quote once AS is found. The
                        // token is read as the alias only if AS was seen.
                        if( foundAS )
                        {
                            columnName.setLength( 0 );
                            if( quote != null )
                            {
                                // read to the closing quote
                                while( sqlTokenizer.hasMoreTokens() )
                                {
                                    String aliasPart = sqlTokenizer.nextToken();
                                    if( aliasPart.equals( quote ) )
                                    {
                                        break;
                                    }
                                    columnName.append( aliasPart );
                                }
                            }
                            else
                            {
                                columnName.append( token );
                            }
                            break;
                        }

                    }
                }

                {
                    // the alias is the part of the name before the first dot
                    String alias = name;
                    int dot = alias.indexOf( '.' );
                    if( dot >= 0 )
                    {
                        alias = alias.substring( 0, dot );
                    }
                    int lastDot = alias.lastIndexOf( '.' );
                    if( lastDot >= 0 )
                    {
                        alias = alias.substring( lastDot + 1 );
                    }

                    // Finds out if the alias sits in alias list.
                    if( oldAlias.length() != 0 || !oldAliasList.contains( alias ) )
                    {
                        if( !alias.equals( oldAlias ) )
                        {
                            continue;
                        }
                    }
                }

                try
                {
                    // When no alias was found in the SQL, the field's short name is used as the
                    // column name.
                    if( columnName.length() == 0 )
                    {
                        columnName.append( f.getShortName() );
                    }

                    String newName = newAlias + '.' + columnName.toString();
                    // If a field with the new name already exists, it is merged away when
                    // unreferenced and not the same field. The renamed field keeps its column
                    // label.
                    if( _render.getDatabaseFieldList().contains( newName ) )
                    {
                        DatabaseField fieldToRemove = getDatabaseField( newName );
                        if( !removedFields.contains( fieldToRemove ) )
                        { // not yet in removed list
                            if( fieldToRemove.getReferenceHolderCount() == 0 && fieldToRemove != f )
                            {
                                // no used field, remove it
                                removedFields.add( fieldToRemove );
                                tableSource.addField( f );
                            }
                        }
                        f.setColumnLabel( fieldToRemove.getColumnLabel() );
                    }

                    // remember changed column references when all aliases are changed
                    if( oldAlias.length() == 0 && !columnName.toString().equals( f.getShortName() ) )
                    {
                        fieldsToUpdate.put( name, newName );
                    }

                    // remove the old alias from database field
                    f.setName( newName );
                }
                catch( ReportException ex )
                {
                    // A rename that fails is fatal only for a used field. An unused field gets a
                    // column added in the target table instead.
                    if( f.isUsed() )
                    {
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldReferenced,
                                new Object[] { f.getName(), newAlias } );
                    }
                    else
                    {
                        tableSource.addColumn( f.getShortName(), f.getValueType() );
                        f.setName( newAlias + '.' + f.getShortName() );
                    }
                }

            }

            // remove all fields, that will merge with existing fields
            for( DatabaseField databaseField : removedFields )
            {
                tableSource.removeField( databaseField );
            }
        }
        catch( ReportException ex )
        {
            // restore old aliases
            count = getDatabaseFieldsCount();
            for( index = 0; index < count; ++index )
            {
                getDatabaseField( index ).setName( oldNames[index] );
            }
            throw ex;
        }

        // Exact name changes are applied before the general alias change.
        for( Map.Entry<String, String> entry : fieldsToUpdate.entrySet() )
        {
            applyAliasChange( entry.getKey(), entry.getValue(), dc );
        }

        applyAliasChange( oldAlias, newAlias, dc );
        // A null field with mode 3 is the only null event fireFieldRefresh accepts.
        fireFieldRefresh( null, 3 );
    }

    /**
     * Applies an alias change to summaries, formulas, groups, SQL fields, sort fields and subreports.
     *
     * @param oldAlias the old alias, empty for all aliases
     * @param newAlias the new alias
     * @param dc the datasource
     * @throws ReportException If the function failed.
     */
    private void applyAliasChange( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        ReportRenderer _render = renderer;

        // check summary fields with table name
        for( int index = 0; _render.summaryFields != null && index < _render.summaryFields.length; index++ )
        {
            _render.summaryFields[index].changeAliasName( oldAlias, newAlias );
        }

        if( _render.getReservedFieldA() != null )
        {
            _render.getReservedFieldA().applyAliasChange( oldAlias, newAlias, dc );
        }
        if( _render.getReservedFieldB() != null )
        {
            _render.getReservedFieldB().applyAliasChange( oldAlias, newAlias, dc );
        }

        for( int index = 0; index < _render.getGroups().length; index++ )
        {
            if( _render.getGroups()[index] != null )
            {
                _render.getGroups()[index].changeAllAliases( oldAlias, newAlias, dc );
            }
        }

        {
            if( this.renderer.formulaFields != null )
            {
                int len = this.renderer.formulaFields.length;
                for( int i = 0; i < len; i++ )
                {
                    this.renderer.formulaFields[i].applyAliasChange( oldAlias, newAlias, dc );
                }
            }
        }

        // Remove all SQL fields when all aliases change, otherwise change their alias names
        if( this.renderer.sqlFields != null )
        {
            if( oldAlias.length() == 0 )
            { // change alias for all tables
                // Removed from the end because each removal replaces the array with a shorter one.
                // Removal throws if an SQL field is still referenced, and that error leaves this
                // method.
                for( int i = this.renderer.sqlFields.length - 1; i >= 0; --i )
                {
                    removeSQLField( i );
                }
            }
            else
            {
                for( int i = this.renderer.sqlFields.length - 1; i >= 0; --i )
                {
                    this.renderer.sqlFields[i].changeAliasName( oldAlias, newAlias );

                }
            }
        }

        // change name from sort fields, because alias is in reference names.
        for( int i = 0; this.renderer.sortFields != null && i < this.renderer.sortFields.length; ++i )
        {
            this.renderer.sortFields[i].updateName();
        }

        //update the subreports
        try
        {
            Engine engine = _render.getEngine();
            for( int i = 0; i < engine.getSubReportCount(); ++i )
            {
                engine.getSubReport( i ).getFields().applyAliasChange( oldAlias, newAlias, dc );
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * Checks if the report contains only table sources and one Connection and no Stored Procedures
     *
     * @return true, if the report contains only tables and one connection and no Stored procedures.
     */
    public boolean onlyTablesAndOneConnection()
    {
        DatabaseTables dts = renderer.getDatabaseTables();
        int size = dts.getDatasourceCount();
        if( size > 1 || size == 0 )
        {
            return false;
        }

        Datasource dc = dts.getDatasource( 0 );
        return isSimpleDatasource( dc );
    }

    /**
     * A datasource counts as simple when no table source has its own SQL, none has type value 2 or
     * 3, each has type 1, and no prompt field belongs to a stored procedure. An exception from
     * getType is logged and that table is treated as passing.
     */
    private boolean isSimpleDatasource( Datasource dc )
    {
        if( dc == null )
        {
            throw new IllegalArgumentException( "Parameter 'datasource' is null" ); //NOPMD
        }

        for( int i = 0; i < dc.getTableSourceCount(); i++ )
        {
            TableSource tps = dc.getTableSource( i );
            if( tps.getSql() != null )
            {
                return false;
            }
            if( tps.getTypeValue() == 3
                || tps.getTypeValue() == 2 )
            {
                return false;
            }
            try
            {
                if( tps.getType() == 1 )
                {
                    continue;
                }
                return false;
            }
            catch( Exception e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
        }

        if( renderer.getPromptFields() != null )
        {
            for( int i = 0; i < renderer.getPromptFields().length; i++ )
            {
                if( renderer.getPromptFields()[i].storedProcedure != null )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keep only plain formulas (formula type 0).
     */
    void keepPlainFormulas()
    {
        int count = 0;
        if( renderer.formulaFields == null )
        {
            return;
        }
        for( int i = 0; i < renderer.formulaFields.length; i++ )
        {
            if( renderer.formulaFields[i].getFormulaType() == 0 )
            {
                ++count;
            }
        }

        FormulaField[] fields = new FormulaField[count];
        int counter = 0;
        for( int i = 0; i < renderer.formulaFields.length; i++ )
        {
            if( renderer.formulaFields[i].getFormulaType() == 0 )
            {
                fields[counter] = renderer.formulaFields[i];
                ++counter;
            }
        }
        renderer.formulaFields = fields;
    }

    /**
     * Get a group name field by its one based id.
     *
     * @param id the ID
     * @param renderer the renderer with the group fields
     * @return the field
     * @throws ArrayIndexOutOfBoundsException if the id is not valid
     */
    static Field getGroupFieldById( int id, ReportRenderer renderer ) throws ArrayIndexOutOfBoundsException
    {
        return renderer.groupFields[id - 1];
    }

    /**
     * Finds the field referenced by the attributes.
     */
    static Field readFieldRef( Attributes atts, ReportRenderer renderer )
    {
        // "refname" is preferred and "value" is the fallback.
        String name = atts.getValue( "refname" );
        if( name == null )
        {
            name = atts.getValue( "value" );
        }
        // a group name field is written with the number of its group only
        int id = Group.readGroupNumber( atts );
        if( name == null && "GroupNameField".equals( atts.getValue( "type" ) ) && id > 0 && renderer.groupFields != null && id <= renderer.groupFields.length )
        {
            return getGroupFieldById( id, renderer );
        }
        if( ReportXmlWriter.tagCodes.get( atts.getValue( "type" ) ) == Field.SPECIAL_FIELD )
        {
            return findSpecialField( name, renderer );
        }
        return findFieldByTypeCode( name, Group.readGroupNumber( atts ), renderer );
    }

    /**
     * Get a field in this report.
     *
     * @param name the field name.
     * @return the field
     */
    public Field getField( String name )
    {
        return findField( name, renderer );
    }

    /**
     * This function returns a field depending on the name and the type.
     */
    static Field findField( final String refName, final ReportRenderer renderer )
    {
        return findFieldByTypeCode( refName, -1, renderer );
    }

    /**
     *
     * @param refName The name of the field
     * @param type The typecode of the field
     * @param groupFieldId Id for group name fields
     * @return null or the field
     */
    static Field findFieldByType( final String refName, final int type, final int groupFieldId,
            final ReportRenderer renderer )
    {
        //id is especially needed when groupNameFields, because otherwise we cant differa the group
        Field[] fields = null;
        switch( type )
        {
            case 14:
            {
                DatabaseFieldList databaseFields = renderer.getDatabaseFieldList();
                return databaseFields.get( refName );
            }
            case 10:
                fields = renderer.specialFields;
                break;
            case 16:
                fields = renderer.getPromptFields();
                break;
            case 17:
                fields = renderer.sqlFields;
                break;
            case 13:
                fields = renderer.formulaFields;
                break;
            case 15:
                fields = renderer.sortFields;
                break;
            case 11:
                fields = renderer.summaryFields;
                break;
            case 12:
                return getGroupFieldById( groupFieldId, renderer );
            default:
                return null;
        }
        if( fields == null )
        {
            return null;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            Field currentField = fields[i];
            if( refName.equalsIgnoreCase( currentField.name ) )
            {
                return currentField;
            }
        }
        return null;
    }

    /**
     *
     * @param _name The name of the field
     * @param typeCode The id of the group name field
     * @param renderer the renderer with the fields
     * @return null or the field
     */
    static Field findFieldByTypeCode( final String _name, final int typeCode, final ReportRenderer renderer )
    {
        if( renderer == null || _name == null )
        {
            return null;
        }
        //destroy all '{' '}' people send to us
        String refName = stripBraces( _name );
        int _type = ReportRenderer.fieldTypeOf( refName );
        String name = _type == 14 ? refName : refName.substring( 1 );
        return findFieldByType( name, _type, typeCode, renderer );
    }

    /**
     * Finds a special field by its name.
     *
     * @param name The name of the special field.
     * @return The field, or null, if the field can not found.
     */
    static Field findSpecialField( String name, ReportRenderer renderer )
    {
        Field f = null;
        if( name != null )
        {
            // An unknown special field name or a bad index returns null instead of throwing.
            try
            {
                int i = SpecialField.OperationType.valueOf( name ).getValue();
                f = renderer.getFields().getSpecialField( i );
            }
            catch( Exception ec )
            {
                return null;
            }
        }
        return f;
    }

    /**
     * Read the field name without braces
     */
    static String stripBraces( String refName )
    {
        if( refName.charAt( 0 ) == '{' )
        {
            refName = refName.substring( 1, refName.length() - 1 );
        }
        return refName;
    }

    /**
     * Read an element from saveAsXML definition
     */
    static Field readField( Attributes atts, ReportRenderer renderer )
    {
        String type = atts.getValue( "type" );
        // The type attribute is mapped to a tag code through ReportXmlWriter.tagCodes.
        int _type = ReportXmlWriter.tagCodes.get( type );
        String name = atts.getValue( "value" );
        Field f = null;
        switch( _type )
        {
            // A summary given by reference ("#..." or "{#...") is looked up. Otherwise the value
            // must have the form "<operation> <refs>", with a space after the operation. Example:
            // "Sum ({T.a}, {T.b})" gives the operation "Sum", and blank parts of the split are
            // dropped later, leaving "T.a" and " T.b".
            case 11:
                if( name.startsWith( "{#" ) || name.startsWith( "#" ) )
                {
                    f = readFieldRef( atts, renderer );
                }
                else
                {
                    int p = name.indexOf( " " );
                    String operation = name.substring( 0, p );
                    String refs = name.substring( p + 1 ); //field name enclosed in parantheses and comma delimited
                    String[] references = refs.split( "[(),{}]" );
                    f = parseSummaryField( renderer, operation, references, name );
                }
                break;
            case 12:
                f = getGroupFieldById( Integer.valueOf( atts.getValue( "id" ) ).intValue(), renderer );
                break;
            case 15:
                f = renderer.getFields().getSortField( name );
                break;
            case 10:
                f = Fields.findSpecialField( name, renderer );
                break;
            default:
                try
                {
                    f = readFieldRef( atts, renderer );
                }
                catch( Exception ex )
                {
                    BaseUtils.error( ex );
                }
        }
        // Unresolved references become an UnknownField, so callers never get null.
        if( f == null )
        {
            f = new UnknownField();
        }
        return f;
    }

    /**
     * Finds or creates the summary field of a definition.
     *
     * @param renderer the renderer with the fields
     * @param operation the summary operation name
     * @param references the parts of the field references
     * @param functionName The name of the function for check
     * @return the SummaryField
     */
    static Field parseSummaryField( ReportRenderer renderer, String operation, String[] references,
            String functionName )
    {
        List<String> strings = new ArrayList<String>();
        for( String string : references )
        {
            if( string.trim().length() > 0 )
            {
                strings.add( string );
            }
        }
        int opCode = SummaryField.getSummaryOperation( operation );
        Field field = findField( strings.get( 0 ), renderer );
        if( field == null )
        {
            BaseUtils.error( "field unknown while parsing summary field definition: " + strings.get( 0 ) );
            return null;
        }
        Field field2nd = null;
        if( strings.size() > 1 )
        {
            field2nd = findField( strings.get( 1 ), renderer );
        }

        // This instance is used only to carry the operation and the fields and to hold the
        // generated name. The summary that is returned comes from addSummaryField.
        SummaryField s = new SummaryField( renderer );
        s.setSummaryOperation( opCode );
        s.setField( field );
        if( field2nd != null )
        {
            s.setField2nd( field2nd );
        }
        try
        {
            //search if we have already this summary
            Fields fields = renderer.getFields();
            int count = fields.getSummaryFieldsCount();
            for( int i = 0; i < count; i++ )
            {
                SummaryField sf = fields.getSummaryField( i );
                if( sf.getField().equals( field ) && sf.getSummaryOperation() == opCode )
                {
                    Field summaryField2nd = sf.getField2nd();
                    if( sf.getName().equals( functionName ) )
                    {
                        if( summaryField2nd == null && field2nd == null )
                        {
                            return sf;
                        }
                        else
                        {
                            if( summaryField2nd != null && summaryField2nd.equals( field2nd ) )
                            {
                                return sf;
                            }
                        }
                        //else: different summary field, could be SUM(a,b) and SUM(a,c) has been added!
                        return sf;
                    }
                    //else there is a different summary with same opCode ans same first arg
                }
            }
            //and when this field is not present add it to this object
            String name = SummaryField.generateName( field.getName(), null, opCode,
                    field2nd != null ? field2nd.getName() : null );
            s.setName( name );
            return fields.addSummaryField( field, field2nd, opCode, s.getName() );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    /**
     * This class is used as replacement for a Field that is unknown while reading a saveAsXML file.
     */
    protected static class UnknownField extends Field
    {
        /**
         * The constructor.
         */
        public UnknownField()
        {
            name = "Unknown";
            setValueType( -1 );
        }

        @Override
        Field[] getSubFields( int size )
        {
            // Returns a typed array so that appendField and removeFieldAt keep producing
            // UnknownField arrays.
            Fields.UnknownField[] ret = new Fields.UnknownField[size];
            return ret;
        }

        /**
         * The body of the saveAsXML code
         */
        @Override
        protected void writeBody( PrintWriter writer, int indentLevel )
        {
            // really nothing to save in unknown fields
        }

        /**
         * Set a name for the field.
         *
         * @param name the new name.
         * @throws ReportException if the methode fails
         */
        @Override
        public void setName( final String name ) throws ReportException
        {
            this.name = name;
        }

        /**
         * Get the field name.
         *
         * @return the field name
         */
        @Override
        public String getName()
        {
            return super.getName();
        }

        /**
         * No value is available for this field.
         *
         * @return always null.
         * @throws ReportException -
         */
        @Override
        Object getValue() throws ReportException
        {
            return null;
        }

    }

    /**
     * true if updating references should be done as soon as a field is added/changed. false disables this updates which
     * otherwise may take a considerable amount of time with larger reports
     */
    void setUpdateReferences( boolean updateReferences )
    {
        this.updateReferences = updateReferences;
    }

    /**
     * Get the count of user functions.
     *
     * @return the count of user functions.
     */
    public int getFunctionsCount()
    {
        return renderer.userFunctions.getFunctionsCount();
    }

    /**
     * Get a user function.
     *
     * @param index the index
     * @return the user function
     */
    public UserFunction getFunction( int index )
    {
        return renderer.userFunctions.getFunction( index );
    }

    /**
     * Get a user function.
     *
     * @param name the function name.
     * @return the user function
     */
    public UserFunction getFunction( String name )
    {
        return renderer.userFunctions.getFunction( name );
    }

    /**
     * Add a new user function.
     *
     * @param name the function name
     * @param formula the formula to calculate the fields value
     * @param syntax the syntax
     * @return the new UserFunction
     */
    public UserFunction addFunction( final String name, final String formula, final int syntax )
    {
        UserFunction ufn = renderer.userFunctions.createFunction( name, syntax );
        ufn.setFormula( formula );
        return ufn;
    }

    /**
     * Returns the field index based on the type
     *
     * @param field the field to search
     * @return the index or -1 if not found
     */
    private int getFieldIndex( Field field ) throws ReportException
    {
        // Fields are compared by identity, not by name. Group name and special fields are not
        // searched and give -1.
        switch( field.getType() )
        {
            case 14:
                for( int i = 0; i < getDatabaseFieldsCount(); i++ )
                {
                    if( getDatabaseField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 13:
                for( int i = 0; i < getFormulaFieldsCount(); i++ )
                {
                    if( getFormulaField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 11:
                for( int i = 0; i < getSummaryFieldsCount(); i++ )
                {
                    if( getSummaryField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 15:
                for( int i = 0; i < getSortFieldsCount(); i++ )
                {
                    if( getSortField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 16:
                for( int i = 0; i < getPromptFieldsCount(); i++ )
                {
                    if( getPromptField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            case 17:
                for( int i = 0; i < getSQLExpressionFieldsCount(); i++ )
                {
                    if( getSQLExpressionField( i ) == field )
                    {
                        return i;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Returns false when the field is not found in its type's list. Removal can still throw when
     * the field is referenced.
     */
    public boolean removeField( Field field ) throws ReportException
    {
        int index = getFieldIndex( field );
        if( index != -1 )
        {
            switch( field.getType() )
            {
                case 14:
                    removeDatabaseField( index );
                    break;
                case 13:
                    removeFormulaField( index );
                    break;
                case 11:
                    removeSummaryField( index );
                    break;
                case 15:
                    removeSortField( index );
                    break;
                case 16:
                    removePromptField( index );
                    break;
                case 17:
                    removeSQLField( index );
                    break;
                default:
                    break;
            }
        }
        return index != -1;
    }

    /**
     * Notifies the listeners that a field was changed.
     *
     * @param field the field
     * @param mode 0 added, 1 removed, 2 updated, 3 moved or renamed
     */
    void fieldChanged( Field field, int mode )
    {
        fireFieldRefresh( field, mode );
    }

    /**
     * Notifies the listeners that an element references a field.
     *
     * @param field the field
     * @param mode the kind of change, 2 for updated
     */
    void addReference( Field field, int mode )
    {
        fireFieldRefresh( field, mode );
    }

    /**
     * Finds a field by name and type in the fields of a report.
     *
     * @param name the name without the type prefix
     * @param type the field type
     * @param groupFieldId the id of a group name field, -1 for other fields
     * @param report the report
     * @return the field or null
     */
    static Field findReportFieldByType( String name, int type, int groupFieldId, ReportBase report )
    {
        return findFieldByType( name, type, groupFieldId, report.getFields().renderer );
    }

    /**
     * Returns whether a prompt has the given name.
     *
     * @param prompts the prompts
     * @param name the name
     * @return true if the name is used
     */
    static boolean isPromptNameInUse( PromptField[] prompts, String name )
    {
        for( int i = 0; prompts != null && i < prompts.length; i++ ) {
            if( prompts[i].getName().equalsIgnoreCase( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a field of the list has the given name.
     *
     * @param fields the summary or SQL fields
     * @param name the name
     * @return true if the name is used
     */
    static boolean isNameInUse( Field[] fields, String name )
    {
        for( int i = 0; fields != null && i < fields.length; i++ ) {
            if( name.equalsIgnoreCase( fields[i].getName() ) ) {
                return true;
            }
        }
        return false;
    }
}
