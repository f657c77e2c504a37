/*
 * Caches rendered report output, keeping one CachedOutput per ReportCacheKey in the outputs map
 * and page bytes in a separate store map. The store lives in memory, a database or a hard-disk
 * directory, depending on configuration. getKey is the entry point: under a per-key server lock it
 * either refreshes an existing entry's timeout or starts an engine whose document output is a new
 * CachedOutput; the page getters then block on that output. Configuration changes rebuild the
 * store on a background thread and drop every output, while timeouts and low-memory events stop
 * and evict outputs. The outputs map, the store and cacheType are static, so every instance of
 * this class shares them.
 */
package com.inet.report.cache.store;

import com.inet.cache.CacheManager;
import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.ConnectionFactory;
import com.inet.cache.DataMapEntry;
import com.inet.cache.DatabaseStoreMap;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.MemoryListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.StoreMap;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.lib.core.OS;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.DesignerCCBridge;
import com.inet.report.util.EngineUtils;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadUtils;
import com.inet.viewer.archive.ArchiveWriter;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class ReportStoreCache extends Cache
{
    /**
     * Registry of every cached report, keyed by request; its entry timeout drives the timeout
     * listener registered in the static block.
     */
    private static final StoreMap<ReportCacheKey, CachedOutput> outputs = new MemoryStoreMap<>();

    /**
     * The configured engine timeout is read with get() as a Double that getTimeoutMillis treats as
     * minutes.
     */
    private static final ConfigValue<Double> timeoutConfig = new ConfigValue<Double>( ConfigKey.ENGINE_CACHE_TIMEOUT )
    {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException
        {
            super.setValue( value );
            // Each configuration change pushes the new timeout into outputs as the value times 60,
            // rounded; for example 2.5 becomes 150.
            outputs.setTimeout( (int)Math.round( get() * 60 ), false );
        }
    };

    /**
     * Holds page data. At class initialisation cacheType still has its default 0 and configValues
     * is not yet assigned, so this first store is always a memory store; changed() later swaps in
     * another one.
     */
    @SuppressWarnings( "unchecked" )
    static StoreMap<CachePageKey, byte[]> store = createStore( CacheStrategy.Normal );

    /**
     * Type of the cache store: 0 memory, 1 database, 2 hard disk.
     */
    private static int cacheType;

    /**
     * Watches the database and hard-disk settings plus the cache type listed in the static block,
     * and rebuilds the store when any of them changes.
     */
    private static final ConfigValues configValues = new ConfigValues()
    {
        @Override
        protected void changed()
        {
            ForkJoinPool.commonPool().execute( () -> {
                // reinitialize the store map asynchronously
                synchronized( store ) // lock the writing to the store
                {
                    StoreMap<CachePageKey, byte[]> old = store;
                    cacheType = (Integer)configValues.get( ConfigKey.CACHE_TYPE );
                    // Without the plus version any configured type collapses to 0, so a memory
                    // store is built.
                    if( !DesignerCCBridge.isPlusVersion() )
                    {
                        cacheType = 0; // only the memory store without plus version
                    }
                    // createStore reads cacheType, so the type must be assigned before this call;
                    // on failure createStore itself resets cacheType to 0.
                    store = createStore( CacheStrategy.Normal );
                    // Every cached output is dropped on a store change, so earlier keys answer
                    // exists() with false and are rendered again on the next getKey.
                    outputs.clear();
                    if( old != null )
                    {
                        old.clear();
                    }
                }
            } );
        }
    };

    static
    {
        configValues.init( ConfigKey.CACHE_DB_DRIVERCLASS, ConfigKey.CACHE_DB_PASSWORD, ConfigKey.CACHE_DB_URL,
                ConfigKey.CACHE_DB_USERNAME, ConfigKey.CACHE_HD_ROOT_DIRECTORY, ConfigKey.CACHE_TYPE );

        // Runs when an outputs entry times out; it stops the output and then any engine still
        // attached to it.
        outputs.addTimeoutListener( new CacheTimeoutListener<ReportCacheKey, CachedOutput>()
        {
            @Override
            public void timeout( ReportCacheKey key, CachedOutput out )
            {
                String msg = "Engine cache timeout or out of memory.";
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( msg + " for report: " + key );
                }
                ReportGenerator e = out.getEngine();
                if( e != null )
                {
                    Runtime r = Runtime.getRuntime();
                    // Percentage of the maximum heap in use, computed as total minus free over
                    // max; for example 3 GB used of a 4 GB max gives 75.
                    msg += " Memory used: " + (long)( 100 * ( r.totalMemory() - r.freeMemory() ) / (double)r.maxMemory() ) + "%";
                }
                out.stopAndClear( msg ); //$NON-NLS-1$
                if( e != null )
                {
                    e.stop( msg );
                }
            }
        } );
        CacheManager.addMemoryListener( new MemoryListener()
        {
            @Override
            public void onGoodMemory()
            {
                // not interesting on good memory space
            }

            // Frees memory only for the memory store type: it evicts finished reports one by one
            // until the requested number of bytes has been covered.
            @Override
            public void onLowMemory( long necessaryfreeSize )
            {
                if( cacheType != 0 )
                {
                    return;
                }
                Set<Map.Entry<ReportCacheKey, CachedOutput>> entries = outputs.entrySet();
                ArrayList<CachedOutput> memories = new ArrayList<>( entries.size() );
                for( Map.Entry<ReportCacheKey, CachedOutput> entry : entries )
                {
                    CachedOutput cachedOutput = entry.getValue();
                    if( cachedOutput != null )
                    {
                        int status = cachedOutput.getState();
                        // A state other than 0 is what isFinished treats as finished, so reports
                        // still rendering are never evicted here.
                        if( status != 0 )
                        {
                            // The cast relies on the outputs entry set yielding DataMapEntry
                            // instances; each output is stamped with its entry's timeout before
                            // sorting with CachedOutput's own ordering.
                            cachedOutput.setTimeout( ( (DataMapEntry<ReportCacheKey, CachedOutput>)entry ).timeout() );
                            memories.add( cachedOutput );
                        }
                    }
                }
                if( memories.size() > 0 )
                {
                    Collections.sort( memories );
                    Cache cache = Cache.getCache();
                    for( CachedOutput cachedOutput : memories )
                    {
                        // tryLock does not wait, so a report currently locked by another caller is
                        // skipped rather than blocking the memory handler.
                        try( ServerLock lock = ThreadUtils.tryLock( cachedOutput.getKey() ) )
                        {
                            if( lock != null )
                            {
                                // Counts down the bytes still needed; for example, with a need of
                                // 100 and sizes 60 and 50, the value goes to 40 and then to -10,
                                // and the loop stops after the second deletion.
                                necessaryfreeSize -= cachedOutput.getDataSize();
                                cache.delete( cachedOutput.getKey() );
                                if( BaseUtils.isWarning() )
                                {
                                    BaseUtils.warning( "Delete report from cache because low memory: " + cachedOutput.getKey() ); //$NON-NLS-1$
                                }
                            }
                        }
                        catch( ReportException e )
                        {
                            BaseUtils.error( e );
                        }

                        if( necessaryfreeSize < 0 )
                        {
                            break;
                        }
                    }
                }
            }
        } );
    }

    /**
     *
     * Create new StoreMap
     *
     * @param strategy The cache strategy used to check if is possible to store a value, or forced to ignore consistency and it
     *            saving as possible.
     * @return new implementation of {@link StoreMap}.
     */
    public static <K, V> StoreMap<K, V> createStore( CacheStrategy strategy )
    {
        // Any failure in building a database or hard-disk store falls back to a memory store and
        // resets cacheType to 0, so getType reports the store actually in use.
        try
        {
            switch( cacheType )
            {
                case 0:
                    return new MemoryStoreMap<>();
                case 1:
                {
                    // The anonymous class's field initializers run during construction inside this
                    // try, so a driver class that cannot be loaded or instantiated lands in the
                    // catch below.
                    ConnectionFactory connectionFactory = new ConnectionFactory()
                    {
                        private String driverClassName = configValues.get( ConfigKey.CACHE_DB_DRIVERCLASS );

                        // A blank or absent driver class leaves new_driver null, and connections
                        // are then resolved through DriverManager.
                        private Driver new_driver = ( driverClassName == null || driverClassName.isEmpty() ) ? null
                                : (Driver)LoaderUtils.classForName( driverClassName, this ).newInstance();

                        @Override
                        public @Nonnull
                        String getKey()
                        {
                            // The URL is re-read from the configuration on every call rather than
                            // captured once.
                            return configValues.get( ConfigKey.CACHE_DB_URL );
                        }

                        @Override
                        public @Nonnull
                        Connection create() throws SQLException
                        {
                            // User and password are only added when configured, so the driver sees
                            // no entry at all for an unset value.
                            Properties properties = new Properties();
                            String user = configValues.get( ConfigKey.CACHE_DB_USERNAME );
                            if( user != null )
                            {
                                properties.put( "user", user ); //$NON-NLS-1$
                            }
                            String password = configValues.get( ConfigKey.CACHE_DB_PASSWORD );
                            if( password != null )
                            {
                                properties.put( "password", password ); //$NON-NLS-1$
                            }
                            if( new_driver != null )
                            {
                                return new_driver.connect( getKey(), properties );
                            }
                            return DriverManager.getConnection( getKey(), properties );
                        }
                    };
                    return new DatabaseStoreMap<>( connectionFactory, strategy );
                }
                case 2:
                    // getHardDiskRoot returns null when the root directory setting is blank; that
                    // null is passed on unchanged.
                    return new HardDiskStoreMap<>( getHardDiskRoot(), strategy );
                default:
                    // An unknown type value is normalised to 0 so that later getType calls match
                    // the memory store returned.
                    cacheType = 0;
                    return new MemoryStoreMap<>();
            }
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
            cacheType = 0;
            return new MemoryStoreMap<>();
        }
    }

    /**
     * Returns the current HardDisk root
     *
     * @return the current file root, or null if no file path aren't setted.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "admin config it" )
    public static @Nullable
    File getHardDiskRoot()
    {

        // Only the hard-disk type has a root; the setting is trimmed, so a value of only spaces
        // yields null.
        if( cacheType == 2 )
        {
            String s = configValues.get( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
            return s != null && !s.trim().isEmpty() ? new File( s.trim() ) : null;
        }
        return null;
    }

    /**
     * Returns the timeout of engines in milliseconds.
     *
     * @return the timeout of engines in milliseconds
     */
    public static int getTimeoutMillis()
    {
        // intValue truncates before scaling, so 2.5 minutes gives 120000 ms, not 150000 as the
        // outputs timeout uses; negative settings clamp to 0.
        return Math.max( 0, 60000 * timeoutConfig.get().intValue() );
    }

    @Override
    public int getType()
    {
        return cacheType;
    }

    /**
     * Get the current Cache Type
     *
     * @return the cache Type
     */
    public static int getCacheType()
    {
        return cacheType;
    }

    @Override
    public @Nonnull
    ReportCacheKey getKey( Properties parameters, PropertiesChecker propertiesChecker, EngineFactory engineFactory, Object report )
            throws ReportException
    {

        // The key lock is held across the existence check and the engine start, so concurrent
        // requests for one key start at most one engine.
        ReportCacheKey key = createKey( parameters, propertiesChecker, engineFactory, report );
        try( ServerLock lock = ThreadUtils.getLock( key ) )
        {
            if( exists( key ) ) // engine found
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Report Cache] GetKey: Found Key in store: " + key ); //$NON-NLS-1$
                }
                // reset the timeout
                outputs.resetTimeout( key );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Report Cache] GetKey: Start Engine: " + key ); //$NON-NLS-1$
                }

                startEngine( key, parameters, propertiesChecker, engineFactory, report );

                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Report Cache] GetKey: Engine started" ); //$NON-NLS-1$
                }

            }
            return key;
        }
    }

    private void startEngine( ReportCacheKey key, Properties parameters, PropertiesChecker propertiesChecker,
                              EngineFactory engineFactory, Object report ) throws ReportException
    {

        // The jra format is built from a cached java render; every other format gets its own
        // engine.
        switch( key.getFormat() )
        {
            case "jra":
                startJraEngine( key, parameters, propertiesChecker, engineFactory, report );
                break;
            default:
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "[Report Cache] startEngine req: " + report );
                }
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "[Report Cache] PropertiesChecker: " + propertiesChecker );
                }
                // This writes into the caller's Properties, so the format also stays visible to
                // the caller after the call.
                parameters.put( "export_fmt", key.getFormat() );
                ReportGenerator engine = EngineUtils.createReportGenerator( parameters, propertiesChecker, engineFactory, report );
                CachedOutput docOut = new CachedOutput( key, engine );
                try
                {
                    // The CachedOutput must be set as document output before execute so that
                    // rendered pages reach it; if execute throws, the key is never registered.
                    engine.setDocumentOutput( docOut );
                    // Engine starten
                    engine.execute();

                    // engine and cached output are registered at end of execution.
                    outputs.put( key, docOut );
                }
                catch( Throwable t )
                {
                    throw ReportExceptionFactory.createReportExceptionWithCause( t );
                }
        }
    }

    private void startJraEngine( ReportCacheKey key, Properties parameters, PropertiesChecker propertiesChecker,
                                 EngineFactory engineFactory, Object report ) throws ReportException
    {
        // The clone keeps the caller's parameters unchanged while requesting the java format,
        // which gives a different key that getKey starts or reuses and locks separately.
        Properties clone = (Properties)parameters.clone();
        clone.put( "export_fmt", "java" );
        ReportCacheKey java_key = getKey( clone, propertiesChecker, engineFactory, report );
        // A placeholder with no engine is registered before the background task starts, so
        // exists() and the page getters find the key at once and wait on it.
        CachedOutput output = new CachedOutput( key, null );
        outputs.put( key, output );

        Runnable task = new Runnable()
        {

            @Override
            public void run()
            {
                // The render data always resolves to the java key computed above, whatever
                // properties are passed to its getKey.
                CacheRenderData renderData = new CacheRenderData( clone, null, null )
                {
                    @Override
                    protected ReportCacheKey getKey( Properties p ) throws ReportException
                    {
                        return java_key;
                    }
                };
                FastByteArrayOutputStream result = new FastByteArrayOutputStream();
                try
                {
                    ArchiveWriter.write( result, renderData );
                    // The whole archive becomes a single page, followed by an empty group tree.
                    output.addPage( result.toByteArray() );
                    output.setGroupTree( new byte[0] );
                }
                catch( Throwable t )
                {
                    BaseUtils.printStackTrace( t );
                    // On failure the serialized throwable is stored as the output's error data.
                    output.setErrorData( IOFunctions.serialize( t ) );
                }
            }
        };
        ThreadPool.DEFAULT.startMainThread( task, new BaseRunnableSession() );
    }

    private static @Nonnull
    CachedOutput getOutput( @Nonnull ReportCacheKey key ) throws KeyNotFoundException
    {
        // Missing keys become KeyNotFoundException, so callers need not handle null; the methods
        // that call this inherit that behaviour.
        CachedOutput ret = outputs.get( key );
        if( ret == null )
        {
            throw new KeyNotFoundException( key );
        }
        return ret;
    }

    @Override
    public byte[] getPageAndWait( ReportCacheKey key, int page, int timeout )
            throws PageOutOfRangeException, KeyNotFoundException, ReportException
    {
        return getOutput( key ).awaitPage( page, timeout );
    }

    @Override
    public int getPageCountAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        CachedOutput output = getOutput( key );
        try
        {
            // Waiting on page 0 gives rendering a chance to progress within the timeout; an
            // out-of-range page is ignored so a report without that page still returns its current
            // count.
            output.awaitPage( 0, timeout );
        }
        catch( PageOutOfRangeException e )
        {
            // ignore
        }
        return output.getPageCount();
    }

    @Override
    public int getTotalPageSizeAndWait( ReportCacheKey key, int timeout ) throws KeyNotFoundException, ReportException
    {
        CachedOutput output = getOutput( key );
        try
        {
            // Uses the same wait as getPageCountAndWait before reading the byte size.
            output.awaitPage( 0, timeout );
        }
        catch( PageOutOfRangeException e )
        {
            // ignore
        }
        return output.getDataSize();
    }

    @Override
    public boolean isPageLimitExceeded( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        return getOutput( key ).isPageLimitExceeded();
    }

    @Override
    public void lock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        // acquire the lock and hold it until unlock is called
        ThreadUtils.getLock( key );
    }

    @Override
    public void unlock( ReportCacheKey key ) throws KeyNotFoundException, ReportException
    {
        // release the lock of this call and the lock taken in lock()
        ServerLock lock = ThreadUtils.getLock( key );
        // Two closes: one for the lock just taken in this method and one for the lock held since
        // lock().
        lock.close();
        lock.close();
    }

    @Override
    public void clear() throws ReportException
    {
        // Holding the outputs monitor keeps delete(String) and getReports from seeing a
        // half-cleared map; the page store itself is left untouched.
        synchronized( outputs )
        {
            Iterator<Map.Entry<ReportCacheKey, CachedOutput>> it = outputs.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry<ReportCacheKey, CachedOutput> entry = it.next();
                CachedOutput out = entry.getValue();
                // The entry is removed before its output is cleared, so no caller can fetch an
                // output that is being emptied.
                it.remove();
                if( out != null )
                {
                    out.clear();
                }
            }
        }
    }

    @Override
    public void addEngine( Engine engine, ReportCacheKey key ) throws ReportException
    {
        // Adding an already cached key is rejected before any work starts.
        if( exists( key ) ) // Engine exists already...
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.engExistsAlready );
        }
        try
        {
            CachedOutput output = new CachedOutput( key, engine );
            int pageCount;
            try
            {
                // The page count doubles as a probe: an engine that has not been executed throws
                // EngineNotExecuted and is run with the output attached, much as startEngine does.
                pageCount = engine.getPageCount();
            }
            catch( ReportException e )
            {
                if( e.getErrorCode() == ReportErrorCode.EngineNotExecuted.getErrorCodeNumber() )
                {
                    engine.setDocumentOutput( output );
                    engine.execute();
                    outputs.put( key, output );
                    return;
                }
                else
                {
                    // Any other engine error is rethrown, then wrapped again by the outer catch.
                    throw e;
                }
            }
            outputs.put( key, output );

            // Pages of an executed engine are copied in order from 1 to pageCount.
            for( int i = 1; i <= pageCount; i++ )
            {
                output.addPage( engine.getPageData( i ) );
            }

            byte[] fontData = null;
            for( int i = 1;; i++ )
            {
                byte[] newFontData = engine.getFontData( i );
                // The font loop ends when the engine returns null or the very same array object as
                // the previous index; the check is on identity, not content.
                if( newFontData == null || newFontData == fontData )
                {
                    break;
                }
                output.addFontData( newFontData );
                fontData = newFontData;
            }
            // The group tree is copied last, after all pages and fonts.
            output.setGroupTree( engine.getGroupTree() );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    public boolean exists( ReportCacheKey key )
    {
        return outputs.containsKey( key );
    }

    @Override
    public void delete( String report ) throws ReportException
    {
        if( OS.isWindows() )
        {
            // On Windows the name is lowercased before the exact comparison with key.getReport().
            report = report.toLowerCase();
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[Report Cache] start delete report: " + report ); //$NON-NLS-1$
        }
        List<ReportCacheKey> toDelete = null;
        // Matching keys are collected under the monitor but deleted after it is released, because
        // delete(key) locks the key and may sleep a second per engine.
        synchronized( outputs )
        {
            for( ReportCacheKey key : outputs.keySet() )
            {
                if( key.getReport().equals( report ) )
                {
                    if( toDelete == null )
                    {
                        toDelete = new ArrayList<>();
                    }
                    toDelete.add( key );
                }
            }
        }
        if( toDelete != null )
        {
            for( ReportCacheKey key : toDelete )
            {
                delete( key );
            }
        }
    }

    @Override
    public void delete( ReportCacheKey key ) throws ReportException
    {
        CachedOutput out = outputs.get( key );
        if( out != null )
        {
            // The key lock keeps getKey from restarting the report while it is being torn down.
            try( ServerLock lock = ThreadUtils.getLock( key ); )
            {
                ReportGenerator engine = out.getEngine();
                if( engine != null )
                {
                    engine.stop( "Cache.deleteReport" );
                    // give it a moment to shut down
                    try
                    {
                        // The engine gets one second after stop before its output is cleared; an
                        // interrupt only cuts this wait short.
                        Thread.sleep( 1000 );
                    }
                    catch( InterruptedException ie )
                    {
                        // ignore
                    }
                }
                // Removal and clearing happen together under the monitor, so clear() and
                // delete(String) never see a removed key whose output is still full.
                synchronized( outputs )
                {
                    outputs.remove( key );
                    out.stopAndClear( "Cache.deleteReport" ); //$NON-NLS-1$
                }
            }
        }
    }

    @Override
    public @Nonnull
    List<ReportCacheKey> getReports() throws ReportException
    {
        synchronized( outputs )
        {
            // A snapshot copy, so callers can iterate it while the cache changes.
            return new ArrayList<>( outputs.keySet() );
        }
    }

    @Override
    public boolean isFailedReport( ReportCacheKey key ) throws ReportException
    {
        // State 3 marks a failed render.
        return getOutput( key ).getState() == 3;
    }

    @Override
    public int getMemoryUsage( ReportCacheKey key )
    {
        int usage = 0;
        // Sums only pages of this report that getIfInMemory still returns, so swapped-out pages
        // add nothing; the total is an int.
        for( CachePageKey pageKey : store.keySet() )
        {
            if( key.equals( pageKey.getReportKey() ) )
            {
                byte[] data = store.getIfInMemory( pageKey );
                if( data != null )
                {
                    usage += data.length;
                }
            }
        }
        return usage;
    }

    @Override
    public int getMemoryUsage()
    {
        int usage = 0;
        // Same sum as above, taken over the pages of every report.
        for( CachePageKey pageKey : store.keySet() )
        {
            byte[] data = store.getIfInMemory( pageKey );
            if( data != null )
            {
                usage += data.length;
            }
        }
        return usage;
    }

    @Override
    public long getSwapSize( ReportCacheKey key )
    {
        long usage = 0;
        for( CachePageKey pageKey : store.keySet() )
        {
            // Adds the store's swap size of each page belonging to this report.
            if( key.equals( pageKey.getReportKey() ) )
            {
                usage += store.getSwapSize( pageKey );
            }
        }
        return usage;
    }

    @Override
    public long getSwapSize()
    {
        return store.getSwapSize();
    }

    @Override
    public void resetCacheTimeout( ReportCacheKey key )
    {
        outputs.resetTimeout( key );
    }

    @Override
    public boolean isFinished( ReportCacheKey key ) throws ReportException
    {
        CachedOutput o = outputs.get( key );
        // An unknown key counts as finished, so waiting callers do not block on a report that is
        // gone.
        return o == null ? true : o.getState() != 0;
    }

    /**
     * Does the report or a part of it exists in RAM?
     *
     * @param key the key of the report
     * @return if a part of the report is in RAM return true, else false
     * @deprecated use {@link #isFinished(ReportCacheKey)}
     */
    @Deprecated
    @Override
    public boolean containsInRAM( ReportCacheKey key )
    {
        // Depends only on the store type: any key, cached or not, is reported as in RAM for the
        // memory store.
        switch( getType() )
        {
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Is the report finished writing to a permanent data store
     *
     * @param key key to check
     * @return true if flushed into the store
     * @deprecated use {@link #isFinished(ReportCacheKey)}
     */
    @Deprecated
    @Override
    public boolean isFinishWrittenToStore( ReportCacheKey key ) throws ReportException, KeyNotFoundException
    {
        return isFinished( key );
    }

    @Override
    public @Nullable
    ReportGenerator getEngine( ReportCacheKey key )
    {
        CachedOutput o = outputs.get( key );
        // Null for unknown keys and for outputs without an engine, such as the jra placeholder.
        return o == null ? null : o.getEngine();
    }
}
