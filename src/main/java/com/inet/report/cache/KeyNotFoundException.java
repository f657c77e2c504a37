package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.plugins.ReportingServerPlugin;

/**
 * The KeyNotFoundException  is thrown when a key doesn't exists in the cache.
 */
@PublicApi
public class KeyNotFoundException extends ReportException {

	/**
	 * Creates a new Instance.
	 *
	 * @param key
	 *            the key that can not be found
	 */
	public KeyNotFoundException( ReportCacheKey key ) {
		// The message comes from the plugin's message bundle with the key as its only argument,
		// plus the KeyNotFound error code number.
		super( ReportingServerPlugin.MSG.getMsg( ReportErrorCode.KeyNotFound.name(), new Object[] { key } ),
				ReportErrorCode.KeyNotFound.getErrorCodeNumber() );
	}


}
