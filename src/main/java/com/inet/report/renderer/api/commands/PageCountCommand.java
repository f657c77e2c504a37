/*
 * Returns a cached report's page count as four big-endian bytes. It waits up to ten minutes for
 * the count. When the key is gone from the cache, it asks the cache for a key from the request
 * again and retries. A ReportException leaves the count at -1, so the client always gets a
 * four-byte reply.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command for returning the page count of the report for pageable rendering  
 */
public class PageCountCommand implements ToClientCmd
{

	@Override
	public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream toCachedClient, @Nonnull SupplierWithException<ReportCacheKey> key, @Nonnull Properties requestProperties, @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		int pageCount = -1;
		ReportCacheKey cacheKey = key.get();
		try
		{
			boolean run = true;
			// The loop only ends once getPageCountAndWait returns without a KeyNotFoundException,
			// and the retry reuses the same cacheKey.
			while( run )
			{
				try
				{
					pageCount = cache.getPageCountAndWait( cacheKey, 10 * 60 * 1000 ); // 10min
					run = false;
				}
				catch( KeyNotFoundException e )
				{
					cache.getKey( requestProperties, propertiesChecker, request );
				}
			}
		}
		catch( ReportException e )
		{
			// the page count is -1
		}
		// Most significant byte first, e.g. 300 becomes 0, 0, 1, 44 and the fallback -1 becomes
		// four 0xFF bytes.
		byte[] countData = new byte[4];
		countData[0] = (byte)(pageCount >> 24);
		countData[1] = (byte)(pageCount >> 16);
		countData[2] = (byte)(pageCount >> 8);
		countData[3] = (byte)pageCount;
		WebUtils.sendHeader( request, response, requestProperties, 200, 4, "application/crystalclear" ); //$NON-NLS-1$
		toCachedClient.write( countData );
	}

}
