package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
import com.inet.report.prompt.HtmlPromptDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Helper to create the errordata from a {@link Throwable} depending on the requested
 * viewer type for a Http request.
 */
@InternalApi
public class RuntimeUtilities {

    /**
     * Looked up once when the class loads. It stays null when no plugin provides a dialog, and
     * prompt requests then fall back to an error page.
     */
    private static HtmlPromptDialog ourHtmlPromptDialog = ServerPluginManager.getInstance().getOptionalInstance( HtmlPromptDialog.class );

    static {
        if( ourHtmlPromptDialog == null ) {
            BaseUtils.info( "No html prompt dialog available" );
        }
    }

    private RuntimeUtilities() {

    }

    /**
     * Get the error data for the thrown {@link Throwable} or {@link PromptRequestWarning}
     *
     * @param t the thrown Throwable or PromptRequestWarning
     * @param parameters the request parameters
     * @return the error data for the Throwable
     */
    public static final byte[] getErrorData( Throwable t, Properties parameters ) {
        // The cases follow the codes of getViewerType. Code 3 and any unknown code go to the
        // fallback.
        switch( getViewerType( t, parameters ) ) {
            case 0:
                return com.inet.report.renderer.java.ReportEnvelopeWriter.toErrorBytes( t, parameters );
            case 1:
                return getDefaultErrorData( t, parameters );
            case 2:
                try {
                    // load the body from getDefaultErrorData() and create the json response
                    byte[] html = getDefaultErrorData( t, parameters );
                    String htmlAsJson = BaseUtils.getStringUTF8( html );
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    UTF8StreamWriter w = new UTF8StreamWriter( bout );
                    // The HTML body is serialized by Json and assigned to groupTreeJson, so a
                    // request for a .js page receives a script and not a bare HTML document.
                    w.append( "var groupTreeJson=" );
                    new Json().toJson( htmlAsJson, w );
                    w.close();
                    return bout.toByteArray();
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    // The method declares no checked exception, so a write failure is logged and
                    // rethrown unchecked.
                    throw new RuntimeException( e );
                }
            case 4:
                if( ourHtmlPromptDialog != null ) {
                    // The cast holds because code 4 is only returned for a PromptRequestWarning.
                    // The UTF-8 bytes match the charset that getContentType reports for this code.
                    return ourHtmlPromptDialog.getPromptRequest( (PromptRequestWarning)t, parameters ).getBytes( StandardCharsets.UTF_8 );
                } else {
                    // The wrapping exception keeps the prompt request as its cause. The wrapper is
                    // rendered as an HTML error page to match the content type reported for this code.
                    t = new ReportException( "No HTML prompt plugin available and the report has prompts.", 0 ).initCause( t );
                    return getFallbackErrorData( t, parameters );
                }
            default:
                return getFallbackErrorData( t, parameters );
        }
    }

    /**
     * Determine the kind of response for the request.
     *
     * @param t the thrown Throwable
     * @param parameters the request parameters
     * @return 0 for the Java viewer, 1 for HTML, 2 for a JavaScript page, 4 for a prompt request, 3 otherwise
     */
    static int getViewerType( Throwable t, Properties parameters ) {
        String viewer = parameters.getProperty( UrlConstants.VIEWER );
        // The Java viewer takes precedence over everything, even a prompt request, so java2
        // clients always get their own format.
        if( UrlConstants.JAVA2.equals( viewer ) ) {
            return 0;
        }
        if( t instanceof PromptRequestWarning ) {
            return 4;
        }
        String init = parameters.getProperty( "init" );
        // With "init" present and a viewer other than "html", none of the HTML checks apply and
        // the result is 3.
        if( "html".equals( viewer ) || init == null ) {
            String exportFormat = parameters.getProperty( UrlConstants.EXPORT_FMT );
            // startsWith("htm") accepts both "htm" and "html".
            if( exportFormat != null && exportFormat.startsWith( "htm" ) ) {
                String page = parameters.getProperty( "page" );
                if( page != null ) {
                    if( page.endsWith( ".js" ) ) {
                        return 2;
                    }
                    return 1;
                }
            }
            if( "export".equals( parameters.getProperty( UrlConstants.CMD ) ) ) {
                return 1;
            }
        }
        return 3;
    }

    private static byte[] getDefaultErrorData( Throwable t, Properties parameters ) {
        return ClearReportsUtils.getJsonError( t, parameters );
    }

    /**
     * Must stay aligned with the codes in getErrorData. Codes 3 and 4 both produce HTML.
     */
    static final String getContentType( Throwable t, Properties parameters ) {
        switch( getViewerType( t, parameters ) ) {
            case 0:
                return "application/crystalclear";
            case 1:
                return "application/json";
            case 2:
                return "application/javascript; charset=utf-8";
            default:
                return "text/html; charset=utf-8";
        }
    }

    static byte[] getFallbackErrorData( Throwable t, Properties parameters ) {
        if( ourHtmlPromptDialog != null && t instanceof PromptRequestWarning ) {
            return ourHtmlPromptDialog.getPromptRequest( (PromptRequestWarning)t, parameters ).getBytes( StandardCharsets.UTF_8 );
        }
        return ClearReportsUtils.getHtmlError( t, parameters );
    }
}
