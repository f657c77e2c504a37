/*
 * Sends one SVG page or, when no page is requested, an HTML viewer page that loads the SVG pages.
 * It first waits for page 1. A failed report forces page 1 so its error can be returned. With a
 * page, the cached page bytes are sent as image/svg+xml. Without one, the viewer is built from the
 * prompt properties, the application context and the auto-refresh setting, plus report and
 * export_fmt=svg for POST requests.
 */
package com.inet.report.renderer.api.commands;

import com.inet.lib.util.EncodingFunctions;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends a single SVG page or, if no page is requested, an html viewer page for the SVG pages.
 *
 *
 */
public class PageExportCmd implements ToClientCmd
{

    @Override
    public void handle( @Nonnull Cache cache,
                        @Nonnull HttpServletRequest request,
                        @Nonnull HttpServletResponse response,
                        @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> keySupplier,
                        @Nonnull Properties props,
                        @Nullable String page,
                        @Nullable PropertiesChecker checker )
        throws Exception
    {
        String type = null;
        ReportCacheKey key = keySupplier.get();
        // Waiting for page 1 first lets isFailedReport reflect the finished result of the first
        // page.
        cache.getPageAndWait( key, 1, 600000 );

        if( cache.isFailedReport( key ) )
        {
            page = "1";
        }

        byte[] data;
        if( page != null )
        {
            // now send some data to the client device
            int pageNumber = Integer.parseInt( page );
            while( true )
            {
                try
                {
                    data = cache.getPageAndWait( key, pageNumber, 600000 );
                    break;
                }
                catch( KeyNotFoundException e )
                {
                    // Re-requests the key after it left the cache; the loop keeps waiting on the
                    // same key object.
                    cache.getKey( props, checker, request );
                }
            }
        }
        else
        {
            // export document as html
            String params = "";
            Enumeration<?> enumeration = props.keys();
            String key1;
            while( enumeration.hasMoreElements() )
            {
                // Assumes every property key is a String; any other key type throws
                // ClassCastException.
                key1 = (String)enumeration.nextElement();
                if( key1.startsWith( "prompt" ) )
                {
                    // Each prompt adds "&name=value" with the value URL-encoded, so the string
                    // starts with "&", for example "&prompt0=a%20b".
                    params += "&" + key1;
                    params += "=" + EncodingFunctions.encodeUrlParameter( props.getProperty( key1 ) );
                }
            }

            // POST parameters are not in the URL the viewer reuses, so the report and the svg
            // format are added explicitly.
            if( "POST".equals( request.getMethod() ) )
            {
                params += "&report=" + EncodingFunctions.encodeUrlParameter( props.getProperty( "report" ) );
                params += "&export_fmt=svg";
            }

            String context = props.getProperty( "application_context" );
            if( context == null )
            {
                context = "";
            }

            int refresh = SVGUtils.getAutoRefresh( props );
            // The parameter string is wrapped in double quotes before the viewer builds its page.
            data = SVGUtils.getSvgViewer( "\"" + params + "\"", context, refresh );
            type = "text/html; charset=utf-8";
        }

        /* If we get an error back here simply return cause the error was already sent */
        if( WebUtils.isEncodedError( request, response, key ) )
        {
            return;
        }

        // send the data
        Objects.requireNonNull( data );
        // type stays null only on the page branch, so single pages go out as SVG and the viewer
        // goes out as HTML.
        WebUtils.sendHeader( request, response, props, HttpServletResponse.SC_OK, data.length,
                             type == null ? "image/svg+xml" : type );
        out.write( data );
    }
}
