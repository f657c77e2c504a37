package com.inet.report.config.datasource;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.core.OS;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.database.DataFactory;
import com.inet.report.util.ClassFinder;

import java.sql.Driver;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Collects the available JDBC drivers and data factories. There is one instance per language.<br>
 */
@InternalApi
public class DriverFinder
{
    /** the locale used to load the driver style sheets */
    private final Locale locale;

    /** the instances of this class, keyed by language */
    private static final Map<String, DriverFinder> instances = new HashMap<String, DriverFinder>();

    /**
     * constructor, needs a Locale
     */
    private DriverFinder( Locale _locale )
    {
        locale = _locale;
    }

    /**
     * get the instance of this class for the language of the locale
     * 
     * @param locale the locale to be used for all read property names.
     * @return the instance of this class.
     */
    public static DriverFinder getInstance( Locale locale )
    {
        if( instances.get( locale.getLanguage() ) == null )
        {
            instances.put( locale.getLanguage(), new DriverFinder( locale ) );
        }
        return instances.get( locale.getLanguage() );
    }

    /**
     * Scans for all drivers.
     */
    public void loadAllDrivers( List<Object[]> list, Map<String, String> driver2Class )
    {
        loadStyleSheetDrivers( list, driver2Class );
        addDriverClasses( list, driver2Class, ClassFinder.getAllDriverClassesWithServiceProvider() );
        addDriverClasses( list, driver2Class, ClassFinder.getAllDriverAndDatabaseClasses() );
    }

    /**
     * Adds the datasource types (displayName, class name, company, version) based on the style sheets.
     */
    private void loadStyleSheetDrivers( List<Object[]> list, Map<String, String> driver2Class )
    {
        DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance( locale );
        DriverStyleSheet[] dss = factory.getDriverStyleSheets();
        for( int i = 0; i < dss.length; i++ )
        {
            DriverStyleSheet ds = dss[i];
            String drvClassName = ds.getDriverClassName();
            String company = ds.getDriverCompany();
            // A style sheet without a driver class describes a DataFactory, whose class is taken
            // from the first non-empty default of a "databaseClassName" property.
            boolean scanDrivers = StringFunctions.isEmpty( drvClassName );
            if( scanDrivers )
            {
                try
                {
                    // try get driver classname from properties
                    String driverClass = null;
                    for( int j = 0; j < ds.getPropertyCount(); j++ )
                    {
                        DriverProperty driverProp = ds.getDriverProperty( j );
                        if( driverProp.getName().equals( "databaseClassName" ) )
                        {
                            if( driverProp.getDefaultValue().length() != 0 )
                            {
                                driverClass = driverProp.getDefaultValue();
                                break;
                            }
                        }
                    }

                    // test if we have a databaseFactory for this file
                    if( driverClass != null )
                    {
                        DataFactory dataFactory = null;

                        List<DataFactory> factories = ServerPluginManager.getInstance().get( DataFactory.class );
                        for( DataFactory factory2 : factories )
                        {
                            if( factory2.getClass().getName().equals( driverClass ) )
                            {
                                dataFactory = factory2;
                                break;
                            }
                        }

                        // create it
                        if( dataFactory == null )
                        {
                            // If creating the factory fails, or its version is null in the
                            // requireNonNull below, the catch block skips this style sheet.
                            dataFactory = (DataFactory)LoaderUtils.classForName( driverClass, this ).newInstance();
                        }

                        // the version is only known after the factory was found or created
                        if( dataFactory != null )
                        {
                            list.add( new Object[] {
                                                     ds.getDisplayName(),
                                                     driverClass,
                                                     company,
                                                     Objects.requireNonNull( dataFactory.getVersion() )
                            } );
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
                catch( Throwable e )
                {
                    // could not link the class, do not add to list
                    continue;
                }
            }
            else
            {
                // make sure the driver class is available on the server
                Driver driver = DataSourceConfiguration.getDriverObject( drvClassName );
                if( driver != null )
                {
                    // filter out Windows only types
                    if( OS.isWindows() || !"File MS Access (*.mdb)".equals( ds.getDisplayName() ) )
                    {
                        list.add( new Object[] {
                                                 ds.getDisplayName(),
                                                 drvClassName,
                                                 company,
                                                 getVersion( driver )
                        } );
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            // Reached only for style sheets that were not skipped. For a factory style sheet the
            // mapped value is the empty driver class name. This also runs when the driver object
            // is null, even though no row was added then.
            driver2Class.put( ds.getDisplayName(), ds.getDriverClassName() );
        }
    }

    /**
     * Adds found drivers to the type list.
     */
    private void addDriverClasses( List<Object[]> list, Map<String, String> driver2Class, Class<?>[] foundDriverClasses )
    {
        for( int i = 0; i < foundDriverClasses.length; i++ )
        {
            Driver inst = DataSourceConfiguration.getDriverObject( foundDriverClasses[i] );
            if( inst != null )
            {
                String className = inst.getClass().getName();
                list.add( new Object[] {
                                         className, className, "", getVersion( inst )
                } );
                driver2Class.put( className, className );
            }
        }
    }

    /**
     * Formats as "major.minor", e.g. major 4 and minor 2 give "4.2"; null gives "".
     */
    private String getVersion( Driver drv )
    {
        if( drv == null )
        {
            return "";
        }
        return "" + drv.getMajorVersion() + "." + drv.getMinorVersion();
    }

}
