package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.lib.objects.MutableInteger;
import com.inet.report.Validity.States;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaContext3;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNodeIterator;
import com.inet.report.formula.FormulaVariableMap;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.ParsedFormula;
import com.inet.report.formula.ReferenceRegistry;
import com.inet.report.formula.ReferencingFormula;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionBuilder;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.plugins.ReportingServerPlugin;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

@PublicApi
public class FormulaField extends Field implements ReferenceHolder, Validatable, IFormulaData
{
    private static final ConfigValue<Integer> compatibilityLevel = new ConfigValue<>(ConfigKey.COMPATIBILITY_LEVEL);

    /**
     * Type of FormulaField. Normal Formulas with the purpose to deliver a special value to the output document.
     * Every user formula can put on the report wherever you want.
     */
    public static final int FORMULA_USER = 0;

    /**
     * Type of FormulaField. A formula which decides if a record is displayed. If the formula returns false then the
     * record is not displayed.
     */
    public static final int FORMULA_RECORD_SELECTION = 1;

    /**
     * Type of FormulaField. A formula which decides if a group is displayed. If the formula returns false then the
     * group is not displayed.
     */
    public static final int FORMULA_GROUP_SELECTION = 2;

    /**
     * Type of FormulaField. Is used for property formulas. A formula which defines a property value of a element (e.g.
     * the size of a rectangle)
     */
    public static final int FORMULA_PROPERTY = 3;

    /**
     * Specifies the behavior of the {@link FormulaField} with null valued input. Returns always null but use field
     * marking and other performance optimization techniques.
     */
    public static final int TREAT_NULL_AS_NULL = 0;

    /**
     * Specifies the behavior of the {@link FormulaField} with null valued input. Returns the default value of the input
     * if the input is null and will execute the formula otherwise.
     */
    public static final int TREAT_NULL_BY_DEFAULT = 1;

    /**
     * Specifies the behavior of the {@link FormulaField} with null valued input. Throws always an excpetion as default
     * value if the input is null.
     */
    public static final int TREAT_NULL_BY_EXCEPTION = 2;

    /**
     * Constant for unspecified evaluate time. If this field is registered in the report, then this constant is not
     * possible returned by {@link #getEvaluateTime()}.
     */
    public static final int UNSPECIFIED_EVALUATE_TIME = -1;

    /**
     * Constant for evaluate time 'before reading records'. This field is evaluated only once at the beginning when the
     * engine is in the preparation phase.
     */
    public static final int BEFORE_READING_RECORDS = 0;

    /**
     * Constant for evaluate time 'while reading records'. This field is evaluated during the reading of the records.
     */
    public static final int WHILE_READING_RECORDS = 1;

    /**
     * Constant for evaluate time 'after reading records'. This field is evaluated when it is directly referenced by a
     * summary field or used in a summary field.
     */
    public static final int AFTER_READING_RECORDS = 2;

    /**
     * Constant for evaluate time 'while printing records'. This field is evaluated each time a record would be
     * displayed.
     */
    public static final int WHILE_PRINTING_RECORDS = 3;

    /**
     * Constant for Crystal syntax. The formula uses the syntax from Crystal Reports.
     */
    public static final int SYNTAX_CRYSTAL = 1001;

    /**
     * Constant for Basic syntax. The formula uses the syntax from Basic.
     */
    public static final int SYNTAX_BASIC = 1002;

    private HashMap<ReferencedObject, MutableInteger> referenceCounts = new HashMap<>();

    private int syntax = SYNTAX_CRYSTAL;

    private String formula = "";

    private FormulaVariableMap localVariables;

    /** defines the behavior with null values */
    private int nullBehavior = TREAT_NULL_AS_NULL;

    private int evaluateTimeCache = -1;

    boolean enabled = true;

    private boolean referencesBeingSet = false;

    private boolean formulaBeingSet = false;

    /** field is optimized */
    private transient boolean optimized;

    // /////////// VALUE

    /**
     * The syntax tree
     *
     * @undocumented
     */
    private transient Evaluable formulaTree;

    /** cache the result of the formula in the current field lop */
    private transient Object lastValue;

    /** position of the last value */
    private transient int lastRowPosition;

    /** is last value valid */
    private transient boolean lastValueValid;

    /** field contain a value which is valid for the rendering of the report (only for summaries and formulas) */
    private transient Object cachedValue;

    /**
     * loop counter using inside a loop
     *
     * @undocumented
     */
    @Deprecated
    public int loopCount;

    private Field currentField;

    private Object defaultAttribute;

    // //////// TYPE INFO
    private int defaultValueType = -1;

    // the parent for variables
    private Object owner;

    /** values during the doCalculations */
    private Object[] evaluationValues;

    // ////////////////////////////////////////////////////////////////////////
    // FIELDS
    // ////////////////////////////////////////////////////////////////////////

    /**
     * The type of the formula field.
     *
     * @undocumented
     */
    @Deprecated
    private int formulaType;

    // property formula section

    /**
     * Property number if formula is a property formula
     *
     * @undocumented
     */
    @Deprecated
    int propertyToken;

    /**
     * Reference to report component if formula is a property formula
     *
     * @undocumented
     */
    @Deprecated
    ReportComponent propertyElement;

    private boolean commentsStripped = false;

    private transient ThreadLocal<Boolean> validatingFlag = new ThreadLocal<>();
    private transient ThreadLocal<Boolean> evaluatingFlag = new ThreadLocal<>();

    private boolean usedCheckInProgress = false;

    private Validity validity;

    private boolean selfReferenceChecked = false;

    private boolean selfReference;

    private SourcePosition selfReferencePosition;

    // ////////////////////////////////////////////////////////////////////////
    // GENERAL

    /**
     * Create a new FormulaField.
     *
     * @param renderer the renderer for the formula field
     */
    FormulaField( ReportRenderer<?> renderer )
    {
        type = 13;
        this.renderer = renderer;
        owner = this;
    }

    /**
     * Return a connected report element of a property formula.
     *
     * @return Report element with property formula or <code>null</code>.
     */
    public ReportComponent getElementOfPropertyFormula()
    {
        return propertyElement;
    }

    // ////////////////////////////////////////////////////////////////////////
    // SPECIAL

    /**
     * Calculates the value of this field.
     *
     * @param selector The instance of the shared variable crowd of this formula, may be null if no context is
     *            required.
     * @param defaultAttribute the default attribute of the formula
     * @return The ready-to-consume field value.
     * @throws ReportException If something happens on calculating.
     */
    Object evaluateField( Field selector, Object defaultAttribute ) throws ReportException
    {
        setDefaultAttribute( defaultAttribute );
        setCurrentField( selector );
        return evaluateWithContext( selector, defaultAttribute,
                                    (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, defaultAttribute, getCurrentField() ) );
    }

    Object evaluateWithContext( Field selector, Object defaultAttribute,
                                FormulaContext3 context ) throws ReportException
    {
        try
        {
            setDefaultAttribute( defaultAttribute );
            setCurrentField( selector );
            if( getFormulaTree() == null )
            {
                evaluateTimeCache = UNSPECIFIED_EVALUATE_TIME;
            }
            if( !optimized && getFormulaTree() != null )
            {
                if( valueType < 0 && getNullBehavior() != TREAT_NULL_AS_NULL )
                {
                    // determine valuetype to have correct behavior
                    checkSelfReference();
                    valueType = context.calculateValueType( true );
                }
                // runtime context -> it is allowed to use variables at declaration
                context.setRuntimeContext( !renderer.isDesignMode() );
                context.optimize();
                optimized = true;
            }

            try
            {
                computeEvaluateTime( true, true );
            }
            catch( FormulaException ex )
            {
                if( compatibilityLevel.get().intValue() >= 9 )
                {
                    throw ex;
                }
            }

            // update value cache
            GroupedRowSource groupedRowSource = ((FormulaContext)context).getGroupedRowSource();

            // check if possible to reuse last value
            if( evaluateTimeCache == BEFORE_READING_RECORDS && !groupedRowSource.isEvaluateNewWhileReading() )
            {
                if( cachedValue == null )
                {
                    cachedValue = context.evaluate();
                    if( cachedValue == null )
                    {
                        cachedValue = this;
                    }
                }
                if( cachedValue == this )
                {
                    return null;
                }
                return cachedValue;
            }

            // find correct row
            if( groupedRowSource.isUseLastValueCache() && evaluateTimeCache == WHILE_READING_RECORDS
                && !groupedRowSource.isEvaluateNewWhileReading() )
            {
                int rowIndex = groupedRowSource.getRowPosition() - 1;
                if( cachedValue == null )
                {
                    int count = groupedRowSource.getRowCount();
                    if( count == 0 )
                    {
                        count = 1;// avoid array size null,because there is also a correct row pos
                        // possible at pos 0
                    }
                    cachedValue = new Object[count];
                }
                if( rowIndex < 0 )
                {
                    rowIndex = 0; // if pos is invalid, use last valid pos smallest possible
                }
                if( rowIndex >= ((Object[])cachedValue).length )
                {
                    rowIndex = ((Object[])cachedValue).length - 1;
                }
                Object value = ((Object[])cachedValue)[rowIndex];
                if( value == null )
                {
                    value = context.evaluate();
                    // a null result is stored as this to mark the row as evaluated
                    if( value == null )
                    {
                        value = this;
                    }
                    ((Object[])cachedValue)[rowIndex] = value;
                }

                if( value == this )
                {
                    return null;
                }
                return value;
            }
            if( !groupedRowSource.isUseLastValueCache() )
            {
                return context.evaluate();
            }
            int rowPosition = groupedRowSource.getRowPosition();
            if( !lastValueValid || lastRowPosition != rowPosition )
            {
                lastValue = context.evaluate();
                lastRowPosition = rowPosition;
                if( formulaType != FORMULA_PROPERTY )
                {
                    lastValueValid = true;
                }
            }
            return lastValue;
        }
        catch( FormulaException e )
        {
            e.setFormulaField( this );
            throw e;
        }
    }

    /**
     * Invalidate cached value, e.g. when fields have been removed or group tree changed.
     *
     * @param level the removed or changed fields level
     */
    final void invalidateCache( int level )
    {
        lastValueValid = false;
        if( level > 0 )
        {
            cachedValue = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // GENERIC

    /**
     * Rename the field to the newly given name.
     *
     * @param newName The name in this format {name}
     * @throws ReportException If the name is empty or not supported.
     */
    @Override
    public void rename( String newName ) throws ReportException
    {
        if( newName == null || newName.trim().length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EmptyFieldNameForbidden );
        }
        if( newName.matches( ".*[\\}@].*" ) ) //$NON-NLS-1$
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.illegalCharInAliasname,
                                                                "}, @" ); //$NON-NLS-1$
        }
        super.rename( newName );
    }

    /**
     * Set the name of the field.
     * <p>
     * User formula fields are renamed with {@link Field#rename(String)}. Other formula field types get a direct
     * setter.
     *
     * @param name Name for the field.
     */
    @Override
    public void setName( String name )
    {
        if( formulaType == FormulaField.FORMULA_USER )
        {
            if( name == null || name.trim().length() == 0 )
            {
                throw new IllegalArgumentException( ReportingServerPlugin.MSG.getMsg(
                                                                                      ReportErrorCode.EmptyFieldNameForbidden.name(),
                                                                                      new Object[0] ) );
            }
            if( name.equals( this.name ) )
            {
                return;
            }
            if( renderer == null )
            {
                return;
            }

            // check if there is another field with this name
            if( renderer.getFields().checkIfNameExists( 13, name ) )
            {
                throw ValueExceptions.nameAlreadyExists( "FormulaField", name, null );
            }
            try
            {
                rename( name );
            }
            catch( ReportException e )
            {
                throw new IllegalArgumentException( "Name not allowed", e );
            }
        }
        else
        {
            this.name = name;
        }
    }

    /**
     * Return the formula as String.
     *
     * @return Formula as String.
     */
    @Override
    public String getFormula()
    {
        return formula;
    }

    /**
     * Set a new formula.
     *
     * @param formula New formula.
     */
    @Override
    public void setFormula( String formula )
    {
        if( formulaBeingSet )
        {
            return;
        }

        formulaBeingSet = true;
        try
        {
            if( formula == null )
            {
                formula = ""; //$NON-NLS-1$
            }
            int oldValueType = valueType;
            Validity oldValidity = validity;
            // only resolve valuetype if useful
            try
            {
                if( getFormulaTree() != null )
                {
                    oldValueType = getValueType();
                }
            }
            catch( StackOverflowError ignore )
            {
                // ignore because this can occur and is ok (eg. parser tag for scriptfunction saves
                // unknown types, if that should change ->StackOverflowError
            }
            this.formula = formula;
            resetReferences();
            setReferences(); // set new values to old created references
            getValueType();
            // restore type if possible
            if( valueType == -1 && getFormulaTree() != null )
            {
                valueType = oldValueType;
            }
            optimized = false; // force newparsing
            evaluateTimeCache = -1;
            try
            {
                checkSelfReference();
            }
            catch( ReportException e )
            {
                validity = new Validity( States.ERROR, e );
            }

            // force depending formula fields to update formula
            // NOTE: can cause stackoverflow problems because the behavior is weird,
            // but it the best option existing.
            // maybe the caller should be responsible to update the other things, because it has more
            // information
            // at this point
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            States oldState = oldValidity != null ? oldValidity.getState() : null;
            States newState = validity != null ? validity.getState() : null;
            if( oldValueType != valueType || oldState != newState )
            {
                for( int i = 0; i < referenceHolders.length; i++ )
                {
                    if( referenceHolders[i] instanceof FormulaField )
                    {
                        FormulaField ff = ((FormulaField)referenceHolders[i]);
                        ff.setFormula( ff.getFormula() );
                    }
                    if( referenceHolders[i] instanceof Group )
                    {
                        // update referenced groups
                        Group g = ((Group)referenceHolders[i]);
                        renderer.getFields().fieldChanged( g.getGroupNameField(), 2 );
                    }
                    if( referenceHolders[i] instanceof SummaryField )
                    {
                        // update referenced summaries
                        SummaryField ref = ((SummaryField)referenceHolders[i]);
                        renderer.getFields().fieldChanged( ref, 2 );
                    }
                }
            }
            // informs the manager that a field has changed
            renderer.getFields().fieldChanged( this, 2 );
        }
        catch( Exception e )
        {
            // getting the valuetype of the field can lead to an exception
            // and the formula can be invalid.
        }
        finally
        {
            formulaBeingSet = false;
        }
    }

    /**
     * Get the formula syntax.
     *
     * @return Current formula syntax, one of the constants SYNTAX_CRYSTAL or SYNTAX_BASIC.
     */
    @Override
    public int getSyntax()
    {
        return syntax;
    }

    /**
     * Set the formula syntax. The syntax must be one of the constants SYNTAX_CRYSTAL or SYNTAX_BASIC, other values are
     * not allowed. The default value is SYNTAX_CRYSTAL.
     *
     * @param syntax the new formula syntax constant.
     */
    @Override
    public void setSyntax( int syntax )
    {
        switch( syntax )
        {
            case SYNTAX_CRYSTAL:
            case SYNTAX_BASIC:
                this.syntax = syntax;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Get the formula type. This can be one of
     * <ul>
     * <li> FORMULA_USER
     * <li> FORMULA_RECORD_SELECTION
     * <li> FORMULA_GROUP_SELECTION
     * <li> FORMULA_PROPERTY
     * </ul>
     * <p>
     * @return the formula type as one of the FORMULA_ constants
     */
    public int getFormulaType()
    {
        return formulaType;
    }

    /**
     * Set the formula type. This can be one of
     * <ul>
     * <li> FORMULA_USER
     * <li> FORMULA_RECORD_SELECTION
     * <li> FORMULA_GROUP_SELECTION
     * <li> FORMULA_PROPERTY
     * </ul>
     * <p>
     * Note: this does not change the type of the field.
     *
     * @param type the new formula field type, one of the FORMULA_ constants
     */
    public void setFormulaType( int type )
    {
        if( type != FORMULA_USER && type != FORMULA_RECORD_SELECTION && type != FORMULA_GROUP_SELECTION
            && type != FORMULA_PROPERTY )
        {
            throw ValueExceptions.invalidValue( type, "formula type", null ); //$NON-NLS-1$
        }
        formulaType = type;
    }

    /**
     * Create the formula type name.
     *
     * @param formulaType value encoded formula
     * @return formulaType as String
     */
    final static String formulaTypeName( int formulaType )
    {
        switch( formulaType )
        {
            case FORMULA_USER:
                return "User Formula"; //$NON-NLS-1$
            case FORMULA_RECORD_SELECTION:
                return "Record Selection Formula"; //$NON-NLS-1$
            case FORMULA_GROUP_SELECTION:
                return "Group Selection Formula"; //$NON-NLS-1$
            case FORMULA_PROPERTY:
                return "Property Formula"; //$NON-NLS-1$
            default:
                return Integer.toString( formulaType );
        }
    }

    /**
     * Check if the formula can calculated if it is a formula. Use a server side connection if there are database
     * operations in the formula.
     *
     * @param formula The formula as string.
     * @param basicSyntax flag if basic syntax is used
     * @param engine The engine for a active connection.
     * @return value type of the formula
     * @throws ReportException if something fails.
     */
    public static int checkFormula( String formula, boolean basicSyntax, Engine engine ) throws ReportException
    {
        return checkFormula( formula, basicSyntax, engine, null, null );
    }

    /**
     * Check if the string is empty when it would be a formula. Use a server side connection if there are database
     * operations in the formula.
     *
     * @param formula The formula as string.
     * @param basic If the basic syntax should be used.
     * @param engine The engine for a active connection.
     * @return true if the string when it would be a formula is empty
     * @throws ReportException if an error occurs
     */
    public static boolean isEmpty( String formula, boolean basic, Engine engine ) throws ReportException
    {
        return isEmpty( formula, basic, engine, null, null );
    }

    /**
     * Method checks if the formula is empty or contains only comments.
     *
     * @return <code>true</code> if this formula is empty or just comments
     */
    public boolean isEmpty()
    {
        try
        {
            if( isOptimized() )
            {
                boolean empty = (getFormulaTree() == null);
                if( empty )
                {
                    String sformula = stripComments( this );
                    return sformula == null || sformula.length() == 0;
                }
                else
                {
                    return empty;
                }
            }
            // not optimized yet - cannot use the formula tree
            return isBlankFormula( formula, getSyntax() == SYNTAX_BASIC, renderer, currentField, defaultAttribute );
        }
        catch( ReportException e )
        {
            return false;
        }
    }

    /**
     * Check if the string is empty when it would be a formula. Use a server side connection if there are database
     * operations in the formula.
     *
     * @param formula The formula as string.
     * @param basic If the basic syntax should be used.
     * @param engine The engine for a active connection.
     * @param currentField field
     * @param defaultAttribute default attribute
     * @return <code>true</code> if the string when interpreted as a formula is empty, <code>false</code> otherwise
     * @throws ReportException if an error occurs
     */
    public static boolean isEmpty( String formula, boolean basic, Engine engine, Field currentField,
                                   Object defaultAttribute ) throws ReportException
    {
        return isBlankFormula( formula, basic, engine.getRenderer(), currentField, defaultAttribute );
    }

    private static boolean isBlankFormula( String formula, boolean basic, ReportRenderer<?> renderer,
                                           Field currentField, Object defaultAttribute ) throws ReportException
    {
        if( formula == null || formula.trim().length() == 0 )
        {
            return true;
        }

        FormulaEngine engine = renderer.getFormulaContext();
        ParsedFormula pf = engine.parseExpression( formula, basic, FORMULA_USER, defaultAttribute, currentField );
        return pf.isEmpty();
    }

    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField,
                                    Object defaultAttribute ) throws ReportException
    {
        return checkFormula( formula, basic, engine, currentField, defaultAttribute, FORMULA_USER, TREAT_NULL_AS_NULL );
    }

    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField,
                                    Object defaultAttribute, int formulaType ) throws ReportException
    {
        return checkFormula( formula, basic, engine, currentField, defaultAttribute, formulaType, TREAT_NULL_AS_NULL );
    }

    /**
     * Check if the formula can calculated if it is a formula. Use a server side connection if there are database
     * operations in the formula.
     *
     * @param formula The formula as string.
     * @param basic flag if basic syntax is used
     * @param engine The engine for a active connection.
     * @param currentField the current field
     * @param defaultAttribute attribute of formula
     * @param formulaType formula type
     * @param nullBehavior the behavior with null values
     * @return value type of the formula
     * @throws ReportException if the formula is erroneous
     */
    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField,
                                    Object defaultAttribute, int formulaType, int nullBehavior ) throws ReportException
    {
        FormulaEngine fe = engine.reportContext.getFormulaContext();
        ParsedFormula parsedFormula = fe.parseFormula( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
        parsedFormula.setDesignMode( true );
        return validateFormula( engine, formulaType, fe, parsedFormula, null );
    }

    private static int validateFormula( Engine engine, int formulaType, FormulaEngine fe, ParsedFormula parsedFormula,
                                        FormulaField formulaField ) throws ReportException
    {
        try
        {
            try
            {
                parsedFormula.parse();
                int valueType = parsedFormula.calculateValueType( true ); // force calculation of type
                parsedFormula.checkContext(); // check for design context

                if( formulaType == FORMULA_RECORD_SELECTION )
                {
                    if( parsedFormula.isEmpty() )
                    {
                        return 8;
                    }
                    parsedFormula.optimize();

                    DatabaseTables tables = engine.getDatabaseTables();

                    ToSQLResult toSQLResult = null;
                    for( int i = 0; i < tables.getDatasourceCount(); i++ )
                    {
                        Datasource ds = tables.getDatasource( i );
                        DataFactory jdbcDc = ds.resolveDataFactory( false );
                        if( DatabaseUtils.useJdbcDriver( jdbcDc ) )
                        {
                            toSQLResult = parsedFormula.toSql( (Database)jdbcDc, false, true, new FieldFilter( ds ) );
                        }
                    }

                    // check for processability, if record selection
                    if( toSQLResult != null && toSQLResult.hasNonDBPart() )
                    {
                        throw toSQLResult.getPartExceptions().get( 0 );
                    }
                }
                else
                {
                    // check for self references
                    if( formulaField != null )
                    {
                        Map<ReferenceHolder, FieldReference> references = collectReferenceHolders( parsedFormula );
                        ReferenceHolder selfReferenceHolder = findSelfReference( formulaField, references.keySet()
                                .toArray( new ReferencedObject[references.size()] ), new HashSet<ReferenceHolder>() );
                        if( selfReferenceHolder != null )
                        {
                            FieldReference fieldReference = references.get( selfReferenceHolder );
                            FormulaException cause = FormulaException.create( ReportErrorCode.ErrorSelfReference, fieldReference != null
                                ? fieldReference.getPosition() : null, (Object[])null );
                            cause.setFormulaField( formulaField );
                            throw cause;
                        }
                    }
                    parsedFormula.optimize();
                }
                return valueType;
            }
            catch( ReportException ex )
            {
                throw ex;
            }

        }
        finally
        {
            // clear summary fields that were temporarily added to the renderer
            // in calls to SummaryField#getAll[Distributed]Modes() with designMode = true
            ArrayList<SummaryField> temporarySummaries = fe.getTemporarySummaries();
            if( temporarySummaries != null && temporarySummaries.size() > 0 )
            {
                List<SummaryField> tmp = new ArrayList<>();
                tmp.addAll( temporarySummaries );
                for( SummaryField sf : tmp )
                {
                    cleanupSummaryField( sf, engine.reportContext );
                }
            }
        }
    }

    /**
     * @param parsedFormula the parsed formula
     * @return a map from each directly referenced {@link ReferenceHolder} to its first field reference node
     * @throws ReportException if an error occurs.
     */
    private static Map<ReferenceHolder, FieldReference> collectReferenceHolders( ParsedFormula parsedFormula )
                    throws ReportException
    {
        Evaluable tree = parsedFormula.getFormulaTree();
        FormulaNodeIterator<FieldReference> iterator = new FormulaNodeIterator<>( tree, FieldReference.class );
        Map<ReferenceHolder, FieldReference> references = new HashMap<>();
        while( iterator.hasNext() )
        {
            FieldReference fieldRef = iterator.nextNode();
            Object obj = fieldRef.getReference();
            if( obj instanceof String )
            {
                //this should not be a String but after every datasource refresh or opening of a report
                //this happens once, if group references not resolved before
                obj = parsedFormula.resolveReference( false, (String)obj, false );
            }
            if( obj instanceof ReferenceHolder && !references.containsKey( obj ) )
            {
                references.put( (ReferenceHolder)obj, fieldRef );
            }
        }
        return references;
    }

    /**
     * Check if the formula can calculated if it is a formula. Use a server side connection if there are database
     * operations in the formula.
     *
     * @param formula The formula as string.
     * @param basic flag if basic syntax is used
     * @param nullBehavior the behavior with null values
     * @return value type of the formula
     * @throws ReportException if a error occurs
     */
    public int checkFormula( String formula, boolean basic, int nullBehavior ) throws ReportException
    {
        FormulaEngine fe = renderer.getFormulaContext();
        ParsedFormula parsedFormula = fe.parseFormula( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
        parsedFormula.setDesignMode( true ); // force design mode
        if( parsedFormula instanceof ReferencingFormula )
        {
            ReferencingFormula refFormula = (ReferencingFormula)parsedFormula;
            // recreate references
            refFormula.setFormulaData( this );
            Set<ReferencedObject> oldRefs = refFormula.getReferences();
            refFormula.setFormulaData( (IFormulaData)null );
            refFormula.setReferences( oldRefs );
            refFormula.setReferenceRegistry( new ReferenceRegistry( fe.getReferenceCache(), this ) ); // recreate reference cache
        }

        return validateFormula( renderer.getEngine(), formulaType, renderer.getFormulaContext(), parsedFormula, this );
    }

    /**
     * Return the value the formula returns.
     *
     * @return Type of formula.
     */
    @Override
    public int getValueType()
    {
        if( validatingFlag == null )
        {
            validatingFlag = new ThreadLocal<>();
        }

        try
        {
            if( validatingFlag.get() == Boolean.TRUE )
            {
                valueType = -1;
            }
            else
            {
                validatingFlag.set( Boolean.TRUE );

                if( valueType == -1 )
                {
                    valueType = renderer.getFormulaContext()
                                    .getParsedFormula( this, getDefaultAttribute(), getCurrentField() ).calculateValueType( false );
                    checkSelfReference();
                }
            }
        }
        catch( ReportException ex )
        {
            valueType = -1;
        }
        finally
        {
            validatingFlag.set( Boolean.FALSE );
        }
        return valueType;
    }

    /**
     * Check for design context.
     *
     * @throws ReportException If the formula has not the correct context.
     */
    public void checkContext() throws ReportException
    {
        if( renderer == null || renderer.getFormulaContext() == null )
        {
            return;
        }
        FormulaContext3 fc2 =
                        (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(), getCurrentField() );
        fc2.setDesignMode( true );
        fc2.checkContext();
    }

    // ////////////////////////////////////////////////////////////////////////
    // sPECIAL

    /**
     * Create new subfield list.
     *
     * @param newSize Size of the new list.
     * @return new subfield list.
     */
    @Override
    Field[] getSubFields( int newSize )
    {
        return new FormulaField[newSize];
    }

    @Override
    public String paramString()
    {
        StringBuilder nb = new StringBuilder( super.paramString() );
        nb.append( ReportingServerPlugin.MSG.getMsg( "ofType", "'" + formulaTypeName( formulaType ) + "'" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        nb.append( ReportingServerPlugin.MSG.getMsg( "withBody", "'" + formula + "'" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        nb.append( ReportingServerPlugin.MSG.getMsg( "returnType", "'" + getValueTypeString() + "'" ) ); //$NON-NLS-1$ //$NON-NLS-2$
        return nb.toString();
    }

    /**
     * Read properties.
     *
     * @param node Node to read value from.
     * @param ver Version.
     */
    void readProperties( Properties node, ParseContext ver )
    {
        formulaType = FORMULA_PROPERTY;
        valueType = ver.getInt( node, "valueType", -1 ); //$NON-NLS-1$
        if( valueType == 0 )
        {
            valueType = -1; // 0x00 is now the default value
        }
        name = ParseContext.getString( node, "propertyType", "" ); //$NON-NLS-1$
        propertyToken = PropertyConstants.toToken( name );
    }

    /**
     * Attach to owner object.
     *
     * @param owner New owner object.
     */
    void attachToOwner( Object owner )
    {
        if( owner instanceof ReportComponent )
        {
            ((ReportComponent)owner).addPropertyFormula( this );
        }
        else if( owner instanceof Group )
        {
            ((Group)owner).attachFormula( this );
        }
        else if( owner instanceof SortField )
        {
            try
            {
                ((SortField)owner).setSortDirectionFormula( this );
            }
            catch( ReportException e )
            {
                // ignored
            }
        }
    }

    /**
     * Converts a field or a formula to its SQL code.Returns null if not sql is possible for the object. This is the
     * case if it is a formula which cannot be resolved in sql because of its loops or statements. It has to resolved
     * locally. No database connection must be available, if no sql version is availabe.
     *
     * @param sql the sql driver if an parameter is requested
     * @param fieldFilter a field filter object or null if only the current base fields of the controller may be used
     * @param forDesign if the field is requested for design purposes. The use of design variables is then allowed
     *            therefore.
     * @return the SQL object or <code>null</code>
     * @throws ReportException if something fail
     */
    public ToSQLResult toSql( SqlSyntax sql, FieldFilter fieldFilter, boolean forDesign ) throws ReportException
    {
        ReportRenderer<?> render = renderer;
        FormulaEngine fe = render.getFormulaContext();
        FormulaContext3 fcp0 = (FormulaContext3)fe.getParsedFormula( this, getDefaultAttribute(), getCurrentField() );
        fcp0.setDesignMode( forDesign );
        if( getFormulaTree() == null )
        {
            return null;
        }
        if( fieldFilter == null )
        {
            fieldFilter = new FieldFilter();
        }

        if( render.isDesignMode() )
        {
            fcp0.optimize();
            optimized = true;
            return fcp0.toSql( sql, false, false, fieldFilter );
        }
        // keep the current tree and optimization state
        Evaluable oldTree = getFormulaTree();
        boolean oldOptimized = optimized;
        try
        {
            return fcp0.toSql( sql, false, false, fieldFilter );
        }
        finally
        {
            optimized = oldOptimized;
            setFormulaTree( oldTree );
        }
    }

    /**
     * Save this formula field.
     *
     * @param out Output stream.
     * @param indent Level of indenting.
     */
    @Override
    protected void writeBody( PrintWriter out, int indent )
    {
        String ind = BaseUtils.getIndent( indent );
        StringBuilder nb = new StringBuilder();

        final String E_FormulaType = "FormulaType"; // $NON-NLS-1$
        ReportXmlWriter.appendValueElement( nb, indent, E_FormulaType,
                                            ReportXmlWriter.intToString( formulaType ) );

        ReportXmlWriter.appendValueElement( nb, indent, FormulaFieldAttribute.BasicSyntax.name(),
                                            ReportXmlWriter.intToString( getSyntax() ) );
        if( nullBehavior != TREAT_NULL_AS_NULL )
        {
            // as default do not write that attribute
            ReportXmlWriter.appendValueElement( nb, indent, FormulaFieldAttribute.NullBehavior.name(),
                                                ReportXmlWriter.intToString( nullBehavior ) );
        }

        nb.append( ind + ReportXmlWriter.toXmlText( formula ) + "\n" ); // $NON-NLS-1$

        if( getGroup() != null && getGroup().sortReference == null && getGroup().summaryReference == null && groupTree )
        {
            // only include the group name field if it is not used for sorting or totals.
            // Sort fields are saved with the group.
            getGroup().save( out, indent, false );
        }

        if( nb.length() > 0 )
        {
            out.print( nb );
        }
    }

    /**
     * Apply a attribute to this Report Element
     *
     * @param attribute a attribute
     * @param val a value
     * @param ver a version container
     */
    @Override
    void applyAttribute( int attribute, String val, ParseContext ver )
    {
        switch( attribute )
        {
            case 224:
                formulaType = Integer.parseInt( val );
                if( renderer.getRecordSelectionFormula() == this )
                {
                    formulaType = FORMULA_RECORD_SELECTION;
                }
                else if( renderer.getGroupSelectionFormula() == this )
                {
                    formulaType = FORMULA_GROUP_SELECTION;
                }
                break;
            case 225:
                setSyntax( Boolean.parseBoolean( val ) ? SYNTAX_BASIC : SYNTAX_CRYSTAL );
                break;
            default:
                super.applyAttribute( attribute, val, ver );
                break;
        }
    }

    /**
     * Evaluates at which time this field must be executed. It will not be executed before that time.
     *
     * @param useCache <code>true</code> if a cached value should be used
     * @return time of that the field should be evaluated
     * @throws ReportException if the evaluation time could not be determined
     */
    int evaluateTimeOf( boolean useCache ) throws ReportException
    {
        return computeEvaluateTime( useCache, false );
    }

    int computeEvaluateTime( boolean useCache, boolean canBeCheckedNow ) throws ReportException
    {
        if( evaluateTimeCache != UNSPECIFIED_EVALUATE_TIME )
        {
            return evaluateTimeCache;
        }
        try
        {
            FormulaContext3 fc2 = null;
            if( getFormulaTree() == null )
            {
                fc2 = (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(), getCurrentField() );
            }

            if( useCache && !optimized && getFormulaTree() != null )
            {
                if( valueType <= -1 && getNullBehavior() != TREAT_NULL_AS_NULL )
                {
                    // determine valuetype to have correct behavior
                    getValueType();
                }
                if( fc2 == null )
                {
                    fc2 = (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(),
                                                            getCurrentField() );
                }

                // runtime context -> it is allowed to use variables at declaration
                fc2.setRuntimeContext( !renderer.isDesignMode() );
                fc2.optimize();
                optimized = true;
            }
            evaluateTimeCache = computeEvaluateTimeFromRefs( canBeCheckedNow );
            return evaluateTimeCache;
        }
        catch( FormulaException e )
        {
            e.setFormulaField( this );
            throw e;
        }
    }

    /**
     * Get the evaluate time with the respect of all references of formulafields.
     *
     * @return the real evaluate time
     * @throws ReportException if computation of evaluate time failed
     */
    public int getEvaluateTimeReal() throws ReportException
    {
        return evaluateTimeOf( false );
    }

    /**
     * Calculate the evaluate time from the formula and the referencing objects.
     *
     * @param canBeCheckedNow whether an evaluate time conflict should throw an exception
     * @return the evaluation time
     * @throws ReportException if the evaluate time of the formula conflicts with the required one
     */
    private int computeEvaluateTimeFromRefs( boolean canBeCheckedNow ) throws ReportException
    {
        FormulaContext3 fc2 = (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(), getCurrentField() );

        if( getFormulaTree() == null )
        {
            // a field is an empty formula - it uses nothing
            return BEFORE_READING_RECORDS;
        }
        // update formula type
        int formulaevaltime = FormulaEngine.getFormulaEvaluateTime( getFormulaTree() );
        if( formulaType == FORMULA_PROPERTY )
        {
            return WHILE_PRINTING_RECORDS;
        }
        if( formulaType == FORMULA_RECORD_SELECTION )
        {
            return WHILE_READING_RECORDS;
        }
        if( formulaType == FORMULA_GROUP_SELECTION )
        {
            return WHILE_PRINTING_RECORDS;
        }

        int evalTime = fc2.getEvaluateTime();

        if( formulaevaltime != UNSPECIFIED_EVALUATE_TIME && formulaevaltime < evalTime )
        {
            if( !canBeCheckedNow && ( renderer == null || renderer.getFormulaContext() == null || !fc2.usesDatabaseValues() ) )
            {
                return UNSPECIFIED_EVALUATE_TIME;
            }
            FormulaException cause = FormulaException.create( ReportErrorCode.EvalTimeError, null, FormulaEngine.evaluateTimeName( evalTime ),
                                                              FormulaEngine.evaluateTimeName( formulaevaltime ) );
            cause.setFormulaField( this );
            throw cause;
        }
        if( formulaevaltime != UNSPECIFIED_EVALUATE_TIME )
        {
            evaluateTimeCache = formulaevaltime;
            return formulaevaltime;
        }
        if( evalTime == BEFORE_READING_RECORDS )
        {
            evaluateTimeCache = BEFORE_READING_RECORDS;
            return BEFORE_READING_RECORDS;
        }
        if( evalTime == WHILE_PRINTING_RECORDS )
        {
            evaluateTimeCache = WHILE_PRINTING_RECORDS;
            return WHILE_PRINTING_RECORDS;
        }
        evaluateTimeCache = WHILE_PRINTING_RECORDS;// rough default evaluation time, must be refreshed if
                                                   // possible
        try
        {
            for( ReferenceHolder rh : getReferenceHolders() )
            {
                if( rh instanceof SummaryField && !((SummaryField)rh).isUsedInDisplay() )
                {
                    // evaluation before calucaltion of summary is not possible
                    evaluateTimeCache = WHILE_READING_RECORDS;
                    return WHILE_READING_RECORDS;
                }
                if( rh instanceof FormulaField
                    && ((FormulaField)rh).computeEvaluateTimeFromRefs( canBeCheckedNow ) == WHILE_READING_RECORDS )
                {
                    evaluateTimeCache = WHILE_READING_RECORDS;
                    return WHILE_READING_RECORDS;
                }
            }
        }
        catch( Throwable ex )
        {
            // to allow field manager to initialize
            BaseUtils.printStackTrace( ex );
        }
        return evaluateTimeCache;
    }

    /**
     * Get the time when this field should be evaluated, one of the evaluate time constants.
     *
     * @return The time when this field should be evaluated
     * @throws ReportException if the formula references itself
     */
    public int getEvaluateTime() throws ReportException
    {
        if( evaluatingFlag == null )
        {
            evaluatingFlag = new ThreadLocal<>();
        }

        if( evaluatingFlag.get() == Boolean.TRUE )
        {
            FormulaException cause = FormulaException.create( ReportErrorCode.ErrorSelfReference, null, (Object[])null );
            cause.setFormulaField( this );
            throw cause;
        }
        try
        {
            evaluatingFlag.set( Boolean.TRUE );

            FormulaContext3 fc2 =
                            (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(), getCurrentField() );
            return fc2.getEvaluateTime();
        }
        finally
        {
            evaluatingFlag.set( Boolean.FALSE );
        }
    }

    /**
     * Checks if there is a self reference and if so then an error will be returned.
     *
     * @throws ReportException a self reference found
     */
    private void checkSelfReference() throws ReportException
    {
        if( !selfReferenceChecked )
        {
            ReferenceHolder selfReferenceHolder = findSelfReference( this, getReferencedObjects(),
                                                                     new HashSet<ReferenceHolder>() );
            selfReference = (selfReferenceHolder != null);
            Map<ReferenceHolder, FieldReference> references = collectReferenceHolders(
                                                                                       renderer
                                                                                                       .getFormulaContext()
                                                                                                       .getParsedFormula( this, getDefaultAttribute(), getCurrentField() ) );
            FieldReference fieldReference = references.get( selfReferenceHolder );
            if( fieldReference != null )
            {
                selfReferencePosition = fieldReference.getPosition();
            }
            selfReferenceChecked = true;
        }
        if( selfReference )
        {
            FormulaException cause = FormulaException.create( ReportErrorCode.ErrorSelfReference, selfReferencePosition, (Object[])null );
            cause.setFormulaField( this );
            throw cause;
        }
    }

    /**
     * Find out if there is a self reference and return informations about it.
     *
     * @param baseField base {@link ReferenceHolder} to check
     * @param referenced referenced {@link ReferencedObject} array
     * @param testedObjects the {@link Set} of already tested {@link ReferenceHolder} instances
     * @return the base field if referenced directly, the directly referenced holder that leads back to it, or
     *         <code>null</code>
     */
    private static ReferenceHolder findSelfReference( ReferenceHolder baseField, ReferencedObject[] referenced,
                                                      Set<ReferenceHolder> testedObjects )
    {
        if( referenced != null )
        {
            for( ReferencedObject ro : referenced )
            {
                if( ro == baseField )
                {
                    return baseField;
                }
                else if( ro instanceof ReferenceHolder && !testedObjects.contains( ro ) )
                {
                    testedObjects.add( (ReferenceHolder)ro );
                    ReferenceHolder rh = findSelfReference( baseField, ((ReferenceHolder)ro).getReferencedObjects(),
                                                            testedObjects );
                    if( rh != null )
                    {
                        // return found because we do not need to check any more and not delete or update
                        // the fields
                        return (ReferenceHolder)ro;
                    }
                    testedObjects.add( (ReferenceHolder)ro );
                }
            }
        }
        return null;
    }

    /**
     * Convert a property formula field to a user formula with a new unique name.
     * @param f Field to be converted to a user formula
     * @return the given field
     */
    static Field convertPropertyToUser( Field f )
    {
        if( ((f instanceof FormulaField)) && ((FormulaField)f).formulaType == FormulaField.FORMULA_PROPERTY )
        {
            ((FormulaField)f).formulaType = FormulaField.FORMULA_USER;
            int i = 0;
            boolean renamed = false;
            while( !renamed )
            {
                try
                {
                    String fieldName = f.name;
                    i++;
                    f.setName( fieldName + i );
                    renamed = true;
                }
                catch( ReportException e )
                {
                    // try other name
                }
                catch( IllegalArgumentException e )
                {
                    // try other name
                }
            }
            return f;
        }
        return f;
    }

    /**
     * Replaces references to the given alias in the formula
     *
     * @param oldname The old alias name
     * @param newname The new alias name
     * @param ds the {@link Datasource} with aliases
     * @throws ReportException
     */
    void replaceAliasInFormula( String oldname, String newname, Datasource ds ) throws ReportException
    {
        StringList aliases = new StringList();
        if( ds != null )
        {
            aliases.addAll( ds.getAliasList() );
        }
        replaceAliasReferences( oldname, newname, aliases );
    }

    private final String aliasPattern( String aliasName, StringList lowerCaseAliases )
    {
        String ret;
        String patternAlias = aliasName;
        if( patternAlias.length() == 0 )
        {
            String buffer = "("; //$NON-NLS-1$
            for( int i = 0; i < lowerCaseAliases.size(); i++ )
            {
                String t1 = lowerCaseAliases.elementAt( i );
                buffer += Pattern.quote( t1 );
                if( i < lowerCaseAliases.size() - 1 )
                {
                    buffer += "|"; //$NON-NLS-1$
                }
            }
            ret = buffer + ")"; //$NON-NLS-1$
        }
        else
        {
            ret = Pattern.quote( patternAlias );
        }
        return ret;
    }

    /**
     * Check if the given position lies inside one of the given string highlight ranges.
     *
     * @param rangeStartIndex start index of the match of the replaceable string
     * @param highlightDescriptors the string ranges to check against
     * @return true when the given position is inside a string, false otherwise
     */
    private boolean isInsideString( int rangeStartIndex, List<Descriptor> highlightDescriptors )
    {
        for( int i = 0; i < highlightDescriptors.size(); i++ )
        {
            Descriptor descriptor = highlightDescriptors.get( i );
            if( rangeStartIndex >= descriptor.getStart()
                && rangeStartIndex < ( descriptor.getStart() + descriptor.getLength() ) )
            {
                return true;
            }
        }
        return false;
    }

    private void replaceAliasReferences( String oldALiasName, String newAliasName, StringList lowerCaseAliases )
    {
        // check if substring is enclosed in quotes
        List<Descriptor> highlyights = Highlighter.getHighlighter( renderer.getEngine() ).getHighlights( formula,
                                                                                                 syntax,
                                                                                                 localVariables, true );
        Iterator<Descriptor> quotedIt = highlyights.iterator();
        while( quotedIt.hasNext() )
        {
            Descriptor next = quotedIt.next();
            if( next.getType() != Descriptor.TYPE.string )
            {
                quotedIt.remove();
            }
        }

        // replace alias with optional space(s) in front of { and before }
        // or a . as next character as in {%myAlias.fieldOfMyAlias}
        String replace = '\\' + "{" + '(' + '\\' + 's' + '*' + ')' + aliasPattern( oldALiasName, lowerCaseAliases ) //$NON-NLS-1$
                         + "(?=" + '\\' + 's' + '*' + '[' + '\\' + '}' + '\\' + '.' + ']' + ')';
        String with = '\\' + "{" + "$1" + newAliasName.replace( "\\", "\\\\" ).replace( "$", "\\$" );

        Pattern pattern = Pattern.compile( replace );
        Matcher matcher = pattern.matcher( this.formula );
        StringBuffer sb = new StringBuffer();

        while( matcher.find() )
        {
            int rangeStartIndex = matcher.start();
            if( !isInsideString( rangeStartIndex, highlyights ) )
            {
                matcher.appendReplacement( sb, with );
            }
        }
        matcher.appendTail( sb );
        if( oldALiasName.isEmpty() && !sb.isEmpty() )
        {
            String replace2 = '\\' + "{" + '(' + '\\' + 's' + '*' + ')' + '%' + "(?=" + '\\' + 'w' + '+' + '\\' + 's' + '*' + '\\' + '}' + ')';
            String with2 = with+'.';
            Pattern pattern2 = Pattern.compile( replace2 );
            Matcher matcher2 = pattern2.matcher( sb.toString() );
            sb.setLength( 0 );
            while( matcher2.find() )
            {
                int rangeStartIndex = matcher2.start();
                if( !isInsideString( rangeStartIndex, highlyights ) )
                {
                    matcher2.appendReplacement( sb, with2 );
                }
            }
            matcher2.appendTail( sb );
        }
        setFormula( sb.toString() );
    }

    @Override
    public void addReferencedObject( ReferencedObject obj )
    {
        MutableInteger count = getReferenceCounts().get( obj );
        if( count == null )
        {
            getReferenceCounts().put( obj, new MutableInteger( 1 ) );
        }
        else
        {
            count.increase();
        }
    }

    /**
     * Get the count map. Only requests and returns the map.
     *
     * @return the counts, never null
     */
    HashMap<ReferencedObject, MutableInteger> getReferenceCounts()
    {
        if( referenceCounts == null )
        {
            referenceCounts = new HashMap<>();
        }
        return referenceCounts;
    }

    @Override
    public ReferencedObject[] getReferencedObjects()
    {
        return getReferenceCounts().keySet().toArray( new ReferencedObject[0] );
    }

    @Override
    public int getReferencedObjectCount()
    {
        return getReferenceCounts().size();
    }

    @Override
    public int getRealReferencedObjectCount()
    {
        int count = 0;
        ReferencedObject[] refs = getReferencedObjects();
        for( int i = 0; i < refs.length; i++ )
        {
            MutableInteger c = getReferenceCounts().get( refs[i] );
            count += (c != null ? c.getValue() : 0);
        }
        return count;
    }

    @Override
    public void removeReferencedObject( ReferencedObject obj )
    {
        MutableInteger count = getReferenceCounts().get( obj );
        if( count != null )
        {
            int ret = count.decrease();
            if( ret == 0 )
            {
                getReferenceCounts().remove( obj );
            }
        }
    }

    @Override
    public void setReferences()
    {
        if( referencesBeingSet )
        {
            return;
        }

        referencesBeingSet = true;
        FormulaContext3 fc2 = null;
        try
        {
            fc2 = (FormulaContext3)renderer.getFormulaContext().getParsedFormula( this, getDefaultAttribute(), getCurrentField() );
            // call this to create all used references
            if( fc2 instanceof ParsedFormula )
            {
                ((ParsedFormula)fc2).createReferences();
            }
            valueType = -1; // reset cache
            optimized = false; // force reparsing at next request
            evaluateTimeCache = -1;

            // force recalculation
            validity = null;
            selfReferenceChecked = false;
            selfReference = false;
        }
        catch( Throwable ex )
        {
            if( ex instanceof ReportException )
            {
                validity = toValidity( (ReportException)ex,
                                       fc2 != null && fc2.usesDatabaseValues() );
            }
        }
        finally
        {
            referencesBeingSet = false;
        }
    }

    @Override
    public void resetReferences()
    {
        setFormulaTree( null );
        ReferencedObject[] refs = getReferencedObjects();
        for( int i = 0; i < refs.length; i++ )
        {
            // loop until ref is removed, otherwise the manager does not release the object
            while( getReferenceCounts().get( refs[i] ) != null )
            {
                refs[i].removeReferenceHolder( this );
                // some summaries are calculated without having them displayed
                if( refs[i] instanceof SummaryField )
                {
                    cleanupSummaryField( (SummaryField)refs[i], renderer );
                }
            }
        }
        valueType = -1; // reset cache
        optimized = false; // force reparsing at next request
        evaluateTimeCache = -1;

        // force recalculation
        validity = null;
        selfReferenceChecked = false;
        selfReference = false;
    }

    private static void cleanupSummaryField( SummaryField sf, ReportRenderer<?> renderer )
    {
        // clean up temporary summary so that other summaries can be assigned to the same rows
        try
        {
            ArrayList<SummaryField> temporarySummaries = renderer.getFormulaContext().getTemporarySummaries();
            if( temporarySummaries.contains( sf ) )
            {
                if( sf.getReferenceHolderCount() == 0 )
                {
                    // was virtual only, can be removed to save some memory
                    temporarySummaries.remove( sf );
                    // be end guarantee that there are no more references
                    for( int i = 0; i < renderer.getFields().getSummaryFieldsCount(); i++ )
                    {
                        if( renderer.getFields().getSummaryField( i ) == sf )
                        {
                            renderer.getFields().removeSummaryField( i );
                        }
                    }
                }
                else
                {
                    // only remove the temporary summary if no formula field references it
                    boolean removeSummary = true;
                    ReferenceHolder[] refHolders = sf.getReferenceHolders();

                    for( ReferenceHolder referenceHolder : refHolders )
                    {
                        if( referenceHolder instanceof FormulaField )
                        {
                            removeSummary = false;
                            break;
                        }
                    }

                    if( removeSummary )
                    {
                        temporarySummaries.remove( sf );
                    }
                }
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Returns true if a field should be created for this data object.
     *
     * @return if the field is used by some other objects
     */
    @Override
    public boolean isUsed()
    {
        try
        {
            if( usedCheckInProgress )
            {
                // prevent infinite loop when checking field referencing itself
                return false;
            }
            try
            {
                checkSelfReference();
            }
            catch( ReportException e )
            {
                if( e instanceof FormulaParserException )
                {
                    // if field has a dependency to an plugin function and plugin is missing, then
                    // the formula could not be parsed and the field will be not used
                    return false;
                }

                // self reference field, we consider as used, if a reference exists
                // otherwise refrencing can be deleted within the plausibility
                return true;
            }

            usedCheckInProgress = true;
            if( getFormulaType() == FORMULA_PROPERTY
                || getFormulaType() == FORMULA_GROUP_SELECTION
                || getFormulaType() == FORMULA_RECORD_SELECTION )
            {
                return true;
            }
            return super.isUsed();
        }
        finally
        {
            usedCheckInProgress = false;
        }
    }

    @Override
    public void setOptimized()
    {
        optimized = true;
    }

    @Override
    public boolean isOptimized()
    {
        return optimized;
    }

    /**
     * Remove all comments in the formula string. It needs to be called only once because the the string object is
     * replaced.
     *
     * @param formula the field containing the fomula string
     * @return the fomula string without comment or the original when called more than once.
     */
    final static String stripComments( FormulaField formula )
    {
        if( formula.commentsStripped )
        {
            return formula.formula;
        }

        String source = formula.formula;
        StringBuilder head = new StringBuilder();
        char[] form = new char[source.length()];
        char literalSymbol = '\u0000';
        source.getChars( 0, form.length, form, 0 );

        for( int i = 0; i < form.length; i++ )
        {
            if( form[i] == literalSymbol )
            {
                literalSymbol = '\u0000';
            }
            else if( form[i] == '\'' )
            {
                literalSymbol = '\'';
            }
            else if( form[i] == '\"' )
            {
                literalSymbol = '\"';
            }
            else if( form[i] == '{' )
            {
                literalSymbol = '}';
            }

            if( i < form.length - 1 && form[i] == '/' && form[i + 1] == '/' && literalSymbol == '\u0000' )
            {
                // skip to line end - this is comment
                while( i < form.length && form[i] != '\n' )
                {
                    ++i;
                }
            }
            else
            {
                head.append( form[i] );
            }
        }
        formula.commentsStripped = true;
        return formula.formula = head.toString().trim();// reset string
    }

    /**
     * Reset the field and let the formula engine update it.
     *
     * @param field FormulaField to reset.
     */
    final static void resetField( FormulaField field )
    {
        if( field == null )
        {
            return;
        }
        field.resetReferences();
        field.renderer.getFormulaContext().updateFormulaField( field );
    }

    /**
     * Evaluate the formula for the current row of the report.
     *
     * @param selector the field of the element of a property formula, can be null
     * @param defaultAttribute the default value of a property formula, can be null
     * @return the value
     * @throws ReportException if the evaluation fails
     */
    public Object evaluate( Field selector, Object defaultAttribute ) throws ReportException
    {
        return evaluateField( selector, defaultAttribute );
    }

    /**
     * Evaluate the formula on the rows of the given evaluator, e.g. of a chart.
     *
     * @param selector the field of the element of a property formula, can be null
     * @param defaultAttribute the default value of a property formula, can be null
     * @param evaluator the evaluator with the rows
     * @return the value
     * @throws ReportException if the evaluation fails
     */
    public Object evaluate( Field selector, Object defaultAttribute, FormulaEvaluator2 evaluator ) throws ReportException
    {
        return evaluateWithContext( selector, defaultAttribute, evaluator );
    }

    /**
     * Evaluate a property formula.
     *
     * @param trigger the field of the element
     * @param defaultAttribute the value of the property without the formula
     * @return the value of the property
     * @throws ReportException if the evaluation fails
     */
    public Object evaluateProperty( Field trigger, Object defaultAttribute ) throws ReportException
    {
        return evaluateField( trigger, defaultAttribute );
    }

    /**
     * Returns the value of a formula that is evaluated before reading records.
     *
     * @return the value, or this field if the value is not computed yet
     */
    public Object getCachedValue()
    {
        if( cachedValue == null || cachedValue instanceof Object[] )
        {
            return this;
        }
        return cachedValue == this ? null : cachedValue;
    }

    /**
     * Returns the values of a formula that is evaluated while reading records, one per row.
     *
     * @return the values, or null if not all rows are computed
     */
    public Object[] getRowValues()
    {
        if( !(cachedValue instanceof Object[]) )
        {
            return null;
        }
        Object[] values = ((Object[])cachedValue).clone();
        for( int i = 0; i < values.length; i++ )
        {
            if( values[i] == null )
            {
                return null;
            }
            if( values[i] == this )
            {
                values[i] = null;
            }
        }
        return values;
    }

    /**
     * Returns the evaluation time of the formula.
     *
     * @param useCache true to use the time computed before
     * @return the time, see BEFORE_READING_RECORDS and the others
     * @throws ReportException if the time can not be determined
     */
    public int getEvaluationTime( boolean useCache ) throws ReportException
    {
        return evaluateTimeOf( useCache );
    }

    /**
     * Forget the computed values, e.g. before the report is rendered again.
     *
     * @param type the formula type whose values are reset, -1 for any type
     */
    void reset( int type )
    {
        if( type < 0 || type == formulaType )
        {
            cachedValue = null;
            lastValue = null;
            lastValueValid = false;
        }
    }

    /**
     * Release a property formula that is replaced or removed: its references are removed.
     *
     * @param formula the formula, can be null
     */
    public static void release( FormulaField formula )
    {
        if( formula != null )
        {
            formula.resetReferences();
        }
    }

    /**
     * Returns the field as formula field.
     *
     * @param field a field
     * @return the formula field or null if the field is no formula field
     */
    public static FormulaField asFormulaField( Field field )
    {
        return field instanceof FormulaField ? (FormulaField)field : null;
    }

    /**
     * Replace a field name in the formula, e.g. after the field was renamed.
     *
     * @param oldName the old name with type prefix, e.g. "@old"
     * @param newName the new name with type prefix
     * @param datasource the data source of a database field or null
     */
    public void renameReference( String oldName, String newName, Datasource datasource )
    {
        String text = getFormula();
        if( text == null || oldName == null || newName == null )
        {
            return;
        }
        String replaced = Pattern.compile( "\\{\\s*" + Pattern.quote( oldName ) + "\\s*\\}", Pattern.CASE_INSENSITIVE )
                                 .matcher( text ).replaceAll( Matcher.quoteReplacement( "{" + newName + "}" ) );
        if( !replaced.equals( text ) )
        {
            setFormula( replaced );
        }
    }

    /**
     * Replace the alias of a table in the database fields of the formula.
     *
     * @param oldAlias the old alias
     * @param newAlias the new alias
     * @param datasource the data source of the table
     * @throws ReportException if the formula can not be changed
     */
    public void applyAliasChange( String oldAlias, String newAlias, Datasource datasource ) throws ReportException
    {
        replaceAliasInFormula( oldAlias, newAlias, datasource );
    }

    /**
     * Append the XML of this property formula.
     *
     * @param out the target
     * @param indent the indent level
     * @param propertyID the name of the property
     */
    public void appendPropertyXml( StringBuilder out, int indent, String propertyID )
    {
        writePropertyFormula( out, indent, propertyID );
    }

    /**
     * Append the XML of this property formula.
     *
     * @param out the target
     * @param indent the indent level
     * @param propertyID the name of the property
     */
    public void appendXml( StringBuilder out, int indent, String propertyID )
    {
        writePropertyFormula( out, indent, propertyID );
    }

    /**
     * Sets the new formula string but forces resolution
     *
     * @param newFormulaText the new formula text
     */
    void setFormulaText( String newFormulaText )
    {
        optimized = false;
        formula = newFormulaText;
    }

    /**
     * Constants for {@link FormulaField} elements and attributes. This is used at
     * {@link #parseElement(XMLTag, String, Attributes, Map)} etc.
     */
    enum FormulaFieldAttribute
    {
        DefaultAttribute,
        Name,
        ShortName,
        BasicSyntax,
        FormulaType,
        NullBehavior;
    }

    /**
     * Parse the starting element tag
     *
     * @param group the group the parsing began in
     * @param qName Name of the tag
     * @param atts List of attributes
     * @param context the parser context
     * @return the new NodeParser
     * @throws FatalParserException if parsing fails
     */
    @Override
    public NodeParser parseElement( XMLTag group, String qName, Attributes atts, Map<String, Object> context )
                    throws FatalParserException
    {
        try
        {
            FormulaFieldAttribute.valueOf( qName );
        }
        catch( IllegalArgumentException ex )
        {
            BaseUtils.error( "Unknown Tag for <Field type=\"FormulaField\">: <" + qName + ">" ); //$NON-NLS-1$
            return null;
        }

        String tstr = ""; //$NON-NLS-1$
        tstr = atts.getValue( "value" ); //$NON-NLS-1$
        if( tstr == null )
        {
            BaseUtils.error( "No attribute 'value' for <" + qName + ">" ); //$NON-NLS-1$
        }
        else
        {
            try
            {
                applyElementValue( qName, tstr );
            }
            catch( Exception ex )
            {
                // getting the valuetype of the field can lead to an exception
                // and the formula can be invalid.
            }
        }

        return null;
    }

    /**
     * Parse the ending element tag
     *
     * @param group the group the parsing ended in
     * @param qName Name of the tag
     * @param context the parser context
     * @throws FatalParserException if parsing fails
     */
    @Override
    public void parseEndElement( XMLTag group, String qName, Map<String, Object> context ) throws FatalParserException
    {
        setFormula( getFormula() );
        switch( formulaType )
        {
            case FORMULA_PROPERTY:
                // the formula must be attached to the control property
                // before resolution. At resolution time the type of
                // the formula is important. This cannot be determined if
                // the formula is not connected to the property database.
                if( propertyElement != null )
                {
                    attachToOwner( propertyElement );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parse the elements content as string.
     */
    @Override
    public void parseText( String content, Map<String, Object> context )
    {
        // concat multiple contents of formula
        setFormulaText( getFormula().concat( content ) );
    }

    /**
     * Set a single value read from XML
     *
     * @param qName the tag name
     * @param value the value to be applied
     * @throws ReportException
     */
    private void applyElementValue( String qName, String value ) throws ReportException
    {
        FormulaFieldAttribute key = FormulaFieldAttribute.DefaultAttribute;
        try
        {
            key = FormulaFieldAttribute.valueOf( qName );
        }
        catch( IllegalArgumentException ignore )
        {
        }

        switch( key )
        {
            case Name:
                setName( value );
                break;
            case BasicSyntax:
                // boolean for compatibility
                setSyntax( SYNTAX_CRYSTAL );
                if( value.length() > 0 )
                {
                    try
                    {
                        int syntaxId = Integer.parseInt( value );
                        setSyntax( syntaxId );
                    }
                    catch( NumberFormatException ex )
                    {
                        BaseUtils.warning( ex );
                        if( Boolean.valueOf( value ) )
                        {
                            // boolean for compatibility
                            setSyntax( SYNTAX_BASIC );
                        }
                    }
                }
                break;
            case FormulaType:
                int formulaType = Integer.parseInt( value );
                switch( formulaType )
                {
                    case FORMULA_GROUP_SELECTION:
                    case FORMULA_RECORD_SELECTION:
                    case FORMULA_PROPERTY:
                    case FORMULA_USER:
                        setFormulaType( formulaType );
                        if( renderer.getRecordSelectionFormula() == this )
                        {
                            setFormulaType( FORMULA_RECORD_SELECTION );
                        }
                        else if( renderer.getGroupSelectionFormula() == this )
                        {
                            setFormulaType( FORMULA_GROUP_SELECTION );
                        }
                        break;
                }
                break;
            case NullBehavior:
                if( value.length() > 0 )
                {
                    try
                    {
                        int tmpNullBehavior = Integer.parseInt( value );
                        if( tmpNullBehavior >= TREAT_NULL_AS_NULL && tmpNullBehavior <= TREAT_NULL_BY_EXCEPTION )
                        {
                            setNullBehavior( tmpNullBehavior );
                        }
                        else
                        {
                            BaseUtils.warning( "Invalid Null-Behavior constant was defined for formula field '"
                                               + getName() + "'" );
                        }
                    }
                    catch( NumberFormatException ex )
                    {
                        BaseUtils.warning( ex );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Save this formula field.
     *
     * @param out Output stream.
     * @param indent Level of indenting.
     * @param propertyID id of property
     */
    void writePropertyFormula( StringBuilder out, int indent, String propertyID )
    {
        switch( formulaType )
        {
            case FORMULA_PROPERTY:
                if( getFormula().trim().length() == 0 )
                {
                    return;
                }
                String ind = BaseUtils.getIndent( indent );
                indent++;
                StringBuilder nb = new StringBuilder();
                if( name != null )
                {
                    ReportXmlWriter.appendValueElement( nb, indent, FormulaFieldAttribute.Name.name(), name );// $NON-NLS-1$
                }
                out.append( ind + "<PropertyFormula" + ReportXmlWriter.attribute( "propertyType", propertyID ) + ">\n" ); //$NON-NLS-1$
                if( nb.length() > 0 )
                {
                    out.append( nb );
                }

                final String E_BasicSyntax = FormulaFieldAttribute.BasicSyntax.name();// $NON-NLS-1$
                ReportXmlWriter.appendValueElement( out, indent, E_BasicSyntax,
                                                    ReportXmlWriter.intToString( getSyntax() ) );

                final String E_NullBehavior = FormulaFieldAttribute.NullBehavior.name();
                ReportXmlWriter.appendValueElement( out, indent, E_NullBehavior,
                                                    ReportXmlWriter.intToString( getNullBehavior() ) );

                out.append( BaseUtils.getIndent( indent ) + ReportXmlWriter.toXmlText( formula ) + "\n" ); //$NON-NLS-1$
                out.append( ind + "</PropertyFormula>\n" ); //$NON-NLS-1$
                break;
            case FORMULA_USER:
            case FORMULA_RECORD_SELECTION:
            case FORMULA_GROUP_SELECTION:
                throw new RuntimeException( "internal error in FormulaField.save()" ); //$NON-NLS-1$
            default:
                break;
        }
    }

    /**
     * Get values during the doCalculations.
     *
     * @return Values array object or null.
     */
    Object[] getEvaluationValues()
    {
        return evaluationValues;
    }

    /**
     * Set values during the doCalculations.
     *
     * @param evaluationValues Values array object or null.
     */
    void setEvaluationValues( Object[] evaluationValues )
    {
        this.evaluationValues = evaluationValues;
    }

    /**
     * Return the owner or null.
     *
     * @return owner.
     */
    Object getOwner()
    {
        return owner;
    }

    /**
     * Set the owner of the field object.
     *
     * @param o The object to which the field belongs
     */
    void setOwner( Object o )
    {
        owner = o;
    }

    /**
     * @return a new field with this formula type
     */
    @Override
    public Field duplicate( String newName )
    {
        FormulaField f =
                        renderer.getFields().addFormulaField( newName, formula, formulaType );
        f.syntax = syntax;
        f.setCurrentField( currentField );
        f.propertyToken = propertyToken;
        f.nullBehavior = nullBehavior;
        return f;
    }

    /**
     * @return the nullBehavior
     * @see FormulaField#TREAT_NULL_AS_NULL
     * @see FormulaField#TREAT_NULL_BY_DEFAULT
     * @see FormulaField#TREAT_NULL_BY_EXCEPTION
     */
    public int getNullBehavior()
    {
        return nullBehavior;
    }

    /**
     * @param nullBehavior the nullBehavior to set
     * @see FormulaField#TREAT_NULL_AS_NULL
     * @see FormulaField#TREAT_NULL_BY_DEFAULT
     * @see FormulaField#TREAT_NULL_BY_EXCEPTION
     */
    public void setNullBehavior( int nullBehavior )
    {
        this.nullBehavior =
                        (nullBehavior < TREAT_NULL_AS_NULL) ? TREAT_NULL_AS_NULL : ((nullBehavior > TREAT_NULL_BY_EXCEPTION)
                                        ? TREAT_NULL_BY_EXCEPTION : nullBehavior);
    }

    public boolean usesSummaryFields()
    {
        boolean summaryObject = hasSummaryObject( this, 0 );
        boolean summaryHolder = hasSummaryFieldHolder( this, 0 );
        return summaryObject && summaryHolder;
    }

    private boolean hasSummaryFieldHolder( ReferenceHolder rh, int numberOfCall )
    {
        if( numberOfCall > 10 )
        { // in cyclic structures this could loop endlessly
            return false;
        }
        ReferencedObject[] referencedObjects = rh.getReferencedObjects();
        if( referencedObjects != null && referencedObjects.length > 0 )
        {
            for( ReferencedObject refObject : referencedObjects )
            {
                if( refObject == this )
                {
                    return false;
                }
                if( refObject instanceof SummaryField )
                {
                    return true;
                }
                if( refObject instanceof ReferenceHolder )
                {
                    if( hasSummaryFieldHolder( (ReferenceHolder)refObject, ++numberOfCall ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasSummaryObject( ReferencedObject rh, int numberOfCall )
    {
        if( numberOfCall > 10 )
        { // in cyclic structures this could loop endlessly
            return false;
        }
        ReferenceHolder[] referenceHolders = rh.getReferenceHolders();
        if( referenceHolders != null && referenceHolders.length > 0 )
        {
            for( ReferenceHolder refHolder : referenceHolders )
            {
                if( refHolder == this )
                {
                    return false;
                }
                if( refHolder instanceof SummaryField )
                {
                    return true;
                }
                if( refHolder instanceof ReferencedObject )
                {
                    if( hasSummaryObject( (ReferencedObject)refHolder, ++numberOfCall ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return Return translation keys for runtime translation if available. There must be at least one call of the
     *         translation function with a first parameter to get translation keys available.
     */
    public Set<String> getTranslationKeys()
    {
        final List<Evaluable> keyArguments = new ArrayList<>();

        // prepare parser for call tr function fetching
        FunctionBuilder translationKeysParser = new FunctionBuilder( renderer.getFormulaContext() )
        {
            @Override
            public Evaluable createEvaluable( FunctionBuilder.FunctionReference function, Evaluable[] parameter, Token startToken )
                            throws ReportException
            {
                if( function.getType() == FunctionBuilder.FunctionType.buildIn && function.getCode() == 1333
                    && parameter != null && parameter.length > 0 )
                {
                    keyArguments.add( parameter[0] );
                }
                return super.createEvaluable( function, parameter, startToken );
            }
        };

        // parse
        ReferencingFormula fp =
                        (ReferencingFormula)renderer.getFormulaContext().createFormula( translationKeysParser, getDefaultAttribute(),
                                                             getCurrentField() );
        try
        {
            fp.setFormulaData( this );
            setFormulaTree( null );
            fp.parse();
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Failed to get translation keys for the formula '" + getName() + "'" );
                BaseUtils.warning( e );
            }
            return null;
        }

        // evaluate formulas as string at least
        Set<String> keys = new HashSet<>( keyArguments.size() );
        for( Evaluable keyArgument : keyArguments )
        {
            try
            {
                Object eval = keyArgument.eval( fp );
                if( eval != null )
                {
                    keys.add( eval.toString() );
                }
            }
            catch( ReportException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Failed to get translation key for " + keyArgument );
                    BaseUtils.warning( e );
                }
            }
        }
        return keys.size() > 0 ? keys : null;
    }

    @Override
    public Validity validate()
    {
        if( validity != null )
        {
            return validity;
        }

        FormulaEngine fE = renderer.getFormulaContext();
        FormulaContext3 fc = null;
        try
        {
            valueType = -1;
            if( validatingFlag == null )
            {
                validatingFlag = new ThreadLocal<>();
            }

            if( validatingFlag.get() == Boolean.TRUE )
            {
                FormulaException cause = FormulaException.create( ReportErrorCode.ErrorSelfReference, null, (Object[])null );
                cause.setFormulaField( this );
                throw cause;
            }

            validatingFlag.set( Boolean.TRUE );
            fc =
                            fE.parseForValidation( formula, syntax == SYNTAX_BASIC, formulaType, nullBehavior,
                                             defaultAttribute, currentField );
            boolean formulaNotParsed = true;
            // check if there is an expression
            if( fc instanceof ReferencingFormula )
            {
                ReferencingFormula fc2 = (ReferencingFormula)fc;
                fc2.setFormulaData( this );
                fc2.setReferences( fc2.getReferences() ); // reset the default references

                // do not parse again if a formula tree is already set
                if( getFormulaTree() != null )
                {
                    formulaNotParsed = false;
                }
            }
            if( formulaNotParsed )
            {
                fc.parse();
            }
            valueType = fc.calculateValueType( true ); // force calculation of type
            fc.setDesignMode( true ); // force design mode
            fc.checkContext(); // check for design context
            fc.calculateValueType( true );
            fc.setDesignMode( false ); // force runtime context

            fc.checkContext();

            // calculation is ok, but formula is JDBC and cannot be processed
            fc.optimize(); // test if it can be optimized

            if( valueType > 0 )
            {
                if( ( valueType & 0x100 ) > 0 )
                {
                    for( ReferenceHolder rh : getReferenceHolders() )
                    {
                        if( rh instanceof FieldElement || rh instanceof FieldPart )
                        {
                            return new Validity( States.WARNING,
                                                 ReportExceptionFactory.createReportException( ReportErrorCode.WarningPrintedArray,
                                                                                               getName() ) );
                        }
                    }
                }
            }
            checkSelfReference();
            // trigger recalculation of Property elements
            evaluateTimeCache = computeEvaluateTimeFromRefs( true );
            validity = new Validity( States.VALID, null );
        }
        catch( ReportException e )
        {
            validity = toValidity( e, fc != null && fc.usesDatabaseValues() );
        }
        finally
        {
            validatingFlag.set( Boolean.FALSE );
        }
        return validity;
    }

    private Validity toValidity( ReportException e, boolean dbValue )
    {
        if( e instanceof FormulaException )
        {
            FormulaException fe = (FormulaException)e;
            if( fe.getCausingFormulaName() == null || getName().equals( fe.getCausingFormulaName() ) )
            {
                fe.setFormulaField( this );
                if( dbValue )
                {
                    return new Validity( States.WARNING, fe );
                }
                else
                {
                    return new Validity( States.ERROR, fe );
                }
            }
            else
            {
                if( dbValue )
                {
                    return new Validity( States.VALID, null );
                }
                return new Validity( States.DEPENDING_ERROR, fe );
            }
        }

        if( e == null )
        {
            return new Validity( States.VALID, null );
        }

        if( dbValue )
        {
            return new Validity( States.WARNING, e );
        }
        return new Validity( States.ERROR, e );
    }

    @Override
    public FormulaVariableMap getLocalVariables()
    {
        if( localVariables == null )
        {
            localVariables = new FormulaVariableMap();
        }
        return localVariables;
    }

    @Override
    public void clearLocalVariables()
    {
        localVariables = null;
    }

    /**
     * Set default attribute.
     *
     * @param obj Default attribute object.
     */
    void setDefaultAttribute( Object obj )
    {
        defaultAttribute = obj;
    }

    /**
     * Returns default attribute.
     *
     * @return Default attribute object.
     */
    Object getDefaultAttribute()
    {
        return defaultAttribute;
    }

    /**
     * @param f the current field
     */
    public void setCurrentField( Field f )
    {
        currentField = f;
    }

    /**
     * @return the currentField
     */
    public Field getCurrentField()
    {
        return currentField;
    }

    /**
     * @undocumented
     */
    @Override
    public void setFormulaTree( Evaluable formulaTree )
    {
        this.formulaTree = formulaTree;
    }

    /**
     * @undocumented
     */
    @Override
    public Evaluable getFormulaTree()
    {
        return formulaTree;
    }

    /**
     * Reset cached objects.
     */
    void resetState()
    {
        cachedValue = null;
        owner = this;
    }

    /**
     * @return the formular result
     * @throws ReportException
     */
    @Override
    Object getValue() throws ReportException
    {
        boolean sqlResult = renderer.getDataHandler().getReturnSQLvalues();
        if( !sqlResult )
        {
            // recalculate and bring the field name in for the display
            return renderer.evaluateField( this, null );
        }

        /*
         * When the display should show SQL values, then we only allow SQL. It may not be combinated with local stuff
         * So we try the SQL only and when it is not ok, then empty.
         */
        String stripComments = stripComments( this );
        if( stripComments != null && stripComments.trim().length() > 0 )
        {
            FormulaContext3 fc = (FormulaContext3)renderer.getFormulaContext()
                            .parseExpression( stripComments, getSyntax() == SYNTAX_BASIC, FORMULA_USER, null, null );
            fc.setRuntimeContext( !renderer.isDesignMode() );

            fc.optimize();
            DataFactory factory = renderer.getDatabaseTables().getDatasource( 0 ).getDataFactory();
            if( DatabaseUtils.useJdbcDriver( factory ) )
            {
                ToSQLResult toSQL = fc.toSql( (Database)factory, false, false, null );
                if( toSQL != null )
                {
                    if( toSQL.hasNonDBPart() )
                    {
                        throw toSQL.getPartExceptions().get( 0 );
                    }
                    return toSQL.getSqlResult();
                }
            }
        }
        return null;
    }

    void setDefaultValueType( int type )
    {
        defaultValueType = type;
    }

    /**
     * Evaluates the type of this field.
     *
     * @return type
     */
    int getDefaultValueType()
    {
        switch( formulaType )
        {
            case FORMULA_USER:
                // is a value
                return -1; // need not
            case FORMULA_GROUP_SELECTION:
            case FORMULA_RECORD_SELECTION:
                // needs type as boolean
                return 8;
            default:
                int token = PropertyConstants.toToken( name );
                if( token >= 0 )
                {
                    return PropertyConstants.getValueTypeForToken( token );
                }
                break;
        }
        return defaultValueType;
    }
}
