package com.inet.report.webapi;

import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportKeyFactory;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.servlets.PropertiesCheckerConfig;
import com.inet.report.servlets.ReportLocator;
import com.inet.report.util.ParameterFilter;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * The reporting part of the web API, at "/api/reporting/...":
 * <ul>
 * <li>"formats" lists the export formats as JSON, the key is the format and the value its name;</li>
 * <li>"render" renders a report with the parameters of the request, like the report servlet, e.g.
 * "/api/reporting/render?report=file:sales.rpt&amp;export_fmt=pdf".</li>
 * </ul>
 */
public class ReportingWebAPIExtension implements WebAPIExtension
{
    @Override
    public @Nonnull String getExtensionName()
    {
        // The name under /api/ that this extension serves, giving paths like
        // "/api/reporting/render".
        return "reporting";
    }

    @Override
    public boolean handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull String subPath ) throws IOException
    {
        // Only one leading slash is removed, so "/render" and "render" both match but "render/"
        // does not.
        String path = subPath.startsWith( "/" ) ? subPath.substring( 1 ) : subPath;
        switch( path )
        {
            case "formats":
                sendFormats( response );
                return true;
            case "render":
                render( request, response );
                return true;
            default:
                // Returning false leaves unknown paths to other handlers instead of answering them
                // here.
                return false;
        }
    }

    /**
     * Writes the export formats.
     *
     * @param response the response
     * @throws IOException if writing fails
     */
    private static void sendFormats( @Nonnull HttpServletResponse response ) throws IOException
    {
        // The TreeMap sorts the JSON by format key. If two factories support the same format, the
        // one listed later overwrites the earlier name.
        Map<String, String> formats = new TreeMap<>();
        for( Map.Entry<String, RendererFactory> entry : RendererFactoryManager.getInstance().getDocumentRenderer() )
        {
            RendererFactory factory = entry.getValue();
            for( String format : factory.getSupportedFormats() )
            {
                String displayName = factory.getDisplayName( format );
                // A factory without a display name for a format shows the format key itself.
                formats.put( format, displayName != null ? displayName : format );
            }
        }
        byte[] json = new Json().toJson( formats ).getBytes( StandardCharsets.UTF_8 );
        response.setContentType( "application/json; charset=utf-8" );
        // The length counts the UTF-8 bytes, not the chars of the JSON text.
        response.setContentLength( json.length );
        try( OutputStream out = response.getOutputStream() )
        {
            out.write( json );
        }
    }

    /**
     * Renders a report with the parameters of the request; an error is sent as error page.
     *
     * @param request the request
     * @param response the response
     */
    private static void render( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        // Disabled parameters are removed before any of them is decoded or used for locating and
        // rendering the report.
        Properties props = ServletUtils.getAllParameters( request );
        ParameterFilter.removeDisabledParams( props );
        // getOutputStream is called inside the try, so a failure there also ends in the error
        // page. Nothing is thrown out of this method.
        try
        {
            ReportKeyFactory.decodeProps( props );
            ReportLocator.resolveReportParam( props );
            ParameterApplier.decodeExportFormat( props );
            // The steps above each change props in place, and rendering sees their combined
            // result.
            WebUtils.execRequestCache( request, response, response.getOutputStream(), props, PropertiesCheckerConfig.propertiesChecker.get() );
        }
        catch( Exception e )
        {
            WebUtils.sendErrorPage( request, response, e );
        }
    }
}
