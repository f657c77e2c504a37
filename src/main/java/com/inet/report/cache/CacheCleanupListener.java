package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;

import java.util.List;

/**
 * Listens to changes of the data source configurations and thus the cached report may be does not relate to the current one.
 */
class CacheCleanupListener implements DataSourceConfigurationChangeListener {

	// remove all finished reports from the cache after change of data source
	private void clear() {
		try {
			// Reads the field directly so a configuration change never creates the cache.
			Cache cache = Cache.instance;
			if( cache != null ) {
				List<ReportCacheKey> reports = cache.getReports();
				for( ReportCacheKey key: reports ) {
					// Only finished entries are deleted; reports still being generated stay. The
					// first ReportException ends the loop and is only logged.
					if( cache.isFinished( key ) ) {
						cache.delete( key );
					}
				}
			}
		} catch( ReportException e ) {
			BaseUtils.printStackTrace( e );
		}
	}

	@Override
	public void removedDataSourceConfiguration( DataSourceConfiguration dsc ) {
		// Every configuration event clears the same way, whichever data source changed.
		clear();
	}

	@Override
	public void propertyChanged( DataSourceConfiguration dsc, String property, String oldValue, String newValue ) {
		clear();
	}

	@Override
	public void addedDataSourceConfiguration( DataSourceConfiguration dsc ) {
		clear();
	}

}
