package com.inet.report.pool;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * A class which manages pools of JDBC connections.
 *
 */
@InternalApi
public class InternalConnectionPool implements ConnectionPool
{

    /**
     * Class Constructor.
     */
    public InternalConnectionPool()
    {
        //update the settings from config file
        new ConfigValue<Integer>( ConfigKey.MAX_CONNECTIONS )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                // get() returns the value just parsed by super.setValue.
                super.setValue( strValue );
                int intValue = get();
                if( intValue < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative maximum connection count value" ) );
                }
                maxConnections = intValue;
            }
        };
        new ConfigValue<Double>( ConfigKey.CONNECTION_POOL_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                // Configured in minutes: 1.5 gives 90000 ms. A negative result is rejected and the
                // previous timeout is kept.
                long timeout = (long)( get() * 60000.0 );
                if( timeout < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative timeout value" ) );
                    return;
                }

                long oldTimeout = maxIdleTime;
                maxIdleTime = timeout;

                // if there is a timeout then create a cleaner or use the previous one
                if( oldTimeout == 0 && maxIdleTime != 0 )
                {
                    // The cleaner loop exits once maxIdleTime is 0, so a new thread is needed when
                    // the timeout goes from 0 to non-zero. Otherwise the running cleaner reads the
                    // new value.
                    cleaner = new PoolCleaner();
                }
            }
        };
        new ConfigValue<Integer>( ConfigKey.LOGIN_TIMEOUT )
        {
            @Override
            protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                // Configured in seconds: 10 gives 10000 ms. 0 means wait without limit.
                long timeout = get() * 1000;
                if( timeout < 0 )
                {
                    LogManager.getConfigLogger().error( new IllegalArgumentException( "[Pool Manager] Negative login timeout value" ) );
                    return;
                }
                loginTimeout = timeout;
            }
        };
    }

    /**
     * This list is static, shared by all instances, so shutdown() on any instance interrupts every
     * cleaner thread recorded here.
     */
    private static Vector<Thread> threads = new Vector<Thread>();

    /**
     * All connection pools keyed by DataSource.
     */
    private ConcurrentHashMap<DataSource, CopyOnWriteArrayList<PoolEntry>> poolsByDataSource = new ConcurrentHashMap<DataSource, CopyOnWriteArrayList<PoolEntry>>();

    /**
     * Loaded JDBC drivers keyed by driver class name.
     */
    private Hashtable<String, Driver> drivers = new Hashtable<String, Driver>();

    /**
     * The maximum inactivity time in milliseconds which is allowed before a connection will be removed from the pool
     */
    private long maxIdleTime = 600000L;

    /**
     * the maximum count of simultaneously opened connections which should be created from the pool-manager
     */
    private int maxConnections = 0;

    /**
     * the maximum time to wait for a free connection till an Exception is thrown
     */
    private long loginTimeout = 10000L;

    /**
     * Monitor that requests wait on while the pool is full. close() and connectionClosed() notify
     * it when an entry becomes free.
     */
    private final Object lock = new Object();

    /**
     * The cleaner which manages the pool and removes idle connections.
     */
    private PoolCleaner cleaner = new PoolCleaner();

    @Override
    public PoolConnection getConnection( String driver, String url, Properties properties ) throws SQLException, ReportException
    {
        Driver dr = null;
        try
        {
            if( StringFunctions.isEmpty( driver ) )
            {
                // With no driver name, DriverManager picks a driver by URL, and that driver's
                // class name becomes part of the pool key.
                dr = DriverManager.getDriver( url );
                driver = dr.getClass().getName();
            }
            else
            {
                // Serialized so that each driver class name is instantiated once and then reused
                // from the cache.
                synchronized( this )
                {
                    dr = drivers.get( driver );
                    if( dr == null )
                    {
                        try
                        {
                            dr = (Driver)LoaderUtils.classForName( driver, this ).newInstance();
                        }
                        catch( ClassNotFoundException e )
                        {
                            // If driver is the JDBC/ODBC driver, dynamic replace driver by com/inet/odbc/OdbcDriver
                            if( driver.equals( "sun.jdbc.odbc.JdbcOdbcDriver" ) )
                            {
                                if( BaseUtils.isDebug() )
                                {
                                    BaseUtils.debug( e );
                                }
                                dr = (Driver)LoaderUtils.classForName( "com.inet.odbc.OdbcDriver", this ).newInstance();
                            }
                            else
                            {
                                // else throw the ClassNotFoundException
                                throw e;
                            }
                        }
                        // A substituted ODBC driver is cached under the requested name, so later
                        // lookups skip the failed load.
                        drivers.put( driver, dr );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // add short message as parameter for specific error message
            Object[] params = new Object[] { driver };
            // Any load failure, including ClassNotFoundException, is reported with the driver name
            // as message parameter.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.PM_CannotLoadDriver, params );
        }
        DataSource ds = new DataSource( driver, url, properties );
        CopyOnWriteArrayList<PoolEntry> pool;
        // check if there is already a pool
        synchronized( this )
        {
            // The check and the insert happen under one lock, so concurrent callers for the same
            // source share one list.
            pool = poolsByDataSource.get( ds );
            if( pool == null )
            {
                pool = new CopyOnWriteArrayList<PoolEntry>();
                poolsByDataSource.put( ds, pool );
            }
        }

        // find a free connection and use it
        PoolConnection pc = takeFromPool( pool );
        if( pc != null )
        {
            return pc;
        }

        // A new entry starts with using = true, so no other thread can claim it while it connects.
        PoolEntry pe = new PoolEntry();

        // if the maximal an further new connection is not allowed wait till a connection is free or a timeout is reached
        // 0 means infinite
        if( maxConnections != 0 )
        {
            // lock for maximal connection count: the check and the add below are one step, so
            // concurrent requests cannot all pass the check and exceed the limit
            synchronized( lock )
            {
                // check if all connections are in use
                int size;
                synchronized( pool )
                {
                    size = pool.size();
                }
                // maxConnections 0 means unlimited. Otherwise waits up to loginTimeout in total: with
                // 10000 ms and a notify after 4 s, the next wait is 6 s.
                if( maxConnections <= size )
                {
                    long start = System.currentTimeMillis();
                    long now = 0;
                    // the loginTimeout is only to wait a certain time for a connection; maybe another connection is closed till this time elapsed and a new connection can be used
                    while( ( now < loginTimeout || loginTimeout == 0 ) && maxConnections != 0 && maxConnections <= pool.size() )
                    {
                        try
                        {
                            lock.wait( loginTimeout == 0 ? 0 : loginTimeout - now );
                        }
                        catch( InterruptedException ex )
                        {
                            // ignore
                        }
                        // Each wake-up, from notify or timeout, retries a free entry before the
                        // remaining time is recomputed.
                        pc = takeFromPool( pool );
                        if( pc != null )
                        {
                            return pc;
                        }
                        now = System.currentTimeMillis() - start;
                    }
                }

                // check whether a slot in the pool became free
                if( maxConnections == 0 || maxConnections > pool.size() )
                {
                    // add connection inside the lock (for maxConnections); connect outside it
                    pool.add( pe );
                }
                else
                {
                    // time out reached and no free connection - trigger an exception
                    Object[] params = new Object[] { loginTimeout / 1000 + " s.", new Integer( maxConnections ) };
                    // Parameters are whole seconds (10000 ms gives "10 s.") and the configured limit.
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_LoginTimeout, params );
                }
            }
        }

        // add this connection to the pool and claim it
        try
        {
            // The entry is added before connecting so it already counts against maxConnections; with
            // a limit the check above has added it already.
            pool.addIfAbsent( pe );
            return pe.connect( ds, dr );
        }
        catch( SQLException ex )
        {
            // The failed entry stays in the pool with its error. takeFromPool rethrows it for 30 s
            // and only then discards the entry.
            pe.setError( ex );
            throw ex;
        }
    }

    /**
     * Returns a JDBC connection from a pool.
     * @param pool the pool of connections
     * @return if a connection is available it will returned an a connection is ready to use otherwise null.
     * @throws SQLException the last connect error of a pool entry if it occurred less than 30 seconds ago.
     */
    private PoolConnection takeFromPool( CopyOnWriteArrayList<PoolEntry> pool ) throws SQLException
    {
        PoolConnection pc = null;
        PoolEntry p = null;

        // check if a connection is open and not used
        for( int i = 0; i < pool.size(); i++ )
        {
            p = pool.get( i );
            // Unlocked pre-check. The claim is repeated under the lock below.
            if( !p.using )
            {
                synchronized( this )
                {
                    // check again under the lock so that only one thread claims the entry
                    if( p.using )
                    {
                        continue;
                    }
                    // Back-off of 30000 ms after a failed connect, so callers fail fast instead of
                    // retrying the database.
                    if( p.lastError != null && p.lastUsed + 30000 > System.currentTimeMillis() )
                    {
                        throw p.lastError;
                    }
                    p.using = true;
                    p.lastUsed = System.currentTimeMillis();
                }

                // A null connection marks an entry that failed to connect or was closed. It is
                // dropped instead of reconnected.
                if( p.connection == null )
                {
                    // this connection has caused an error, it should be free now for others with a new connection
                    pool.remove( p );
                    continue;
                }

                Connection c = p.connection;
                boolean validTimeout = true;
                try
                {
                    try
                    {
                        // Waits at most 5 seconds. validTimeout is true when the connection is
                        // unusable.
                        validTimeout = !c.isValid( 5 );
                    }
                    catch( Throwable T )
                    {
                        // Falls back to isClosed for drivers that do not support isValid. If that
                        // also fails, validTimeout stays true.
                        validTimeout = c.isClosed();
                    }
                }
                catch( Throwable T )
                {
                    // treat the connection as broken
                }
                if( validTimeout )
                {
                    try
                    {
                        // it was an old or broken connection
                        p.close();
                    }
                    catch( Throwable T )
                    {
                        // if close fail internal the memory is free
                    }
                    pool.remove( p );
                }
                else
                {
                    pc = new PoolConnection( c, p );
                    break;
                }
            }
        }
        return pc;
    }

    /**
     * Copies only the map. The lists are the live pool lists.
     */
    public synchronized HashMap<DataSource, List<PoolEntry>> getPoolDS()
    {
        return new HashMap<DataSource, List<PoolEntry>>( poolsByDataSource );
    }

    /**
     * One physical connection. using is true while a caller holds it or while it is connecting.
     */
    public class PoolEntry
    {
        private java.sql.Connection connection;

        private boolean using = true;

        private long lastUsed = System.currentTimeMillis();

        private SQLException lastError;

        PoolConnection connect( DataSource ds, Driver driver ) throws SQLException, ReportException
        {
            // The Properties are cloned so the driver cannot alter the Properties that take part
            // in DataSource equality.
            connection = driver.connect( ds.url, (Properties)ds.properties.clone() );
            if( connection != null )
            {
                return new PoolConnection( connection, this );
            }

            // the driver was not able to create a connection for this url
            using = false;
            throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_InvalidDrvUrl, ds.url, driver.toString() );
        }

        /**
         * Afterwards the entry is free with a null connection, so takeFromPool removes it.
         */
        void close()
        {
            try
            {
                connection.close();
            }
            catch( Throwable T )
            {
                //NO LOGS - nothing to handle
            }

            connection = null;
            using = false;

            // wake up a blocked connection request
            synchronized( lock )
            {
                // notify wakes a single waiter, matching the single slot that was freed.
                lock.notify();
            }

        }

        /**
         * marks the entry as free after its connection was closed by the user
         */
        public void connectionClosed()
        {
            using = false;
            // The idle timeout counts from release, not from checkout.
            lastUsed = System.currentTimeMillis();

            // wake up a blocked connection request
            synchronized( lock )
            {
                lock.notify();
            }
        }

        public boolean isUsing()
        {
            return using;
        }

        /**
         * Frees the entry and starts the 30-second error window checked in takeFromPool.
         */
        void setError( SQLException e )
        {
            lastError = e;
            using = false;
            lastUsed = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void shutdown()
    {
        // Interrupting a cleaner ends its loop, after which it closes all pooled connections.
        for( Thread thread : threads )
        {
            if( thread != null )
            {
                thread.interrupt();
            }
        }
    }

    private class PoolCleaner implements Runnable
    {

        /**
         * Class Constructor.
         */
        private PoolCleaner()
        {
            // The thread is a low-priority daemon so it never keeps the JVM alive. Failures to set
            // these flags are ignored.
            Thread t = new Thread( this, "PoolManager" );
            try
            {
                t.setPriority( Thread.MIN_PRIORITY );
            }
            catch( Exception exc )
            {
            } // ignore
            try
            {
                t.setDaemon( true );
            }
            catch( Exception exc )
            {
            } // ignore
            t.start();
            threads.add( t );
        }

        /**
         * The main method of the cleaner to check and remove pooled connections.
         */
        public void run()
        {
            // Runs until maxIdleTime is set to 0 or the thread is interrupted. It checks every
            // tenth of the timeout: 600000 ms gives a check every 60 s.
            while( maxIdleTime > 0 )
            {
                Iterator<CopyOnWriteArrayList<PoolEntry>> iter = poolsByDataSource.values().iterator();
                while( iter.hasNext() )
                {
                    CopyOnWriteArrayList<PoolEntry> pool = iter.next();
                    for( int j = 0; j < pool.size(); j++ )
                    {
                        PoolEntry p = pool.get( j );
                        if( !p.using && maxIdleTime > 0 && p.lastUsed + maxIdleTime < System.currentTimeMillis() )
                        {
                            boolean remove = false;
                            synchronized( InternalConnectionPool.this )
                            {
                                // Rechecked under the same monitor that takeFromPool uses to
                                // claim, so an entry claimed in between is not removed.
                                if( !p.using && maxIdleTime > 0 && p.lastUsed + maxIdleTime < System.currentTimeMillis() )
                                {
                                    remove = pool.remove( p );
                                }
                                if( pool.size() == 0 )
                                {
                                    // Empty lists are dropped. A later getConnection for that
                                    // source creates a new one.
                                    iter.remove();
                                }
                            }
                            if( remove )
                            {
                                // Closed outside the lock because close() synchronizes on the wait
                                // lock and calls into the driver.
                                p.close();
                            }
                        }
                    }
                }
                try
                {
                    Thread.sleep( maxIdleTime / 10 );
                }
                catch( InterruptedException exc )
                {
                    break;
                }
            }
            // This runs only after an interrupt: it closes every entry, including those in use.
            // When the loop ends because the timeout was set to 0, nothing is closed.
            if( maxIdleTime > 0 )
            {

                Iterator<CopyOnWriteArrayList<PoolEntry>> iter = poolsByDataSource.values().iterator();
                while( iter.hasNext() )
                {
                    CopyOnWriteArrayList<PoolEntry> pool = iter.next();
                    for( int j = 0; j < pool.size(); j++ )
                    {
                        ( pool.get( j ) ).close();
                    }
                }
            }
        }
    }

    /**
     * A simple data source.
     */
    @InternalApi
    public class DataSource
    {
        private String driverClassName;

        private String url;

        private Properties properties;

        /**
         * Class Constructor.
         *
         * @param driverClassName the driver class name
         * @param url the database url
         * @param properties the database connection properties
         */
        DataSource( String driverClassName, String url, Properties properties ) throws ReportException
        {
            if( driverClassName == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_PropertyError, "\"driver\"" );
            }
            if( url == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.PM_PropertyError, "\"url\"" );
            }
            this.driverClassName = driverClassName;
            this.url = url;
            this.properties = properties;
        }

        @Override
        public boolean equals( Object obj )
        {
            // Sources match only when driver, URL and properties are all equal. Each distinct
            // combination gets its own pool.
            if( ( (DataSource)obj ).driverClassName.equals( this.driverClassName ) &&

            ( (DataSource)obj ).url.equals( this.url ) && ( (DataSource)obj ).properties.equals( this.properties ) )
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Properties are left out of the hash, so sources differing only in properties share a
            // bucket but stay separate keys.
            return driverClassName.hashCode() ^ url.hashCode();
        }

        /**
         * Get the connection driver class name.
         *
         * @return the driver
         */
        public String getDriver()
        {
            return driverClassName;
        }

        /**
         * Get the connection URL.
         *
         * @return the URL
         */
        public String getUrl()
        {
            return url;
        }

        /**
         * Get the connection props.
         *
         * @return the Properties
         */
        public Properties getProperties()
        {
            return properties;
        }
    }

}
