/*
 * Serves a report's serialized group tree from the cache. The request's "grouptree" value is
 * parsed into a tree type and an instance, and for subreport trees the instance is shifted. The
 * cache is then asked for the tree bytes, waiting up to ten minutes. Missing data raises an
 * exception, and an encoded error for the key ends the call with no body. Otherwise a header with
 * the exact length is sent and the bytes are written to the client.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.BaseUtils;
import com.inet.report.ParameterApplier;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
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
 * The command for returning the group tree structure
 */
public class GroupTreeCommand implements ToClientCmd
{

	@Override
	public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull OutputStream toCachedClient, @Nonnull SupplierWithException<ReportCacheKey> keySupplier, @Nonnull Properties requestProperties, @Nullable String historyParams, @Nullable PropertiesChecker propertiesChecker ) throws Exception
	{
		// get report key
		ReportCacheKey key = keySupplier.get();
		String groupTree = requestProperties.getProperty( "grouptree", "" ); //$NON-NLS-1$ //$NON-NLS-2$
		Properties groupTreeProps = new Properties();
		ParameterApplier.parseProperties( groupTree, groupTreeProps, false );
		// Type defaults to 3 and instance to -1 when the grouptree value omits them, and
		// Integer.valueOf throws NumberFormatException on non-numeric text.
		int type = Integer.valueOf( groupTreeProps.getProperty( "type", "3" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		int instance = Integer.valueOf( groupTreeProps.getProperty( "instance", "-1" ) ); //$NON-NLS-1$ //$NON-NLS-2$

		if( type == 2 ) // Subreport grouptree
		{
			String viewParams = requestProperties.getProperty( "subreport", "" ); //$NON-NLS-1$ //$NON-NLS-2$
			Properties viewProps = new Properties();
			ParameterApplier.parseProperties( viewParams, viewProps, false );
			int subreportInstance = Integer.valueOf( viewProps.getProperty( "instance", "0" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			// For type 2 the instance becomes relative to the subreport's own instance, e.g.
			// grouptree instance 7 with subreport instance 5 asks the cache for instance 2.
			instance -= subreportInstance;
		}

		// Get the groupTree
		byte[] groupTreeData = cache.getGroupTreeAndWait( key, instance, type, 10 * 60 * 1000 );
		if( groupTreeData == null )
		{
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( "groupTree is NULL: " + requestProperties ); //$NON-NLS-1$
			}
			throw new NullPointerException( "groupTree is NULL" ); //$NON-NLS-1$
		}
		// This runs only after the cache wait has returned non-null data, so a null tree is
		// reported as an exception rather than as an encoded error.
		if( WebUtils.isEncodedError( request, response, key ) )
		{
			return;
		}
		WebUtils.sendHeader( request, response, requestProperties, 200, groupTreeData.length, requestProperties.getProperty( "content", "application/crystalclear" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		toCachedClient.write( groupTreeData );
	}
}
