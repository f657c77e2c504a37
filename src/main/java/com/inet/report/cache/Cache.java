package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.classloader.ObjectStreams;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.store.ReportStoreCache;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.EngineUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache for reports.
 */
@PublicApi
public abstract class Cache {

	/**
	 * Keys and engines come from this default until the background task below finds a plugin
	 * factory or setEngineFactory replaces it.
	 */
	private static EngineFactory engineFactory = new EngineFactoryImpl();

	/**
	 * Package-visible so CacheCleanupListener can read it without creating the cache. It stays
	 * null until the first getCache and always null in the designer.
	 */
	static volatile Cache instance;

	/**
	 * Cache type: memory
	 */

	public static final int TYPE_MEMORY = 0;

	/**
	 * Cache type: database
	 */

	public static final int TYPE_DATABASE = 1;

	/**
	 * Cache type: disk
	 */

	public static final int TYPE_HARDDISK = 2;

	static {
		// Runs on the common pool with this class's own permissions, so loading Cache does not
		// wait for the plugin manager. Keys created before it finishes use the default factory.
		ForkJoinPool.commonPool().execute(() -> AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			DataSourceConfigurationManager.addDataSourceConfigurationListener(new CacheCleanupListener());
			// A plugin factory replaces the default only if one is registered.
			EngineFactory factory = ServerPluginManager.getInstance().getOptionalInstance( EngineFactory.class );
			if(factory != null) {
				engineFactory = factory;
			}
			return null;
		}));
	}

	protected Cache() {
	}

	/**
	 * Getter for cache object.
	 *
	 * @return a {@link Cache} object or null if the caches are disabled.
	 */
	@Nullable
	public static Cache getCache() {
		// The field is read once; only when it is null is the lock taken and the check repeated,
		// so init runs once. In the designer every call takes the lock and returns null.
		Cache res = instance;
		if (res == null) {
			synchronized (Cache.class) {
				if (instance == null) {
					init();
				}
				res = instance;
			}
		}
		return res;
	}

	/**
	 * Create the necessary cache. If one exists at that moment then destroy it.
	 */
	private static void init() {
		// The designer never gets a cache.
		if (EngineUtils.isDesigner()) {
			return;
		}
		if (instance != null) {
			instance.destroy();
		}

		instance = new ReportStoreCache();

	}

	/**
	 * destroy caches
	 */
	public static void shutdown() {
		// The instance is only cleared, not dropped, so a later getCache returns the same emptied
		// cache.
		Cache res = instance;
		if (res != null) {
			res.destroy();
		}
	}

	/**
	 * Errors from clear are dropped so that shutdown never throws.
	 */
	private void destroy() {
		try {
			clear();
		} catch (ReportException e) {
			// ignore
		}
	}

	/**
	 * Sets the factory that creates the engines and cache keys.
	 *
	 * @param engineFactory
	 *            new factory
	 */
	public static void setEngineFactory(EngineFactory engineFactory) {
		// Rejecting null keeps createKey from failing later on a missing factory.
		if (engineFactory == null) {
			throw new IllegalArgumentException("EngineFactory should not be null");
		}
		Cache.engineFactory = engineFactory;
	}

	/**
	 * Getter for {@link EngineFactory}.
	 *
	 * @return the current {@link EngineFactory}.
	 */
	public static EngineFactory getEngineFactory() {
		return engineFactory;
	}

	/**
	 * Returns the currently active {@link PropertiesChecker}.
	 *
	 * @return the checker
	 */
	public static PropertiesChecker getPropertiesChecker() {
		return com.inet.report.servlets.PropertiesCheckerConfig.propertiesChecker.get();
	}

	/**
	 * Returns the {@link ReportCacheKey} for the passed properties. If it does not exist, it will be created.
	 *
	 * @param props
	 *            the properties
	 * @return the key
	 * @throws ReportException
	 *             if the key cannot created.
	 */
	public ReportCacheKey getKey( Properties props ) throws ReportException {
		// The request passed to the checker is null.
		return getKey( props, getPropertiesChecker(), null );
	}

	/**
	 * Returns the {@link ReportCacheKey} for the passed properties. If it does not exist, it will be created.
	 *
	 * @param props
	 *            properties
	 * @param propertiesChecker
	 *            the {@link PropertiesChecker}
	 * @param req
	 *            the request
	 * @return the key
	 * @throws ReportException
	 *             if the key cannot created.
	 * @see PropertiesChecker
	 */
	public ReportCacheKey getKey( Properties props, PropertiesChecker propertiesChecker, Object req )
			throws ReportException {
		return getKey( props, propertiesChecker, engineFactory, req );
	}

	/**
	 * Returns the {@link ReportCacheKey} for the passed properties. If it does not exist, it will be created.
	 *
	 * @param props
	 *            properties
	 * @param propertiesChecker
	 *            the {@link PropertiesChecker}
	 * @param factory
	 *            factory to create the {@link Engine}
	 * @param req
	 *            the request
	 * @return the key
	 * @throws ReportException
	 *             if the key cannot created.
	 * @see PropertiesChecker
	 */
	@Nonnull
	public abstract ReportCacheKey getKey( Properties props, PropertiesChecker propertiesChecker, EngineFactory factory,
			Object req ) throws ReportException;

	/**
	 * Return a cached page of a report.
	 *
	 * @param key
	 *            key for the report
	 * @param page
	 *            the page
	 * @return page
	 * @throws PageOutOfRangeException
	 *             if page is larger than page count.
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if page could not be returned
	 */
	public final byte[] getPageAndWait( ReportCacheKey key, int page )
			throws PageOutOfRangeException, KeyNotFoundException, ReportException {
		// Timeout 0 is passed on; its meaning is left to the subclass.
		return getPageAndWait( key, page, 0 );
	}

	/**
	 * Returns a cached page of a report and waits for it if needed.
	 *
	 * @param key
	 *            the place where to get
	 * @param page
	 *            page number
	 * @param timeout
	 *            timeout in ms
	 * @return a page as bytes
	 * @throws PageOutOfRangeException
	 *             if page is larger than page count.
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if page could not be returned
	 */
	public abstract byte[] getPageAndWait( ReportCacheKey key, int page, int timeout )
			throws PageOutOfRangeException, KeyNotFoundException, ReportException;

	/**
	 * Returns the group tree of a report.
	 *
	 * @param key
	 *            the report
	 * @param groupNumber
	 *            group number
	 * @param requestType
	 *            request type
	 * @return group tree
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if the group tree could not be returned
	 */
	public final byte[] getGroupTreeAndWait( ReportCacheKey key, int groupNumber, int requestType )
			throws KeyNotFoundException, ReportException {
		return getGroupTreeAndWait( key, groupNumber, requestType, 0 );
	}

	/**
	 * Returns the group tree of a report and waits for it if needed.
	 *
	 * @param key
	 *            the place where to get
	 * @param groupNumber
	 *            number of the group
	 * @param requestType
	 *            type of request
	 * @param timeout
	 *            timeout in ms
	 * @return a group tree as bytes
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if the group tree could not be returned
	 */
	public byte[] getGroupTreeAndWait( ReportCacheKey key, int groupNumber, int requestType, int timeout )
			throws KeyNotFoundException, ReportException {
		// the group tree is stored as page 0
		byte[] res = getPageAndWait( key, 0, timeout );
		if (res == null) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug( "group tree is not in the cache." );
			}
		}
		return res;
	}

	/**
	 * Returns the page count of a report.
	 *
	 * @param key
	 *            the key of the cached report
	 * @return page count
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if page count could not be returned
	 */
	public final int getPageCountAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
		return getPageCountAndWait( key, 0 );
	}

	/**
	 * Returns the page count of a report and waits for it if needed.
	 *
	 * @param key
	 *            the place where to get
	 * @param timeout
	 *            timeout in ms
	 * @return page count
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if page count could not be returned
	 */
	public abstract int getPageCountAndWait( ReportCacheKey key, int timeout )
			throws KeyNotFoundException, ReportException;

	/**
	 * Returns the size of all pages in the cache.
	 *
	 * @param key
	 *            an identification key
	 * @return size
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if size could not be returned
	 */
	public final int getTotalPageSizeAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
		return getTotalPageSizeAndWait( key, 0 );
	}

	/**
	 * Returns the size of all pages in the cache.
	 *
	 * @param key
	 *            an identification key
	 * @param timeout
	 *            a possible timeout to wait
	 * @return size
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if size could not be returned
	 */
	public abstract int getTotalPageSizeAndWait( ReportCacheKey key, int timeout )
			throws KeyNotFoundException, ReportException;

	/**
	 * Is the page limit is exceeded during creation.
	 * <p>
	 * Should only be used when the returned {@link ReportCacheKey} is finished.
	 *
	 * @param key
	 *            a identification key
	 * @return if limit exceeded
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if exceeded page count could not be returned
	 */
	public abstract boolean isPageLimitExceeded( ReportCacheKey key) throws KeyNotFoundException, ReportException;


	/**
	 * Locks the cached report.
	 *
	 * @param key
	 *            cache location
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if not lock could be stored
	 * @see #unlock(ReportCacheKey)
	 */
	public abstract void lock( ReportCacheKey key ) throws KeyNotFoundException, ReportException;

	/**
	 * Unlocks the cached report.
	 *
	 * @param key
	 *            the place where to unlock
	 * @throws KeyNotFoundException
	 *             if there is no such key
	 * @throws ReportException
	 *             if the report could not be unlocked
	 * @see #lock(ReportCacheKey)
	 */
	public abstract void unlock( ReportCacheKey key ) throws KeyNotFoundException, ReportException;

	/**
	 * Deletes all entries in the cache.
	 *
	 * @throws ReportException
	 *             if the cache can not be cleaned.
	 */
	public abstract void clear() throws ReportException;

	/**
	 * Adds a report to the cache.
	 *
	 * @param engine
	 *            temporary or generated report
	 * @param key
	 *            identification key
	 * @throws ReportException
	 *             if the report could not be cached.
	 */
	public abstract void addEngine( Engine engine, ReportCacheKey key ) throws ReportException;

	/**
	 * Checks whether a report exists in the cache.
	 *
	 * @param key
	 *            identification key
	 * @return whether the engine is contained in the controlled cache.
	 */
	public abstract boolean exists( ReportCacheKey key );

	/**
	 * Creates a key for a report.<br>
	 * The passed properties are checked with the current {@link PropertiesChecker} first.
	 *
	 * @param props
	 *            properties
	 * @return key object
	 * @throws ReportException
	 *             if the key could not be created.
	 */
	public ReportCacheKey createKey( Properties props ) throws ReportException {
		return createKey( props, getPropertiesChecker(), null );
	}

	/**
	 * Creates a key for a report.<br>
	 * The passed properties are checked with the passed {@link PropertiesChecker} first.
	 *
	 * @param props
	 *            properties
	 * @param propertiesChecker
	 *            the {@link PropertiesChecker}
	 * @param req
	 *            the request
	 * @return key object
	 * @throws ReportException
	 *             if the key could not be created.
	 */
	public ReportCacheKey createKey( Properties props, PropertiesChecker propertiesChecker, Object req)
			throws ReportException {
		return createKey( props, propertiesChecker, engineFactory, req );
	}

	/**
	 * Returns for an addressing the appropriate cache key.
	 *
	 * @param props
	 *            properties
	 * @param propertiesChecker
	 *            the {@link PropertiesChecker}
	 * @param factory
	 *            factory to create the {@link Engine}
	 * @param req
	 *            the request
	 * @return key object
	 * @throws ReportException
	 *             if the key could not be created.
	 */
	@Nonnull
	public ReportCacheKey createKey( Properties props, PropertiesChecker propertiesChecker, EngineFactory factory,
			Object req ) throws ReportException {
		// After a successful check the marker "PropertyChecker" is written into the caller's
		// properties, so a later createKey with the same object skips the check.
		if (propertiesChecker != null && props.get( "PropertyChecker" ) == null) {
			try {
				propertiesChecker.checkProperties( props, req );
				props.put( "PropertyChecker", "PropertyChecker" );
			} catch (ReportException ex) {
				// A ReportException from the checker stops key creation; any other Throwable is
				// logged and the key is still created.
				throw ex;
			} catch (Throwable ex) {
				if (BaseUtils.isWarning()) {
					BaseUtils.warning( "Could not execute checkProperties, reason:" );
				}
				BaseUtils.printStackTrace( ex );
			}
		}
		return factory.getKey( props );
	}

	/**
	 * Removes an entry from the cache.
	 *
	 * @param key
	 *            place of deletion
	 * @throws ReportException
	 *             if the entry could not be removed.
	 */
	public abstract void delete( String key ) throws ReportException;

	/**
	 * Removes an entry from the cache.
	 *
	 * @param key
	 *            place of deletion
	 * @throws ReportException
	 *             if the entry could not be removed.
	 */
	public abstract void delete( ReportCacheKey key ) throws ReportException;

	/**
	 * Is the cache entry finished.
	 *
	 * @param key
	 *            a identification key
	 * @return if is finish
	 * @throws ReportException
	 *             if nothing could be found
	 */
	public abstract boolean isFinished( ReportCacheKey key ) throws ReportException;

	/**
	 * Is entry available.
	 *
	 * @param key
	 *            a identification key
	 * @return in the cache
	 */
	@Deprecated
	public abstract boolean containsInRAM( ReportCacheKey key );

	/**
	 * Returns the bytes of the RAM cache used by this entry.
	 *
	 * @param key
	 *            an identification key
	 * @return the used RAM
	 */
	public abstract int getMemoryUsage( ReportCacheKey key );

	/**
	 * Returns the swap space is required to save these pages.
	 * <p>
	 * Note that the swap memory is also included in {@link #getSwapSize()}.
	 *
	 * @param key
	 *            an identification key
	 * @return the size in bytes
	 */
	public abstract long getSwapSize( ReportCacheKey key );

	/**
	 * Returns the size of the swap memory.
	 *
	 * @return the size in bytes
	 */
	public abstract long getSwapSize();

	/**
	 * Lists all reports.
	 *
	 * @return list of all cache entries
	 * @throws ReportException
	 *             can at least implementation specific
	 */
	@Nonnull
	public abstract List<ReportCacheKey> getReports() throws ReportException;

	/**
	 * Checks whether an item is finished written to the store.
	 *
	 * @param key
	 *            a identification key
	 * @return whether the entry is finished and written to the store
	 * @throws ReportException
	 *             can at least implementation specific
	 * @throws KeyNotFoundException
	 *             if the report does not exist
	 */
	@Deprecated
	public abstract boolean isFinishWrittenToStore( ReportCacheKey key ) throws ReportException, KeyNotFoundException;

	/**
	 * Checks whether a report could be created or not.
	 * <p>
	 * A failing report is a report that was finished but could not be created because an error occurred.
	 *
	 * @param key
	 *            a identification key
	 * @return whether a report could not be created because an exception occurred
	 * @throws ReportException
	 *             if the state could not be determined.
	 */
	public abstract boolean isFailedReport( ReportCacheKey key ) throws ReportException;

	/**
	 * Returns the cause of the failing report.
	 *
	 * @param key
	 *            a identification key
	 * @return the error or null if it's not a failing report
	 * @throws ReportException
	 *             if getting the error is not possible
	 * @see #isFailedReport(ReportCacheKey)
	 */
	public Throwable getFailureCause(ReportCacheKey key) throws ReportException {
		// A failed report holds its serialized Throwable as page 1; this waits up to 600000 ms,
		// i.e. 10 minutes, for it.
		if (isFailedReport( key )) {
			byte[] content = getPageAndWait( key, 1, 600000 );
			try {
				// Any read problem, including page content that is not a Throwable, becomes a
				// ReportException naming the report.
				ObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( content ) );
				Throwable error = (Throwable)in.readObject();
				in.close();
				return error;
			} catch (Exception e) {
				throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.Cache_getFailureCause,
						key.getReport() );
			}
		}
		// Null when the report did not fail.
		return null;
	}

	/**
	 * Returns the type of the cache.
	 *
	 * @return the type of the cache.
	 * @see #TYPE_DATABASE
	 * @see #TYPE_MEMORY
	 * @see #TYPE_HARDDISK
	 */
	public abstract int getType();

	/**
	 * Returns the total bytes of the RAM cache used by all entrys.
	 *
	 * @return count
	 */
	public abstract int getMemoryUsage();

	/**
	 * This method recalculates the cache timeout of a key to allow downloads for the full cache timeout.
	 *
	 * @param key
	 *            the key to check
	 */
	public abstract void resetCacheTimeout( ReportCacheKey key );

	/**
	 * Returns a generator for the passed key.
	 * @param key the report cache key
	 * @return the {@link ReportGenerator} or null if it can't be returned.
	 */
	@Nullable
	public abstract ReportGenerator getEngine(ReportCacheKey key );
}
