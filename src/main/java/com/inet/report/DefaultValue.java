package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.util.PromptUtils;

import java.io.Serializable;
import java.util.Base64;
import java.util.Objects;

/**
 * A class to hold information about a default value with a description and a value type.
 */
@PublicApi
public class DefaultValue implements Serializable, Cloneable
{

    /**
     * The value to be used as default.
     */
    private Object value;

    /**
     * The description of the value.
     */
    private String description;

    /**
     * The data type.
     */
    private final int type;

    /**
     * Creates a DefaultValue with a description only, without a value.
     * 
     * @param description the description of the value
     * @param type the type
     */
    protected DefaultValue( String description, int type )
    {
        // value stays null, and no value check is made.
        this.type = normalizeType( type );
        this.description = description;
    }

    /**
     * Creates a new DefaultValue object.
     * 
     * @param value the default value
     * @param description the description of the value
     * @param type the type
     * @throws IllegalArgumentException if the value does not match the type or the type is not valid
     */
    public DefaultValue( Object value, String description, int type )
    {
        this.value = value;
        this.description = description;
        this.type = normalizeType( type );
        // normalizeType has already rejected invalid types. checkValueType receives type as
        // passed, including any flag bits at 128 and above.
        if( !PromptUtils.checkValueType( value, type ) )
        {
            throw new IllegalArgumentException( "illegal value for given value type, value=" + value + ", type =" + type );
        }
    }

    /**
     * Creates a new DefaultValue object without an explicit type.
     * 
     * @param value the default value
     * @param description the description of the value
     */
    public DefaultValue( Object value, String description )
    {
        // -1 means no explicit type and passes normalizeType unchanged.
        this( value, description, -1 );
    }

    /**
     * Removes the array flag from the type and checks that it is a valid value type.
     */
    private int normalizeType( int type )
    {
        if( type != -1 )
        {
            // This strips the flag bits, so 135 and 391 both become 7. Negative values other than
            // -1 stay negative and are rejected below.
            type = type % 128;
        }
        if( type != 11
           && type != 6
           && type != 7
           && type != 15
           && type != 9
           && type != 10
           && type != 8
           && type != 14
           && type != -1 )
        {
            throw new IllegalArgumentException( "field type must be one of the valid Field types, but it is:" + type );
        }
        return type;
    }

    /**
     * creates a DefaultValue based on given formula. It's recommended to set type explicitly via {@link DefaultValue#createDefaultValueFromFormula(String, String, int, Engine)} but it's not necessary. To
     * evaluate the formula the engines formula object will be used
     * 
     * @param formula the formula to evaluate to get it's return value. It is evaluated immediately.
     * @param description the description of the value
     * @param engine the engine will be used to evaluate the formula.
     * @return the fully created DefaultValue
     * @throws ReportException thrown in case formula evaluation fails
     */
    public static DefaultValue createDefaultValueFromFormula( String formula, String description, Engine engine )
                    throws ReportException
    {
        // The result is evaluated now, and the type stays -1.
        Object result = evaluate( formula, engine );
        return new DefaultValue( result, description );
    }

    /**
     * creates a DefaultValue based on given formula. To evaluate the formula the engines formula object will be used
     * 
     * @param formula the formula to evaluate to get it's return value. It is evaluated immediately.
     * @param description the description of the value
     * @param type the type of value for which the DefaultValue is used. see {@link Field}.TYPE_*
     * @param engine the engine will be used to evaluate the formula.
     * @return the fully created DefaultValue
     * @throws ReportException thrown in case formula evaluation fails
     */
    public static DefaultValue createDefaultValueFromFormula( String formula, String description, int type,
                                                              Engine engine )
                    throws ReportException
    {
        Object result = evaluate( formula, engine );
        return new DefaultValue( result, description, type );
    }

    /**
     * creates a DefaultValue based on given formula field.
     * 
     * @param formula the formula field which provides the value.
     * @param description the description of the value
     * @param type the type of value for which the DefaultValue is used. see {@link Field}.TYPE_*
     * @param engine the engine of the report
     * @return the fully created DefaultValue
     */
    public static FormulaDefaultValue createFormulaFieldDefaultValueFromFormula( FormulaField formula,
                                                                                 String description, int type,
                                                                                 Engine engine )
    {
        return new FormulaDefaultValue( formula, description, type );
    }

    /**
     * creates a DefaultValue based on given base64 encoded value
     * 
     * @param base64encodedValue the base64 encoded file data wich is the value
     * @param description the description of the value
     * @return the fully created DefaultValue
     */
    public static DefaultValue createBinaryDefaultValue( String base64encodedValue, String description )
    {
        byte[] b64data;
        // Uses the basic Base64 alphabet. Malformed input throws IllegalArgumentException.
        b64data = Base64.getDecoder().decode( base64encodedValue );
        return new DefaultValue( b64data, description, 14 );
    }

    /**
     * get the value which will be used as default value.
     * 
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the value which will be used as default value.
     * 
     * @param value the value to set
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Get the description which is shown to identify this DefaultValue
     * 
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description which is shown to identify this DefaultValue
     * 
     * @param description the description to set
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Gets the type see {@link Field}.TYPE_*.
     * 
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Subclass instances count as equal when description, type and value match.
        if( obj instanceof DefaultValue )
        {
            DefaultValue dv = (DefaultValue)obj;
            if( Objects.equals( dv.description, description )
               && dv.type == type
               && Objects.equals( dv.value, value ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The OR of type and member hashes agrees with equals. A null value sets bit 0x01 and a
        // null description sets bit 0x02.
        int flags = type;
        if( value != null )
        {
            flags |= value.hashCode();
        }
        else
        {
            flags |= 0x01;
        }
        if( description != null )
        {
            flags |= description.hashCode();
        }
        else
        {
            flags |= 0x02;
        }
        return flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always builds a plain DefaultValue holding the same value reference, and runs the type
        // check again.
        return new DefaultValue( value, description, type );
    }


    /**
     * Evaluates a formula text with the renderer of the engine.
     *
     * @param formula the formula text
     * @param engine the engine whose renderer evaluates the formula
     * @return the result of the formula
     * @throws ReportException if the formula fails
     */
    private static Object evaluate( String formula, Engine engine ) throws ReportException
    {
        FormulaField field = new FormulaField( engine.renderer );
        field.setFormula( formula );
        return field.evaluate( null, null );
    }
}
