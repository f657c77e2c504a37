package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.GroupedRowSource;
import com.inet.report.PromptField;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.FunctionBuilder;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.summary.SummaryEvaluator;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The context in which the formulas of a report are parsed and evaluated. The report has one context; each parsed
 * formula has its own context ({@link FormulaContext3}) that shares the report parts with it and holds the state of
 * its evaluation: the formula, its null behavior, the current loop and statement.
 */
public class FormulaContext extends FormulaEngine {

    /**
     * The parts of the context that belong to the report and are shared by the contexts of its formulas.
     */
    static final class Report {

        final ReportRenderer<?> renderer;

        final FormulaOptions options;

        final FormulaVariableStore store;

        final ArrayList<SummaryField> temporarySummaries = new ArrayList<>();

        /**
         * Keys are held weakly; getParsedFormula and updateFormulaField access this map under a
         * lock on it.
         */
        final Map<FormulaField, ReferencingFormula> parsedFormulas = new WeakHashMap<>();

        /**
         * Keys are held weakly; this map is accessed without a lock.
         */
        final Map<FormulaField, Set<ReferencedObject>> referenceCache = new WeakHashMap<>();

        final ArrayList<Field> excludedFields = new ArrayList<>();

        final ArrayList<Field> fieldsInUse = new ArrayList<>();

        final Map<Class<?>, Object> environment = new HashMap<>();

        final SummaryEvaluator summaryEngine = new SummaryEvaluator();

        MethodProvider methodProvider;

        Collations collations;

        int optionOne;

        int optionTwo;

        Report( ReportRenderer<?> renderer, FormulaOptions options ) {
            this.renderer = renderer;
            // Null options get fresh defaults, and the store is built from the effective options,
            // never from null.
            this.options = options != null ? options : new FormulaOptions();
            this.store = new FormulaVariableStore( this.options );
        }
    }

    final Report report;

    private IFormulaData currentFormula;

    private int syntax = FormulaField.SYNTAX_CRYSTAL;

    private int formulaType;

    private int nullBehavior;

    private Object defaultAttribute;

    private Field currentField;

    private boolean designMode;

    private boolean syntaxCheck;

    private boolean validationRequired;

    private boolean suppressed;

    private boolean debug;

    private boolean fieldEvaluation;

    private LoopStatement currentLoop;

    private Object currentStatement;

    private Evaluable currentNode;

    private SourcePosition position;

    private FieldFilter sqlFieldFilter = new FieldFilter();

    /**
     * Creates the formula context of a report.
     *
     * @param renderer the report
     * @param options the variables of the report, null for new ones
     */
    public FormulaContext( ReportRenderer<?> renderer, FormulaOptions options ) {
        // Only this constructor creates the shared report parts; contexts built from a parent
        // reuse that instance.
        this.report = new Report( renderer, options );
    }

    /**
     * Creates the context of a formula of the report of the parent context.
     *
     * @param parent the context of the report
     */
    protected FormulaContext( FormulaContext parent ) {
        // Shares the report parts, so variables, caches and options changed in a formula context
        // are seen by all contexts of the report.
        this.report = parent.report;
    }

    // ------------------------------------------------------------------ the report

    /**
     * @return the report of this context, can be null for a formula without report
     */
    public ReportRenderer<?> getRenderer() {
        return report.renderer;
    }

    /**
     * @return the locale of the report
     */
    public Locale getLocale() {
        if( report.renderer != null && report.renderer.locale != null ) {
            return report.renderer.locale;
        }
        return Locale.getDefault();
    }

    /**
     * Set the provider of the Java functions.
     *
     * @param provider the provider, can be null
     */
    public void setMethodProvider( MethodProvider provider ) {
        report.methodProvider = provider;
    }

    /**
     * @return the provider of the Java functions, can be null
     */
    public MethodProvider getJavaLookup() {
        return report.methodProvider;
    }

    /**
     * Returns the objects that Java functions can get injected, e.g. the engine.
     *
     * @return the instances by type
     */
    public Map<Class<?>, Object> getEnvironmentInstances() {
        // Filled only while the map is empty, so the engine and locale are put once, on the first
        // call with a renderer, and are not updated afterwards.
        if( report.renderer != null && report.environment.isEmpty() ) {
            report.environment.put( com.inet.report.Engine.class, report.renderer.getEngine() );
            report.environment.put( Locale.class, getLocale() );
        }
        return report.environment;
    }

    /**
     * @return the variables of the report
     */
    public FormulaVariableStore getVariableStore() {
        return report.store;
    }

    /**
     * Returns the context to which the variables of the report are bound.
     *
     * @return the context of the report
     */
    public FormulaContext getVariableContext() {
        return this;
    }

    /**
     * @return the comparison and formatting of the values of this report
     */
    public Collations getCollations() {
        if( report.collations == null ) {
            // Created on first use with the locale and time zone of that moment; later changes of
            // the renderer are not picked up. The comparator and formatter getters below all
            // return this one instance.
            report.collations = new Collations( getLocale(), report.renderer != null ? report.renderer.getTimeZone() : null );
        }
        return report.collations;
    }

    /**
     * @return the comparator of the values
     */
    public Collations getComparator() {
        return getCollations();
    }

    /**
     * @return the comparator of the values that compares values also with their texts
     */
    public Collations getValueComparator() {
        return getCollations();
    }

    /**
     * @return the formatter of the values, e.g. of group names
     */
    public Collations getValueFormatter() {
        return getCollations();
    }

    /**
     * @return the formatter of ranges of dates
     */
    public Collations getRangeFormatter() {
        return getCollations();
    }

    /**
     * @return the evaluator of summaries over arrays of values
     */
    public SummaryEvaluator getSummaryEngine() {
        return report.summaryEngine;
    }

    /**
     * @return the fields that formulas use
     */
    public ArrayList<Field> getFieldsInUse() {
        return report.fieldsInUse;
    }

    /**
     * @return the fields that formulas must not use
     */
    public ArrayList<Field> getExcludedFields() {
        return report.excludedFields;
    }

    @Override
    public ArrayList<SummaryField> getTemporarySummaries() {
        return report.temporarySummaries;
    }

    @Override
    public Map<FormulaField, Set<ReferencedObject>> getReferenceCache() {
        return report.referenceCache;
    }

    /**
     * Save the values of the global variables.
     *
     * @param state the target
     */
    public void save( FormulaContext2 state ) {
        // Both collections are cleared first, so one state object can be reused for each save.
        state.values.clear();
        state.unset.clear();
        for( Object v : report.store.getGlobalVariables().values() ) {
            LocalVariable var = (LocalVariable)v;
            if( var.isSet() ) {
                state.values.put( var, var.getValue( this ) );
            } else {
                state.unset.add( var );
            }
        }
    }

    /**
     * Restore the values of the global variables.
     *
     * @param state the saved state
     */
    public void restore( FormulaContext2 state ) {
        for( Object v : report.store.getGlobalVariables().values() ) {
            LocalVariable var = (LocalVariable)v;
            // Variables in neither collection, such as ones declared after the save, keep their
            // current value.
            if( state.values.containsKey( var ) ) {
                var.assignValue( state.values.get( var ), this );
            } else if( state.unset.contains( var ) ) {
                var.reset( this );
            }
        }
    }

    /**
     * Reset the variables and the parsed formulas, e.g. before the report is rendered again.
     */
    public void reset() {
        // Parsed formulas are dropped after the variables are reset, so the next getParsedFormula
        // builds new contexts; the reference cache is kept.
        for( Object v : report.store.getGlobalVariables().values() ) {
            ((LocalVariable)v).reset( this );
        }
        for( Object v : report.store.getScopeVariables().values() ) {
            ((LocalVariable)v).reset( this );
        }
        report.parsedFormulas.clear();
    }

    /**
     * Returns the formula fields that declare a variable.
     *
     * @param name the name of the variable
     * @return the fields
     */
    public FormulaField[] getVariableReferences( String name ) {
        List<FormulaField> result = new ArrayList<>();
        // A global variable hides a shared one of the same name; the shared one is taken only if
        // no global one exists.
        LocalVariable var = report.store.getGlobalVariables().get( name );
        if( var == null ) {
            var = report.store.getSharedVariables().get( name );
        }
        if( var != null ) {
            result.addAll( var.getReferencingFields() );
        }
        if( report.renderer != null ) {
            Fields fields = report.renderer.getFields();
            for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                try {
                    FormulaField f = fields.getFormulaField( i );
                    // Formula fields that declare the name as a local variable are added after
                    // those of the variable, without duplicates.
                    if( !result.contains( f ) && f.getLocalVariables() != null && f.getLocalVariables().get( name ) != null ) {
                        result.add( f );
                    }
                } catch( ReportException e ) {
                    // index is in range
                }
            }
        }
        return result.toArray( new FormulaField[result.size()] );
    }

    // ------------------------------------------------------------------ the fields

    /**
     * Returns the value of a field in the current row.
     *
     * @param throwError true to throw evaluation errors
     * @param field the field
     * @return the value
     * @throws ReportException if the evaluation fails
     */
    public Object getFieldValueByField( boolean throwError, Field field ) throws ReportException {
        // Without a data handler a prompt still yields its own value, while every other field
        // yields null.
        if( field instanceof PromptField && (report.renderer == null || report.renderer.getDataHandler() == null) ) {
            return ((PromptField)field).getValue();
        }
        if( report.renderer == null || report.renderer.getDataHandler() == null ) {
            return null;
        }
        return report.renderer.getDataHandler().getFieldValueByField( throwError, field );
    }

    /**
     * @return the rows of the report, null if the report has no data yet
     */
    public GroupedRowSource getGroupedRowSource() {
        return report.renderer != null ? report.renderer.getRowContext() : null;
    }

    /**
     * Find a field by its name: a database field "Table.Column", a formula "@name", a prompt "?name", a summary
     * "#name" or an SQL expression "%name".
     *
     * @param fatal true to throw an error if the field does not exist
     * @param name the name
     * @param lenient true to ignore the case
     * @return the field or null
     * @throws ReportException if the field does not exist and fatal is set
     */
    public Field findField( boolean fatal, String name, boolean lenient ) throws ReportException {
        if( report.renderer == null ) {
            return null;
        }
        Field field = report.renderer.findField( false, name );
        // Fallback for an unqualified column name. A name that contains a dot, or starts with @,
        // ?, #, % or a brace, skips it.
        if( field == null && name.indexOf( '.' ) < 0 && !name.isEmpty() && Character.isLetterOrDigit( name.charAt( 0 ) )
            && report.renderer.getDataHandler() != null ) {
            // a column of a table without the table name
            List<Field> columns = report.renderer.getDatabaseColumns();
            if( columns != null ) {
                for( Field f : columns ) {
                    String n = f.getName();
                    // Matches the whole name or the part after a dot, ignoring case. For example,
                    // "amount" finds "Orders.Amount"; the first match in column order wins.
                    if( n != null && (n.equalsIgnoreCase( name ) || n.toLowerCase().endsWith( "." + name.toLowerCase() )) ) {
                        return f;
                    }
                }
            }
        }
        if( field == null && fatal ) {
            // Repeats the exact lookup with fatal set, so the renderer raises its own error for
            // the missing field.
            return report.renderer.findField( true, name );
        }
        return field;
    }

    /**
     * Find or create the summary field of a summary function, e.g. <code>Sum({Orders.Amount}, {Orders.Country})</code>.
     *
     * @param fatal true to throw an error if the field does not exist
     * @param operation the summary operation
     * @param name the name of the summarized field
     * @param secondField the name of the second field or null
     * @param group the name of the field of the group or null for a grand total
     * @param condition the group condition or -1
     * @param nth the n of the summary
     * @return the summary field or null
     * @throws ReportException if a field does not exist and fatal is set
     */
    public Field findFunctionField( boolean fatal, int operation, String name, String secondField, String group, int condition, int nth ) throws ReportException {
        if( report.renderer == null ) {
            return null;
        }
        // If the summarized field is missing and fatal is not set, null is returned before the
        // second field or the group is looked up.
        Field field = findField( fatal, stripBraces( name ), false );
        if( field == null ) {
            return null;
        }
        Field second = secondField != null ? findField( fatal, stripBraces( secondField ), false ) : null;
        Group g = null;
        if( group != null ) {
            Field groupField = findField( fatal, stripBraces( group ), false );
            // A group matches by identity of its field and, unless condition is negative, by its
            // condition. The loop does nothing when the group field was not found.
            for( int i = 0; groupField != null && i < report.renderer.getGroupCount(); i++ ) {
                Group candidate = report.renderer.getGroup( i );
                if( candidate != null && candidate.getField() == groupField
                    && (condition < 0 || candidate.getSectionWillBePrinted() == condition) ) {
                    g = candidate;
                    break;
                }
            }
            // Also reached when the group field itself is missing and fatal is not set.
            if( g == null ) {
                if( fatal ) {
                    throw FormulaException.create( com.inet.report.i18n.ReportErrorCode.GroupNotFound, position, group );
                }
                return null;
            }
        }
        Fields fields = report.renderer.getFields();
        // An existing summary with the same operation, fields, group, nth and group condition is
        // reused. A grand total passes no group field and condition 0.
        SummaryField sf = fields.sumFieldExists( operation, field.getName(), second != null ? second.getName() : null,
                                                 g != null ? g.getField().getName() : null, nth, g != null ? g.getSectionWillBePrinted() : 0 );
        if( sf == null ) {
            // The name counts on from the summaries already there. For example, with 3 summaries
            // the new one is "formulaSummary4".
            String sumName = "formulaSummary" + (fields.getSummaryFieldsCount() + 1);
            sf = second != null ? fields.addSummaryField( field, second, operation, sumName ) : fields.addSummaryField( field, operation, sumName );
            sf.setSummaryNth( nth );
            if( g != null ) {
                sf.setGroup( g );
            }
            // Only newly added summaries are recorded as temporary; reused ones are not.
            report.temporarySummaries.add( sf );
        }
        return sf;
    }

    /**
     * Strips one pair of braces only when both are present. For example, "{Orders.Amount}" gives
     * "Orders.Amount", while "{Orders" stays as it is.
     */
    private static String stripBraces( String name ) {
        if( name != null && name.startsWith( "{" ) && name.endsWith( "}" ) ) {
            return name.substring( 1, name.length() - 1 );
        }
        return name;
    }

    /**
     * Parse the formula of a formula field if it has no tree yet.
     *
     * @param field the field
     * @throws ReportException if the formula has a syntax error
     */
    public void compileFormula( FormulaField field ) throws ReportException {
        // Only a field without a tree is parsed; a field that already has a tree is left alone.
        if( field.getFormulaTree() == null ) {
            getParsedFormula( field, null, null ).parse();
        }
    }

    /**
     * Find a user function of the report.
     *
     * @param name the name
     * @return the function or null
     */
    public UserFunction findUserFunction( String name ) {
        if( report.renderer == null ) {
            return null;
        }
        return report.renderer.getFields().getFunction( name );
    }

    /**
     * Mark a constant argument of a function, e.g. the key of a translation.
     *
     * @param parameter the argument
     */
    public void markParameter( Evaluable parameter ) {
        if( parameter instanceof com.inet.report.formula.ast.ConstantEvaluable ) {
            ((com.inet.report.formula.ast.ConstantEvaluable)parameter).setMarked( true );
        }
    }

    /**
     * Returns a value of an expression in the row before or after the current row, for Previous and Next.
     *
     * @param expression the expression, usually a field reference
     * @param offset -1 for the previous row, 1 for the next row
     * @return the value or null if there is no such row
     * @throws ReportException if the evaluation fails
     */
    public Object getRelativeValue( Evaluable expression, int offset ) throws ReportException {
        GroupedRowSource rows = getGroupedRowSource();
        if( rows == null || rows.getRowSource() == null ) {
            return null;
        }
        com.inet.report.rowsource.RowSource source = rows.getRowSource();
        int row = source.getRowPosition();
        int target = row + offset;
        // Positions outside 0 to count-1 give null. For example, on row 0 an offset of -1 gives
        // target -1, so Previous yields null.
        if( target < 0 || target >= source.getRowCount() ) {
            return null;
        }
        // The row cursor is moved only for this evaluation. The finally block puts it back, so the
        // current row is restored even when the evaluation throws.
        source.setRowPosition( target );
        try {
            // A plain field reference is read straight from the rows at the moved position; other
            // expressions are evaluated in this context.
            if( expression instanceof FieldReference && ((FieldReference)expression).getReference() instanceof Field ) {
                return rows.getFieldValueByField( false, (Field)((FieldReference)expression).getReference() );
            }
            return expression.eval( this );
        } finally {
            source.setRowPosition( row );
        }
    }

    /**
     * Translate a text with the translations of the report for the locale of the report.
     *
     * @param key the text in the default language of the report
     * @return the translation, the key if there is none
     * @throws ReportException if the translations can not be read
     */
    public String translate( String key ) throws ReportException {
        if( report.renderer == null ) {
            return key;
        }
        Properties translation = report.renderer.getEngine().getTranslations().getTranslation( getLocale() );
        // A missing translation table or missing key yields the key itself.
        return translation != null ? translation.getProperty( key, key ) : key;
    }

    /**
     * @return the current page number
     */
    public int getPageNumber() {
        // Without a renderer the page number is 1.
        return report.renderer != null ? report.renderer.zoomFactor - report.renderer.printOffset : 1;
    }

    /**
     * @return the count of pages of the report
     * @throws ReportException if the count is not known
     */
    public int getTotalPageCount() throws ReportException {
        if( report.renderer == null ) {
            return 1;
        }
        // the renderer must know that the total is needed; until it is known the element is rendered later
        report.renderer.setUsingTotalPages( true );
        report.renderer.getPageOfText();
        return report.renderer.getEngine().getPageCount();
    }

    /**
     * Returns the date or time at which the report is printed.
     *
     * @param type DATE or TIME
     * @return the value
     */
    public Object getPrintDate( int type ) {
        // The calendar uses the default time zone; without a renderer the current time is taken.
        Calendar cal = Calendar.getInstance();
        if( report.renderer != null ) {
            cal.setTime( report.renderer.getPrintTime() );
        }
        if( type == Evaluable.TIME ) {
            // Only the date is set to 1 January 1970, so the time of day of the print time is
            // kept.
            cal.set( 1970, 0, 1 );
            return new Time( cal.getTimeInMillis() );
        }
        if( type == Evaluable.DATE ) {
            // Clearing the time fields gives midnight of the print day in the default time zone.
            cal.set( Calendar.HOUR_OF_DAY, 0 );
            cal.set( Calendar.MINUTE, 0 );
            cal.set( Calendar.SECOND, 0 );
            cal.set( Calendar.MILLISECOND, 0 );
            return new java.sql.Date( cal.getTimeInMillis() );
        }
        return new Timestamp( cal.getTimeInMillis() );
    }

    // ------------------------------------------------------------------ the formula

    /**
     * @return the formula field that is evaluated in this context, null if the formula is no formula field
     */
    public FormulaField getCurrentFormula() {
        return currentFormula instanceof FormulaField ? (FormulaField)currentFormula : null;
    }

    /**
     * @return the formula that is evaluated in this context, can be null
     */
    public IFormulaData getFormula() {
        return currentFormula;
    }

    /**
     * Set the formula of this context.
     *
     * @param formula the formula data
     */
    protected void setCurrentFormula( IFormulaData formula ) {
        this.currentFormula = formula;
    }

    /**
     * @return the local variables of the current formula
     */
    public FormulaVariableMap getLocalVariables() {
        // A formula without its own local variables uses the scope variables of the store.
        if( currentFormula != null && currentFormula.getLocalVariables() != null ) {
            return currentFormula.getLocalVariables();
        }
        return report.store.getScopeVariables();
    }

    /**
     * @return the syntax of the current formula
     */
    public int getSyntax() {
        return syntax;
    }

    /**
     * Set the syntax.
     *
     * @param syntax 1001 for the Crystal syntax, 1002 for the Basic syntax
     */
    protected void setSyntax( int syntax ) {
        this.syntax = syntax;
    }

    /**
     * @return true for the Basic syntax
     */
    public boolean isBasicSyntax() {
        return syntax == FormulaField.SYNTAX_BASIC;
    }

    /**
     * @return the type of the formula, see FormulaField.FORMULA_USER and the others
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Set the type of the formula.
     *
     * @param formulaType the type
     */
    protected void setFormulaType( int formulaType ) {
        this.formulaType = formulaType;
    }

    /**
     * @return the null behavior: 0 null as null, 1 null as default, 2 exception for null
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * Set the null behavior.
     *
     * @param nullBehavior the behavior
     */
    protected void setNullBehavior( int nullBehavior ) {
        this.nullBehavior = nullBehavior;
    }

    /**
     * @return true if the null behavior is checked, which is the case if it is not "null as null"
     */
    public boolean isNullCheck() {
        return nullBehavior != 0;
    }

    /**
     * @return the default value of a property formula, e.g. the color of the element
     */
    public Object getDefaultAttribute() {
        return defaultAttribute;
    }

    /**
     * @return the type of the default value
     */
    public int getDefaultAttributeType() {
        return com.inet.report.formula.ast.FormulaUtils.typeOf( defaultAttribute );
    }

    /**
     * Set the default value and the field of a property formula.
     *
     * @param defaultAttribute the default value
     * @param currentField the field of the element
     */
    public void setDefaults( Object defaultAttribute, Field currentField ) {
        this.defaultAttribute = defaultAttribute;
        this.currentField = currentField;
    }

    /**
     * @return the value of the field of the element of a property formula
     * @throws ReportException if the evaluation fails
     */
    public Object getCurrentFieldValue() throws ReportException {
        return currentField != null ? getFieldValueByField( false, currentField ) : null;
    }

    /**
     * @return the type of the field of the element of a property formula
     */
    public int getCurrentFieldValueType() {
        return currentField != null ? currentField.getValueType() : 0;
    }

    /**
     * @return true while the formula is checked in the designer
     */
    public boolean isDesignMode() {
        return designMode;
    }

    /**
     * @param designMode true while the formula is checked in the designer
     */
    public void setDesignMode( boolean designMode ) {
        // Design mode and syntax check always change together here; isStrict and isOptimizeAllowed
        // follow the syntax check flag.
        this.designMode = designMode;
        this.syntaxCheck = designMode;
    }

    /**
     * Set whether the formula is evaluated for a report with data.
     *
     * @param runtime true while the report is rendered
     */
    public void setRuntimeContext( boolean runtime ) {
        // A runtime context is the inverse of design mode, so it also switches the syntax check
        // off.
        setDesignMode( !runtime );
    }

    /**
     * @return true while only the syntax is checked and no data is there
     */
    public boolean isSyntaxCheck() {
        return syntaxCheck;
    }

    /**
     * @return true if referenced formulas are validated
     */
    public boolean isValidationRequired() {
        return validationRequired;
    }

    /**
     * @param required true to validate referenced formulas
     */
    protected void setValidationRequired( boolean required ) {
        this.validationRequired = required;
    }

    /**
     * @return true if prompts are kept as references when the formula is optimized: without report, and in a subreport,
     *         whose prompts take the values of the main report for each instance
     */
    public boolean isKeepPrompts() {
        // True without a renderer, or when the renderer has a parent renderer.
        return report.renderer == null || report.renderer.getParentRenderer() != null;
    }

    /**
     * @return true if a referenced formula may be optimized
     * @param field the referenced formula
     */
    public boolean isOptimizeAllowed( FormulaField field ) {
        return !syntaxCheck;
    }

    /**
     * @return true if the value of a variable without assignment is suppressed
     */
    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * @return true if field names are searched case insensitive
     */
    public boolean isLenientLookup() {
        return true;
    }

    /**
     * @return true if strict type checks are done
     */
    public boolean isStrict() {
        return syntaxCheck;
    }

    /**
     * @return true if the formula is debugged
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @return true if the evaluation runs in a client, without the server functions
     */
    public boolean isClientSide() {
        return false;
    }

    /**
     * @return true if strings are compared case insensitive
     */
    public boolean isCaseInsensitive() {
        // Only the value 1 makes string comparisons case insensitive.
        return report.optionTwo == 1;
    }

    /**
     * Set the first formula option: the maximum count of loop iterations.
     *
     * @param value the value
     */
    public void setOptionOne( int value ) {
        report.optionOne = value;
    }

    /**
     * Set the second formula option: the case sensitivity of string comparisons.
     *
     * @param value the value
     */
    public void setOptionTwo( int value ) {
        report.optionTwo = value;
    }

    /**
     * @return the filter of the fields that can be used in SQL
     */
    public FieldFilter getSqlFieldFilter() {
        return sqlFieldFilter;
    }

    /**
     * @param filter the filter of the fields that can be used in SQL, null for all
     */
    protected void setSqlFieldFilter( FieldFilter filter ) {
        // A null filter is replaced by a new one, so getSqlFieldFilter never returns null.
        this.sqlFieldFilter = filter != null ? filter : new FieldFilter();
    }

    // ------------------------------------------------------------------ the evaluation state

    /**
     * Mark that a field value is evaluated.
     *
     * @param evaluation the new state
     * @return the state before, for {@link #restoreFieldEvaluation(Object)}
     */
    public Object setFieldEvaluation( boolean evaluation ) {
        // Boxed so that it can be handed back unchanged to restoreFieldEvaluation.
        Boolean old = Boolean.valueOf( fieldEvaluation );
        fieldEvaluation = evaluation;
        return old;
    }

    /**
     * Restore the state of the field evaluation.
     *
     * @param state the state returned by {@link #setFieldEvaluation(boolean)}
     */
    public void restoreFieldEvaluation( Object state ) {
        // Anything other than Boolean.TRUE, including null, restores false.
        fieldEvaluation = Boolean.TRUE.equals( state );
    }

    /**
     * Save the evaluation state.
     *
     * @param suppress true to suppress the values of variables without assignment
     * @return the state for {@link #restoreState(Object)}
     */
    public Object saveState( boolean suppress ) {
        // Saves the loop, the statement and the suppress flag, but only the flag is changed here;
        // the caller sets a new loop or statement itself.
        Object[] state = { currentLoop, currentStatement, Boolean.valueOf( suppressed ) };
        suppressed = suppress;
        return state;
    }

    /**
     * Restore the evaluation state.
     *
     * @param state the state of {@link #saveState(boolean)}
     */
    public void restoreState( Object state ) {
        // Expects exactly the three-element array returned by saveState; any other object fails
        // with a ClassCastException.
        Object[] s = (Object[])state;
        currentLoop = (LoopStatement)s[0];
        currentStatement = s[1];
        suppressed = ((Boolean)s[2]).booleanValue();
    }

    /**
     * Register a loop that is evaluated.
     *
     * @param loop the loop
     */
    public void enterLoop( LoopStatement loop ) {
        currentLoop = loop;
    }

    /**
     * @return the loop that is evaluated
     */
    public LoopStatement getCurrentLoop() {
        return currentLoop;
    }

    /**
     * @return the statement list that is evaluated
     */
    public Object getCurrentStatement() {
        return currentStatement;
    }

    /**
     * @param statement the statement list that is evaluated
     */
    public void setCurrentStatement( Object statement ) {
        currentStatement = statement;
    }

    /**
     * @param node the node that is evaluated, for the debugger
     */
    public void setCurrentNode( Evaluable node ) {
        currentNode = node;
    }

    /**
     * @return the node that is evaluated
     */
    public Evaluable getCurrentNode() {
        return currentNode;
    }

    /**
     * @param position the position that is evaluated, for errors
     */
    public void setPosition( SourcePosition position ) {
        this.position = position;
    }

    /**
     * @return the position that is evaluated
     */
    public SourcePosition getPosition() {
        return position;
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Create a formula context for a formula text.
     *
     * @param formula the text
     * @param basic true for the Basic syntax
     * @param formulaType the type of the formula
     * @param nullBehavior the null behavior
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element
     * @return the context, not parsed yet
     */
    public FormulaContext3 createFormula( String formula, boolean basic, int formulaType, int nullBehavior, Object defaultAttribute, Field currentField ) {
        // Each call creates a new context that is not stored in the cache of parsed formulas,
        // unlike getParsedFormula.
        ReferencingFormula f = new ReferencingFormula( this, formula, basic ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL );
        f.setFormulaType( formulaType );
        f.setNullBehavior( nullBehavior );
        f.setDefaults( defaultAttribute, currentField );
        return f;
    }

    @Override
    public ParsedFormula createFormula( FunctionBuilder builder, Object defaultAttribute, Field currentField ) {
        // A formula from a builder has no text and uses the Crystal syntax.
        ReferencingFormula f = new ReferencingFormula( this, null, FormulaField.SYNTAX_CRYSTAL );
        f.setBuilder( builder );
        f.setDefaults( defaultAttribute, currentField );
        return f;
    }

    @Override
    public ParsedFormula getParsedFormula( FormulaField field, Object defaultAttribute, Field currentField ) {
        ReferencingFormula f;
        // Lookup and insert run under one lock on the weak map, so concurrent calls for the same
        // field share one ReferencingFormula instead of each creating its own.
        synchronized( report.parsedFormulas ) {
            f = report.parsedFormulas.get( field );
            if( f == null ) {
                f = new ReferencingFormula( this, null, field.getSyntax() );
                f.setFormulaData( field );
                report.parsedFormulas.put( field, f );
            }
        }
        // The cached formula is refreshed from the field on every call; any syntax other than
        // Basic is treated as Crystal.
        f.setSyntax( field.getSyntax() == FormulaField.SYNTAX_BASIC ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL );
        f.setFormulaType( field.getFormulaType() );
        f.setNullBehavior( field.getNullBehavior() );
        f.setDefaults( defaultAttribute, currentField );
        return f;
    }

    @Override
    public ParsedFormula parseFormula( String formula, boolean basic, int formulaType, int nullBehavior, Object defaultAttribute, Field currentField ) {
        return createFormula( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
    }

    @Override
    public ParsedFormula parseExpression( String formula, boolean basic, int formulaType, Object defaultAttribute, Field currentField ) throws ReportException {
        // Parsed at once with null behavior 0, so syntax errors are thrown by this call.
        FormulaContext3 f = createFormula( formula, basic, formulaType, 0, defaultAttribute, currentField );
        f.parse();
        return f;
    }

    @Override
    public FormulaContext3 parseForValidation( String formula, boolean basic, int formulaType, int nullBehavior, Object defaultAttribute, Field currentField ) {
        FormulaContext3 f = createFormula( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
        f.setValidationRequired( true );
        return f;
    }

    @Override
    public void updateFormulaField( FormulaField field ) {
        // Removed under the same lock as in getParsedFormula, so the next call creates a new
        // context for the changed field.
        synchronized( report.parsedFormulas ) {
            report.parsedFormulas.remove( field );
        }
        // The cached references of the field are also dropped, so they are computed again.
        report.referenceCache.remove( field );
    }
}
