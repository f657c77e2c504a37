/*
 * An ExportAllCmd whose handle always passes a page to toClientExport, so the whole-document
 * branch is never taken. The response is a single page, and page 1 is used when none is given.
 */
package com.inet.report.renderer.api.commands;

import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base command that exports a single page, per default the first page.
 *
 */
public abstract class MimeTypeCommand extends ExportAllCmd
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
        // Without this default, toClientExport would export every page instead of one.
        if( page == null )
        {
            page = "1";
        }

        // now send some data to the client device
        ReportCacheKey key = keySupplier.get();
        toClientExport( request, response, out, key, page, props );
    }
}
