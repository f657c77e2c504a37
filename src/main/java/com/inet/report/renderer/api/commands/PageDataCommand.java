/*
 * Sends one page of a cached report. The page index comes from historyParams and defaults to 1. A
 * page past the end is replaced by the last page, using the page count carried by
 * PageOutOfRangeException. A missing key triggers a new key lookup from the request and one more
 * fetch with the same fallback. The bytes go out with their length and the request's content type,
 * which defaults to application/crystalclear.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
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
 * The command for returning one report page in pageable rendering  
 */
public class PageDataCommand implements ToClientCmd
{


	@Override
	public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream toCachedClient, @Nonnull SupplierWithException<ReportCacheKey> key, @Nonnull Properties requestProperties, @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		ReportCacheKey cacheKey = key.get();
		// Integer.parseInt throws NumberFormatException when historyParams is not a number.
		int pageIndex = historyParams == null ? 1 : Integer.parseInt( historyParams );
		byte[] pageData;
		try
		{
			pageData = cache.getPageAndWait( cacheKey, pageIndex, 10 * 60 * 1000 );
		}
		catch( PageOutOfRangeException e )
		{
			// the requested page is out of range, deliver the last page instead
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( e );
			}
			// The page count serves as the index of the last page, e.g. asking for page 12 of a
			// 9-page report delivers page 9.
			pageData = cache.getPageAndWait( cacheKey, e.getPageCount(), 10 * 60 * 1000 );
		}
		catch( KeyNotFoundException e )
		{
			ReportCacheKey cacheKey2 = cache.getKey( requestProperties, propertiesChecker, request );
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "KeyNotFound\n" + cacheKey + "\n" + cacheKey2 ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try
			{
				// This is the only retry, so a second KeyNotFoundException here propagates to the
				// caller.
				pageData = cache.getPageAndWait( cacheKey, pageIndex, 10 * 60 * 1000 );
			}
			catch( PageOutOfRangeException pe )
			{
				pageData = cache.getPageAndWait( cacheKey, pe.getPageCount(), 10 * 60 * 1000 );
			}
		}
		// This is checked before the null test, so an encoded error for the key wins over a
		// missing page.
		if( WebUtils.isEncodedError( request, response, cacheKey ) )
		{
			return;
		}
		if( pageData == null )
		{
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "pageData is NULL: " + requestProperties ); //$NON-NLS-1$
			}
			throw new NullPointerException( "pageData is NULL" ); //$NON-NLS-1$
		}
		WebUtils.sendHeader( request, response, requestProperties, 200, pageData.length, requestProperties.getProperty( "content", "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		toCachedClient.write( pageData );
	}

}
