package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.Evaluable;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A prompt (parameter) of a report. The user or the caller sets its value before the report runs; formulas, the
 * record selection and SQL commands read it. A prompt can allow several values or a range, and offers default values.
 */
@PublicApi
public class PromptField extends Field implements ReferenceHolder
{
    /** Discrete values only. */
    public static final int          DISCRETE_VALUE          = 0;

    /** Ranges only. */
    public static final int          RANGE_VALUE             = 1;

    /** Discrete values and ranges. */
    public static final int          DISCRETE_AND_RANGE_VALUE = 2;

    /** The current value: a single value, an Object[] for multiple values, or a range. */
    Object                           value;

    /** Whether a value was set. */
    boolean                          valueSet;

    /** Whether the value of a summary over this prompt was calculated. */
    boolean                          valueCalculated;

    /** Whether multiple values are allowed. */
    boolean                          multi;

    /** 0 discrete, 1 range, 2 discrete and range. */
    int                              discreteOrRangeType;

    /** The lower limit of allowed values, if a range is used. */
    Object                           minValue;

    /** The upper limit of allowed values, if a range is used. */
    Object                           maxValue;

    /** The text that asks for the value. */
    String                           promptText;

    /** Whether the value is a range. */
    boolean                          range;

    /** The name of the prompt of the main report from which a subreport prompt takes its value. */
    String                           source;

    /** The stored procedure for which this prompt is a parameter. */
    TableSource                      storedProcedure;

    /** The table source for which this prompt is a parameter. */
    TableSource                      tableSource;

    /** The name of the parameter in the table source. */
    String                           parameterName;

    /** The table source that supplies the default values. */
    TableSource                      valueTable;

    /** Whether the prompt was created when a summary field was patched. */
    boolean                          patched;

    /** The index of the prompt in the subreport links, null if it is not linked. */
    Integer                          promptIndex;

    /** The id of the subreport link that feeds this prompt, null if none. */
    Integer                          zh;

    /** The number of subreport links that use this prompt. */
    int                              zi;

    private boolean                  useRange;

    /**
     * New prompts are editable. applyChanges takes a single default value only for a prompt that
     * is not editable.
     */
    private boolean                  editable                = true;

    private boolean                  descriptionOnly;

    private boolean                  passwordField;

    /**
     * This is never null: setDefaultValues replaces null with an empty array.
     */
    private DefaultValue[]           defaultValues           = new DefaultValue[0];

    private DynamicValueProvider     defaultValueProvider;

    /** The fields of the default value provider by reference name while it is read from the report file. */
    private transient Map<String, Field> providerFields;

    /** The sort type of the default value provider while it is read from the report file. */
    private transient int            providerSortType;

    private String[]                 promptValueDescriptions;

    private transient Evaluable      evaluable;

    private final ReferenceObjectList referencedObjects      = new ReferenceObjectList( this );

    /**
     * Creates a prompt.
     *
     * @param renderer the report
     */
    PromptField( ReportRenderer<?> renderer )
    {
        this.renderer = renderer;
        // The value type is not set here. setPromptType sets it.
        type = Field.PARAMETER_FIELD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String newName ) throws ReportException
    {
        // A name made only of whitespace is rejected too. The stored name is trimmed.
        if( newName == null || newName.trim().length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EmptyFieldNameForbidden );
        }
        name = newName.trim();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int level )
    {
        // The result is an array of nulls of the given length. No sub fields are created.
        return new PromptField[level];
    }

    /**
     * Returns the current value.
     *
     * @return the value or null
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // value

    /**
     * Returns the current value.
     *
     * @return the value, an Object[] for multiple values
     */
    public Object getPromptValue()
    {
        return value;
    }

    /**
     * Sets the value.
     *
     * @param value the value, an Object[] for multiple values
     */
    public void setPromptValue( Object value )
    {
        this.value = value;
        // A formula value keeps its parsed form. Any other value clears a formula set earlier.
        this.evaluable = value instanceof Evaluable ? (Evaluable)value : null;
        valueSet = true;
        // Marks the summary over this prompt as not calculated for the new value.
        valueCalculated = false;
    }

    /**
     * Sets the value from a formula, e.g. "Date(2024,1,1)".
     *
     * @param formula the formula
     * @throws ReportException if the formula is not valid
     */
    public void setPromptValueAsFormula( String formula ) throws ReportException
    {
        renderer.getEngine().setPromptValue( this, "formula:" + formula );
    }

    /**
     * Returns the value as a formula expression.
     *
     * @return the formula, "" if no value is set
     */
    public String getPromptValueAsFormula()
    {
        // An unset value gives "", while a set null value gives "null".
        if( !valueSet ) {
            return "";
        }
        return toFormula( value );
    }

    /**
     * Converts a value to a formula expression.
     *
     * @param v the value
     * @return the formula
     */
    private static String toFormula( Object v )
    {
        if( v == null ) {
            return "null";
        }
        if( v instanceof Object[] ) {
            // Example: {1.0, "a"} gives [1.0,"a"]. Nested arrays are converted recursively.
            StringBuilder sb = new StringBuilder( "[" );
            Object[] values = (Object[])v;
            for( int i = 0; i < values.length; i++ ) {
                if( i > 0 ) {
                    sb.append( ',' );
                }
                sb.append( toFormula( values[i] ) );
            }
            return sb.append( ']' ).toString();
        }
        if( v instanceof String ) {
            // Quotes are doubled, so a"b becomes "a""b". evaluateConstant reverses this.
            return "\"" + ( (String)v ).replace( "\"", "\"\"" ) + "\"";
        }
        if( v instanceof Date ) {
            // Uses the default time zone. Calendar months start at 0, so month index 2 is written
            // as 3.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime( (Date)v );
            return "DateTime(" + cal.get( java.util.Calendar.YEAR ) + "," + ( cal.get( java.util.Calendar.MONTH ) + 1 ) + ","
                + cal.get( java.util.Calendar.DAY_OF_MONTH ) + "," + cal.get( java.util.Calendar.HOUR_OF_DAY ) + ","
                + cal.get( java.util.Calendar.MINUTE ) + "," + cal.get( java.util.Calendar.SECOND ) + ")";
        }
        // Numbers and other values use toString. Example: a Double 5 becomes 5.0.
        return v.toString();
    }

    /**
     * Sets a range value. A two element array becomes the range from the first to the second element.
     *
     * @param rangeValue the range
     */
    public void setRangeValue( Object rangeValue )
    {
        // Only a single-value prompt turns a pair into a range. With multi set, a two-element
        // array stays a list of two values.
        if( rangeValue instanceof Object[] && ( (Object[])rangeValue ).length == 2 && !multi ) {
            Object[] bounds = (Object[])rangeValue;
            rangeValue = new FormulaRange( bounds[0], bounds[1] );
        }
        value = rangeValue;
        this.evaluable = rangeValue instanceof Evaluable ? (Evaluable)rangeValue : null;
        // range stays true afterwards, because setPromptValue does not reset it.
        range = true;
        valueSet = true;
        valueCalculated = false;
    }

    /**
     * Returns whether a value was set.
     *
     * @return true if set
     */
    public boolean isValueSet()
    {
        return valueSet;
    }

    /**
     * Sets the parsed formula of the value, if the value was given as a formula.
     *
     * @param evaluable the formula or null
     */
    void setEvaluable( @Nullable Evaluable evaluable )
    {
        this.evaluable = evaluable;
    }

    /**
     * Returns the parsed formula of the value, if the value was given as a formula.
     *
     * @return the formula or null
     */
    public Evaluable getFormulaAst()
    {
        return evaluable;
    }

    /**
     * Checks that a value fits the value type of a prompt.
     *
     * @param v the value
     * @param valueType the value type
     * @param name the name of the prompt, for the message
     * @param typeName the name of the value type, for the message
     * @throws ReportException if the value does not fit
     */
    static void checkValueType( Object v, int valueType, String name, String typeName ) throws ReportException
    {
        // Null and formula values pass without a check.
        if( v == null || v instanceof Evaluable ) {
            return;
        }
        boolean ok;
        switch( valueType ) {
            case Field.NUMBER:
            case Field.CURRENCY:
                // Any Number fits. No range or scale is checked.
                ok = v instanceof Number;
                break;
            case Field.BOOLEAN:
                ok = v instanceof Boolean;
                break;
            case Field.DATE:
            case Field.TIME:
            case Field.DATETIME:
                ok = v instanceof Date;
                break;
            case Field.STRING:
                ok = v instanceof String;
                break;
            case Field.BINARY:
                ok = v instanceof byte[];
                break;
            default:
                // Other value types accept any value.
                ok = true;
        }
        if( !ok ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongValueType, name, typeName, v.getClass().getSimpleName() );
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // properties

    /**
     * Returns the text that asks for the value.
     *
     * @return the text
     */
    public String getPromptText()
    {
        return promptText;
    }

    /**
     * Sets the text that asks for the value.
     *
     * @param promptText the text
     */
    public void setPromptText( String promptText )
    {
        this.promptText = promptText;
    }

    /**
     * Returns the value type of the prompt.
     *
     * @return the value type
     */
    public int getPromptType()
    {
        return getValueType();
    }

    /**
     * Sets the value type of the prompt.
     *
     * @param promptType the value type
     */
    public void setPromptType( int promptType )
    {
        setValueType( promptType );
    }

    /**
     * Returns whether multiple values are allowed.
     *
     * @return true if allowed
     */
    public boolean getAllowMultipleValues()
    {
        return multi;
    }

    /**
     * Sets whether multiple values are allowed.
     *
     * @param allow true to allow
     */
    public void setAllowMultipleValues( boolean allow )
    {
        multi = allow;
    }

    /**
     * Returns whether the prompt takes discrete values (0), ranges (1) or both (2).
     *
     * @return the kind
     */
    public int getDiscreteOrRangeType()
    {
        return discreteOrRangeType;
    }

    /**
     * Sets whether the prompt takes discrete values (0), ranges (1) or both (2).
     *
     * @param kind the kind
     */
    public void setDiscreteOrRangeType( int kind )
    {
        // Only 0, 1 and 2 are accepted.
        if( kind < DISCRETE_VALUE || kind > DISCRETE_AND_RANGE_VALUE ) {
            throw ValueExceptions.illegalValue( kind, "discreteOrRangeType", null );
        }
        discreteOrRangeType = kind;
    }

    /**
     * Returns whether the value must lie between the minimum and the maximum.
     *
     * @return true if limited
     */
    public boolean getUseRange()
    {
        return useRange;
    }

    /**
     * Sets whether the value must lie between the minimum and the maximum.
     *
     * @param useRange true to limit
     */
    public void setUseRange( boolean useRange )
    {
        this.useRange = useRange;
    }

    /**
     * Returns the lower limit of the value.
     *
     * @return the limit or null
     */
    public Object getMinRangeValue()
    {
        return minValue;
    }

    /**
     * Returns the upper limit of the value.
     *
     * @return the limit or null
     */
    public Object getMaxRangeValue()
    {
        return maxValue;
    }

    /**
     * Sets the limits of the value.
     *
     * @param min the lower limit
     * @param max the upper limit
     */
    public void setMinMaxRangeValues( Object min, Object max )
    {
        // Neither the order of min and max nor their types are checked.
        minValue = min;
        maxValue = max;
    }

    /**
     * Returns whether the user may enter values that are not default values.
     *
     * @return true if editable
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Sets whether the user may enter values that are not default values.
     *
     * @param editable true if editable
     */
    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }

    /**
     * Returns whether only the descriptions of the default values are shown.
     *
     * @return true for descriptions only
     */
    public boolean isDescriptionOnly()
    {
        return descriptionOnly;
    }

    /**
     * Sets whether only the descriptions of the default values are shown.
     *
     * @param descriptionOnly true for descriptions only
     */
    public void setDescriptionOnly( boolean descriptionOnly )
    {
        this.descriptionOnly = descriptionOnly;
    }

    /**
     * Returns whether the input is hidden like a password.
     *
     * @return true for a password
     */
    public boolean isPasswordField()
    {
        return passwordField;
    }

    /**
     * Sets whether the input is hidden like a password.
     *
     * @param passwordField true for a password
     */
    public void setPasswordField( boolean passwordField )
    {
        this.passwordField = passwordField;
    }

    /**
     * Returns the default values: those of the default value provider if one is set, else the static list.
     *
     * @return the default values, never null
     */
    public DefaultValue[] getDefaultValues()
    {
        // A provider overrides the static list. The list stays stored and is still written to the
        // file.
        return defaultValueProvider != null ? defaultValueProvider.getDefaultValues() : defaultValues;
    }

    /**
     * Sets the default values.
     *
     * @param values the default values, null for none
     */
    public void setDefaultValues( DefaultValue[] values )
    {
        // The given array is kept as is. null becomes an empty array.
        defaultValues = values == null ? new DefaultValue[0] : values;
    }

    /**
     * Returns the number of default values.
     *
     * @return the count
     */
    public int getDefaultValueCount()
    {
        return getDefaultValues().length;
    }

    /**
     * Returns a default value.
     *
     * @param index the index
     * @return the default value
     */
    public DefaultValue getDefaultValue( int index )
    {
        // An index outside the list throws ArrayIndexOutOfBoundsException.
        return getDefaultValues()[index];
    }

    /**
     * Returns the provider that computes the default values at run time.
     *
     * @return the provider or null
     */
    public DynamicValueProvider getDefaultValueProvider()
    {
        return defaultValueProvider;
    }

    /**
     * Sets the provider that computes the default values at run time.
     *
     * @param provider the provider or null
     */
    public void setDefaultValueProvider( DynamicValueProvider provider )
    {
        // The links to the old provider are removed first, so it no longer lists this prompt as a
        // holder.
        resetReferences();
        defaultValueProvider = provider;
        setReferences();
    }

    /**
     * Returns the descriptions of the current values.
     *
     * @return the descriptions or null
     */
    public String[] getPromptValueDescriptions()
    {
        return promptValueDescriptions;
    }

    /**
     * Sets the descriptions of the current values.
     *
     * @param descriptions the descriptions
     */
    public void setPromptValueDescriptions( String[] descriptions )
    {
        promptValueDescriptions = descriptions;
    }

    /**
     * Returns whether a subreport link feeds this prompt.
     *
     * @return true for a link prompt
     */
    public boolean isSubreportLink()
    {
        // The prompt counts as linked if it has a link id or at least one link uses it.
        return zi > 0 || zh != null;
    }

    /**
     * Returns whether this prompt is a parameter of a stored procedure.
     *
     * @return true for a parameter
     */
    public boolean isParameterOfStoredProcedure()
    {
        // Either the procedure or the table source marks the prompt as a parameter.
        return storedProcedure != null || tableSource != null;
    }

    /**
     * Returns whether the only users of this prompt are the table source itself.
     *
     * @param ts the table source
     * @return true if no other object uses the prompt
     */
    public boolean isOnlyUsedBy( TableSource ts )
    {
        // The result is also true when nothing uses the prompt.
        for( ReferenceHolder holder : getReferenceHolders() ) {
            if( holder != ts ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the table source for which this prompt is a parameter of a procedure.
     *
     * @return the table source or null
     */
    public TableSource getTableSource()
    {
        return tableSource;
    }

    /**
     * Returns the name of the procedure parameter that this prompt supplies.
     *
     * @return the name or null
     */
    public String getParameterName()
    {
        return parameterName;
    }

    /**
     * Applies the value that a caller has set directly, e.g. a default value, as the current value.
     */
    public void applyChanges()
    {
        // Only a prompt that is not editable, has no value and has exactly one static default
        // takes that default. A provider's values are not considered.
        if( !valueSet && defaultValues.length == 1 && !editable ) {
            setPromptValue( defaultValues[0].getValue() );
        }
        valueCalculated = false;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // references

    @Override
    public void setReferences()
    {
        // Both sides are linked: the provider lists this prompt as holder and this prompt lists
        // the provider.
        if( defaultValueProvider instanceof ReferencedObject ) {
            ( (ReferencedObject)defaultValueProvider ).addReferenceHolder( this );
            addReferencedObject( (ReferencedObject)defaultValueProvider );
        }
        // The cascading parent prompt is linked the same way, so it is known to be in use by this
        // prompt.
        PromptField parent = defaultValueProvider instanceof HasCascadingParent ? ( (HasCascadingParent)defaultValueProvider ).getParent() : null;
        if( parent != null ) {
            parent.addReferenceHolder( this );
            addReferencedObject( parent );
        }
    }

    @Override
    public void resetReferences()
    {
        // Undoes setReferences on both sides for every referenced object.
        for( ReferencedObject ro : getReferencedObjects() ) {
            ro.removeReferenceHolder( this );
            removeReferencedObject( ro );
        }
    }

    @Override
    public void addReferencedObject( ReferencedObject reference )
    {
        referencedObjects.addReferencedObject( reference );
    }

    @Override
    public void removeReferencedObject( ReferencedObject reference )
    {
        referencedObjects.removeReferencedObject( reference );
    }

    @Override
    public ReferencedObject[] getReferencedObjects()
    {
        return referencedObjects.getReferencedObjects();
    }

    @Override
    public int getReferencedObjectCount()
    {
        return referencedObjects.getReferencedObjectCount();
    }

    @Override
    public int getRealReferencedObjectCount()
    {
        return referencedObjects.getRealReferencedObjectCount();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // XML

    /**
     * The properties of a prompt in the report file.
     */
    private enum PromptAttribute
    {
        /**
         * The names are the tag names in the file and are looked up with valueOf, so renaming one
         * stops existing files from reading that property.
         */
        PromptText, AllowMultipleValues, DiscreteOrRange, UseRange, MinValue, MaxValue, Editable, DescriptionOnly, PasswordField,
        DefaultValue, PromptIndex, DefaultValueProvider, SortType
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter pw, int indent )
    {
        StringBuilder sb = new StringBuilder();
        // Without text no element is written. The flags below are always written.
        if( promptText != null ) {
            ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.PromptText.name(), promptText );
        }
        ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.AllowMultipleValues.name(), Boolean.toString( multi ) );
        ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.DiscreteOrRange.name(), ReportXmlWriter.intToString( discreteOrRangeType ) );
        ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.Editable.name(), Boolean.toString( editable ) );
        ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.DescriptionOnly.name(), Boolean.toString( descriptionOnly ) );
        ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.PasswordField.name(), Boolean.toString( passwordField ) );
        if( promptIndex != null ) {
            // the id by which the link of a subreport finds its prompt
            ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.PromptIndex.name(), ReportXmlWriter.intToString( promptIndex.intValue() ) );
        }
        // The limits are written only together with UseRange.
        if( useRange ) {
            ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.UseRange.name(), "true" );
            if( minValue != null ) {
                ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.MinValue.name(), toFormula( minValue ) );
            }
            if( maxValue != null ) {
                ReportXmlWriter.appendValueElement( sb, indent, PromptAttribute.MaxValue.name(), toFormula( maxValue ) );
            }
        }
        // The static list is written even when a provider is set.
        for( DefaultValue dv : defaultValues ) {
            sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( PromptAttribute.DefaultValue.name() )
              .append( ReportXmlWriter.attribute( "value", toFormula( dv.getValue() ) ) )
              .append( ReportXmlWriter.attribute( "description", dv.getDescription() ) ).append( "/>\n" );
        }
        // Only a FieldValueProvider is written. Any other provider is not stored in the file.
        if( defaultValueProvider instanceof FieldValueProvider ) {
            // the parts of the provider; parseEndElement creates it again
            FieldValueProvider provider = (FieldValueProvider)defaultValueProvider;
            sb.append( BaseUtils.getIndent( indent ) ).append( '<' ).append( PromptAttribute.DefaultValueProvider.name() ).append( ">\n" );
            ReportXmlWriter.appendFieldReference( sb, indent + 1, provider.getValues(), "dynamic value field" );
            if( provider.getDescriptions() != null ) {
                ReportXmlWriter.appendFieldReference( sb, indent + 1, provider.getDescriptions(), "dynamic description field" );
            }
            ReportXmlWriter.appendValueElement( sb, indent + 1, PromptAttribute.SortType.name(), ReportXmlWriter.intToString( provider.getSortType() ) );
            if( provider instanceof CascadingValueProvider && ( (CascadingValueProvider)provider ).getParent() != null ) {
                CascadingValueProvider cascading = (CascadingValueProvider)provider;
                ReportXmlWriter.appendFieldReference( sb, indent + 1, cascading.getParent(), "cascading parent" );
                if( cascading.getParentColumn() != null ) {
                    ReportXmlWriter.appendFieldReference( sb, indent + 1, cascading.getParentColumn(), "reference name" );
                }
            }
            sb.append( BaseUtils.getIndent( indent ) ).append( "</" ).append( PromptAttribute.DefaultValueProvider.name() ).append( ">\n" );
        }
        pw.print( sb );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag ref, String key, Attributes attrs, Map<String, Object> data ) throws FatalParserException
    {
        // Opens provider mode: Reference tags up to the end tag are collected in providerFields.
        if( PromptAttribute.DefaultValueProvider.name().equals( key ) ) {
            providerFields = new HashMap<>();
            return null;
        }
        // The keys are the names that writeBody gives the references.
        if( providerFields != null && "Reference".equals( key ) ) {
            // the prompts are written with the cascading parents first, so the parent is already read
            providerFields.put( attrs.getValue( "name" ), Fields.readFieldRef( attrs, renderer ) );
            return null;
        }
        PromptAttribute attribute;
        try {
            attribute = PromptAttribute.valueOf( key );
        } catch( IllegalArgumentException e ) {
            // the attributes of every field, such as the name
            try {
                // Names outside the enum are the attributes every field has. Their errors are
                // logged, not thrown.
                parseAttribute( key, attrs );
            } catch( ReportException re ) {
                BaseUtils.printStackTrace( re );
            }
            return null;
        }
        String v = attrs.getValue( "value" );
        // A tag without a value attribute is skipped.
        if( v == null ) {
            return null;
        }
        switch( attribute ) {
            case PromptText:
                promptText = v;
                break;
            case AllowMultipleValues:
                multi = Boolean.parseBoolean( v );
                break;
            case DiscreteOrRange:
                discreteOrRangeType = Integer.parseInt( v );
                break;
            case UseRange:
                useRange = Boolean.parseBoolean( v );
                break;
            case Editable:
                editable = Boolean.parseBoolean( v );
                break;
            case DescriptionOnly:
                descriptionOnly = Boolean.parseBoolean( v );
                break;
            case PasswordField:
                passwordField = Boolean.parseBoolean( v );
                break;
            case MinValue:
                minValue = evaluateConstant( v );
                break;
            case MaxValue:
                maxValue = evaluateConstant( v );
                break;
            case PromptIndex:
                promptIndex = Integer.valueOf( v );
                break;
            case DefaultValue:
                // Each DefaultValue tag appends one entry, keeping file order, by replacing the
                // array with a larger copy.
                List<DefaultValue> list = new ArrayList<>( java.util.Arrays.asList( defaultValues ) );
                list.add( new DefaultValue( evaluateConstant( v ), attrs.getValue( "description" ) ) );
                defaultValues = list.toArray( new DefaultValue[list.size()] );
                break;
            case SortType:
                providerSortType = Integer.parseInt( v );
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * Creates the default value provider from the parts that were read.
     */
    @Override
    public void parseEndElement( XMLTag ref, String key, Map<String, Object> data ) throws FatalParserException
    {
        if( PromptAttribute.DefaultValueProvider.name().equals( key ) ) {
            // Any of these can be null if its reference was not in the file. A PromptField parent
            // makes the provider cascading.
            Field values = providerFields.get( "dynamic value field" );
            Field descriptions = providerFields.get( "dynamic description field" );
            Field parent = providerFields.get( "cascading parent" );
            setDefaultValueProvider( parent instanceof PromptField
                            ? new CascadingValueProvider( values, descriptions, providerSortType, (PromptField)parent, providerFields.get( "reference name" ) )
                            : new FieldValueProvider( values, descriptions, providerSortType ) );
            // Clearing this ends provider mode, so later Reference tags are not collected.
            providerFields = null;
        }
    }

    /**
     * Reads a constant that was written as a formula expression.
     *
     * @param formula the expression
     * @return the value
     */
    private Object evaluateConstant( String formula )
    {
        // Reverses toFormula: quoted text, then null, then plain numbers, then any other formula.
        String f = formula.trim();
        if( f.length() >= 2 && f.startsWith( "\"" ) && f.endsWith( "\"" ) ) {
            return f.substring( 1, f.length() - 1 ).replace( "\"\"", "\"" );
        }
        if( "null".equals( f ) ) {
            return null;
        }
        try {
            // Every plain number becomes a Double, whatever the prompt type.
            return Double.valueOf( f );
        } catch( NumberFormatException e ) {
            try {
                // Other expressions are evaluated by the engine. On failure the raw text is kept
                // as the value.
                return DefaultValue.createDefaultValueFromFormula( f, null, renderer.getEngine() ).getValue();
            } catch( Exception ex ) {
                BaseUtils.warning( "Invalid prompt value " + f + ": " + ex );
                return f;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "PromptField[" + name + "=" + ( value instanceof Object[] ? java.util.Arrays.toString( (Object[])value ) : value ) + "]";
    }
}
