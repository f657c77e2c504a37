/*
 * Gets a JDBC connection for a data source configuration name through JNDI. It tries three lookups
 * in turn: "java:comp/env/jdbc/<name>", then "jdbc/<name>" inside the "java:comp/env" context,
 * then "java:jdbc/<name>". A later lookup runs only while no DataSource has been found. The
 * InitialContext is created on the first call and kept in a static field shared by all calls.
 * setupDatabase prefers a connection already held by the data source. It reads the database
 * product name and version into the renderer in lower case, then installs a database class made by
 * the factory. If reading the metadata fails, it installs a plain Database instead.
 */
package com.inet.report;

import com.inet.report.database.base.DatabaseFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.annotation.SuppressFBWarnings;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Obtains JDBC connections from container managed data sources via JNDI.
 */
public class DatasourceConnector implements Serializable
{

    /**
     * Shared by all callers and created lazily in getConnection, so later calls reuse the same
     * context.
     */
    static transient InitialContext initialContext = null;

    /**
     * Get a Connection from a datasource managed by the container
     * 
     * @param datasource The datasource name as a Datasource object
     * @return the jdbc connection or null, if no connection could be obtained
     * @throws Exception if reading the data source configuration fails
     */
    @SuppressFBWarnings(value="LDAP_INJECTION", justification="No LDAP lookup, only java:comp/env/jdbc/ lookup.")
    public static Connection getConnection( Datasource datasource ) throws Exception
    {
        Connection con = null;

        // Firstly find it in the environment:
        String datasourceName = null;
        Object obj = null;
        DataSource ds = null;
        String name = datasource.getDataSourceConfigurationName();
        try
        {
            // The configuration name is appended unchanged, so an empty name looks up the bare
            // "java:comp/env/jdbc/" prefix.
            datasourceName = "java:comp/env/jdbc/" + name;
            if( initialContext == null )
            {
                initialContext = new InitialContext();
            }
            // A bound object that is not a DataSource causes a ClassCastException, which the
            // generic catch below logs.
            ds = (DataSource)initialContext.lookup( datasourceName );
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "lookup of ds okay : " + ds );
            }
            // ds is assigned before getConnection runs. If getConnection fails, ds stays non-null
            // and both fallback lookups are skipped, so the method returns null.
            con = ds.getConnection();
        }
        catch( NameNotFoundException e )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "datasource not found: >" + datasourceName + "<" );
            }
        }
        catch( NamingException e )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "JNDI problems: " + e.getMessage() );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

        if( ds == null )
        {
            try
            {
                // First fallback: the same name is resolved relative to the environment context
                // instead of as one full name. Failures are only logged.
                ds = (DataSource)((Context)initialContext.lookup( "java:comp/env" )).lookup( "jdbc/" + name );
                BaseUtils.info( "lookup of ds okay : " + ds );
                con = ds.getConnection();
            }
            catch( Exception exc )
            {
                BaseUtils.info( "Could not find jdbc driver in environment:java:comp/env->jdbc/" + name + " "
                    + exc.getMessage() );
            }
        }

        if( ds == null )
        {
            try
            {
                // Last fallback, which uses the namespace without "comp/env".
                ds = (DataSource)initialContext.lookup( "java:jdbc/" + name );
                BaseUtils.info( "lookup of ds okay : " + ds );
                con = ds.getConnection();
            }
            catch( Exception exc )
            {
                BaseUtils.info( "Could not find jdbc driver in environment:java:jdbc/" + name + " "
                    + exc.getMessage() );
            }
        }
        // The result is null when every lookup failed or the DataSource could not hand out a
        // connection.
        return con;
    }

    /**
     * @param datasource the data source to set up
     * @param jr the renderer that receives the database product information
     * @throws ReportException if the connection of the data source cannot be read
     */
    static void setupDatabase( Datasource datasource, ReportRenderer jr ) throws ReportException
    {
        Connection con = null;
        // A valid connection already set on the data source is used without any JNDI lookup.
        if( datasource.hasValidConnection() )
        {
            con = datasource.getConnection();
            BaseUtils.info( "Using setConnection in Servlet: " + con );
        }
        if( con == null )
        {
            // look up the datasource
            try
            {
                // An empty configuration name returns at once and leaves the renderer and the data
                // factory unchanged.
                if( datasource.getDataSourceConfigurationName().length() == 0 )
                {
                    return;
                }
                con = DatasourceConnector.getConnection( datasource );
            }
            catch( Exception e )
            {
                BaseUtils.info( "Warning: " + e.getMessage() );
                // Any lookup failure is turned into "no connection", so setupDatabase itself does
                // not fail here.
                con = null;
            }
        }
        Database db = null;
        if( con == null )
        {
            BaseUtils
                .info( "Warning: No application server connection obtained, continue anyway with normal Zenith Print database pool: " );
            // Without a connection the data factory of the data source is left as it was.
            return;
        }
        else
        {
            try
            {
                DatabaseMetaData dmd = con.getMetaData();
                try
                {
                    jr.databaseProductVersion = dmd.getDatabaseProductVersion();
                    if( jr.databaseProductVersion == null )
                    {
                        // A null version becomes "" so that toLowerCase can run. On an
                        // SQLException the exception text is stored instead of a version.
                        jr.databaseProductVersion = "";
                    }
                    jr.databaseProductVersion = jr.databaseProductVersion.toLowerCase();
                }
                catch( SQLException e )
                {
                    jr.databaseProductVersion = e.toString();
                }
                try
                {
                    // The product name is handled like the version. For example, a driver that
                    // reports "MySQL" leaves "mysql" in databaseProductName.
                    jr.databaseProductName = dmd.getDatabaseProductName();
                    if( jr.databaseProductName == null )
                    {
                        jr.databaseProductName = "";
                    }
                    jr.databaseProductName = jr.databaseProductName.toLowerCase();
                }
                catch( SQLException e )
                {
                    jr.databaseProductName = e.toString();
                }
                BaseUtils.info( "Database Info: " + jr.databaseProductName + ", Version: " + jr.databaseProductVersion );
                // The connection is stored on the data source before the factory is asked to build
                // the database class for it.
                datasource.setConnection( con );
                datasource.setDataFactory( DatabaseFactory.getInstance().createDatabaseClass( datasource ) );
                db = (Database)datasource.getDataFactory();
                db.scanIdentifierQuoteString( datasource );
            }
            catch( SQLException e )
            {
                BaseUtils
                    .info( "Warning: No application server connection obtained, continue anyway with normal Zenith Print database pool: "
                        + e.getMessage() );
            }
        }
        // db is still null only when an SQLException in the block above stopped it before db was
        // assigned. The plain Database then replaces any factory set at that point.
        if( db == null )
        {
            // this happens if the database meta data could not be read
            BaseUtils.info( "Warning: Using default database class for datasource name "
                + datasource.getDataSourceConfigurationName() );
            db = new Database();
            datasource.setDataFactory( db );
        }
        BaseUtils.info( "creating connection:" + con + " for engine: " + jr.engineName );
    }
}
