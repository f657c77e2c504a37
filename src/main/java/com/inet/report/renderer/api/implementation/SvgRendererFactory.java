/*
 * Exports report pages as SVG and sends them to the client as one viewer package. getToClientCmd
 * hands back this same object, so exportPageToClient does the sending. It takes the base name from
 * the "file" property, writes the viewer package, then appends each rendered page fetched from the
 * cache followed by a closing -1. Rendering is done by SvgRendererDocument, which is why no
 * DocumentWriter is returned.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderer;
import com.inet.report.SvgRendererDocument;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.PageExportCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to SVG.
 *
 */
public class SvgRendererFactory extends PageExportCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "svg";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "svg" gets a dialog, an empty UIBuilder with no options; other formats return null.
        if( !"svg".equals( exportFormat ) )
        {
            return null;
        }

        return new UIBuilder();
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.img" );
    }

    @Override
    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        return new SvgRendererDocument( parentEngine );
    }

    @Override
    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Returns null because page output comes from the SvgRendererDocument made in
        // getRendererDocument.
        return null;
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "image/svg+xml";
    }

    @Override
    @Nullable
    public ToClientCmd getToClientCmd( @Nonnull String exportFormat )
    {
        // The factory serves as its own client command, so the export reaches exportPageToClient
        // below.
        return this;
    }

    @Override
    public void exportPageToClient( @Nonnull Cache cache,
                                    int firstPageId,
                                    int lastPageId,
                                    @Nonnull HttpServletRequest req,
                                    @Nonnull HttpServletResponse resp,
                                    @Nonnull OutputStream out,
                                    @Nonnull ReportCacheKey documentId,
                                    @Nonnull String formatType,
                                    @Nullable String zoomXML,
                                    @Nonnull Properties props ) throws Exception
    {
        int id;
        byte[] pageResult;
        ByteArrayOutputStream bufOS = new ByteArrayOutputStream();

        String tmp_html = props.getProperty( "file" );
        // A missing or empty "file" property aborts the export with NoExportFile before anything
        // is buffered or sent.
        if( tmp_html == null || tmp_html.length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoExportFile );
        }
        // This keeps the name between the last "/" and the last "."; e.g. "out/report.svg" becomes
        // "report". A name without a "." after the last "/" is kept whole.
        int tmp_start = tmp_html.lastIndexOf( "/" ) + 1;
        int tmp_end = tmp_html.lastIndexOf( "." );
        tmp_html = tmp_html.substring( tmp_start, tmp_end >= tmp_start ? tmp_end : tmp_html.length() );

        // The package header receives lastPageId as the page count, together with the base name
        // and the auto-refresh setting read from props.
        bufOS.write( SVGUtils.getSvgViewerPackage( lastPageId, true, tmp_html, SVGUtils.getAutoRefresh( props ) ) );

        // Pages are fetched in order from 1 through lastPageId. Each fetch waits on the cache with
        // the limit 600000, and each page is stored as an entry named like "3.svg".
        for( id = 1; id <= lastPageId; id++ )
        {
            pageResult = cache.getPageAndWait( documentId, id, 600000 );
            RenderDataUtils.writeFileData( bufOS, id + ".svg", pageResult );
        }
        // The int -1 is appended after the last page entry.
        bufOS.write( RenderDataUtils.intToByteArray( -1 ) );
        // The whole package is buffered first so that its byte length is known when sendHeader
        // writes the response header, before any body bytes go to out.
        WebUtils.sendHeader( req, resp, props, HttpServletResponse.SC_OK, bufOS.toByteArray().length, formatType );
        out.write( bufOS.toByteArray() );
    }
}
