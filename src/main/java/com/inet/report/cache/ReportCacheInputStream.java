package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.error.WrappedRuntimeException;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.report.ReportException;

/**
 * An {@link java.io.InputStream} that reads from a cache.
 */
@PublicApi
public class ReportCacheInputStream extends ChunkedInputStream {

	private ReportCacheKey key;

	private int page;

	private int timeout;

	/**
	 * Creates a InputStream for a cached report.
	 *
	 * @param key
	 *            a identification key
	 * @param timeout
	 *            a possible timeout to wait for data
	 */
	public ReportCacheInputStream( ReportCacheKey key, int timeout ) {
		// Page 1 is fetched in the constructor, so a missing key or page fails here.
		// ReportExceptions are wrapped as WrappedRuntimeException, which the constructor and
		// nextChunk may throw.
		super( fetchPage( key, 1, timeout ) );
		this.key = key;
		page = 1;
		this.timeout = timeout;
	}

	private static byte[] fetchPage( ReportCacheKey key, int page, int timeout ) {
		try {
			return Cache.getCache().getPageAndWait( key, page, timeout );
		} catch (ReportException re) {
			throw new WrappedRuntimeException( re );
		}
	}

	/**
	 * Reads the next page from the cache.
	 *
	 * @see com.inet.lib.io.ChunkedInputStream#nextChunk()
	 */
	protected byte[] nextChunk() {
		try {
			// The page count is asked again, waiting up to the timeout, before each page. Once it
			// is no more than the pages already read, null ends the stream, e.g. count 3 after
			// page 3.
			if (Cache.getCache().getPageCountAndWait( key, timeout ) <= page) {
				return null;
			} else {
				return fetchPage( key, ++page, timeout );
			}
		} catch (ReportException re) {
			throw new WrappedRuntimeException( re );
		}
	}

}
