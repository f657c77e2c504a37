/*
 * Reports whether a cached report exceeded its page limit, as one boolean wrapped in an envelope
 * with a header and a checksum. It waits for the page count before reading the flag. When the key
 * is not found, it retries after a fresh key lookup. A ReportException leaves the flag false.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.java.ReportEnvelopeWriter;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;
import com.inet.shared.utils.MemoryStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns true if the page limit was exceeded
 */
public class PageLimitCommand implements ToClientCmd
{

	@Override
	public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream toCachedClient, @Nonnull SupplierWithException<ReportCacheKey> key, @Nonnull Properties requestProperties, @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		boolean pageLimitExceeded = false;
		ReportCacheKey cacheKey = key.get();
		try
		{
			boolean run = true;
			while( run )
			{
				try
				{
					// The returned count is unused; the call only blocks until the count is
					// available, and then the flag is read.
					cache.getPageCountAndWait( cacheKey );
					pageLimitExceeded = cache.isPageLimitExceeded( cacheKey );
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
			// the page limit is reported as not exceeded
		}
		MemoryStream ms = new MemoryStream();
		ReportEnvelopeWriter.writeHeader( ms );
		// A record tag is written, then the boolean. The byte length of the boolean is then
		// inserted at the saved position, so it ends up between the tag and the value.
		ms.writeUTF8Int( 121 );
		int position = ms.size();
		ms.writeUTF8Boolean( pageLimitExceeded );
		ms.insertUTF8Int( position, ms.size() - position );
		// The checksum is written only after the record is complete, then the whole buffer is sent
		// with its exact length.
		ReportEnvelopeWriter.writeChecksum( ms );
		byte[] data = ms.toByteArray();
		WebUtils.sendHeader( request, response, requestProperties, 200, data.length, "application/crystalclear" ); //$NON-NLS-1$
		toCachedClient.write( data );
	}


}
