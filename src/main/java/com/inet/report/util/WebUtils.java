/*
 * Answers report-viewer requests against the report cache and writes the HTTP responses for them.
 * execRequestCache switches on the "cmd" property: "ping" returns a length-prefixed binary
 * envelope, "status" and "start" return engine progress as JSON, and "search" runs a viewer
 * search. Every other command goes to toClient, which resolves a ToClientCmd handler and gives it
 * a lazily created cache key. sendHeader sets status, length, caching and a download file name
 * taken from the report paths, while sendErrorPage and writeErrorResponse choose an error body and
 * status code. The passed Properties are read and also changed along the way, for example
 * "export_fmt", "page", "content" and "disposition".
 */
package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.ParameterApplier;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PromptValidator;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.ReportKeyFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.implementation.HtmlRendererFactory;
import com.inet.report.renderer.api.implementation.JavaRendererFactory;
import com.inet.report.renderer.base.ProgressPhase;
import com.inet.report.renderer.base.RenderStatistics;
import com.inet.report.renderer.html.HtmlSearchHandler;
import com.inet.report.renderer.java.ReportEnvelopeWriter;
import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

@InternalApi
public class WebUtils {

    /**
     * The props object is changed by several branches, so callers should not reuse it expecting
     * the original values. A missing "cmd" becomes the empty string, which reaches the default
     * branch, while "stop" writes no response at all.
     */
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "redirect only to client if timeout")
    public static void execRequestCache( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                         @Nonnull OutputStream out, @Nonnull Properties props,
                                         @Nullable PropertiesChecker checker) throws Exception {
        // Fetched once for all branches; only the default branch checks it with requireNonNull
        // before use.
        Cache cache = Cache.getCache();
        String exportFormat = props.getProperty( "export_fmt" );
        String cmd = props.getProperty( "cmd", "" );

        switch( cmd ) {
            case "stop":
                break;
            case "ping": {
                // Passes createEngine=false, so the key comes from cache.createKey rather than
                // cache.getKey.
                EngineProgress result = getEngineProgress( cache, request, props, checker, false );
                MemoryStream memoryStream = new MemoryStream();
                ReportEnvelopeWriter.writeHeader( memoryStream );
                memoryStream.writeUTF8Int( 120 );
                // len is the offset where the block starts, so after the block is written its size
                // is computed and inserted at that same offset.
                int len = memoryStream.size();
                // Written as true unless the cache holds no entry for the key.
                memoryStream.writeUTF8Boolean( result.state != ProgressPhase.NO_CACHE_ENTRY );
                memoryStream.writeUTF8Int( result.progress );
                // The message key is "EngineState" joined with the state's string form.
                memoryStream.writeStringJava2(
                        ReportingServerPlugin.MSG.getMsg( "EngineState" + result.state ) );
                // prefix the block with its length
                memoryStream.insertUTF8Int( len, memoryStream.size() - len );
                // Added after the length prefix is inserted, so the checksum covers the final
                // envelope bytes.
                ReportEnvelopeWriter.writeChecksum( memoryStream );
                byte[] data = memoryStream.toByteArray();
                sendHeader( request, response, props, HttpServletResponse.SC_OK, data.length, "application/crystalclear" );
                out.write( data );
                out.flush();
                break;
            }
            case "status": {
                EngineProgress result = getEngineProgress( cache, request, props, checker, false );
                // Passes -1 because the JSON is streamed and its size is unknown; sendHeader then
                // leaves Content-Length unset.
                sendHeader( request, response, props, HttpServletResponse.SC_OK, -1, "application/json; charset=utf-8" );
                new Json().toJson( result, out );
                break;
            }
            case "start": {
                // createEngine=true makes getEngineProgress take the key from cache.getKey instead
                // of createKey.
                EngineProgress result = getEngineProgress( cache, request, props, checker, true );
                sendHeader( request, response, props, HttpServletResponse.SC_OK, -1, "application/json; charset=utf-8" );
                new Json().toJson( result, out );
                break;
            }
            case "search":
                byte[] response2;
                String contentType = "application/json; charset=utf-8";
                // phrase and flags are removed, not just read, so they are absent from the props
                // later handed to CacheRenderData; "page" stays in props.
                String phrase = (String)props.remove( "phrase" );
                int flags = 0;
                try {
                    // A missing value makes Integer.parseInt(null) throw, and a non-numeric value
                    // throws too; both leave flags at 0.
                    flags = Integer.parseInt( (String)props.remove( "flags" ) );
                } catch (Throwable e) {
                }
                int page = 1;
                try {
                    // A missing or invalid page leaves the default of 1.
                    page = Integer.parseInt( props.getProperty( "page" ) );
                } catch (Throwable e) {
                }
                try {
                    SearchHandler searchHandler;
                    // The "java2" viewer gets the binary search result; every other viewer gets
                    // the HTML search handler and a JSON content type.
                    if( "java2".equals( props.getProperty( "viewer" ) ) ) {
                        CacheRenderData data = new CacheRenderData( props, checker, request );
                        searchHandler = new SearchHandler( data );
                        contentType = "application/crystalclear";
                    } else {
                        // The override writes the export format captured at method entry back into
                        // props before each key is built, so the HTML search key uses the
                        // request's original format.
                        CacheRenderData renderData =  new CacheRenderData( props, checker, request ) {

                            @Override
                            protected ReportCacheKey getKey( Properties props ) throws ReportException {
                                props.put( "export_fmt", exportFormat );
                                return super.getKey( props );
                            }
                        };
                        searchHandler = new HtmlSearchHandler( renderData );
                    }
                    response2 = searchHandler.search( phrase, page, flags );
                } catch (ViewerException e) {
                    Throwable cause = e.getCause();
                    if( cause instanceof Exception ) {
                        throw (Exception)cause;
                    }
                    throw e;
                }
                sendHeader( request, response, props, HttpServletResponse.SC_OK, response2.length, contentType );
                out.write( response2 );
                break;

            default:
                Objects.requireNonNull( cache );
                // On "rfsh", a finished entry is deleted together with every other cached entry
                // that has the same report and parameter, so entries that differ only in other key
                // fields are dropped as well. A clone is passed so createKey cannot change props.
                if( "rfsh".equals( cmd ) ) {
                    ReportCacheKey key = cache.createKey( (Properties)props.clone(), checker, request );
                    BaseUtils.info( "creating a new engine: " + key.getReport() );
                    if( cache.isFinished( key ) ) {
                        cache.delete( key );
                        for( ReportCacheKey keyOther : cache.getReports() ) {
                            if( keyOther != null && keyOther.getReport().equals( key.getReport() ) &&
                                    keyOther.getParameter().equals( key.getParameter() ) ) {
                                cache.delete( keyOther );
                            }
                        }
                    } else {
                        // Only "1" or "true" count. Prompts are checked only when the format is
                        // "java" or absent, using a freshly created engine's state.
                        String promptOnRefresh = props.getProperty( "promptonrefresh", "false" );
                        if( (promptOnRefresh.equals( "1" ) || promptOnRefresh.equals( "true" ))
                                && ("java".equals( exportFormat ) || exportFormat == null) ) {
                            PromptValidator.checkPrompts( ParameterApplier.getEngineState( Cache.getEngineFactory().createEngine( props ) ), props, true );
                        }
                        // An unfinished entry is kept, and the refresh request is only logged.
                        BaseUtils.warning( "ignore rfsh" );
                    }
                }

                // "font" is served as "java" with a negated page: page=3 becomes "-3", and a
                // missing page becomes "-1".
                if( "font".equals( exportFormat ) ) {
                    props.put( "export_fmt", "java" );
                    props.put( "page", "-" + props.getProperty( "page", "1" ) );
                }
                try {
                    toClient( cache, request, response, out, props, checker );
                } catch (ReportException ex) {
                    // On a timeout, the props are rebuilt from the raw request parameters, minus
                    // "cmd=rfsh" so the redirected request does not refresh again. The client is
                    // then redirected to the same URI with the relevant parameters. Any other
                    // ReportException is rethrown.
                    if( ex.getErrorCode() == ReportErrorCode.Timeout.getErrorCodeNumber() ) {
                        props = com.inet.shared.servlet.ServletUtils.getAllParameters( request );
                        ReportKeyFactory.decodeProps( props );
                        if( "rfsh".equals( props.getProperty( "cmd" ) ) ) {
                            props.remove( "cmd" );
                        }
                        boolean hash = true;
                        String redirectUri = request.getRequestURI() + "?" + ReportKeyUtils.getRelevantParams( props, false, hash );
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( ex );
                            BaseUtils.warning( "Redirect to: " + redirectUri );
                        }
                        response.sendRedirect( redirectUri );
                    } else {
                        throw ex;
                    }
                }
        }
    }

    /**
     * The createEngine flag chooses cache.getKey over cache.createKey. Without a generator, a
     * cached key gives NO_ENGINE at 100 and an uncached key gives NO_CACHE_ENTRY at 0; with a
     * generator, its statistics supply state and progress.
     */
    private static @Nonnull EngineProgress getEngineProgress( Cache cache, HttpServletRequest request, Properties props,
                                                              PropertiesChecker checker, boolean createEngine ) throws ReportException {
        ReportCacheKey key = createEngine ? cache.getKey( props, checker, request ) : cache.createKey( props, checker, request );
        String relevantParams = ReportKeyFactory.getRelevantParamsNoSort( props );
        Logger logger = LogManager.getLogger( "Reporting" );
        logger.debug( key );
        logger.debug( "Relevant Params: " + relevantParams );

        boolean cached = cache.exists( key );
        if( cached ) {
            // Resetting the timeout keeps the entry alive while a client keeps polling.
            cache.resetCacheTimeout( key );
        } else {
            BaseUtils.info( "Viewer tried pinging report which no longer exists in the cache: " + props );
        }
        EngineProgress engineProgress = new EngineProgress();

        // Looked up even when the key was not cached; the null check below covers both cases.
        ReportGenerator generator = cache.getEngine( key );
        if( generator == null ) {
            if( cached ) {
                engineProgress.state = ProgressPhase.NO_ENGINE;
                engineProgress.progress = 100;
            } else {
                engineProgress.state = ProgressPhase.NO_CACHE_ENTRY;
                engineProgress.progress = 0;
            }
        } else {
            RenderStatistics stats = (RenderStatistics)generator.getStatistics();
            engineProgress.state = stats.getState();
            engineProgress.progress = stats.getProgress();
        }

        // error is filled only for a cached, failed key with a non-null cause; otherwise it stays
        // null and is left out of the JSON.
        if( cached && cache.isFailedReport( key ) ) {
            Throwable cause = cache.getFailureCause( key );
            if( cause != null ) {
                engineProgress.error = StringFunctions.getUserFriendlyErrorMessage( cause );
            }
        }
        return engineProgress;
    }

    /**
     * Returns only body parameters: all request parameters minus any key that also appears in the
     * query string. For example, POST "?report=a" with body "page=2" gives {page=2}, and a key
     * sent in both places is dropped. Returns null for a null request, a non-POST method, or when
     * nothing is left.
     */
    static Properties getPostParameters( HttpServletRequest request ) {
        if( request != null && "POST".equals( request.getMethod() ) ) {
            Properties parameter = com.inet.shared.servlet.ServletUtils.getAllParameters( request );
            String query = request.getQueryString();
            if( query != null ) {
                Properties queryProp = new Properties();
                ParameterApplier.parseParameters( query, queryProp, false );
                for( Object key : queryProp.keySet() ) {
                    parameter.remove( key );
                }
            }
            if( parameter.size() == 0 ) {
                return null;
            }
            return parameter;
        }
        return null;
    }

    /**
     * Each entry becomes one NameValue, in the Properties' own iteration order, which is not
     * sorted.
     */
    static String toJsonNameValues( Properties props ) {
        List<NameValue> list = new ArrayList<>();
        for( Map.Entry<Object, Object> entry : props.entrySet() ) {
            list.add( new NameValue( entry.getKey(), entry.getValue() ) );
        }
        StringBuilder out = new StringBuilder();
        new Json().toJson( list, out );
        // Escaping every "/" as "\/" means the output never contains the sequence "</".
        return out.toString().replace( "/", "\\/" );
    }

    /**
     * A null stream returns at once and writes nothing. The command comes from "init"
     * (lower-cased) when it is non-empty. Otherwise a null or "rfsh" cmd is replaced by a
     * non-empty "export_fmt", so cmd=rfsh with export_fmt=pdf resolves the handler for "pdf". An
     * unresolved command throws IllegalArgumentException.
     */
    public static void toClient( @Nonnull Cache cache, @Nonnull HttpServletRequest request,
                                 @Nonnull HttpServletResponse response,
                                 @Nullable OutputStream out, @Nonnull Properties props,
                                 @Nullable PropertiesChecker checker ) throws Exception {
        if( out == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "scheduling, toClient canceled (out is null)" );
            }
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Request Properties:" + props );
        }
        String cmd = props.getProperty( "cmd" );
        if( props.getProperty( "init", "" ).length() > 0 ) {
            cmd = props.getProperty( "init" ).toLowerCase();
        } else if( cmd == null || cmd.equals( "rfsh" ) ) {
            if( props.getProperty( "export_fmt", "" ).length() > 0 ) {
                cmd = props.getProperty( "export_fmt" );
            }
        }
        ToClientCmd toClientHandler = RendererFactoryManager.getInstance().getToClientHandlerByCommand( cmd );
        if( toClientHandler == null ) {
            throw new IllegalArgumentException( "Unknown command:" + cmd );
        }
        // The page is read before the handler runs, so changes the handler makes to props do not
        // alter it.
        final String page = props.getProperty( "page" );
        // The supplier builds the key only when the handler asks for it, and it resets the cache
        // timeout on each call; a null key fails there with a NullPointerException.
        toClientHandler.handle( cache, request, response, out, () -> {
            ReportCacheKey key = cache.getKey( props, checker, request );
            Objects.requireNonNull( key ); cache.resetCacheTimeout( key );
            return key;
                                },
                                props, page, checker );
        BaseUtils.info( "End of toClient" );
    }

    /**
     * Checks the cache for a failure cause recorded for the key. With both request and response,
     * the error page is sent and the method returns true; with either one null, the cause is
     * thrown wrapped in an Exception. It returns false when there is no recorded failure.
     */
    public static boolean isEncodedError( @Nullable HttpServletRequest request,
                                          @Nullable HttpServletResponse response, ReportCacheKey key ) throws Exception {
        final Throwable reportFailed = Cache.getCache().getFailureCause( key );
        if( reportFailed != null ) {
            if( (request != null) && (response != null) ) {
                ServletErrorHandler.sendErrorPage( request, response,
                                                   reportFailed );
                return true;
            } else {
                throw new Exception( reportFailed );
            }
        }
        return false;
    }

    /**
     * Returns false only for a 401 that handleUnautorized does not accept; callers must then skip
     * the body, as writeErrorResponse does.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file to get the name")
    public static boolean sendHeader( @Nonnull HttpServletRequest request,
                                      @Nonnull HttpServletResponse response, @Nonnull Properties props, int httpCode,
                                      int contentLength, String contentType ) throws IOException {
        if( "GET".equals( request.getMethod() ) ) {
            // Only GET responses get an expiration header of 0.
            com.inet.shared.servlet.ServletUtils.setExpirationHeader( response, 0 );
        }
        response.setContentType( contentType );
        try {
            // An IllegalStateException from setStatus is ignored, so content type and the
            // remaining headers are still applied.
            response.setStatus( httpCode );
        } catch (IllegalStateException e) {
        }


        if( httpCode == HttpServletResponse.SC_UNAUTHORIZED ) {
            if( !ServletErrorHandler.handleUnautorized( request, response ) ) {
                return false;
            }
        }
        // A negative length means the length is unknown and leaves Content-Length unset.
        if( contentLength >= 0 ) {
            response.setContentLength( contentLength );
        }

        // No file name is set for the HTML content type or for formats served by the Java or HTML
        // renderer factories. A failed renderer lookup is ignored and leaves renderFactory null.
        boolean setFileName = !contentType.equals( "text/html; charset=utf-8" );

        RendererFactory renderFactory = null;
        String format = props.getProperty( "export_fmt" );
        if( format != null ) {
            try {
                RendererFactoryManager factoryManager = RendererFactoryManager.getInstance();
                renderFactory = factoryManager.getDocumentRenderer( format );
                if( setFileName && (renderFactory instanceof JavaRendererFactory || renderFactory instanceof HtmlRendererFactory) ) {
                    setFileName = false;
                }
            } catch (Throwable e) {
            }
        }

        if( setFileName ) {
            String report = props.getProperty( "report" );
            if( report == null ) {
                report = props.getProperty( "reports" );
            }

            if( report != null && report.trim().length() != 0 ) {
                StringBuilder name = new StringBuilder();
                // Several reports separated by ";" are joined with "-". For example,
                // "file:x/a.rpt;b.rpt" gives "a" and then "b", so the name is "a-b".
                String[] reports = report.split( ";" );
                for( String string : reports ) {
                    int lastDot = string.lastIndexOf( ':' );
                    // A colon at index 2 or lower, as in a drive letter such as "C:", keeps the
                    // whole string; a later colon strips the prefix and URL-decodes the rest.
                    if( lastDot > 2 ) {
                        // keep only the path part behind the prefix
                        string = EncodingFunctions.decodeUrlPath( string.substring( lastDot + 1 ) );
                    }
                    File file = new File( string );
                    string = file.getName();
                    lastDot = string.lastIndexOf( '.' );
                    if( lastDot > 0 ) {
                        if( name.length() > 0 ) {
                            name.append( '-' );
                        }
                        name.append( string, 0, lastDot );
                    } else {
                        name.append( string );
                    }
                }
                if( name.length() > 0 ) {
                    if( renderFactory != null && format != null ) {
                        // Maps the request format to the renderer's engine export format, which
                        // then becomes the file extension.
                        format = renderFactory.getEngineExportFormat( format );
                    }
                    // A non-blank "filename" replaces the derived name, but the extension is still
                    // appended.
                    String customName = props.getProperty( "filename" );
                    if( customName != null && customName.length() > 0 ) {
                        name.setLength( 0 );
                        name.append( customName.trim() );
                    }
                    name.append( '.' ).append( format );

                    boolean setInline = false;
                    String disposition = props.getProperty( "disposition" );

                    String fileName = name.toString();
                    // setInline becomes true for an "attachment" disposition or a ".zip" name, and
                    // setContentDisposition receives its negation.
                    if( ("attachment".equalsIgnoreCase( disposition ) || fileName.endsWith( ".zip" )) ) {
                        setInline = true;
                    }

                    com.inet.shared.servlet.ServletUtils.setContentDisposition( response, fileName, !setInline );
                }
            }
        }
        return true;
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so each char above 255 is cut to one
     * byte; each char is written with one call.
     */
    public static void writeString( OutputStream outputStream, String string ) throws IOException {
        for( int i = 0; i < string.length(); i++ ) {
            outputStream.write( string.charAt( i ) );
        }
    }

    /**
     * Collects the request parameters and context properties and resolves the report parameter, so
     * the error renderer sees the same inputs as a report request. An EOFException is logged only
     * at debug level, and any other IOException is logged as a warning.
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th ) {
        try {
            Properties props = com.inet.shared.servlet.ServletUtils.getAllParameters( request );
            ServletUtils.setContextProperties( request, props );
            com.inet.report.servlets.ReportLocator.resolveReportParam( props );
            writeErrorResponse( request, response, th, response.getOutputStream(), props );
        } catch( EOFException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Could not send engine error page" );
            }
        } catch( IOException e ) {
            BaseUtils.warning( "Could not send engine error page" );
            BaseUtils.warning( e );
        }
    }

    private static void writeErrorResponse( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response, @Nonnull Throwable msg,
                                            @Nonnull OutputStream os, @Nonnull Properties props ) {
        BaseUtils.warning( "sending engine message: " + msg );
        // Stack traces are skipped when the error is a client abort.
        if( !ServletErrorHandler.isClientAbort( msg ) ) {
            BaseUtils.printStackTrace( msg );
        }
        try {
            byte[] data = null;
            String contentType = null;
            try {
                String format = props.getProperty( "export_fmt", "" );
                // The renderer for the request's format produces the error body first; any failure
                // there is swallowed, and the fallback below is used.
                data = RendererFactoryManager.getInstance().getDocumentRenderer( format.toLowerCase() ).getErrorData( msg, props );
                // The content type comes from the "content" property and defaults to
                // "application/crystalclear".
                contentType = props.getProperty( "content", "application/crystalclear" );
            } catch( Throwable e ) {
            }
            if( data == null ) {
                // In the fallback, "content" and an inline "disposition" are written into props so
                // that sendHeader uses them.
                data = RuntimeUtilities.getErrorData( msg, props );
                contentType = RuntimeUtilities.getContentType( msg, props );
                props.setProperty( "content", contentType );
                props.setProperty( "disposition", "inline" );
            }

            int status;
            // Checks run in order, and the first match wins: unauthorized gives 401, a prompt
            // request gives 200, forbidden gives 403 and not found gives 404 (both of these also
            // depend on the JavaScript content-type test), an HttpFailedException gives its own
            // code, and anything else gives 500.
            if( ErrorCodeHelper.isUnauthorizedCode( msg ) ) {
                status = HttpServletResponse.SC_UNAUTHORIZED;
            } else if( msg instanceof PromptRequestWarning ) {
                status = HttpServletResponse.SC_OK;
            } else if( "application/javascript; charset=utf-8" != contentType && ErrorCodeHelper.isForbiddenCode( msg ) ) {
                status = HttpServletResponse.SC_FORBIDDEN;
            } else if( "application/javascript; charset=utf-8" != contentType && ErrorCodeHelper.isNotFoundCode( msg ) ) {
                status = HttpServletResponse.SC_NOT_FOUND;
            } else if( msg instanceof HttpFailedException ) {
                status = ((HttpFailedException)msg).getHttpStatusCode();
            } else {
                status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }

            // The body is written only when sendHeader returns true.
            if( WebUtils.sendHeader( request, response, props, status, data.length, contentType ) ) {
                os.write( data );
                os.flush();
            }
        } catch( Exception e ) {
            // A client abort while writing is logged at debug level only; any other failure is
            // logged as a warning and not rethrown.
            if( ServletErrorHandler.isClientAbort( e ) ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not send engine error page" );
                }
            } else {
                BaseUtils.warning( "Could not send engine error page" );
                BaseUtils.warning( e );
            }
        }
    }

    /**
     * Reads a 4-byte little-endian int starting at pos, which needs pos+4 <= length. For example,
     * the bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
     */
    public static int readHtmlInt( byte[] htmlData, int pos ) throws IllegalStateException {
        if( pos + 4 > htmlData.length ) {
            throw new IllegalStateException( "Invalid HTML data: length=" + htmlData.length + " at " + pos );
        }
        // little-endian 4 byte value
        int val;

        val = htmlData[pos++] & 0xFF;

        val |= (htmlData[pos++] & 0xFF) << 8;

        val |= (htmlData[pos++] & 0xFF) << 16;

        // The top byte is shifted without masking; after a shift of 24 only its low 8 bits remain,
        // so the sign bit comes out right.
        val |= htmlData[pos] << 24;

        return val;
    }

    /**
     * Progress data serialized to JSON for "status" and "start" and read field by field for
     * "ping"; error is left out of the JSON while it is null.
     */
    @JsonData
    private static class EngineProgress {

        private int progress;

        private ProgressPhase state;

        @JsonExcludeNull
        private String error;
    }
}
