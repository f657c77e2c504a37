package com.inet.report.config.datasource.widget;

import com.inet.annotations.InternalApi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * class to hold additional data of a JDBC Drivers property.<br>
 */
@InternalApi
public abstract class DriverProperty
{
    /** the name of the property */
    private final String name;

    /**
     * Group key; "driver.group.inetproperties" puts the property into the style sheet's inet list.
     */
    private final String group;

    /** type of the property */
    private int type;

    /** default value of the property */
    private String defaultValue;

    /** key/value pairs of allowed values - not always used */
    private Map<String, String> valueChoice;

    /**
     * Constructor.
     * 
     * @param name the name of the property (internal name)
     * @param group the unique group key for this property
     * @param type the type of property
     * @param defaultValue default value (initialization value)
     * @param valueChoice the selectable values, mapped to their display values.
     */
    public DriverProperty( String name, String group, int type, String defaultValue,
                           @Nullable Map<String, String> valueChoice )
    {
        super();
        this.name = name;
        this.group = group;
        this.type = type;
        this.defaultValue = defaultValue;
        this.valueChoice = valueChoice;
    }

    /**
     * @return Returns the group.
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * @return the localized name of the group in the GUI
     */
    @Nonnull
    public abstract String getGroupDisplayName();

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        if( name == null )
        {
            return "";
        }
        return name;
    }

    /**
     * @return the localized name in the GUI
     */
    @Nonnull
    public abstract String getDisplayName();

    /**
     * @return the help text
     */
    @Nonnull
    public abstract String getHelp();

    /**
     * Setter for property type.
     * 
     * @param newType New value of property type.
     */
    void setType( int newType )
    {
        type = newType;
    }

    /**
     * Getter for property type.
     * 
     * @return Value of property type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Setter for property defaultValue.
     * 
     * @param newDefaultValue New value of property defaultValue.
     */
    void setDefaultValue( String newDefaultValue )
    {
        defaultValue = newDefaultValue;
    }

    /**
     * Getter for property defaultValue.
     * 
     * @return Value of property defaultValue.
     */
    public String getDefaultValue()
    {
        if( defaultValue == null )
        {
            return "";
        }
        return defaultValue;
    }

    /**
     * Adds an allowed value with its display value.
     */
    void addValueChoice( String value, String displayValue )
    {
        if( valueChoice == null )
        {
            valueChoice = new LinkedHashMap<String, String>();
        }
        valueChoice.put( value, displayValue );
    }

    /**
     * Getter for property valueChoice.
     * 
     * @return Value of property valueChoice
     */
    public Map<String, String> getValueChoice()
    {
        return valueChoice;
    }

    /**
     * Checks if this an enum value.
     * 
     * @return Value of {@link #valueChoice} is not empty.
     */
    public boolean hasValueChoice()
    {
        return valueChoice != null && valueChoice.size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer retValue = new StringBuffer( 100 );

        retValue.append( name ).append( " " );
        retValue.append( getDisplayName() ).append( " " );
        retValue.append( "type:" ).append( type );

        return retValue.toString();
    }
}
