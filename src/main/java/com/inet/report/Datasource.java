package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.Encryption;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.JdbcConnectionFactory;
import com.inet.report.database.base.DatabaseFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.pool.PoolConnection;
import com.inet.report.pool.PoolManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data source of a report: the connection settings (a data source configuration or the explicit driver values), the
 * data factory that reads the data, and the table sources that are read from it.
 */
@PublicApi
public class Datasource implements Serializable
{
    /**
     * Shared by all instances and never serialized, so ids count up per class loader and are
     * unique only within one running process.
     */
    private static int                  nextId;

    private final int                   id;

    private final Engine                engine;

    private String                      dataSourceConfigurationName;

    private DataSourceConfiguration     dataSourceConfiguration;

    private String                      databaseClassName;

    private String                      url;

    private String                      schema;

    private String                      catalog;

    private String                      username;

    private String                      password;

    /**
     * Transient: after deserialization no set connection exists and the next getConnection()
     * resolves one again.
     */
    private transient Connection        connection;

    /** the connection last taken from the pool, handed to further callers while it is open */
    private transient Connection        pooled;

    private transient DataFactory       dataFactory;

    private boolean                     validated;

    private final List<TableSource>     tableSources = new ArrayList<>();

    /**
     * Creates a data source from explicit connection values.
     *
     * @param databaseClassName the name of the database class, e.g. "DatabaseMysql", may be null
     * @param dataSourceConfigurationName the name of the data source configuration, may be null
     * @param schema the default schema, may be null
     * @param catalog the default catalog, may be null
     * @param user the user name, may be null
     * @param password the password, may be null
     * @param engine the engine of the report
     */
    Datasource( String databaseClassName, String dataSourceConfigurationName, String schema, String catalog, String user,
                String password, Engine engine )
    {
        this( dataSourceConfigurationName, engine );
        this.databaseClassName = databaseClassName;
        this.schema = schema;
        this.catalog = catalog;
        this.username = user;
        this.password = password;
    }

    /**
     * Creates a data source for a data source configuration.
     *
     * @param dataSourceConfigurationName the name of the configuration, null for the default data source
     * @param engine the engine of the report
     */
    Datasource( String dataSourceConfigurationName, Engine engine )
    {
        // The increment of the shared counter is not atomic, so concurrent constructors lock the
        // class to avoid handing out the same id twice.
        synchronized( Datasource.class ) {
            id = ++nextId;
        }
        this.engine = engine;
        // Null is stored as "" so that the rest of the class can test length() without a null
        // check.
        this.dataSourceConfigurationName = dataSourceConfigurationName == null ? "" : dataSourceConfigurationName;
    }

    /**
     * Returns a number that identifies this data source in log output.
     *
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * Returns the engine of the report.
     *
     * @return the engine
     */
    public Engine getEngine()
    {
        return engine;
    }

    /**
     * Returns the name of the data source configuration.
     *
     * @return the name, "" if none is set
     */
    @Nonnull
    public String getDataSourceConfigurationName()
    {
        return dataSourceConfigurationName;
    }

    /**
     * Sets the name of the data source configuration. The connection and the data factory are resolved again.
     *
     * @param name the name, null for none
     */
    public void setDataSourceConfigurationName( String name )
    {
        dataSourceConfigurationName = name == null ? "" : name;
        // Clearing the cached configuration and factory forces both to be resolved against the new
        // name on the next use.
        dataSourceConfiguration = null;
        dataFactory = null;
        validated = false;
    }

    /**
     * Returns the data source configuration: the one that was set, or the one registered under the configuration name.
     *
     * @return the configuration or null
     */
    @Nullable
    public DataSourceConfiguration getDataSourceConfiguration()
    {
        // An empty name never triggers a lookup. A successful lookup is cached, but a name that is
        // not registered is looked up again on every call.
        if( dataSourceConfiguration == null && dataSourceConfigurationName.length() > 0 ) {
            dataSourceConfiguration = DataSourceConfigurationManager.getDataSource( dataSourceConfigurationName );
        }
        return dataSourceConfiguration;
    }

    /**
     * Sets the data source configuration. Its name becomes the configuration name of this data source.
     *
     * @param config the configuration
     */
    public void setDataSourceConfiguration( DataSourceConfiguration config )
    {
        dataSourceConfiguration = config;
        // The name follows the configuration, so a null configuration or a configuration without a
        // name leaves the name "".
        dataSourceConfigurationName = config == null || config.getConfigurationName() == null ? "" : config.getConfigurationName();
        dataFactory = null;
        validated = false;
    }

    /**
     * Returns true if this is the default data source without any connection settings.
     *
     * @return true if nothing was configured
     */
    public boolean isDefaultConnection()
    {
        // the plain JDBC factory that is created when nothing is configured does not count as a setting
        return dataSourceConfigurationName.length() == 0 && dataSourceConfiguration == null && connection == null
            && ( url == null || url.length() == 0 ) && ( dataFactory == null || dataFactory.getClass() == Database.class );
    }

    /**
     * Sets the JDBC URL for this data source. It overrides the URL of the configuration.
     *
     * @param url the URL
     */
    public void setUrl( String url )
    {
        this.url = url;
        validated = false;
    }

    /**
     * Returns the default schema.
     *
     * @return the schema or null
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * Sets the default schema.
     *
     * @param schema the schema
     */
    public void setSchema( String schema )
    {
        this.schema = schema;
    }

    /**
     * Returns the default catalog: the one set on this data source, else the one of the configuration.
     *
     * @return the catalog or null
     */
    public String getCatalog()
    {
        // Only the catalog read here falls back to the configuration. hasCatalog() looks at the
        // field alone.
        if( catalog != null ) {
            return catalog;
        }
        DataSourceConfiguration config = getDataSourceConfiguration();
        return config != null ? config.getCatalog() : null;
    }

    /**
     * Sets the default catalog.
     *
     * @param catalog the catalog, null to use the catalog of the connection
     */
    public void setCatalog( String catalog )
    {
        this.catalog = catalog;
    }

    /**
     * Returns whether a schema was set on this data source that replaces the schema of the table names.
     *
     * @return true if a schema is set
     */
    boolean hasSchema()
    {
        // Counts only a schema set on this data source, not one from the configuration.
        return schema != null && schema.length() > 0;
    }

    /**
     * Returns whether a catalog was set on this data source that replaces the catalog of the table names.
     *
     * @return true if a catalog is set
     */
    boolean hasCatalog()
    {
        return catalog != null && catalog.length() > 0;
    }

    /**
     * Returns the user name: the one set on this data source, else the one of the configuration.
     *
     * @return the user or null
     */
    public String getUsername()
    {
        if( username != null ) {
            return username;
        }
        DataSourceConfiguration config = getDataSourceConfiguration();
        return config != null ? config.getUser() : null;
    }

    /**
     * Sets the user name for the connection.
     *
     * @param username the user
     */
    public void setUsername( String username )
    {
        this.username = username;
        validated = false;
    }

    /**
     * Sets the password for the connection.
     *
     * @param password the password
     */
    public void setPassword( String password )
    {
        this.password = password;
        validated = false;
    }

    /**
     * Returns the properties that make up the connection of this data source (without the password).
     *
     * @return the properties
     */
    @Nonnull
    public Properties getConnectionProperties()
    {
        // Holds only values set on this data source, without fallbacks from the configuration and
        // never the password.
        Properties props = new Properties();
        if( databaseClassName != null ) {
            props.setProperty( "databaseClass", databaseClassName );
        }
        if( url != null ) {
            props.setProperty( "url", url );
        }
        if( schema != null ) {
            props.setProperty( "schema", schema );
        }
        if( catalog != null ) {
            props.setProperty( "catalog", catalog );
        }
        if( username != null ) {
            props.setProperty( "user", username );
        }
        return props;
    }

    /**
     * Sets a connection that the report uses instead of opening its own.
     *
     * @param connection the connection, null to remove it
     */
    public void setConnection( Connection connection )
    {
        this.connection = connection;
        // A connection handed in by the caller counts as already checked.
        validated = connection != null;
    }

    /**
     * Marks whether the connection was checked.
     *
     * @param validated false to check the connection again on the next use
     */
    void setValidated( boolean validated )
    {
        this.validated = validated;
    }

    /**
     * Returns true if a connection was set that is still open.
     *
     * @return true if the set connection can be used
     */
    public boolean hasValidConnection()
    {
        if( connection == null ) {
            return false;
        }
        try {
            return !connection.isClosed();
        } catch( SQLException e ) {
            // A connection whose state cannot be read is treated as unusable.
            return false;
        }
    }

    /**
     * Returns a connection to the database. A connection that was set is returned as it is. Otherwise a data factory
     * that provides its own connections is asked, or a connection is taken from the pool with the settings of the
     * data source configuration; while that one is open, further callers get it too (e.g. the call whose cursor a
     * database class reads in a transaction). The caller closes the connection: a pooled connection then returns to the
     * pool, a connection that was set or handed to a further caller stays open.
     *
     * @return the connection or null if this data source is not a JDBC data source
     * @throws ReportException if the connection can not be opened
     */
    @Nullable
    public Connection getConnection() throws ReportException
    {
        // A set connection takes precedence over every factory and over the pool.
        if( hasValidConnection() ) {
            // the wrapper keeps the connection of the caller open when the report closes it
            return new PoolConnection( connection, null );
        }
        try {
            // Reuse of the pooled connection. The wrapper keeps the shared connection open when a
            // further caller closes it.
            if( pooled != null && !pooled.isClosed() ) {
                return new PoolConnection( pooled, null );
            }
            DataFactory factory = dataFactory;
            if( factory instanceof JdbcConnectionFactory ) {
                return ( (JdbcConnectionFactory)factory ).getConnection( this );
            }
            // Order matters: a JdbcConnectionFactory has already been served above, so any
            // remaining non-Database factory means no JDBC connection.
            if( factory != null && !( factory instanceof Database ) ) {
                // not JDBC, such as replayed core data that needs no configuration
                return null;
            }
            DataSourceConfiguration config = getDataSourceConfiguration();
            String driver = config != null ? config.getDriverClassname() : null;
            if( driver == null || driver.trim().length() == 0 ) {
                // A name that finds no configuration is an error. With no name at all, this is
                // simply not a JDBC data source.
                if( dataSourceConfigurationName.length() > 0 && config == null ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.DataSourceConfigurationNotFound,
                                                                        dataSourceConfigurationName );
                }
                return null;
            }
            Properties props = new Properties();
            // Empty property values are skipped and are not passed to the driver.
            for( String key : config.getDriverSpecificProperties() ) {
                String value = config.getProperty( key );
                if( value != null && value.length() > 0 ) {
                    props.setProperty( key, value );
                }
            }
            String user = getUsername();
            if( user != null && user.length() > 0 ) {
                props.setProperty( "user", user );
            }
            // A password set on this data source wins even when it is empty. For example, password
            // "" means no password property is sent and the configuration's password is ignored.
            String pwd = password != null ? password : config.getPassword();
            if( pwd != null && pwd.length() > 0 ) {
                props.setProperty( "password", pwd );
            }
            // A non-empty URL on this data source replaces the configuration's URL. An empty one
            // falls back to it.
            String connectUrl = DataSourceConfiguration.adaptUrl( url != null && url.length() > 0 ? url : config.getUrl(), props );
            // Kept in pooled so that callers asking while it is open share this connection. It is
            // returned unwrapped, so closing it gives it back to the pool.
            pooled = PoolManager.getDefault().getConnection( driver, connectUrl, props );
            validated = true;
            return pooled;
        } catch( SQLException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the data factory of this data source, creating it if needed.
     *
     * @return the data factory, never null
     * @throws ReportException if the data factory can not be created
     */
    @Nonnull
    public DataFactory getDataFactory() throws ReportException
    {
        return resolveDataFactory( true );
    }

    /**
     * Returns the data factory of this data source, creating it if needed.
     *
     * @param connect true to open a connection to find the database class if the configuration does not name one
     * @return the data factory; without connect it may be null if the database class is not known yet
     * @throws ReportException if the data factory can not be created
     */
    public DataFactory getDatabase( boolean connect ) throws ReportException
    {
        DataFactory factory = resolveDataFactory( connect );
        // The fallback Database is not cached, so every such call returns a new instance.
        return factory != null ? factory : new Database();
    }

    /**
     * Returns the data factory of this data source. If none is set, the database class of the data source or of its
     * configuration is created; if none is named and connect is true or the data source has a configuration, the
     * database class is chosen from the metadata of the connection. A database class takes the identifier quote string
     * of the driver unless the configuration sets one.
     *
     * @param connect true to open a connection if needed also without a data source configuration
     * @return the data factory, null if connect is false and neither a database class nor a configuration is known
     * @throws ReportException if the data factory can not be created
     */
    @Nullable
    public DataFactory resolveDataFactory( boolean connect ) throws ReportException
    {
        // A cached factory is returned even if connect is false. Only the setters clear it.
        if( dataFactory != null ) {
            return dataFactory;
        }
        String className = databaseClassName;
        DataSourceConfiguration config = getDataSourceConfiguration();
        // The configuration's class name is used only when this data source names none. A name
        // made of blanks is not replaced, trims to empty and leads to detection below.
        if( ( className == null || className.length() == 0 ) && config != null ) {
            className = config.getDatabaseClassname();
        }
        DataFactory factory = null;
        if( className != null && className.trim().length() > 0 ) {
            factory = DatabaseFactory.getInstance().createDataFactory( className.trim() );
        } else if( connect || config != null ) {
            factory = DatabaseFactory.getInstance().createDatabaseClass( this );
        }
        if( factory != null ) {
            if( config != null ) {
                // The configuration is applied before the scan so that a quote string it sets
                // takes precedence over the driver's.
                factory.setConfiguration( config.getDatabaseConfiguration() );
            }
            // The scan needs a connection, so it runs only under the same condition that allows
            // detection.
            if( factory instanceof Database && ( connect || config != null ) ) {
                try {
                    ( (Database)factory ).scanIdentifierQuoteString( this );
                } catch( SQLException e ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
            // Only a non-null result is cached. A null result is resolved again on the next call.
            dataFactory = factory;
        }
        return factory;
    }

    /**
     * Sets the data factory of this data source.
     *
     * @param factory the data factory
     */
    public void setDataFactory( DataFactory factory )
    {
        dataFactory = factory;
    }

    /**
     * Returns true if a table source of this data source is used by the report.
     *
     * @return true if used
     */
    public boolean isUsed()
    {
        return !tableSources.isEmpty();
    }

    /**
     * Returns the number of table sources.
     *
     * @return the count
     */
    public int getTableSourceCount()
    {
        return tableSources.size();
    }

    /**
     * Returns a table source by index.
     *
     * @param index the index
     * @return the table source
     */
    public TableSource getTableSource( int index )
    {
        return tableSources.get( index );
    }

    /**
     * Returns the table source with the given alias.
     *
     * @param alias the alias
     * @return the table source
     * @throws ReportException if no table source has this alias
     */
    @Nonnull
    public TableSource getTableSource( String alias ) throws ReportException
    {
        TableSource ts = getTableSourceIfExist( alias );
        if( ts == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, alias );
        }
        return ts;
    }

    /**
     * Returns the table source with the given alias (ignoring case), or null.
     *
     * @param alias the alias
     * @return the table source or null
     */
    @Nullable
    public TableSource getTableSourceIfExist( String alias )
    {
        for( TableSource ts : tableSources ) {
            // Case is ignored and the first match wins. A null alias matches nothing.
            if( ts.getAlias().equalsIgnoreCase( alias ) ) {
                return ts;
            }
        }
        return null;
    }

    /**
     * Returns the aliases of all table sources.
     *
     * @return the aliases
     */
    @Nonnull
    public String[] getAliasList()
    {
        String[] aliases = new String[tableSources.size()];
        for( int i = 0; i < aliases.length; i++ ) {
            aliases[i] = tableSources.get( i ).getAlias();
        }
        return aliases;
    }

    /**
     * Creates a table source in this data source and registers it with the report.
     *
     * @param databaseIdentifier the name of the table, view or procedure in the database
     * @param alias the alias, null to use the database identifier
     * @return the new table source
     * @throws ReportException if the names are not valid or the alias is already used
     */
    @Nonnull
    public TableSource createTablesource( String databaseIdentifier, String alias ) throws ReportException
    {
        // Null or empty aliases become the database identifier, which must then be unique.
        if( alias == null || alias.length() == 0 ) {
            alias = databaseIdentifier;
        }
        TableSource ts = new TableSource( databaseIdentifier, alias, engine, this );
        addTableSource( ts );
        return ts;
    }

    /**
     * Adds a table source to this data source and to the list of the report.
     *
     * @param ts the table source
     * @throws ReportException if the alias is already used
     */
    void addTableSource( TableSource ts ) throws ReportException
    {
        DatabaseTables tables = engine.getDatabaseTables();
        // Uniqueness is checked across all table sources of the report, not just this data source.
        // Checking first leaves both lists unchanged on failure.
        if( tables.getTablesource( ts.getAlias() ) != null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.AliasAlreadyExists, ts.getAlias() );
        }
        tableSources.add( ts );
        tables.getTablesources().addWithRefreshEvent( ts );
    }

    /**
     * Moves a table source of this data source to another data source.
     *
     * @param ts the table source
     * @param target the new data source
     */
    void moveTableSource( TableSource ts, Datasource target )
    {
        // A table source that does not belong to this data source is left untouched.
        if( tableSources.remove( ts ) ) {
            target.tableSources.add( ts );
            ts.setDatasource( target );
        }
    }

    /**
     * Appends the XML of this data source and its table sources.
     *
     * @param sb the target
     * @param level the indent level
     * @param savePassword true to write the password
     */
    void appendXml( StringBuilder sb, int level, boolean savePassword )
    {
        sb.append( BaseUtils.getIndent( level ) ).append( "<Datasource" );
        if( databaseClassName != null ) {
            sb.append( ReportXmlWriter.attribute( "dll", databaseClassName ) );
        }
        // Always written, as "" when no configuration is named.
        sb.append( ReportXmlWriter.attribute( "host", dataSourceConfigurationName ) );
        if( schema != null ) {
            sb.append( ReportXmlWriter.attribute( "schema", schema ) );
        }
        if( catalog != null ) {
            sb.append( ReportXmlWriter.attribute( "catalog", catalog ) );
        }
        if( username != null ) {
            sb.append( ReportXmlWriter.attribute( "user", username ) );
        }
        if( savePassword && password != null ) {
            // The password is written only on request, and only in encrypted form.
            sb.append( ReportXmlWriter.attribute( "password", Encryption.encrypt( password ) ) );
        }
        if( url != null ) {
            sb.append( ReportXmlWriter.attribute( "url", url ) );
        }
        sb.append( ">\n" );
        for( TableSource ts : tableSources ) {
            ts.appendXml( sb, level + 1 );
        }
        sb.append( BaseUtils.getIndent( level ) ).append( "</Datasource>\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Datasource#" + id + "[" + dataSourceConfigurationName + "]";
    }
}
