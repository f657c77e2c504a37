package com.inet.report.config.datasource.widget;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * class to hold additional information about a JDBC driver and its properties<br>
 */
@InternalApi
public abstract class DriverStyleSheet
{
    /** the qualified name of the drivers class */
    private final String driverClassName;

    /** the sample url of this jdbc driver */
    private final String url;

    /** the {@link DriverProperty properties} of this driver outside of the group "driver.group.inetproperties" */
    private final List<DriverProperty> driverProperties;

    /** the properties of this driver in the group "driver.group.inetproperties" */
    private final List<DriverProperty> inetProperties = new ArrayList<DriverProperty>();

    /** the company name of the driver provider */
    private String driverCompany;

    /**
     * constructor
     * 
     * @param driverClassName the qualified name of the drivers class
     * @param driverCompany the company from where this driver comes
     * @param url the url structure
     * @param driverProperties a list of {@link DriverProperty properties} for this driver
     */
    public DriverStyleSheet( String driverClassName, String driverCompany, String url,
                             List<DriverProperty> driverProperties )
    {
        this.driverClassName = driverClassName;
        this.driverCompany = driverCompany;
        this.url = url;
        this.driverProperties = driverProperties;
    }

    /**
     * I.e. "ODBC Bridge"
     * 
     * @return the name of database engine in the GUI
     */
    @Nonnull
    public abstract String getDisplayName();

    /**
     * i.e. "sun.jdbc.odbc.JdbcOdbcDriver"
     * 
     * @return the qualified name of the drivers class
     */
    @Nonnull
    public String getDriverClassName()
    {
        if( driverClassName == null )
        {
            return "";
        }
        return driverClassName;
    }

    /**
     * i.e. "jdbc:odbc:{%odbcdatasource%}"
     * 
     * @return the url structure
     */
    @Nonnull
    public String getUrl()
    {
        if( url == null )
        {
            return "";
        }
        return url;
    }

    /**
     * Return the help as a Html page
     * 
     * @return the help as HTML string
     */
    @Nonnull
    public abstract String getHelp();

    /**
     * Return the description as a Html page
     * 
     * @return the description as Html string
     */
    public abstract String getDescription();

    /**
     * Setter for property property.
     * 
     * @param property new property to be added.
     */
    void addProperty( DriverProperty property )
    {
        if( "driver.group.inetproperties".equals( property.getGroup() ) )
        {
            inetProperties.add( property );
        }
        else
        {
            driverProperties.add( property );
        }
    }

    /**
     * Searches only the list that matches the group and returns null when no property has both the
     * name and the group.
     */
    DriverProperty findProperty( String group, String propertyName )
    {
        List<DriverProperty> list;
        if( "driver.group.inetproperties".equals( group ) )
        {
            list = inetProperties;
        }
        else
        {
            list = driverProperties;
        }
        for( int i = 0; i < list.size(); i++ )
        {
            DriverProperty prop = list.get( i );
            if( prop.getName().equals( propertyName ) && prop.getGroup().equals( group ) )
            {
                return prop;
            }
        }
        return null;
    }

    /**
     * get the number of properties
     * 
     * @return the count of all properties
     */
    public int getPropertyCount()
    {
        return driverProperties.size() + inetProperties.size();
    }

    /**
     * get a DriverProperty from the list of properties at indexPosition
     * 
     * @param idx position in list
     * @return DriverProperty in list position
     */
    public DriverProperty getDriverProperty( int idx )
    {
        int index = driverProperties.size();
        if( idx < index )
        {
            return driverProperties.get( idx );
        }
        return inetProperties.get( idx - index );
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer retValue = new StringBuffer( 100 );
        retValue.append( getDisplayName() ).append( " " );
        retValue.append( driverClassName ).append( " " );
        retValue.append( url );
        return retValue.toString();
    }

    /**
     * gets the company name of the driver provider
     *
     * @return the company from where this driver comes
     */
    public String getDriverCompany()
    {
        return driverCompany;
    }

}
