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
 * Export command of a format whose pages are packed into one archive: the whole document is always sent, with the
 * mime type of the archive.
 */
@InternalApi
public abstract class ZipExportCmd extends ExportAllCmd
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
        // The archive holds all pages, so a requested page is not sent alone, and no content type of the pages
        // replaces the type of the archive.
        Properties archiveProps = new Properties();
        // A copy, so the caller's properties keep their own content value.
        archiveProps.putAll( props );
        // The archive mime type replaces any content value taken from props.
        archiveProps.setProperty( "content", getMimeType() );
        // An exception from key.get() reaches the caller through the throws clause.
        toClientExport( request, response, out, key.get(), null, archiveProps );
    }
}
