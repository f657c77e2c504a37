/*
 * Defines the "html.zip" export: HTML output with its attachments packed into a zip, sent as
 * application/zip. It reuses the HTML layout dialog and writes through an HtmlDocumentWriter built
 * with true. getToClientCmd returns this object, but exportPageToClient writes nothing itself. It
 * looks up another ToClientCmd from the "export_fmt" context value and hands the whole request to
 * that handler.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.ZipExportCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export to Html file with attachment in a zip file.
 */
public class HtmlZipRendererFactory extends ZipExportCmd implements RendererFactory
{

    @Nonnull
    public String getExtensionName()
    {
        return "html.zip";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        if( !"html.zip".equals( exportFormat ) )
        {
            return null;
        }
        // For "html.zip" the layout dialog is the same one the HTML factory builds.
        return HtmlRendererFactory.createHtmlSettings();
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Nullable
    public String getDisplayName()
    {
        return "HTML Zip Archive";
    }

    @Override
    public boolean allowsPartialFormatMatching()
    {
        return true;
    }

    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        // The engine format is the extension name itself.
        return "html.zip";
    }

    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // Unlike HtmlRendererFactory, the writer is built with the flag true.
        return new HtmlDocumentWriter( true );
    }

    @Nonnull
    public String getMimeType()
    {
        return "application/zip";
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String format )
    {
        return this;
    }

    @Override
    public void exportPageToClient( @Nonnull Cache cache, int docID, int pages, @Nonnull HttpServletRequest request,
                                    @Nonnull HttpServletResponse response, @Nonnull OutputStream out,
                                    @Nonnull ReportCacheKey key, @Nonnull String contentType, @Nullable String pageName,
                                    @Nonnull Properties ctx )
            throws Exception
    {
        // A missing "export_fmt" raises a NullPointerException before any output is written.
        String exportSubformat = Objects.requireNonNull( ctx.getProperty( "export_fmt" ) );
        // The handler is found by the subformat name, and a null result also raises a
        // NullPointerException.
        ToClientCmd toClientHandler = Objects.requireNonNull( RendererFactoryManager.getInstance().getToClientHandlerByCommand( exportSubformat ) );
        // The cache key is passed as a supplier and the last argument is null. docID, pages and
        // contentType are not passed on.
        toClientHandler.handle( cache, request, response, out, () -> key, ctx, pageName, null );
    }

}
