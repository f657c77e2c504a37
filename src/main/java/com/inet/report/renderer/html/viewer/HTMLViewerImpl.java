package com.inet.report.renderer.html.viewer;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The built-in HTML viewer. Its page holds a tool bar to move between the pages and a frame that
 * loads the rendered pages of the report ("page=1.html", "page=2.html", ...) from the same URL with
 * the same parameters.
 */
public class HTMLViewerImpl implements HTMLViewer {

    /**
     * Created eagerly. It holds no state, so one instance serves all requests.
     */
    private static final HTMLViewerImpl INSTANCE = new HTMLViewerImpl();

    /**
     * Use {@link #getInstance()}.
     */
    private HTMLViewerImpl() {
    }

    /**
     * The shared instance of the built-in viewer.
     *
     * @return the viewer
     */
    public static @Nonnull HTMLViewerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendHtmlViewer( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, @Nonnull OutputStream out,
                                @Nonnull Properties props ) throws Exception {
        // Without a request the base is empty, and the frame URL becomes a relative "?query". The
        // browser resolves it against the viewer page's own URL.
        String base = request != null ? request.getRequestURI() : "";
        String query = buildQuery( props );
        String title = props.getProperty( "report", "Report" );
        // Keeps only the part after the last slash or backslash, so "reports/sales.rpt" shows as
        // "sales.rpt". Without either, lastIndexOf gives -1 and the whole name stays.
        int slash = Math.max( title.lastIndexOf( '/' ), title.lastIndexOf( '\\' ) );
        title = title.substring( slash + 1 );

        if( response != null ) {
            response.setContentType( "text/html; charset=UTF-8" );
        }
        StringBuilder html = new StringBuilder( 2048 );
        html.append( "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" ).append( escape( title ) ).append( "</title>\n" );
        html.append( "<style>html,body{margin:0;height:100%;font-family:sans-serif;font-size:13px}" );
        html.append( "#toolbar{height:32px;display:flex;align-items:center;gap:6px;padding:0 8px;background:#eee;border-bottom:1px solid #bbb}" );
        html.append( "#page{border:0;width:100%;height:calc(100% - 33px);background:#888}</style>\n" );
        html.append( "</head><body>\n<div id=\"toolbar\">" );
        html.append( "<button id=\"first\" title=\"First page\">&#x23EE;</button>" );
        html.append( "<button id=\"prev\" title=\"Previous page\">&#x25C0;</button>" );
        html.append( "<input id=\"nr\" size=\"4\" value=\"1\">" );
        html.append( "<button id=\"next\" title=\"Next page\">&#x25B6;</button>" );
        html.append( "<span>" ).append( escape( title ) ).append( "</span></div>\n" );
        html.append( "<iframe id=\"page\" name=\"page\"></iframe>\n<script>\n" );
        // jsString escapes quotes, backslashes, control characters and angle brackets, so the URL
        // can not end the string or the script element.
        html.append( "var base=" ).append( jsString( base + '?' + query ) ).append( ";\nvar current=1;\n" );
        html.append( "function show(n){if(n<1){n=1;}current=n;document.getElementById('nr').value=n;" );
        // With an empty query, base ends in '?' and page follows directly. Otherwise it is joined
        // with '&', as in "?report=a.rpt&page=2.html".
        html.append( "document.getElementById('page').src=base+(base.endsWith('?')?'':'&')+'page='+n+'.html';}\n" );
        html.append( "document.getElementById('first').onclick=function(){show(1);};\n" );
        html.append( "document.getElementById('prev').onclick=function(){show(current-1);};\n" );
        html.append( "document.getElementById('next').onclick=function(){show(current+1);};\n" );
        // Input that is not a number keeps the current page. show raises numbers below 1 to 1.
        html.append( "document.getElementById('nr').onchange=function(){var n=parseInt(this.value,10);show(isNaN(n)?current:n);};\n" );
        html.append( "show(1);\n</script>\n</body></html>\n" );
        // The page is written as UTF-8 bytes, matching the charset in the content type and in the
        // meta tag.
        out.write( html.toString().getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    /**
     * The parameters of the request as a query string, without the page and command parameters
     * that the frame sets itself.
     *
     * @param props the parameters
     * @return the query string, e.g. "report=x.rpt&amp;export_fmt=html"
     */
    private static @Nonnull String buildQuery( @Nonnull Properties props ) {
        StringBuilder query = new StringBuilder();
        // Sorted keys give the same query for the same parameters. stringPropertyNames also
        // returns keys of the default properties, and only those whose key and value are strings.
        for( String key : new TreeSet<>( props.stringPropertyNames() ) ) {
            // page and cmd are left out because show adds page itself.
            if( key.equals( "page" ) || key.equals( "cmd" ) ) {
                continue;
            }
            if( query.length() > 0 ) {
                query.append( '&' );
            }
            // URLEncoder uses form encoding, so a space becomes '+'.
            query.append( URLEncoder.encode( key, StandardCharsets.UTF_8 ) ).append( '=' )
                 .append( URLEncoder.encode( props.getProperty( key ), StandardCharsets.UTF_8 ) );
        }
        return query.toString();
    }

    /**
     * Escapes the markup characters of a text.
     *
     * @param text the text
     * @return the escaped text
     */
    private static @Nonnull String escape( @Nonnull String text ) {
        // '&' must be replaced first. Done later, it would turn the '&' of the new entities into
        // "&amp;".
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * A JavaScript string literal for a text.
     *
     * @param text the text
     * @return the quoted literal
     */
    private static @Nonnull String jsString( @Nonnull String text ) {
        StringBuilder sb = new StringBuilder( "'" );
        for( char c : text.toCharArray() ) {
            if( c == '\'' || c == '\\' ) {
                sb.append( '\\' ).append( c );
            } else if( c < 0x20 || c == '<' || c == '>' ) {
                sb.append( String.format( "\\u%04x", (int)c ) );
            } else {
                sb.append( c );
            }
        }
        return sb.append( '\'' ).toString();
    }
}
