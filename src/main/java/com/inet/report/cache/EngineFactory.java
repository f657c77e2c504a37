package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * A factory object to create {@link Engine} object from {@link Properties} object or returns the corresponding
 * {@link ReportCacheKey}.
 *
 */
@PublicApi
public interface EngineFactory {
	/**
	 * Returns a new engine.
	 *
	 * @param props
	 *            properties
	 * @return engine
	 * @throws ReportException
	 *             if the engine cannot be created.
	 */
	Engine createEngine(Properties props) throws ReportException;

	/**
	 * Returns the cache key from the properties.
	 *
	 * @param props
	 *            properties
	 * @return returns the key
	 * @throws ReportException
	 *             if the key cannot be created.
	 */
	ReportCacheKey getKey(Properties props) throws ReportException;
}
