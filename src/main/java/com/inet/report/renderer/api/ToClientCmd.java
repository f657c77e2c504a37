package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for specific command to the client. The handler for one command may provide more than one command.
 * 
 */
@InternalApi
public interface ToClientCmd
{

    /**
     * @param cache
     *            the cache
     * @param request
     *            the request
     * @param response
     *            the response
     * @param out
     *            the output stream to the client
     * @param key
     *            the ReportCacheKey for an export
     * @param props
     *            client properties
     * @param page
     *            the requested page or null
     * @param properties
     *            PropertiesChecker or null
     * @throws Exception
     *             any error
     */
    void handle( @Nonnull Cache cache,
                 @Nonnull HttpServletRequest request,
                 @Nonnull HttpServletResponse response,
                 @Nonnull OutputStream out,
                 @Nonnull SupplierWithException<ReportCacheKey> key,
                 @Nonnull Properties props,
                 @Nullable String page,
                 @Nullable PropertiesChecker properties )
        throws Exception;

    /**
     *
     * @param cache
     *            the cache
     * @param key
     *            the ReportCacheKey for an export
     * @param props
     *            client properties
     * @param page
     *            the requested page or null
     * @param properties
     *            PropertiesChecker or null
     * @return an InputStream with the content for a specific command or {@code null}
     * @throws Exception if any error is occur
     */
    default @Nullable InputStream contentStream(
            @Nonnull Cache cache,
            @Nonnull SupplierWithException<ReportCacheKey> key,
            @Nonnull Properties props,
            @Nullable String page,
            @Nullable PropertiesChecker properties ) throws Exception {
        // By default the command provides no stream content.
        return null;
    }

    /**
     * If a ToClientCmd supports toClient export. This interface is used internally.
     */
    @InternalApi
    public interface Extension
    {

        /**
         * @param format the export format
         * @return the ToClientCmd that should be executed for the export
         */
        @Nullable
        public ToClientCmd getToClientCmd(  @Nonnull String format );

        /**
         * Renders a whole document to the client by sending all pages one after another.
         *
         * @param cache
         *            the cache
         * @param length
         *            the total length
         * @param pageCount
         *            the page count
         * @param request
         *            the request
         * @param response
         *            the response
         * @param out
         *            the output stream to the client
         * @param key
         *            the ReportCacheKey for an export
         * @param type
         *            the type for the response
         * @param documentId the requested page or null
         * @param properties the client properties
         * @throws Exception
         *             any error
         */
        public default void exportPageToClient( @Nonnull Cache cache,
                                                int length,
                                                int pageCount,
                                                @Nonnull HttpServletRequest request,
                                                @Nonnull HttpServletResponse response,
                                                @Nonnull OutputStream out,
                                                @Nonnull ReportCacheKey key,
                                                @Nonnull String type,
                                                @Nullable String documentId,
                                                @Nonnull Properties properties )
            throws Exception
        {
            // The header declares `length` before any page is written, so it must equal the sum of
            // all page sizes.
            WebUtils.sendHeader( request, response, properties, HttpServletResponse.SC_OK, length, type );

            // now send all pages
            for( int index = 1; index <= pageCount; index++ )
            {
                // Pages are numbered from 1 to pageCount. Each is fetched with the same 600000
                // wait limit the commands use.
                out.write( cache.getPageAndWait( key, index, 600000 ) );
            }
        }

        /**
         * @return mime type for default exports
         */
        public default @Nonnull String getMimeType()
        {
            // The same value is used for the fixed "export" command in the manager.
            return "application/crystalclear";
        }
    }
}
