package com.inet.report.config.datasource;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.database.DataSourceValidator;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This class holds the parameters needed for JDBC access to a database: JDBC driver class, URL, login and password.
 * A database class can be indicated in order to generate platform-specific SQL statements.
 * <p>
 * Arbitrary driver properties can be set by using the {@link #addProperty(String, String)} method.
 * </p>
 * <p>
 * Each time a property is changed using one of the {@code set} prefix methods or {@link #addProperty}, the
 * {@link DataSourceConfigurationChangeListener}s are informed with the name of the property along with its old and new
 * value.
 * </p>
 */
@PublicApi
@SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "empty string is not a password")
public class DataSourceConfiguration implements Serializable, Comparable {

    /**
     * the user name to the database used by the jdbc driver.
     */
    public static final String     PROPERTY_USER                = "user";

    /**
     * the password used by the jdbc driver.
     */
    public static final String     PROPERTY_PASSWORD            = "password";

    /**
     * the url used by the jdbc driver.
     */
    public static final String     PROPERTY_URL                 = "url";

    /**
     * flags that this database uses SQL92 standard.
     */
    public static final String     PROPERTY_SUPPORTS_SQL92      = "supportsSQL92";

    /**
     * flags that this database supports order by.
     */
    public static final String     PROPERTY_SUPPORTS_ORDERBY    = "supportsOrderBy";

    /**
     * flags that this database supports where.
     */
    public static final String     PROPERTY_SUPPORTS_WHERE      = "supportsWhere";

    /**
     * the string of the driver class.
     */
    public static final String     PROPERTY_DRIVER_CLASSNAME    = "driverClassName";

    /**
     * the string of the database class.
     */
    public static final String     PROPERTY_DATABASE_CLASSNAME  = "databaseClassName";

    /**
     * flags that lowercase query are not supported.
     */
    public static final String     PROPERTY_QUOTES_LOWER_CASE   = "quotesLowerCase";

    /**
     * flags that database driver needs join syntax with parenthesis.
     */
    public static final String     PROPERTY_USE_PARENTHESES_FOR_JOIN = "supportsParenthesesForJoin";

    /**
     * the string that must be set before and after an identifier for a query.
     */
    public static final String     PROPERTY_IDENTIFIER_QUOTE_STRING = "identifierQuoteString";

    /**
     * The token to use if more than one table is used in a join.
     */
    public static final String     PROPERTY_ALIASTOKEN          = "aliasToken";

    /**
     * flag that all data has to be escaped.
     */
    public static final String     PROPERTY_ESCAPE_EVERYTHING   = "escapeEverything";

    /**
     * Constant to define the catalog name.
     */
    public static final String     PROPERTY_CATALOG             = "catalog";

    /**
     * Constant to define the sql query for validating the datasource.
     */
    public static final String     PROPERTY_VALIDATION_QUERY    = "validationQuery";

    /**
     * flag to indicate if the password should be saved permanently.
     */
    public static final String     PROPERTY_SAVE_PASSWORD       = "savePassword";

    /**
     * Command executed if the connection was established.
     */
    public static final String     PROPERTY_INITSQL             = "initSQL";

    /**
     * Contains a comma separated List of {@link GUID GUIDS} of the user groups to which the DataSource is allowed.
     */
    public static final String PROPERTY_ALLOWED_USERGROUPS = "allowedUserGroups";

    private final String           name;

    private final int              preferenceScope;

    private final GUID             guid;

    private String                 driverClass                  = "";

    private String                 databaseClass                = "";

    private String                 url                          = "";

    private String                 catalogName                  = "";

    /**
     * Flag to indicate if the password should be saved permanently
     */
    private boolean                keepPassword                 = true;

    private String                 allowedUserGroupIds                        = "";

    /**
     * Each instance starts from the default DatabaseConfiguration. The flag, quote string and
     * alias token accessors below read and write this object.
     */
    private DatabaseConfiguration  databaseConfiguration        = DatabaseConfiguration.getDefault();

    private Properties             extraProperties              = new Properties();

    /**
     * A convenience constructor to create a new DataSourceConfiguration under the default preference scope.
     *
     * @param configurationName
     *            the name, <code>null</code> for an empty name
     * @deprecated use {@link #DataSourceConfiguration(String, int)} instead
     */
    @Deprecated
    public DataSourceConfiguration( String configurationName ) {
        this( configurationName, 0 );
        LogManager.deprecatedMessage();
    }

    /**
     * Create a new DataSourceConfiguration under a certain preference scope.
     *
     * @param configurationName
     *            the name, <code>null</code> for an empty name
     * @param preferenceScope
     *            a constant indicating where to store the configuration in the preference store
     */
    public DataSourceConfiguration( String configurationName, int preferenceScope ) {
        this( configurationName, preferenceScope, null );
    }

    /**
     * Only the {@link DataSourceConfigurationManager} class is allowed to pass in a GUID because it could lead into
     * having several instances of a {@link DataSourceConfiguration} referencing the same {@link #getUID()}.
     *
     * @param configurationName
     * @param preferenceScope
     * @param guid
     */
    DataSourceConfiguration( String configurationName, int preferenceScope, @Nullable GUID guid ) {
        // User and password live in extraProperties rather than in fields, so they count as
        // driver-specific properties. They appear in getDriverSpecificProperties, and
        // putStylesheetDefaultValues drops them when the stylesheet does not list them.
        extraProperties.put( PROPERTY_USER, "" );
        extraProperties.put( PROPERTY_PASSWORD, "" );
        this.name = configurationName == null ? "" : configurationName;
        this.preferenceScope = preferenceScope;
        // scope 3 is not allowed for a configuration
        if( preferenceScope == 3 ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        // The public constructors always pass null, so they get a freshly generated GUID. Only
        // package code can reuse an existing one.
        this.guid = guid == null ? GUID.generateNew() : guid;
    }

    /**
     * @return the scope of preferences where this configuration is stored.
     */
    public int getScope() {
        return preferenceScope;
    }

    /**
     * @return the internal ID of this DataSource Configuration.
     */
    public GUID getUID() {
        return guid;
    }

    /**
     * Get a copy of the configured {@link DatabaseConfiguration}.
     *
     * @return a copy of the current <code>DatabaseConfiguration</code>
     */
    @Nonnull
    public DatabaseConfiguration getDatabaseConfiguration() {
        // Changes made to the returned clone do not reach this configuration. Use the setters to
        // change it.
        return (DatabaseConfiguration)databaseConfiguration.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only the name is hashed. This stays consistent with equals, because equal configurations
        // always share a name.
        return name.hashCode();
    }

    /**
     * {@inheritDoc}
     *
     * Two configurations are compared by their name and properties.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        } else if( o == null ) {
            return false;
        } else if( getClass() != o.getClass() ) {
            return false;
        }

        DataSourceConfiguration other = (DataSourceConfiguration)o;

        // GUID and scope take no part in equality, so two configurations with different IDs but
        // identical settings are equal.
        return Objects.equals( name, other.name ) && Objects.equals( catalogName, other.catalogName )
                && Objects.equals( databaseClass, other.databaseClass )
                && Objects.equals( databaseConfiguration, other.databaseConfiguration )
                && Objects.equals( driverClass, other.driverClass )
                && Objects.equals( extraProperties, other.extraProperties ) && Objects.equals( url, other.url )
                && Objects.equals( allowedUserGroupIds, other.allowedUserGroupIds )
                && keepPassword == other.keepPassword;
    }

    /**
     * Updates this DataSourceConfiguration properties to be the same as the properties in the given
     * {@link DriverStyleSheet}. Existing driver properties, which aren't present in the stylesheet are removed.
     *
     * @param driverStyleSheet
     *            The stylesheet representing the items to update.
     */
    public void putStylesheetDefaultValues( @Nonnull DriverStyleSheet driverStyleSheet ) {
        // URL and driver class are kept in fields, so the removal loop below never touches them
        // even though they are not collected in containedProperties.
        addProperty( PROPERTY_URL, driverStyleSheet.getUrl() );
        addProperty( PROPERTY_DRIVER_CLASSNAME, driverStyleSheet.getDriverClassName() );
        Set<String> containedProperties = new HashSet<>();
        for( int i = 0; i < driverStyleSheet.getPropertyCount(); i++ ) {
            DriverProperty property = driverStyleSheet.getDriverProperty( i );
            final String name = property.getName();
            addProperty( name, property.getDefaultValue() );
            containedProperties.add( name );
        }
        // Remove unmatched driver specific properties
        for( Iterator<Object> it = extraProperties.keySet().iterator(); it.hasNext(); ) {
            if( !containedProperties.contains( it.next() ) ) {
                it.remove();
            }
        }
    }

    /**
     * Add a property for the DataSource configuration. If it is a jdbc driver specific property, the value will be
     * directly set there.
     *
     * @param property
     *            the property to set
     * @param value
     *            the value of the property
     */
    public void addProperty( String property, String value ) {
        if( property == null ) {
            throw new NullPointerException( "The DataSource configuration property must not be null." );
        }
        if( property.length() == 0 ) {
            throw new IllegalArgumentException( "The DataSource configuration property must not be empty." );
        }
        // The event fires before the value changes and carries the old value from getProperty. For
        // the flags, the quote string and the alias token, the setter called below fires a second
        // event for the same property.
        DataSourceConfigurationManager.firePropertyChanged( this, property, getProperty( property ), value );

        // Flag properties are enabled only by the exact text "true". "TRUE", "yes" or null all
        // turn the flag off.
        if( property.equals( PROPERTY_SUPPORTS_SQL92 ) ) {
            setUseSQL92syntax( "true".equals( value ) );
        } else if( property.equals( PROPERTY_SUPPORTS_ORDERBY ) ) {
            setUseOrderBy( "true".equals( value ) );
        } else if( property.equals( PROPERTY_SUPPORTS_WHERE ) ) {
            setUseWhereClause( "true".equals( value ) );
        } else if( property.equals( PROPERTY_QUOTES_LOWER_CASE ) ) {
            setUseQuoteLowerCase( "true".equals( value ) );
        } else if( property.equals( PROPERTY_USE_PARENTHESES_FOR_JOIN ) ) {
            setUseParenthesiseForJoin( "true".equals( value ) );
        } else if( property.equals( PROPERTY_DRIVER_CLASSNAME ) ) {
            // Unlike setDatabaseClassname and setCatalog, these field branches store a null value
            // unchanged.
            driverClass = value;
        } else if( property.equals( PROPERTY_DATABASE_CLASSNAME ) ) {
            databaseClass = value;
        } else if( property.equals( PROPERTY_IDENTIFIER_QUOTE_STRING ) ) {
            setIdentifierQuoteString( value );
        } else if( property.equals( PROPERTY_ALIASTOKEN ) ) {
            setAliasToken( value );
        } else if( property.equals( PROPERTY_URL ) ) {
            this.url = value;
        } else if( property.equals( PROPERTY_CATALOG ) ) {
            this.catalogName = value;
        } else if( property.equals( PROPERTY_ESCAPE_EVERYTHING ) ) {
            setUseEscapeEverything( "true".equals( value ) );
        } else if( property.equals( PROPERTY_SAVE_PASSWORD ) ) {
            // Only the event above is fired for this property, since setSavePassword fires none
            // itself.
            setSavePassword( "true".equals( value ) );
        } else if ( property.equals(PROPERTY_ALLOWED_USERGROUPS) ) {
            allowedUserGroupIds = value;
        } else {
            // Any name not handled above becomes a driver-specific property. Properties is a
            // Hashtable, which rejects null values, so a null value here throws
            // NullPointerException.
            extraProperties.put( property, value );
        }
    }

    /**
     * Adds the given properties to the DataSource configuration. Properties with the same keys will be replaced
     *
     * @param properties
     *            the properties to add
     */
    public void addProperties( Properties properties ) {
        if( properties == null ) {
            return;
        }

        // Keys are copied first and cast to String, so a non-String key throws ClassCastException.
        // Empty keys are skipped rather than raising the exception addProperty would throw.
        Object[] keys = properties.keySet().toArray();

        for( int i = 0; i < keys.length; i++ ) {
            String key = (String)keys[i];
            if( key.length() > 0 ) {
                addProperty( key, (String)properties.get( keys[i] ) );
            }
        }
    }

    /**
     * Removes the given properties from this DataSource configuration. Internal properties are reset to an empty
     * value instead, and listeners are informed about each change.
     *
     * @param properties
     *            The names of the properties to remove from this DataSource configuration.
     */
    public void removeProperties( Set<String> properties ) {

        // These are the names that addProperty maps to fields or to the DatabaseConfiguration.
        // They cannot be deleted, only reset.
        HashSet<String> internalProperties = new HashSet<String>() {

            {
                add( PROPERTY_SUPPORTS_SQL92 );
                add( PROPERTY_SUPPORTS_ORDERBY );
                add( PROPERTY_SUPPORTS_WHERE );
                add( PROPERTY_QUOTES_LOWER_CASE );
                add( PROPERTY_USE_PARENTHESES_FOR_JOIN );
                add( PROPERTY_DRIVER_CLASSNAME );
                add( PROPERTY_DATABASE_CLASSNAME );
                add( PROPERTY_IDENTIFIER_QUOTE_STRING );
                add( PROPERTY_ALIASTOKEN );
                add( PROPERTY_URL );
                add( PROPERTY_CATALOG );
                add( PROPERTY_ESCAPE_EVERYTHING );
                add( PROPERTY_SAVE_PASSWORD );
                add( PROPERTY_ALLOWED_USERGROUPS );
            }
        };

        properties.forEach( property -> {
            String oldValue = getProperty( property );
            // Listeners see null as the new value even for internal properties. addProperty then
            // resets those to "" and fires its own events.
            DataSourceConfigurationManager.firePropertyChanged( this, property, oldValue, null );

            if( internalProperties.contains( property ) ) {
                // do not remove internal properties - they can only be disabled
                addProperty( property, "" );
            } else {
                extraProperties.remove( property );
            }
        } );
    }

    /**
     * Returns whether 'order by' is supported by this database.
     *
     * @return true, if 'order by' is supported by this database
     */
    public boolean isUseOrderBy() {
        return databaseConfiguration.isUseOrderBy();
    }

    /**
     * @param useOrderBy
     *            true, if 'order by' is supported by this database
     */
    public void setUseOrderBy( boolean useOrderBy ) {
        // The old value is read before the DatabaseConfiguration changes, so the event carries the
        // real previous state. The other flag setters follow the same order.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_ORDERBY, Boolean.toString( isUseOrderBy() ), Boolean.toString( useOrderBy ) );
        databaseConfiguration.setUseOrderBy( useOrderBy, true );
    }

    /**
     * Returnes true if this database driver needs join syntax with parenthesis.
     *
     * @return true if this database driver needs join syntax with parenthesis.
     */
    public boolean isUseParenthesiseForJoin() {
        return databaseConfiguration.isUseParenthesiseForJoin();
    }

    /**
     * Specifies that this database driver needs join syntax embraced with parenthesis.
     *
     * @param useParenthesiseForJoin
     *            true if this database driver needs join syntax with parenthesis
     */
    public void setUseParenthesiseForJoin( boolean useParenthesiseForJoin ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_USE_PARENTHESES_FOR_JOIN, Boolean.toString( isUseParenthesiseForJoin() ),
                Boolean.toString( useParenthesiseForJoin ) );
        databaseConfiguration.setUseParenthesiseForJoin( useParenthesiseForJoin, true );
    }

    /**
     * Returns true if lowercase query are not supported by this database driver.
     *
     * @return true if lowercase query are not supported by this database driver.
     */
    public boolean isUseQuoteLowerCase() {
        return databaseConfiguration.isUseQuoteLowerCase();
    }

    /**
     * @param useQuoteLowerCase
     *            true if lowercase query are not supported by this database driver.
     */
    public void setUseQuoteLowerCase( boolean useQuoteLowerCase ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_QUOTES_LOWER_CASE, Boolean.toString( isUseQuoteLowerCase() ),
                Boolean.toString( useQuoteLowerCase ) );
        databaseConfiguration.setUseQuoteLowerCase( useQuoteLowerCase, true );
    }

    /**
     * @return true if SQL92 will be used
     */
    public boolean isUseSQL92syntax() {
        return databaseConfiguration.isUseSQL92syntax();
    }

    /**
     * @param useSQL92syntax
     *            true to use SQL92
     */
    public void setUseSQL92syntax( boolean useSQL92syntax ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_SQL92, Boolean.toString( isUseSQL92syntax() ), Boolean.toString( useSQL92syntax ) );
        databaseConfiguration.setUseSQL92syntax( useSQL92syntax, false, true );
    }

    /**
     * Returns whether 'where' is supported by this database.
     *
     * @return true, if 'where' is supported by this database
     */
    public boolean isUseWhereClause() {
        return databaseConfiguration.isUseWhereClause();
    }

    /**
     * @param useWhereClause
     *            true, if 'where' is supported by this database
     */
    public void setUseWhereClause( boolean useWhereClause ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_SUPPORTS_WHERE, Boolean.toString( isUseWhereClause() ), Boolean.toString( useWhereClause ) );
        databaseConfiguration.setUseWhereClause( useWhereClause, true );
    }

    /**
     * Returns the character sequence that should be used if several tables are joined.
     *
     * @return The character sequence that should be used if several tables are joined.
     */
    public String getAliasToken() {
        return databaseConfiguration.getAliasToken();
    }

    /**
     * Set the character sequence that should be used if several tables are joined.
     *
     * @param aliasToken
     *            The character sequence that should be used if several tables are joined.
     */
    public void setAliasToken( String aliasToken ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ALIASTOKEN, getAliasToken(), aliasToken );
        databaseConfiguration.setAliasToken( aliasToken, true );
    }

    /**
     * Return true if all data has to be escaped.
     *
     * @return true, if all data has to be escaped.
     */
    public boolean isUseEscapeEverything() {
        return databaseConfiguration.isUseEscapeEverything();
    }

    /**
     * Sets, if all data has to be escaped.
     *
     * @param escapeEverything
     *            true, if all data has to be escaped.
     */
    public void setUseEscapeEverything( boolean escapeEverything ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ESCAPE_EVERYTHING, Boolean.toString( isUseEscapeEverything() ),
                Boolean.toString( escapeEverything ) );
        databaseConfiguration.setUseEscapeEverything( escapeEverything, true );
    }

    /**
     * Get the character sequence used as a quote string for identifiers.
     *
     * @return the character sequence used as a quote string for identifiers.
     */
    public String getIdentifierQuoteString() {
        return databaseConfiguration.getIdentifierQuoteString();
    }

    /**
     * Set the character sequence used as a quote string for identifiers.
     *
     * @param identifierQuoteString
     *            the character sequence used as a quote string for identifiers.
     */
    public void setIdentifierQuoteString( String identifierQuoteString ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_IDENTIFIER_QUOTE_STRING, getIdentifierQuoteString(), identifierQuoteString );
        databaseConfiguration.setIdentifierQuoteString( identifierQuoteString, true );
    }

    /**
     * queries for the name of the driver class.
     *
     * @return the name of the driver class
     */
    public String getDriverClassname() {
        return driverClass;
    }

    /**
     * @return the class name of the underlying database
     */
    public String getDatabaseClassname() {
        return databaseClass;
    }

    /**
     * @param classname
     *            the name of the driver class
     */
    public void setDriverClassname( String classname ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DRIVER_CLASSNAME, getDriverClassname(), classname );
        this.driverClass = classname;
    }

    /**
     * Indicate the class name of the underlying database.
     *
     * @param classname
     *            the class name of the underlying database
     */
    public void setDatabaseClassname( String classname ) {
        // Listeners get the raw argument, so a null classname is reported as null although "" is
        // stored.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_DATABASE_CLASSNAME, getDatabaseClassname(), classname );
        if( classname == null ) {
            this.databaseClass = "";
        } else {
            this.databaseClass = classname;
        }
    }

    /**
     * @return the name of this datasource
     */
    public String getConfigurationName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the jdbc url used to connect to the database.
     *
     * @return the jdbc url used to connect to the database.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the jdbc url used to connect to the database.
     *
     * @param url
     *            the jdbc url used to connect to the database.
     */
    public void setUrl( String url ) {
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_URL, getUrl(), url );
        this.url = url;
    }

    /**
     * Returns a new instance of the internal Properties object with all set properties of the DataSource configuration.
     *
     * @return a new instance of the internal Properties object
     */
    public Properties getProperties() {
        // Field values are put after the clone, so they override any same-named entry in
        // extraProperties. Flags become "true" or "false", and a null quote string or alias token
        // becomes "".
        Properties p = (Properties)extraProperties.clone();

        p.put( PROPERTY_DRIVER_CLASSNAME, driverClass );
        p.put( PROPERTY_DATABASE_CLASSNAME, databaseClass );
        p.put( PROPERTY_URL, url );
        p.put( PROPERTY_CATALOG, catalogName );
        p.put( PROPERTY_SAVE_PASSWORD, keepPassword ? "true" : "false" );
        p.put( PROPERTY_SUPPORTS_SQL92, databaseConfiguration.isUseSQL92syntax() ? "true" : "false" );
        p.put( PROPERTY_SUPPORTS_ORDERBY, databaseConfiguration.isUseOrderBy() ? "true" : "false" );
        p.put( PROPERTY_SUPPORTS_WHERE, databaseConfiguration.isUseWhereClause() ? "true" : "false" );
        p.put(
                PROPERTY_USE_PARENTHESES_FOR_JOIN,
                databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false" );
        p.put( PROPERTY_QUOTES_LOWER_CASE, databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false" );
        p.put(
                PROPERTY_IDENTIFIER_QUOTE_STRING,
                databaseConfiguration.getIdentifierQuoteString() != null
                        ? databaseConfiguration.getIdentifierQuoteString()
                        : "" );
        p.put( PROPERTY_ALIASTOKEN, databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : "" );
        p.put( PROPERTY_ESCAPE_EVERYTHING, databaseConfiguration.isUseEscapeEverything() ? "true" : "false" );
        p.put( PROPERTY_ALLOWED_USERGROUPS, allowedUserGroupIds );

        return p;
    }

    /**
     * Returns the names of the jdbc driver specific properties.
     *
     * @return the names of the jdbc driver specific properties.
     */
    public String[] getDriverSpecificProperties() {
        // Key order follows the Hashtable and is not stable. User, password and the validation
        // query are included.
        Object[] keys = extraProperties.keySet().toArray();
        String[] stringKeys = new String[keys.length];
        for( int i = 0; i < stringKeys.length; i++ ) {
            stringKeys[i] = keys[i].toString();
        }
        return stringKeys;
    }

    /**
     * Returns the value of the specified <code>property</code>.
     *
     * @param property
     *            The name of the property to retrieve the value of.
     * @return The value of the specified <code>property</code>.
     */
    @Nonnull
    public String getProperty( String property ) {

        // Driver-specific values are looked up first. A null name throws NullPointerException from
        // the Hashtable lookup, so the switch never sees null.
        String toReturn = extraProperties.getProperty( property );

        if( toReturn != null ) {
            return toReturn;
        }

        switch( property ) {
            case PROPERTY_DRIVER_CLASSNAME:
                return driverClass;
            case PROPERTY_DATABASE_CLASSNAME:
                return databaseClass;
            case PROPERTY_URL:
                return url;
            case PROPERTY_CATALOG:
                return catalogName;
            case PROPERTY_SAVE_PASSWORD:
                return keepPassword ? "true" : "false";
            case PROPERTY_SUPPORTS_SQL92:
                return databaseConfiguration.isUseSQL92syntax() ? "true" : "false";
            case PROPERTY_SUPPORTS_ORDERBY:
                return databaseConfiguration.isUseOrderBy() ? "true" : "false";
            case PROPERTY_SUPPORTS_WHERE:
                return databaseConfiguration.isUseWhereClause() ? "true" : "false";
            case PROPERTY_USE_PARENTHESES_FOR_JOIN:
                return databaseConfiguration.isUseParenthesiseForJoin() ? "true" : "false";
            case PROPERTY_QUOTES_LOWER_CASE:
                return databaseConfiguration.isUseQuoteLowerCase() ? "true" : "false";
            case PROPERTY_IDENTIFIER_QUOTE_STRING:
                return databaseConfiguration.getIdentifierQuoteString() != null
                        ? databaseConfiguration.getIdentifierQuoteString()
                        : "" ;
            case PROPERTY_ALIASTOKEN:
                return databaseConfiguration.getAliasToken() != null ? databaseConfiguration.getAliasToken() : "";
            case PROPERTY_ESCAPE_EVERYTHING:
                return databaseConfiguration.isUseEscapeEverything() ? "true" : "false";
            case PROPERTY_ALLOWED_USERGROUPS:
                return allowedUserGroupIds;
            default:
                // Unknown names give "" rather than null, so an unset property cannot be told
                // apart from an empty one. getValidationQuery returns null instead.
                return ""; // empty by default
        }
    }

    /**
     * Returns the value for the database catalog to use for a connection. If no value is defined, then the jdbc driver
     * specific property <code>database</code> is checked and returned.
     *
     * @return the value for the 'database catalog' property.
     */
    public String getCatalog() {
        // Example: with catalog "" and driver property database=sales the result is "sales". With
        // neither set, the result is "".
        if( !StringFunctions.isEmpty( catalogName ) ) {
            return catalogName;
        }

        String database = extraProperties.getProperty( "database" );
        if( !StringFunctions.isEmpty( database ) ) {
            return database;
        }

        return "";
    }

    /**
     * Set the catalog of the database, which will be used to connect.
     *
     * @param catalog
     *            the catalog of the database, which will be used to connect.
     */
    public void setCatalog( String catalog ) {
        if( catalog == null ) {
            catalog = "";
        }
        // Null is normalized to "" before the event, so listeners never see null here. setUser and
        // setPassword do the same.
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_CATALOG, catalogName, catalog );
        this.catalogName = catalog;
    }

    /**
     * Returns the user name needed to connect to the database.
     *
     * @return the user name needed to connect to the database.
     */
    public String getUser() {
        // Returns "" when the entry has been removed, for example by putStylesheetDefaultValues.
        return extraProperties.getProperty( "user", "" );
    }

    /**
     * Set the user needed to log into the database.
     *
     * @param user
     *            the user name needed to connect to the database.
     */
    public void setUser( String user ) {
        if( user == null ) {
            user = "";
        }
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_USER, getUser(), user );
        extraProperties.setProperty( "user", user );
    }

    /**
     * Returns the password needed to connect to the database.
     *
     * @return the password needed to connect to the database.
     */
    public String getPassword() {
        return extraProperties.getProperty( "password", "" );
    }

    /**
     * Set the <code>password</code> for the database log in.
     *
     * @param password
     *            the password needed to connect to the database.
     */
    public void setPassword( String password ) {
        if( password == null ) {
            password = "";
        }
        DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_PASSWORD, getPassword(), password );

        extraProperties.setProperty( "password", password );
    }

    /**
     * Defines whether the password is saved at the server, between server shutdowns.
     *
     * @param savePassword
     *            true to activate password storage between server starts
     */
    public void setSavePassword( boolean savePassword ) {
        // No change event is fired here, unlike the other setters.
        this.keepPassword = savePassword;
    }

    /**
     * @return true if the password is saved at the server, between server shutdowns
     */
    public boolean isSavePassword() {
        return keepPassword;
    }

    /**
     * Looks in the {@link DriverStyleSheet} to see if a password is needed
     *
     * @return true if a password is needed
     */
    public boolean isNeedPassword() {
        DriverStyleSheet driverStylesheet =
                DriverStyleSheetFactory
                        .getInstance( Locale.getDefault() )
                        .getDriverStylesheetByDataSourceConfiguration( this );
        // Without a matching stylesheet a password is assumed to be needed. Otherwise only a
        // stylesheet property named "password" makes it needed.
        if( driverStylesheet == null ) {
            return true;
        }
        for( int i = 0; i < driverStylesheet.getPropertyCount(); i++ ) {
            if( PROPERTY_PASSWORD.equals( driverStylesheet.getDriverProperty( i ).getName() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Save the configuration at the indicated <code>scope</code> in the preferences.
     *
     * @param scope
     *            a constant indicating where to store the configuration in the preference store
     * @throws SecurityException
     *             when the DataSourceConfiguration can not be saved
     * @see #save()
     * @deprecated Please use {@link #save()}
     */
    @Deprecated
    public void save( int scope ) throws SecurityException {
        DataSourceConfigurationManager.storeConfiguration( this, scope );
    }

    /**
     * Save the configuration at the scope configured for this class( see {@link #getScope()} ).
     */
    public void save() {
        // The deprecated save(int) does the actual work. This overload only supplies the scope
        // fixed at construction.
        save( preferenceScope );
    }

    /**
     * Returns a registered driver of the given class or, if none is registered, a new instance of it.
     *
     * @param driverClass
     *            a jdbc driver class, not null
     * @return the Driver object, null if not found
     */
    public static Driver getDriverObject( Class<?> driverClass ) {
        // Drivers are matched by class name rather than by Class identity, so a registered driver
        // loaded by another class loader is returned too.
        for( Enumeration<Driver> drivers = DriverManager.getDrivers(); drivers.hasMoreElements(); ) {
            Driver driver = drivers.nextElement();
            if( driver.getClass().getName().equals( driverClass.getName() ) ) {
                return driver;
            }
        }
        // when the driver has not been found look if we can create one
        try {
            // newInstance needs an accessible no-arg constructor. Any failure, including a class
            // that is not a Driver, yields null.
            return (Driver)driverClass.newInstance();
        } catch( Throwable e ) {
            return null;
        }
    }

    /**
     * Returns a registered driver of the named class or, if none is registered, a new instance of it.
     *
     * @param driverClassName
     *            the name of a jdbc driver class, not null
     * @return the Driver object, null if not found
     */
    public static Driver getDriverObject( String driverClassName ) {
        try {
            // The class is loaded through the updateable class loader. A missing class or any
            // other Throwable yields null.
            return getDriverObject( LoaderUtils.getUpdateableClassLoader().loadClass( driverClassName ) );
        } catch( Throwable e ) {
            return null;
        }
    }

    /**
     * Validates this configuration with the {@link DataSourceValidator}.
     *
     * @return the warnings of the validation, if any
     *
     * @throws ClassNotFoundException
     * @throws ClassCastException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SQLException
     * @throws ClassNotFoundException
     * @throws ReportException
     *             if the validation fails
     */
    public SQLWarning validate() throws ClassNotFoundException, ClassCastException, InstantiationException,
            IllegalAccessException, SQLException, ReportException {

        try {
            return DataSourceValidator.validate( this );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Gets a connection that matches to this DataSource configuration.
     *
     * @return the test connection
     * @throws SQLException
     *             if a database access error occurs
     * @throws InstantiationException
     *             if the driver can not be created
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     *             if the specified driver can not be found
     * @throws ReportException
     */
    private Connection getConnection() throws SQLException, InstantiationException, IllegalAccessException,
            ClassNotFoundException, ReportException {
        String driver = getDriverClassname();
        // A blank driver class name means no connection can be built. null is returned, and
        // getCatalogs then returns null as well.
        if( (driver == null) || (driver.trim().length() == 0) ) {
            return null;
        }
        Class<?> driverClass = LoaderUtils.classForName( driver, this );
        Driver driverObject = (Driver)driverClass.newInstance();
        DriverManager.registerDriver( driverObject );
        // A copy is used because adaptUrl and the loop below remove entries, and the stored
        // properties must stay intact.
        Properties prop = (Properties)extraProperties.clone();
        // get the url from configuration and adjust it if needed
        String currentUrl = adaptUrl( getUrl(), prop );
        // if for some accident a key no value is set than remove it
        String[] keys = prop.keySet().toArray( new String[prop.size()] );
        for( int i = 0; i < keys.length; i++ ) {
            String val = prop.getProperty( keys[i] );
            // Empty values are removed so the driver treats them as unset. For example, the
            // default "" user and password are not sent.
            if( (val == null) || (val.length() == 0) ) {
                prop.remove( keys[i] );
            }
        }
        if( driverObject != null ) {
            // test connection using the possibly adjusted information from this configuration
            Connection connection = driverObject.connect( currentUrl, prop );
            // Under the JDBC contract, connect returns null when the driver does not accept the
            // URL. That case is reported as an invalid driver URL.
            if( connection == null ) {

                throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.PM_InvalidDrvUrl,
                        currentUrl,
                        driver );
            }
            return connection;
        }

        return null;
    }

    /**
     * Connect to the database and query the catalogs.
     *
     * @return the catalog information or null if no connection could be established
     * @throws SQLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws ReportException
     */
    public List<String> getCatalogs() throws SQLException, InstantiationException, IllegalAccessException,
            ClassNotFoundException, ReportException {
        List<String> result = new ArrayList<String>();

        // try-with-resources allows a null resource and simply skips close.
        try (Connection connection = getConnection()) {
            if (connection == null) {
                return null;
            }

            DatabaseMetaData meta = connection.getMetaData();

            ResultSet catalogs = meta.getCatalogs();

            while (catalogs.next()) {
                // Catalog names are read from the first column of the metadata result set.
                result.add(catalogs.getString(1));
            }
            catalogs.close();
        }

        return result;
    }

    /**
     * Checks if the driver has placeholders for internal driver {@linkplain Properties} in its own URL and replaces
     * them by the information found inside the actual specific driver properties.
     *
     * @param url
     *            the original URL String
     * @param driverProps
     *            the jdbc driver specific Properties
     * @return a new formatted String without placeholder information for those internal {@linkplain Properties}.
     */
    public static String adaptUrl( String url, Properties driverProps ) {
        int lastIndex = 0;
        // lastIndex does not advance after a substitution, so the inserted text is scanned again.
        // Each substitution removes one property, which bounds the number of replacements. A
        // skipped placeholder moves lastIndex past its closing brace.
        while( url.indexOf( '{', lastIndex ) != -1 ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[DataSourceConfiguration] adapt driver URL. " + url );
            }
            // find next internal variable format
            int openBraceIndex = url.indexOf( '{', lastIndex );
            int closeBraceIndex = url.indexOf( '}', lastIndex );
            // The closing brace is searched from lastIndex, not from the opening brace. A '}'
            // ahead of the next '{', or no '}' at all (index -1), ends the scan and leaves the
            // rest of the URL unchanged.
            if( openBraceIndex > closeBraceIndex ) {
                // it is a non internal variable
                break;
            }

            String key = url.substring( openBraceIndex + 1, closeBraceIndex );
            String data = driverProps.getProperty( key );
            if( data != null ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( new StringBuffer( "[DataSourceConfiguration] adapt driver URL. replace \"{" )
                            .append( key )
                            .append( "}\"" )
                            .toString() );
                }
                // replace key by data
                // remove it to avoid duplicated url parameter
                driverProps.remove( key );
                url = url.substring( 0, openBraceIndex )
                        + data
                        + url.substring( closeBraceIndex + 1, url.length() );
            } else {
                lastIndex = closeBraceIndex + 1;
            }
        }
        return url;
    }

    /**
     * Sets the sql statement which should be used for the validation of the datasource
     *
     * @param validationQuery
     *            a sql validation query
     */
    public void setValidationQuery( String validationQuery ) {
        // The query is stored among the driver-specific properties. getConnection therefore passes
        // it to the driver, and putStylesheetDefaultValues drops it unless the stylesheet lists
        // it.
        extraProperties.put( PROPERTY_VALIDATION_QUERY, validationQuery );
    }

    /**
     * Returns the sql statement which should be used for the validation of the datasource.
     *
     * @return the sql statement which should be used for the validation of the datasource.
     */
    public String getValidationQuery() {
        // Returns null when unset, unlike getProperty, which would give "".
        return extraProperties.getProperty( PROPERTY_VALIDATION_QUERY );
    }

    /**
     * {@inheritDoc}
     *
     * <code>DataSourceConfiguration</code> are compared only by their name.
     *
     * @throws ClassCastException
     *             if the given object is not a subclass of <code>DataSourceConfiguration</code>
     */
    @Override
    public int compareTo( Object obj ) {
        // Only the name is compared, so compareTo can return 0 for configurations that equals
        // treats as different. A non-DataSourceConfiguration argument throws ClassCastException.
        return name.compareTo( ((DataSourceConfiguration)obj).name );
    }

    /**
     * Sets the quiet status of the underlying database configuration.
     *
     * @param quiet
     *            True to avoid throwing fatal errors while refreshing the database configuration.
     */
    void setQuiet( boolean quiet ) {
        databaseConfiguration.setQuiet( quiet );
    }

    /**
     * Is this the DataSource Configuration of the layout DataSource?
     *
     * @return <code>true</code>, if it is the layout DataSource.
     */
    public boolean isLayoutDataSource() {
        return "LayoutDatasource".endsWith( name );
    }

    /**
     * Returns the set of user group ids used for restricting access to this DataSource.
     * @return Set of Group Ids to which the DataSource is limited
     */
    public Set<GUID> getAllowedUserGroups() {
        String property = getProperty( PROPERTY_ALLOWED_USERGROUPS );
        if(property == null || property.length() == 0 ) {
            return Collections.emptySet();
        }
        // The value is a comma-separated list of GUID strings. Each part goes to GUID.valueOf
        // untrimmed, and duplicates collapse in the set.
        return Arrays.asList( property.split( "," ) ).stream().map( GUID::valueOf ).collect( Collectors.toSet() );
    }

    /**
     * Sets the set of user group ids used for restricting access to this DataSource.
     *
     * @param allowedUserGroups Set of Group Ids to which the DataSource is limited
     */
    public void setAllowedUserGroups( Set<GUID> allowedUserGroups ) {
       // An empty set joins to "", and a null set throws NullPointerException. Listeners get one
       // event here and another from addProperty.
       String value =  String.join(",", allowedUserGroups.stream().map( GUID::toString ).collect( Collectors.toList()));
       if(value == null) {
           value = "";
       }
       DataSourceConfigurationManager.firePropertyChanged( this, PROPERTY_ALLOWED_USERGROUPS, getProperty(PROPERTY_ALLOWED_USERGROUPS), value );
       addProperty( PROPERTY_ALLOWED_USERGROUPS, value );
    }

}
