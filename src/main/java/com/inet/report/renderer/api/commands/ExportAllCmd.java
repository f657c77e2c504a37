package com.inet.report.renderer.api.commands;

import com.inet.annotations.InternalApi;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default ToClientCmd that sends the whole document or a single page to the client.
 *
 */
@InternalApi
public abstract class ExportAllCmd implements ToClientCmd, ToClientCmd.Extension
{

    @Override
    public void handle( @Nonnull Cache cache,
                        @Nonnull HttpServletRequest request,
                        @Nonnull HttpServletResponse response,
                        @Nonnull OutputStream out,
                        @Nonnull SupplierWithException<ReportCacheKey> key,
                        @Nonnull Properties props,
                        @Nullable String page,
                        @Nullable PropertiesChecker properties )
        throws Exception
    {
        // Sends the whole document, or only the requested page if one is given.
        toClientExport( request, response, out, key.get(), page, props );
    }

    @Override
    public @Nonnull ToClientCmd getToClientCmd( @Nonnull String cmd )
    {
        // One instance handles every format and command.
        return this;
    }

    /**
     * Sends the data to the client. Without a page the whole document is sent, else only the given page. The
     * {@link ReportCacheKey} is locked in the {@link Cache} while sending.
     *
     * @param request
     *            the request from the server
     * @param response
     *            the response to the client
     * @param out
     *            the OutputStream to the client
     * @param key
     *            the report key
     * @param page the page to send or null for the whole document
     * @param properties the client properties
     * @throws Exception
     *             any error
     */
    protected void toClientExport( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull OutputStream out, @Nonnull ReportCacheKey key, String page,
            Properties properties ) throws Exception
    {
        Cache cache = Cache.getCache();
        try
        {
            // The key stays locked for the whole send. The finally block releases it on every
            // return and exception path.
            cache.lock( key );
            // A content type stored under "content", e.g. by decodeContentTypeAndFormat, overrides
            // this command's own mime type.
            String type = properties.getProperty( "content", getMimeType() );

            if( page == null )
            {
                // export the whole document
                int length = cache.getTotalPageSizeAndWait( key, 600000 );

                /* If we get an error back here simply return cause the error was already sent */
                if( WebUtils.isEncodedError( request, response, key ) )
                {
                    // The error response was already written, so nothing more is sent. The finally
                    // block still unlocks.
                    return;
                }

                // The page count bounds the page loop in exportPageToClient.
                int pageCount = cache.getPageCountAndWait( key, 600000 );

                // now send some data to the client device
                String format = properties.getProperty( "export_fmt" );
                // A whole-document export requires export_fmt. Without it a NullPointerException
                // is thrown, and the lock is still released.
                Objects.requireNonNull( format );
                // The factory for the format decides how the pages are written. The page value
                // passed as documentId is always null here.
                RendererFactoryManager.getInstance().getDocumentRenderer( format )
                    .exportPageToClient( cache, length, pageCount, request, response, out, key, type, page, properties );
            }
            else
            {
                // export one page
                byte[] data = cache.getPageAndWait( key, Integer.parseInt( page ), 600000 );

                /* If we get an error back here simply return cause the error was already sent */
                if( WebUtils.isEncodedError( request, response, key ) )
                {
                    return;
                }

                // now send
                WebUtils.sendHeader( request, response, properties, HttpServletResponse.SC_OK, data.length, type );

                // The header length equals this page's byte count.
                out.write( data );
            }
        }
        finally
        {
            cache.unlock( key );
        }
    }
}
