package com.inet.report.config.datasource.widget;

import com.inet.annotations.InternalApi;

/**
 * class to hold additional data of a JDBC Driver Property.
 */
@InternalApi
public class DriverPropertyImpl extends DriverProperty
{

    /** the name of the group in the GUI */
    private final String groupDisplayName;

    /** the name in the GUI */
    private String displayName;

    /** the help text */
    private String help;

    /**
     * Constructor.
     * 
     * @param name the name of the property (internal name)
     * @param group the group key definition
     * @param groupDisplayName the name in the GUI of the group
     * @param type the type of property
     * @param defaultValue default value (initialization value)
     */
    DriverPropertyImpl( String name, String group, String groupDisplayName, String type, String defaultValue )
    {
        super( name, group, parseType( type ), defaultValue, null );
        this.groupDisplayName = groupDisplayName;
    }

    /**
     * Maps the type name to the numeric property type; unknown names are treated as string type.
     */
    private static int parseType( String type )
    {
        if( "Integer".equals( type ) )
        {
            return 2;
        }

        if( "Boolean".equals( type ) )
        {
            return 3;
        }

        if( "File".equals( type ) )
        {
            return 4;
        }

        if( "SearchCatalog".equals( type ) )
        {
            return 6;
        }

        if( "Password".equals( type ) )
        {
            return 7;
        }

        if( "Folder".equals( type ) )
        {
            return 8;
        }

        if( "Hidden".equals( type ) )
        {
            return 9;
        }

        return 1;
    }

    @Override
    public String getGroupDisplayName()
    {
        return groupDisplayName;
    }

    /**
     * Setter for property displayName.
     */
    void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    /**
     * Getter for property displayName.
     * 
     * @return Value of property displayName.
     */
    @Override
    public String getDisplayName()
    {
        if( displayName == null )
        {
            return "";
        }
        return displayName;
    }

    /**
     * Setter for property help.
     * 
     * @param help New value of property help.
     */
    void setHelp( String help )
    {
        this.help = help;
    }

    /**
     * Getter for property help.
     *
     * @return Value of property help.
     */
    @Override
    public String getHelp()
    {
        return help != null ? help : "";
    }
}
