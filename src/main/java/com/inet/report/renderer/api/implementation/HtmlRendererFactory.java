/*
 * Serves HTML export and the HTML viewer for the formats "html" and "htm". It builds a page-layout
 * dialog that is shared with the zip export. decodeContentTypeAndFormat picks a content type from
 * the requested page name. Because getToClientCmd returns this object, exportPageToClient is the
 * step that streams the output. It sends a length header, then the viewer file data, then every
 * cached page in order, then a -1 marker.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.ViewerExportCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export to Html file.
 */
public class HtmlRendererFactory extends ViewerExportCmd implements RendererFactory
{

    @Nonnull
    public String getExtensionName()
    {
        return "html";
    }

    @Nonnull
    public List<String> getSupportedFormats()
    {
        // Both extensions are accepted, and getExportSettings checks against this list.
        return List.of( "html", "htm" );
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        if( !getSupportedFormats().contains( exportFormat ) )
        {
            return null;
        }
        return createHtmlSettings();
    }

    /**
     * This method is static and package-private, so HtmlZipRendererFactory can build the same
     * dialog.
     */
    @Nonnull
    static UIBuilder createHtmlSettings()
    {

        UIBuilder builder = new UIBuilder( EXPORT_DIALOG_MSG, "export." )
        {
            @Override
            public void convertUiModelToServerModel( @Nonnull Map<String, Object> model,
                                                     @Nullable Map<String, Object> oldUIModel )
            {
                super.convertUiModelToServerModel( model, oldUIModel );
                Object layout = model.get( "layout" );
                // "multipage" is the default and is removed, so the server model has no "layout"
                // key for it. The values "single" and "concat" pass through unchanged.
                if( "multipage".equals( layout ) )
                {
                    model.remove( "layout" );
                }
            }
        };

        List<String> keys = List.of( "multipage", "single", "concat" );
        String labelsHint = EXPORT_DIALOG_MSG.getMsg( "export.htmllayout" );
        UIGroup group = builder.group( "settings.title" );
        // The hint text labels the options, and the select uses the "layout" key.
        UIProperty property = group.select().optionsFromKeys( "layout", labelsHint, null, keys );
        builder.defaultValue( property, "multipage" );

        return builder;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.doc" );
    }

    @Nullable
    public String getDisplayName( String format )
    {
        // Only the exact format "html" gets the name "HTML"; "htm" and any other format get null.
        return "html".equals( format ) ? "html".toUpperCase() : null;
    }

    public boolean isViewer( String format )
    {
        return true;
    }

    @Override
    public boolean allowsPartialFormatMatching()
    {
        return true;
    }

    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        return "html";
    }

    @Nullable
    public String getInitFormat( @Nonnull String format )
    {
        return "html";
    }

    @Nonnull
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        return new HtmlDocumentWriter();
    }

    @Nonnull
    public String getMimeType()
    {
        return "text/html; charset=utf-8";
    }

    @Override
    public void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties settings )
            throws ReportException
    {
        // Both values default to "" so the length checks below never meet null. init is
        // lowercased, so an init of "Foo" with no page sets cmd to "foo".
        String init = settings.getProperty( "init", "" ).toLowerCase();
        String page = settings.getProperty( "page", "" );
        if( init.length() > 0 && page.length() == 0 )
        {
            // an init request without a page runs the init value as command
            settings.put( "cmd", init );
        }

        // ".png" and ".svg" pages get image types. Every other page gets the HTML type, or
        // JavaScript for ".js" names.
        if( page.endsWith( ".png" ) )
        {
            settings.put( "content", "image/png" );
        }
        else if( page.endsWith( ".svg" ) )
        {
            settings.put( "content", "image/svg+xml" );
        }
        else
        {
            String pageName = settings.getProperty( "page" );
            String type = getMimeType();
            if( pageName != null )
            {
                if( pageName.endsWith( ".js" ) )
                {
                    type = "application/javascript; charset=utf-8";
                }
                else if( pageName.endsWith( ".png" ) )
                {
                    type = "image/png";
                }
            }
            settings.put( "content", type );
        }
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String format )
    {
        // Returning this object routes client output through exportPageToClient below.
        return this;
    }

    @Override
    public void exportPageToClient( @Nonnull Cache cache, int docID, int pages, @Nonnull HttpServletRequest request,
                                    @Nonnull HttpServletResponse response, @Nonnull OutputStream out,
                                    @Nonnull ReportCacheKey key, @Nonnull String contentType, @Nullable String pageName,
                                    @Nonnull Properties ctx )
            throws Exception
    {
        // The file name is the "file" context value, else the report name plus ".html", so a
        // report named "sales" gives "sales.html". If neither is set, a NoExportFile
        // ReportException is raised.
        String viewerFile = ctx.getProperty( "file" );
        if( viewerFile == null || viewerFile.length() == 0 )
        {
            viewerFile = HtmlDocumentWriter.getReportName( ctx );
            if( viewerFile == null || viewerFile.length() == 0 )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.NoExportFile );
            }
            viewerFile += ".html";
        }
        // Keeps only the text after the last "/", so "out/sales.html" becomes "sales.html". A name
        // with no slash stays whole because -1 + 1 is 0.
        String fileName = viewerFile.substring( viewerFile.lastIndexOf( "/" ) + 1 );
        ByteArrayOutputStream viewerData = new ByteArrayOutputStream();
        // The viewer data is buffered first so its size is known for the length header.
        RenderDataUtils.writeFileData( viewerData, fileName, RenderDataUtils.getHtmlViewerData( request, response ) );
        // Each page fetch waits up to 600000 ms, which is ten minutes, for the cache.
        byte[] firstPage = cache.getPageAndWait( key, 0, 600000 );
        // The declared length is the viewer bytes plus the first page plus docID plus 4. For
        // example, 1000 + 500 + 3 + 4 gives 1507.
        int length = viewerData.size() + firstPage.length + docID + 2 * 2;
        // The header must go out before any body bytes are written.
        WebUtils.sendHeader( request, response, ctx, 200, length, contentType );
        out.write( viewerData.toByteArray() );
        out.write( firstPage );
        // Pages 1 through pages, inclusive, follow page 0, so "pages" counts the pages after the
        // first.
        for( int i = 1; i <= pages; i++ )
        {
            byte[] part = cache.getPageAndWait( key, i, 600000 );
            out.write( part );
        }
        // An encoded -1 ends the stream after the last page.
        out.write( RenderDataUtils.intToByteArray( -1 ) );
    }
}
