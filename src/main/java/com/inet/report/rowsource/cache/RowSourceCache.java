package com.inet.report.rowsource.cache;

import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.StoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.cache.store.ReportStoreCache;
import com.inet.report.rowsource.ReportRequest;
import com.inet.report.util.DesignerCCBridge;
import com.inet.report.util.EngineUtils;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This cache stores the results of report database queries to speed up the generation of reports.
 */
public abstract class RowSourceCache
{
    /**
     * Both maps are null while the cache is disabled. cacheMap wraps storeMap with
     * synchronization, and all access goes through cacheMap.
     */
    private static StoreMap<RowSourceCacheKey, RowSourceSnapshot> storeMap;
    private static Map<RowSourceCacheKey, RowSourceSnapshot> cacheMap;

    private static final ConfigValue<Integer> timeToLiveConfig = new ConfigValue<Integer>(
        ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE )
    {

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            if( storeMap != null )
            {
                // A new time-to-live is applied to an existing store at once. Before the store
                // exists, it is read when the cache is enabled.
                storeMap.setTimeout( get(), false );
            }
        }
    };

    private static final ConfigValue<Boolean> enabledConfig = new ConfigValue<Boolean>(
        ConfigKey.ROWSOURCE_CACHE_ENABLED )
    {

        @SuppressWarnings( "unchecked" )
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Each enable creates a new disk store map and leaves the earlier one behind.
            if( get() )
            {
                storeMap = (StoreMap<RowSourceCacheKey, RowSourceSnapshot>)(StoreMap<?, ?>)new HardDiskStoreMap(
                    ReportStoreCache.getHardDiskRoot(), CacheStrategy.RarelyUsed );
                storeMap.setTimeout( timeToLiveConfig.get(), false );
                cacheMap = Collections.synchronizedMap( storeMap );
            }
            else if( cacheMap != null )
            {
                // The map is cleared before the references are dropped, so stored entries are
                // discarded.
                cacheMap.clear();
                cacheMap = null;
                storeMap = null;
            }
        }
    };

    /**
     * Test if the row source cache is enabled. The cache is only used in the Designer or with the Plus version.
     * 
     * @return true if the cache is active
     */
    public static boolean isActive()
    {
        // putEntry, getEntry and removeEntry use cacheMap without a null check, so callers must
        // check this first.
        return enabledConfig.get() && cacheMap != null && ( EngineUtils.isDesigner() || DesignerCCBridge.isPlusVersion() );
    }

    /**
     * Create a cache key suitable for the current report.
     * 
     * @param request report request
     * @return {@link RowSourceCacheKey}
     * @throws ReportException
     */
    public static RowSourceCacheKey createKey( ReportRequest request ) throws ReportException
    {
        RowSourceCacheKey key = new RowSourceCacheKey();
        key.capture( request );
        return key;
    }

    /**
     * Create a new snapshot of the report data, store it in cache and associate it with the provided key.
     * 
     * @param key db/query/parameter identifier
     * @param rsd data handler
     */
    public static void putEntry( RowSourceCacheKey key, ReportDataHandler rsd )
    {
        RowSourceSnapshot snapshot = new RowSourceSnapshot();
        snapshot.capture( rsd );
        // The snapshot is captured before the put, so the map lock is not held during the row
        // copy. An entry with an equal key is replaced.
        cacheMap.put( key, snapshot );
    }

    /**
     * Get a stored snapshot associated with key.
     * 
     * @param key db/query/parameter identifier
     * @return cache object if found
     */
    public static CachedRowSource getEntry(RowSourceCacheKey key)
    {
        return cacheMap.get( key );
    }

    /**
     * Remove an entry from the cache.
     * 
     * @param key db/query/parameter identifier
     */
    public static void removeEntry( RowSourceCacheKey key )
    {
        cacheMap.remove( key );
    }

}
