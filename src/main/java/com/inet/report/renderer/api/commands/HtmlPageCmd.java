/*
 * Serves HTML exports from the report cache. An initial html or htm request that names neither the
 * export command nor a page creates the cache key and report generator, then sends an HTML viewer.
 * Any other request turns the page name into a page number, waits for that page's cached data and
 * scans it as a series of records. Each record holds a four-byte length and a UTF-8 target name,
 * then a four-byte length and the content. The record whose name equals the requested page is
 * sent; if none matches, an exception carrying a hex dump of the data is thrown.
 */
package com.inet.report.renderer.api.commands;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.html.viewer.HTMLViewer;
import com.inet.report.renderer.html.viewer.HTMLViewerImpl;
import com.inet.report.util.EngineUtils;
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
 * ToClientCmd used to send html pages from the engine as needed
 *
 */
public class HtmlPageCmd implements ToClientCmd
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
        String format = props.getProperty( "export_fmt" );
        // All four conditions must hold for the initial viewer request; requests carrying "page"
        // or cmd=export fall through to page delivery.
        if( !"export".equals( props.getProperty( "cmd", "" ) ) && format != null
            && props.getProperty( "page" ) == null
            && ( ( format.equals( "html" ) || ( format.equals( "htm" ) ) ) ) )
        {
            // The cache key is created before the report generator.
            cache.createKey( props, checker, request );
            EngineUtils.createReportGenerator( props, checker, Cache.getEngineFactory(), request );
            // initial request: create the report and send the HTML viewer
            HTMLViewer htmlViewer =
                                  ServerPluginManager.getInstance().getOptionalInstance( HTMLViewer.class );
            // A viewer supplied by a plugin takes precedence; otherwise the built-in one is used.
            if( htmlViewer == null )
            {
                htmlViewer = HTMLViewerImpl.getInstance();
            }
            htmlViewer.sendHtmlViewer( request, response, out, props );
            return;
        }
        if( page == null )
        {
            page = "1.html";
        }

        // The page number ends at the first "-" or else at the first ".". For example "3-2.html"
        // gives 3, "3.html" gives 3, and "3" gives 3 with the name widened to "3.html" so it can
        // match a target name.
        int endOfPageNumber = page.indexOf( "-" );
        if( endOfPageNumber == -1 )
        {
            endOfPageNumber = page.indexOf( "." );
            if( endOfPageNumber == -1 )
            {
                endOfPageNumber = page.length();
                page += ".html";
            }
        }
        // A page name that does not start with digits throws NumberFormatException.
        int pageNumber = Integer.parseInt( page.substring( 0, endOfPageNumber ) );

        // now send some data to the client device
        byte[] data;
        ReportCacheKey key = keySupplier.get();
        // On KeyNotFoundException the cache is fetched again and getKey is called with the same
        // properties before the wait is repeated; the loop only ends once data arrives or another
        // exception escapes.
        while( true )
        {
            try
            {
                data = cache.getPageAndWait( key, pageNumber, 600000 );
                break;
            }
            catch( KeyNotFoundException e )
            {
                // the key is no longer in the cache, request it again
                cache = Cache.getCache();
                cache.getKey( props, checker, request );
            }
        }

        /* If we get an error back here simply return cause the error was already sent */
        if( WebUtils.isEncodedError( request, response, key ) )
        {
            return;
        }

        /* Get the data attached to the targetName */
        int pos = 0;
        while( data.length > pos )
        {
            int len = WebUtils.readHtmlInt( data, pos );
            pos = pos + 4;
            // A length of -1 marks the end of the records.
            if( len == -1 )
            {
                break;
            }

            // Checked before reading so a corrupt length cannot read past the array.
            if( len < 0 || data.length < pos + len )
            {
                throw new ReportException(
                                           "Invalid HTML data: length=" + len + " page=" + page, 0 );
            }

            String targetName = BaseUtils.getStringUTF8( data, pos, len );

            pos = pos + len;
            len = WebUtils.readHtmlInt( data, pos );
            pos = pos + 4;

            if( len < 0 || data.length < pos + len )
            {
                throw new ReportException(
                                           "Invalid HTML data: length=" + len + " page=" + page, 0 );
            }

            // The name must match exactly, which is why "3" was extended to "3.html" above.
            if( targetName.equals( page ) )
            {
                /* Found the targetName */
                WebUtils.sendHeader( request, response, props, HttpServletResponse.SC_OK, len,
                                     props.getProperty( "content", "text/html; charset=utf-8" ) );
                out.write( data, pos, len );
                return;
            }

            pos = pos + len;
        }

        // Reached when no record matched; the hex dump shows the raw page data.
        MemoryStream stack = new MemoryStream();
        stack.write( data );
        throw new ReportException( "Data not found : page=" + page + "\ndump=" + stack.toHexDump(), 0 );
    }
}
