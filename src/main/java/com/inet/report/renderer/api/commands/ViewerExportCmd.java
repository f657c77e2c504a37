package com.inet.report.renderer.api.commands;

import com.inet.annotations.InternalApi;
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
 * Export command of a viewer format: the first request gets the viewer page, which then requests the pages one by
 * one by their names ("1.html", "2-1.png", ...); see {@link HtmlPageCmd}.
 */
@InternalApi
public abstract class ViewerExportCmd extends ExportAllCmd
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
        // The first request and every page request go to a new HtmlPageCmd with the same
        // arguments, so this command keeps nothing between requests.
        new HtmlPageCmd().handle( cache, request, response, out, key, props, page, properties );
    }
}
