/*
 * Fetches report pages, page counts, group trees, search hits, fonts and export data from a report
 * server over HTTP or HTTPS, using query parameters taken from the report URL or set later. Each
 * public request builds a Properties set (base values, URL-encoded report properties and a "cmd")
 * and passes it to request and sendRequest, which call fetchResponse to open and configure the
 * connection and check the Content-Type, then read the body with readBody and readChunk.
 * sendRequest tries POST first and falls back to GET after errors, unfollowed redirects or a
 * failed Adler32 checksum, unless forceUseGET makes GET the only mode. State shared across calls
 * includes reportLocation (replaced by followed redirects), the renderCancelled flag checked
 * between steps, and exportState, which getExportChunkCount must open before getNextExportChunk
 * can read from it. The weak map of open connections lets stop disconnect requests that are still
 * running.
 */
package com.inet.viewer;

import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * RenderData implementation which accesses reports through HTTP or HTTPS.
 *
 */
@PublicApi
public class URLRenderData implements RenderData
{

    /**
     * Logged each time a timeout is ignored and the request is tried again.
     */
    private static final String ignoringTimeoutMessage = Messages.getMsg( "error.renderdata.ignoring_timeout" );

    /**
     * Parameters from the query string or from setReportProperty, with lowercase keys and
     * unencoded values; createRequestProperties encodes a copy for each request, and getProperties
     * hands out this live object.
     */
    private final Properties reportProperties = new Properties();

    /**
     * Export parameters built by getExportChunkCount; while null, getNextExportChunk refuses to
     * run.
     */
    private Properties exportProperties;

    /**
     * Sent as promptOnRefresh "1" or "0" with the first page request after refreshPageData;
     * settable through the setter or a "promptonrefresh" query argument.
     */
    private boolean promptOnRefresh;

    private String reportTitle;

    /**
     * Base URL up to and including the '?', without the query; handleRedirect replaces it with a
     * redirect target.
     */
    private String reportLocation;

    /**
     * Seconds since the epoch when this object was created, sent as "vgen" with every request.
     */
    private long creationTime = System.currentTimeMillis() / 1000;

    /**
     * Default zone ID, sent both as the "timezone" request header and as the "timezone" parameter.
     */
    private String timeZoneId = TimeZone.getDefault().getID();

    /** Keeps track of refresh calls, so that promptonrefresh can be changed **/
    private boolean isRefresh;

    /**
     * Determines whether the rendering has been canceled or not.
     */
    private boolean renderCancelled;

    /**
     * Open response of a running export, created by getExportChunkCount and read in pieces by
     * getNextExportChunk; null once the export is read to the end or reset drops it.
     */
    private ResponseState exportState;

    /**
     * When true, every request goes out as GET even if the URL exceeds 1023 characters, and POST
     * errors are thrown instead of leading to a GET fallback.
     */
    private boolean forceUseGET;

    /**
     * Value of the Cookie header; fetchResponse clears it once the default CookieHandler supplies
     * a cookie for the server.
     */
    private String cookie;

    /**
     * Applied only to HttpsURLConnection; null keeps the JDK default.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Applied only to HttpsURLConnection; null keeps the JDK default.
     */
    private HostnameVerifier hostnameVerifier;

    /**
     * Connections registered by configureConnection; the weak keys let finished connections be
     * collected, and the null values are never read.
     */
    private WeakHashMap<HttpURLConnection, ?> connections = new WeakHashMap<HttpURLConnection, Object>();

    /** Lock for {@link #connections} list **/
    private final Object connectionsLock = new Object();

    /**
     * mapping of mime types to file extensions -- used to ensure the correct
     * response handling, since response can be used for non-html data as well.
     */
    private static final Hashtable<String, String> mimeExtensions = new Hashtable<String, String>();
    static {
        // Lookup is an exact match on the media type after fetchResponse strips parameters such as
        // the charset; the extension "bin" marks the binary page format whose bodies are parsed
        // with BinaryTokenReader.
        mimeExtensions.put( "application/crystalclear", "bin" );
        mimeExtensions.put( "application/clearreports", "bin" );
        mimeExtensions.put( "application/pdf", "pdf" );
        mimeExtensions.put( "application/ps", "ps" );
        mimeExtensions.put( "application/msword", "rtf" );
        mimeExtensions.put( "application/rtf", "rtf" );
        mimeExtensions.put( "application/jra", "jra" );
        mimeExtensions.put( "application/jar", "jar" );
        mimeExtensions.put( "application/json", "json" );
        mimeExtensions.put( "text/rtf", "rtf" );
        mimeExtensions.put( "application/vnd.ms-excel", "xls" );
        mimeExtensions.put( "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" );
        mimeExtensions.put( "text/x-comma-separated-values", "csv" );
        mimeExtensions.put( "text/comma-separated-values", "csv" );
        mimeExtensions.put( "text/xml", "xml" );
        mimeExtensions.put( "text/plain", "txt" );
        mimeExtensions.put( "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx" );
        mimeExtensions.put( "text/html", "htm" );
        mimeExtensions.put( "image/svg+xml", "svg" );

        // "zip" is also accepted for image page formats by matchesMimeType.
        mimeExtensions.put( "image/bmp", "bmp" );
        mimeExtensions.put( "image/gif", "gif" );
        mimeExtensions.put( "image/png", "png" );
        mimeExtensions.put( "image/jpeg", "jpg" );
        mimeExtensions.put( "application/zip", "zip" );
        mimeExtensions.put( "application/vnd.oasis.opendocument.spreadsheet", "ods" );
    }

    /**
     * Creates and returns a new <code>URLRenderData</code> from the specified
     * URL. If the supplied <code>URL</code> string contains arguments, e.g.:
     * <p>
     * <code>
     * URLRenderData myReport = new URLRenderData ("http://reports.example/reports/myreport.rpt?param1=value1" );
     * </code>
     * </p>
     * , then they will be stored in a property list internally and passed along
     * the query string (along with any other parameters) to the report viewing
     * server.
     *
     * @param theString A {@link String} containing the URL to be viewed.
     */
    public URLRenderData( final String theString )
    {
        // A null string leaves the location unset, since setReportLocation ignores null.
        setReportLocation( theString );
    }

    /**
     * Creates and returns a new <code>URLRenderData</code> from the
     * specified {@link URL} object.
     *
     * @param theURL A <code>URL</code> object instance.
     */
    public URLRenderData( final URL theURL )
    {
        // theURL must not be null, because toString is called on it.
        setReportLocation( theURL.toString() );
    }

    /**
     * @see com.inet.viewer.RenderData#setReportLocation(java.lang.String)
     */
    @Override
    public void setReportLocation( final String theString )
    {
        // A null location is ignored and keeps the previous location and parameters.
        if( theString == null )
        {
            return;
        }
        final int index = theString.indexOf( '?' );
        String newLocation;
        if( index >= 0 )
        {
            final String queryString = theString.substring( index + 1 );
            newLocation = theString.substring( 0, index + 1 );
            // Parsed parameters are added to those already stored; a repeated key overwrites the
            // earlier value.
            parseQuery( queryString );
        }
        else
        {
            // The location always ends with '?' here, so buildGetUrl can append the query string
            // without a separator.
            newLocation = theString + "?";
        }
        this.reportLocation = newLocation;
        // A new location makes any pending export stale.
        reset();
    }

    private void parseQuery( final String queryString )
    {
        // With returnDelims true the '&' and '=' characters come back as tokens, so the loop can
        // tell keys from values: "a=1&b" yields a with "1" at the '&' and b with "" at the end.
        final StringTokenizer st = new StringTokenizer( queryString, "&=", true );
        boolean bNewKey = true;
        String nextElem, nextKey = "";
        String nextVal = "";
        while( st.hasMoreTokens() )
        {
            nextElem = st.nextToken();
            if( nextElem.equals( "&" ) )
            {
                addParameter( nextKey, nextVal );
                nextKey = "";
                nextVal = "";
                bNewKey = true;
            }
            else if( nextElem.equals( "=" ) )
            {
                bNewKey = false;
            }
            else if( bNewKey )
            {
                nextKey = nextElem;
            }
            else
            {
                nextVal = nextElem;
            }
        }
        // The last pair has no trailing '&' and is added after the loop.
        addParameter( nextKey, nextVal );
    }

    /**
     * Add the report parameter to the request map.
     *
     * @param key The key
     * @param value The value
     */
    private void addParameter( String key, String value )
    {
        try
        {
            String newKey, newValue;
            // The key is matched case-insensitively and never stored as a property; values other
            // than true or false leave the setting unchanged.
            if( "promptonrefresh".equalsIgnoreCase( key ) )
            {
                if( "true".equalsIgnoreCase( value ) )
                {
                    setPromptOnRefresh( true );
                }
                else if( "false".equalsIgnoreCase( value ) )
                {
                    setPromptOnRefresh( false );
                }
                return;
            }
            try
            {
                // Keys are percent-decoded, lowercased and then numeric entities are resolved, so
                // "%41=x" is stored under "a".
                newKey = decodeNumericEntities( URLDecoder.decode( key, "UTF-8" ).toLowerCase() );
            }
            catch( IllegalArgumentException e )
            {
                ViewerUtils.debug( "Error: " + key + " could not be decoded. Reason: " );
                e.printStackTrace( ViewerUtils.getLogStream() );
                newKey = key;
            }

            try
            {
                newValue = decodeNumericEntities( URLDecoder.decode( value, "UTF-8" ) );
            }
            catch( IllegalArgumentException e )
            {
                ViewerUtils.debug( "Error: " + value + " could not be decoded. Reason: " );
                e.printStackTrace( ViewerUtils.getLogStream() );
                newValue = value;
            }
            reportProperties.put( newKey, newValue );
        }
        catch( final UnsupportedEncodingException e )
        {
            ViewerUtils.error( e.toString() );
            reportProperties.put( key, value );
        }
    }

    /**
     * Decode numeric html entities like &#64; = @
     *
     * @param str string to decode
     * @return decoded string
     */
    private static String decodeNumericEntities( String str )
    {
        StringBuilder b = new StringBuilder( str );
        int index = 0;
        // Only decimal entities are replaced, for example "a&#64;b" becomes "a@b". Hex or
        // malformed entities stay as they are, and scanning stops at the first "&#" without a
        // closing ';'.
        while( ( index = b.indexOf( "&#", index ) ) >= 0 )
        {
            // The ';' is searched from the "&#" onward, so the entity number is the text between
            // them.
            int next = b.indexOf( ";", index );
            if( next < 0 )
            {
                return b.toString();
            }
            try
            {
                // The number is cut off at the ';', so "&#64;" parses "64" and becomes '@'.
                char c = (char)Integer.parseInt( b.substring( index + 2, next ) );
                b.delete( index, next + 1 );
                b.insert( index, c );
            }
            catch( NumberFormatException e )
            {
                // ignore it
            }
            // Moving past the inserted character means replaced output is not rescanned:
            // "&#38;#64;" becomes "&#64;", not "@".
            index++;
        }
        return b.toString();
    }

    @Override
    public String getReportLocation()
    {
        return reportLocation;
    }

    /**
     * Pairs are joined as key=value with '&' between them and no encoding; createRequestProperties
     * has already encoded the values, and the order follows the Properties enumeration. An empty
     * set gives "".
     */
    private static String toQueryString( final Properties params )
    {
        StringBuilder result = new StringBuilder();
        Enumeration<?> en = params.propertyNames();
        while( en.hasMoreElements() )
        {
            String nextKey = (String)en.nextElement();
            String nextVal = params.getProperty( nextKey, "" );
            result.append( nextKey );
            result.append( '=' );
            result.append( nextVal );
            if( en.hasMoreElements() )
            {
                result.append( '&' );
            }
        }
        return result.toString();
    }

    /**
     * Each pair is followed by '&', the last one included. setDoOutput must come before
     * getOutputStream, and for HttpURLConnection writing a body turns the request into a POST.
     */
    private static void writePostBody( final Properties params, final URLConnection con ) throws IOException
    {
        con.setDoOutput( true );
        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        final PrintWriter out = new PrintWriter( con.getOutputStream() );
        final Enumeration<?> en = params.propertyNames();
        while( en.hasMoreElements() )
        {
            final String nextKey = (String)en.nextElement();
            final String nextVal = params.getProperty( nextKey, "" );
            out.print( nextKey + "=" + nextVal + "&" );
        }
        // Closing the writer flushes the body to the connection.
        out.close();
    }

    /**
     * Make settings like ssl settings at the connection
     *
     * @param con The connection to configure
     * @param params Send parameters
     * @param useGet If get should be used
     * @param forceGet If the parameters are posted anyway because the GET URL would be too long
     * @throws IOException if needed
     */
    private void configureConnection( HttpURLConnection con, Properties params, boolean useGet, boolean forceGet ) throws IOException
    {
        // SSL settings apply only to HTTPS connections, and only when a factory or verifier was
        // set.
        if( con instanceof HttpsURLConnection )
        {
            final HttpsURLConnection hc = (HttpsURLConnection)con;
            if( sslSocketFactory != null )
            {
                hc.setSSLSocketFactory( sslSocketFactory );
            }
            if( hostnameVerifier != null )
            {
                hc.setHostnameVerifier( hostnameVerifier );
            }
        }

        if( cookie != null )
        {
            con.setRequestProperty( "Cookie", cookie );
        }
        // Compressed answers are unwrapped by fetchResponse and by the error handling in
        // sendRequest.
        con.setRequestProperty( "Accept-Encoding", "gzip, identity" );
        con.setRequestProperty( "timezone", timeZoneId );
        // Registered before connecting, so stop can disconnect a request that is still waiting for
        // its response.
        synchronized( connectionsLock )
        {
            connections.put( con, null );
        }

        // A body is written for POST, or for a GET whose URL would be too long: fetchResponse then
        // passes forceGet as true, so the parameters are posted to the bare location.
        if( !useGet || forceGet )
        {
            writePostBody( params, con );
        }
        // When a body was written the connection is already open and this call has no further
        // effect; for a GET it opens the connection here.
        con.connect();
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only used on client side" )
    void fetchResponse( ResponseState state, Properties params, final String pageFormat, boolean forceGet ) throws IOException, ViewerException
    {
        // The response stream is left open in state for the caller, unless the Content-Type does
        // not match pageFormat, in which case a ViewerException is thrown.
        HttpURLConnection connection;
        boolean forceGetParams = false;
        String requestString = reportLocation;
        // GET is used when the caller asks for it or forceUseGET is set.
        forceGet = forceGet || forceUseGET;
        if( forceGet )
        {
            // buildGetUrl returns null only for URLs over 1023 characters when forceUseGET is off;
            // the parameters are then posted to the bare location.
            final String getRequest = buildGetUrl( params );
            if( getRequest != null )
            {
                requestString = getRequest;
            }
            else
            {
                forceGetParams = true;
            }
        }

        final URL url = new URL( requestString );
        connection = (HttpURLConnection)url.openConnection();
        configureConnection( connection, params, forceGet, forceGetParams );
        // Stored before reading, so the error handling in sendRequest can ask this connection for
        // its status code even if getInputStream throws.
        state.connection = connection;
        try
        {
            // A ProtocolException leads to one retry with Basic credentials if the server asked
            // for them; without a challenge or credentials the exception is rethrown.
            state.stream = connection.getInputStream();
        }
        catch( ProtocolException e )
        {
            connection = retryWithBasicAuth( connection );
            if( connection == null )
            {
                throw e;
            }
            // The retry connection gets the same settings and body as the first attempt.
            configureConnection( connection, params, forceGet, forceGetParams );
            state.connection = connection;
            state.stream = connection.getInputStream();
        }

        checkCancelled();

        // HttpURLConnection consults the default CookieHandler on each request. A handler
        // installed here did not exist when this response was read, so its cookies are stored by
        // hand; if the handler can now supply a cookie for the URL, the explicit cookie is cleared
        // so later requests use the handler.
        if( connection.getHeaderField( "Set-Cookie" ) != null )
        {
            try
            {
                CookieHandler ch = CookieHandler.getDefault();
                if( ch == null )
                {
                    ch = new CookieManager();
                    CookieHandler.setDefault( ch );
                    ch.put( connection.getURL().toURI(), connection.getHeaderFields() );
                }

                if( getCookie() != null )
                {
                    final Map<String, List<String>> headers = ch.get( connection.getURL().toURI(),
                                                                      connection.getHeaderFields() );
                    if( headers.containsKey( "Cookie" ) )
                    {
                        final List<String> entry = headers.get( "Cookie" );
                        if( entry != null && entry.size() > 0 )
                        {
                            final String cookie = entry.get( 0 );
                            if( cookie != null && cookie.length() > 0 )
                            {
                                setCookie( null );
                            }
                        }
                    }
                }
            }
            catch( URISyntaxException e )
            {
                ViewerUtils.printStackTrace( e );
            }
        }

        // -1 when the server sends no Content-Length.
        state.contentLength = connection.getContentLength();
        String contentType = connection.getContentType();
        // Without a Content-Type the response cannot be checked, so the error reports the content
        // length instead.
        if( contentType == null )
        {
            throw new ViewerException( Messages.getMsg( "error.renderdata.contentType_returns_null" ) + " "
                + connection.getContentLength() );
        }
        // The header length is the compressed size, so it is set to -1 and readBody reads the
        // unwrapped stream to its end.
        if( "gzip".equals( connection.getContentEncoding() ) )
        {
            state.stream = new GZIPInputStream( state.stream, 8192 );
            state.contentLength = -1;
        }

        String mimeType = null;
        // "text/html; charset=UTF-8" becomes "text/html" before the lookup.
        final int mimeEnd = contentType.indexOf( ';' ); // remove the
        // character
        // encoding
        if( mimeEnd != -1 )
        {
            contentType = contentType.substring( 0, mimeEnd );
        }
        mimeType = mimeExtensions.get( contentType );
        // A match returns with the stream still open; for example pageFormat "bin" with
        // "application/pdf" maps to "pdf", does not match, and falls through to the error below.
        if( mimeType != null && matchesMimeType( pageFormat, mimeType ) )
        {
            return;
        }

        String reportMsg = null;
        // An unexpected binary body is read whole and given to BinaryTokenReader; an exception
        // from readTokens takes the place of the generic mime-type error.
        if( "bin".equals( mimeType ) )
        {
            BinaryTokenReader binTokens = new BinaryTokenReader();
            binTokens.data = readBody( state );
            binTokens.readTokens();
        }
        checkCancelled();
        try
        {
            // Up to 1024 bytes of the body become the error text; after the binary case the stream
            // is at its end, read returns -1 and the text is "no data".
            final byte[] buf = new byte[1024];
            int len = state.stream.read( buf );
            state.stream.close();
            reportMsg = len > 0 ? BinaryTokenReader.bytesToString( buf, 0, len ) : "no data";
        }
        catch( Throwable e )
        {
            ViewerUtils.printStackTrace( e );
        }
        // Reached for every Content-Type that does not match the requested format.
        throw new ViewerException( 0, Messages.getMsg( "error.renderdata.wrong_mime_type" ) + " " + contentType,
                                   pageFormat, null, null, null, 0, reportMsg );

    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only used on client side" )
    private static HttpURLConnection retryWithBasicAuth( final HttpURLConnection connection )
    {
        try
        {
            // Only a Basic challenge in the WWW-Authenticate header is answered; null is returned
            // when there is none, when no credentials are supplied or on an IOException.
            final Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> wwwAuth = headerFields.get( "WWW-Authenticate" );
            for( String nextPart : wwwAuth )
            {
                if( nextPart.toUpperCase().startsWith( "BASIC" ) )
                {
                    final URL url = connection.getURL();
                    // The realm is passed as an empty string and the scheme as "BASIC";
                    // Authenticator returns null when no default authenticator is installed.
                    final PasswordAuthentication passwordAuthentication = Authenticator.requestPasswordAuthentication(
                                                                                                                       url.getHost(),
                                                                                                                       null,
                                                                                                                       url.getPort(),
                                                                                                                       url.getProtocol(),
                                                                                                                       "",
                                                                                                                       "BASIC",
                                                                                                                       url,
                                                                                                                       Authenticator.RequestorType.SERVER );
                    if( passwordAuthentication != null )
                    {
                        // Basic credentials are "user:password" in UTF-8, Base64-encoded into the
                        // Authorization header.
                        byte[] authBytes = ( passwordAuthentication.getUserName() + ":" + new String(
                                                                                                      passwordAuthentication.getPassword() ) )
                                                                                                                                              .getBytes( "UTF-8" );
                        String encoded = Base64.getEncoder().encodeToString( authBytes );
                        // The new connection is not yet connected; fetchResponse configures and
                        // connects it.
                        final HttpURLConnection retryCon = (HttpURLConnection)url.openConnection();
                        retryCon.setRequestProperty( "Authorization", "Basic " + encoded );
                        return retryCon;
                    }
                }
            }
        }
        catch( IOException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * Build a GET Url
     *
     * @param params to sent
     * @return the url or null if the url to long
     */
    String buildGetUrl( Properties params )
    {
        // The encoded parameters are appended to reportLocation, which normally ends with '?'.
        final String start = reportLocation;
        final String queryString = toQueryString( params );
        String url = start;
        if( !url.endsWith( "?" ) )
        {
            url += "&";
        }
        url += queryString;

        // For example a 40-character location with a 1000-character query is 1040 characters long,
        // over 1023, so null is returned unless forceUseGET is set.
        if( url.length() > 1023 )
        {
            if( forceUseGET )
            {
                return url;
            }
            else
            {
                return null;
            }
        }
        return url;
    }

    private boolean matchesMimeType( String pageFormat, String mimeType )
    {
        // The "data" format is delivered as CSV.
        if( pageFormat.equalsIgnoreCase( "data" ) )
        {
            pageFormat = "csv";
        }
        else if( "zip".equals( mimeType ) )
        {
            // A zip response is accepted for the image formats jpg, png, gif and bmp.
            if( "jpg".equals( pageFormat ) || "png".equals( pageFormat ) || "gif".equals( pageFormat )
                || "bmp".equals( pageFormat ) )
            {
                return true;
            }
        }
        // The check is a prefix test on the lowercased format: "xlsx" matches "xls", and "bin"
        // matches "bin".
        return pageFormat.toLowerCase().startsWith( mimeType );
    }

    private byte[] request( final Properties params, final String pageFormat ) throws ViewerException
    {
        // retry is true and no state is given, so sendRequest reads and returns the body.
        return sendRequest( params, pageFormat, true, null );
    }

    /**
     * Send a report parameter request.
     *
     * @param params Request parameters
     * @param pageFormat Page format
     * @param retry If the request should be sent at all; a timed out request is resent
     * @param state State to save expected size and real input stream
     * @return received data or null if state is set
     * @throws ViewerException if needed
     */
    private byte[] sendRequest( Properties params, String pageFormat, boolean retry, ResponseState state )
                                                                                                          throws ViewerException
    {
        // Requests block the calling thread, so a call from the Swing event thread is logged with
        // a stack trace but still carried out.
        if( EventQueue.isDispatchThread() )
        {
            ViewerUtils.debug( "contacting server on EDT..." );
            ViewerUtils.printStackTrace( new ViewerException( "debug info" ) );
        }
        // The loop repeats only after a socket timeout or an HTTP 504; every other path returns or
        // throws.
        while( retry )
        {
            // A state given by the caller is reused on each attempt, so the caller sees the stream
            // of the last one.
            final ResponseState current = state == null ? new ResponseState() : state;
            try
            {
                // forceGet means a GET fallback is needed; it is cleared only when the POST
                // attempt, or a followed redirect, succeeds.
                boolean forceGet = true;
                try
                {
                    fetchResponse( current, params, pageFormat, false );
                    forceGet = false;
                }
                catch( final ViewerException e )
                {
                    ViewerException failure = e;
                    try
                    {
                        // The mime error may come from a redirect: handleRedirect fetches the new
                        // location and returns false when that works, and an error from following
                        // it replaces the original one.
                        forceGet = handleRedirect( current, params, pageFormat );
                    }
                    catch( ViewerException redirectException )
                    {
                        failure = redirectException;
                    }
                    if( forceGet )
                    {
                        // No fallback is tried when GET was already used, when the failure carries
                        // a non-empty srvVersion, or when rendering was cancelled.
                        if( forceUseGET || ( failure.srvVersion != null && failure.srvVersion.length() > 0 ) || renderCancelled )
                        {
                            throw failure;
                        }
                        ViewerUtils.debug( "Encountered: " + failure.getMessage() + " while trying POST request." );
                    }
                }
                catch( IOException e )
                {
                    // After a failed POST, a 401 is rethrown at once; for other codes the error
                    // body, unwrapped if gzip-compressed, is only logged before the GET fallback.
                    if( current.connection instanceof HttpURLConnection )
                    {
                        HttpURLConnection http = (HttpURLConnection)current.connection;
                        int statusCode = http.getResponseCode();
                        if( statusCode != HttpURLConnection.HTTP_UNAUTHORIZED )
                        {
                            if( statusCode >= 300 && statusCode <= 399 )
                            {
                                ViewerUtils.debug( "encountered HTTP " + statusCode + " --> "
                                    + http.getHeaderField( "Location" ) );
                            }
                            InputStream errorStream = http.getErrorStream();
                            if( errorStream != null )
                            {
                                final String contentType = http.getContentType();
                                if( "gzip".equals( http.getContentEncoding() ) )
                                {
                                    errorStream = new GZIPInputStream( errorStream, 8192 );
                                }
                                ByteArrayOutputStream bout = readAllBytes( errorStream );
                                ViewerUtils.debug( decodeText( bout, contentType ) );
                            }
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    // The fallback is skipped when GET was already forced or rendering was
                    // cancelled; the rethrown exception reaches the IOException catch below.
                    if( !forceUseGET && !renderCancelled )
                    {
                        ViewerUtils.debug( "Encountered: " + e.getMessage() + " while trying POST request." );
                    }
                    else
                    {
                        throw e;
                    }
                }

                if( !forceGet )
                {
                    // a given state is read by the caller
                    if( state != null )
                    {
                        return null;
                    }

                    final byte[] body = readBody( current );
                    // Page count and ping answers are accepted without checksum; other bodies must
                    // end with a valid Adler32 checksum unless forceUseGET is set, or the request
                    // is repeated with GET.
                    final String cmd = params.get( "cmd" ).toString();
                    if( ( cmd != null && ( cmd.equals( "get_pg_count" ) || cmd.equals( "ping" ) ) )
                        || verifyChecksum( body ) || forceUseGET )
                    {
                        return body;
                    }
                    ViewerUtils.debug( "Encountered Checksum Problem!" );
                }
                // Reached after a failed POST or a bad checksum; the GET answer is taken without a
                // checksum check, and its errors go to the catches below.
                ViewerUtils.debug( " => Fallback to HTTP GET Request instead of POST" );
                fetchResponse( current, params, pageFormat, true );
                return state == null ? readBody( current ) : null;
            }
            catch( final SocketTimeoutException e )
            {
                checkCancelled();
                ViewerUtils.debug( ignoringTimeoutMessage );
            }
            catch( final IOException e )
            {
                // An IOException from the GET request: a 504 is retried like a timeout, otherwise
                // the error body is read to build the exception.
                ViewerUtils.error( "Problem when attemping to connect via GET with URL '" + reportLocation + "'" );
                checkCancelled();
                try
                {
                    if( current.connection instanceof HttpURLConnection )
                    {
                        HttpURLConnection http = (HttpURLConnection)current.connection;
                        if( http.getResponseCode() == 504 )
                        {
                            ViewerUtils.debug( ignoringTimeoutMessage );
                            continue;
                        }
                        final InputStream errorStream = http.getErrorStream();
                        final String contentType = http.getContentType();
                        InputStream errStream = errorStream;
                        if( "gzip".equals( http.getContentEncoding() ) )
                        {
                            errStream = new GZIPInputStream( errorStream, 8192 );
                        }
                        final ByteArrayOutputStream bout = readAllBytes( errStream );

                        // A binary error body is parsed for the server's own error; a
                        // ViewerException from it is thrown as is, other parse failures are
                        // ignored.
                        if( "bin".equals( mimeExtensions.get( contentType ) ) )
                        {
                            try
                            {
                                final BinaryTokenReader binTokens = new BinaryTokenReader();
                                binTokens.data = bout.toByteArray();
                                binTokens.readTokens();
                            }
                            catch( ViewerException ve )
                            {
                                throw ve;
                            }
                            catch( Throwable ignored )
                            {
                            }
                        }
                        String text = decodeText( bout, contentType );
                        ViewerUtils.debug( text );
                        // An HTML error page becomes the exception message; other text longer than
                        // five characters is kept as the stack trace text.
                        if( text.startsWith( "<html>" ) )
                        {
                            throw ViewerException.createViewerExceptionWithMessage( text, e );
                        }
                        ViewerException ex = ViewerException.createViewerException( e );
                        if( text.length() > 5 )
                        {
                            ex.stacktrace = text;
                        }
                        throw ex;
                    }
                    else if( current.stream != null )
                    {
                        current.stream.close();
                    }
                }
                catch( IOException ignoredEx )
                {
                }
                // Reached when the connection is not HTTP, or when reading the error details
                // failed.
                throw ViewerException.createViewerException( e );
            }
            catch( final Exception e )
            {
                try
                {
                    current.stream.close();
                }
                catch( Exception ignored )
                {
                    // ignored
                }
                checkCancelled();
                throw ViewerException.createViewerException( e );
            }
        }
        return null;
    }

    private boolean handleRedirect( ResponseState state, Properties params, String pageFormat ) throws ViewerException,
                                                                                                IOException
    {
        // Returns true when no redirect was followed, telling sendRequest to fall back to GET.
        boolean doRetry = true;
        if( state.connection instanceof HttpURLConnection )
        {
            HttpURLConnection http = (HttpURLConnection)state.connection;

            int statusCode = http.getResponseCode();
            // HttpURLConnection follows redirects on its own within one protocol, so a 3xx seen
            // here is typically one it did not follow, such as a switch between HTTP and HTTPS.
            if( statusCode >= 300 && statusCode <= 399 )
            {
                String newLocation = http.getHeaderField( "Location" );
                // A Location equal to the current one is not followed, so a redirect back to the
                // same URL cannot loop.
                if( newLocation != null && !newLocation.equals( reportLocation ) )
                {
                    ViewerUtils.debug( "Redirect from: " + reportLocation + " to: " + newLocation );
                    // The new location is kept for all later requests, and the retry is again a
                    // POST.
                    reportLocation = newLocation;
                    fetchResponse( state, params, pageFormat, false );
                    doRetry = false;
                }
            }
        }
        return doRetry;
    }

    private ByteArrayOutputStream readAllBytes( InputStream errorStream ) throws IOException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // A null stream yields an empty buffer.
        if( errorStream == null )
        {
            return byteArrayOutputStream;
        }
        byte[] byteChunk = new byte[1024];
        int n;

        while( ( n = errorStream.read( byteChunk ) ) != -1 )
        {
            byteArrayOutputStream.write( byteChunk, 0, n );
        }
        return byteArrayOutputStream;
    }

    private String decodeText( ByteArrayOutputStream bout, final String contentType )
    {
        // Used when the Content-Type is missing or names no charset.
        String encoding = "utf8";
        if( contentType != null )
        {
            // "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1, with the surrounding quotes
            // removed; start is never 0 because the media type comes first.
            int start = contentType.indexOf( "charset=" );
            if( start > 0 )
            {
                encoding = contentType.substring( start + "charset=".length() );
                int l = encoding.length();
                if( l > 2 && encoding.charAt( 0 ) == encoding.charAt( l - 1 )
                    && ( encoding.charAt( 0 ) == '\'' || encoding.charAt( 0 ) == '\"' ) )
                {
                    encoding = encoding.substring( 1, l - 1 );
                }
            }
        }
        try
        {
            // An unknown charset name falls back to the platform default encoding.
            return bout.toString( encoding );
        }
        catch( UnsupportedEncodingException e )
        {
            // to be safe use default encoding
            return bout.toString();
        }
    }

    private boolean verifyChecksum( byte[] body )
    {
        // Bodies shorter than four bytes cannot carry a checksum.
        if( body.length - 4 < 0 )
        {
            return false;
        }
        int ind = body.length - 4;
        // The last four bytes hold the expected checksum, big-endian; only the first byte keeps
        // its sign, which sets the high bits of the int. A 10-byte body is checked over bytes 0 to
        // 5 against bytes 6 to 9.
        int calcCheckSum =
            ( body[ind++] << 24 ) + ( ( body[ind++] & 0xff ) << 16 ) + ( ( body[ind++] & 0xff ) << 8 )
                + ( body[ind++] & 0xff );
        Adler32 mChecksumEngineAd = new Adler32();
        mChecksumEngineAd.update( body, 0, body.length - 4 );
        // The Adler32 value is unsigned in a long; the cast keeps its low 32 bits to compare with
        // the signed int.
        int checkSum = (int)mChecksumEngineAd.getValue();
        return checkSum == calcCheckSum;
    }

    /**
     * Reset cache for export
     */
    void reset()
    {
        // Called when the location, properties or prompt flag change, so a pending export cannot
        // continue with outdated parameters; getNextExportChunk then returns null.
        exportState = null;
    }

    /**
     * Read body and body length
     *
     * @return the body
     * @throws IOException if the stream could not be read
     */
    private byte[] readBody( ResponseState state ) throws IOException
    {
        // A length of zero or less (-1 when unknown or gzip-compressed) reads to the end; a
        // positive length must arrive in full or a ViewerException is thrown.
        return readChunk( state, state.contentLength, true );
    }

    /**
     * Read a chunk of data with a known size or between 2 chunk steps.
     *
     * @param state the state holding the stream
     * @param expectLen bytes to read, if not positive the whole stream will be read
     * @param expectFull if the needed part of the stream has to be loaded
     * @return The read data
     * @throws IOException if the stream could not be read
     */
    private byte[] readChunk( ResponseState state, int expectLen, boolean expectFull ) throws IOException
    {
        checkCancelled();
        // InputStream.read may return fewer bytes than asked for, so the loop reads until the
        // expected count is in.
        if( expectLen > 0 )
        {
            byte[] toRet = new byte[expectLen];
            int pos = 0;
            while( expectLen > 0 )
            {
                int bytesRead = state.stream.read( toRet, pos, expectLen );
                // At end of stream a full read is required to fail, e.g. "3000 ... 4096" when 3000
                // of 4096 bytes came; otherwise the partial data is returned, or null when nothing
                // was read, which getNextExportChunk takes as the end.
                if( bytesRead < 0 )
                {
                    if( expectFull )
                    {
                        throw new ViewerException(
                                                   Messages.getMsg( "error.renderdata.wrong_packet_size_received" )
                                                       + " " + pos + " "
                                                       + Messages.getMsg( "error.renderdata.bytes_expected" ) + " "
                                                       + ( expectLen + pos ) );
                    }
                    if( pos > 0 )
                    {
                        byte[] b = new byte[pos];
                        System.arraycopy( toRet, 0, b, 0, pos );
                        return b;
                    }
                    else
                    {
                        return null;
                    }
                }
                expectLen -= bytesRead;
                pos += bytesRead;
            }
            return toRet;
        }
        else
        {
            // Without a known length the whole stream is collected in 4096-byte steps.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int read;
            while( ( read = state.stream.read( b ) ) != -1 )
            {
                bout.write( b, 0, read );
            }
            return bout.toByteArray();
        }
    }

    /**
     * @param pageNumber The one-based page number for which data is to be
     *            returned.
     * @return page data
     * @throws ViewerException if the page cannot be read
     */
    @Override
    public byte[] getPageData( final int pageNumber ) throws ViewerException
    {
        // Pages are one-based; 0 and negative numbers are rejected before contacting the server.
        if( pageNumber < 1 )
        {
            throw new ViewerException( "Page out of allowed range: " + pageNumber );
        }
        final Properties props = createPageProperties( "get_pg", pageNumber );
        // The raw page bytes are returned after BinaryTokenReader has parsed them, so a failure
        // from readTokens reaches the caller instead of the data.
        final byte[] data = request( props, "bin" );
        BinaryTokenReader binTokens = new BinaryTokenReader();
        binTokens.data = data;
        binTokens.readTokens();
        return data;
    }

    /**
     * @see com.inet.viewer.RenderData#refreshPageData(int)
     */
    @Override
    public byte[] refreshPageData( final int pageNumber ) throws ViewerException
    {
        // isRefresh makes the next page properties carry the promptOnRefresh flag, and clearing
        // the cancel flag keeps an earlier stop from aborting this request.
        isRefresh = true;
        renderCancelled = false;
        final Properties props = createPageProperties( "rfsh", pageNumber );
        return request( props, "bin" );
    }

    @Override
    public int getPageCount() throws ViewerException
    {
        final Properties props = createPageCountProperties();
        final byte[] data = request( props, "bin" );
        // A 4-byte answer is the count in big-endian order: {0, 0, 1, 2} gives 258. sendRequest
        // accepts get_pg_count bodies without checksum, so they keep exactly these four bytes.
        if( data.length == 4 )
        {
            int ind = 0;
            return ( data[ind++] << 24 ) + ( ( data[ind++] & 0xff ) << 16 ) + ( ( data[ind++] & 0xff ) << 8 )
                + ( data[ind++] & 0xff );
        }
        // Any other answer is parsed as a token stream; if readTokens does not throw, an exception
        // is raised here.
        final BinaryTokenReader binTokens = new BinaryTokenReader();
        binTokens.data = data;
        binTokens.readTokens();
        throw new ViewerException( new String( "unknown data from the server: " + data ) );
    }

    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        // The answer is parsed by PageLimitTokenReader, which supplies the result.
        final Properties props = createRequestProperties();
        props.put( "cmd", "get_pg_limit" );
        final byte[] data = request( props, "bin" );
        final PageLimitTokenReader binTokens = new PageLimitTokenReader();
        binTokens.data = data;
        binTokens.readTokens();
        return binTokens.isPageLimitExceeded();
    }

    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        // getExportChunkCount must run first to send the export request and open exportState.
        if( exportProperties == null )
        {
            throw new ViewerException( Messages.getMsg( "error.renderdata.getChunkCount_needed" ) );
        }
        while( true )
        {
            try
            {
                if( exportState == null )
                {
                    return null;
                }
                else
                {
                    // An unknown length (-1) is read in pieces of up to 4096 bytes until readChunk
                    // returns null, which ends the export.
                    if( exportState.contentLength < 0 )
                    {
                        final byte[] b = readChunk( exportState, 4096, false );
                        if( b == null )
                        {
                            exportState = null;
                        }
                        return b;
                    }
                    else if( exportState.contentLength < 4096 )
                    {
                        final byte[] b = readBody( exportState );
                        exportState = null;
                        return b;
                    }
                    else
                    {
                        exportState.contentLength -= 4096;
                        return readChunk( exportState, 4096, true );
                    }
                }
            }
            catch( final SocketTimeoutException e )
            {
                checkCancelled();
                ViewerUtils.debug( ignoringTimeoutMessage );
            }
            catch( final Exception e )
            {
                try
                {
                    exportState.stream.close();
                }
                catch( Exception ignored )
                {
                }
                checkCancelled();
                throw ViewerException.createViewerException( e );
            }
        }
    }

    @Override
    public int getExportChunkCount( final Properties expProps ) throws ViewerException
    {
        // The export uses the report parameters plus "cmd=export"; the given values are
        // URL-encoded, their keys are used as they are.
        exportProperties = createRequestProperties();
        exportProperties.put( "cmd", "export" );
        if( expProps != null )
        {
            Enumeration<?> en = expProps.propertyNames();
            while( en.hasMoreElements() )
            {
                final String n = (String)en.nextElement();
                exportProperties.put( n, ViewerUtils.encode( expProps.getProperty( n ) ) );
            }
            // sendRequest leaves the response open in exportState and returns null; the
            // "export_fmt" parameter is the format the Content-Type must match.
            exportState = new ResponseState();
            sendRequest( exportProperties, exportProperties.getProperty( "export_fmt" ), true, exportState );
            // The count is the length divided by 4096, rounded up: 10000 bytes give 3 chunks, and
            // an unknown length of -1 gives 0.
            return (int)Math.ceil( ( exportState.contentLength / 4096.0 ) );
        }
        else
        {
            throw new IllegalArgumentException( "Null is not supported as argument for getExportChunkCount." );
        }
    }

    private void checkCancelled() throws ViewerException
    {
        // The flag is cleared as the exception is thrown, so a cancel aborts one request and the
        // next runs normally.
        if( renderCancelled )
        {
            renderCancelled = false;
            throw new ViewerException( Messages.getMsg( "error.renderdata.page_rendering_canceled" ) );
        }
    }

    /**
     * @see com.inet.viewer.RenderData#getGroupTree()
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        // The group tree bytes are returned unparsed.
        final Properties props = createGroupTreeProperties();
        final byte[] data = request( props, "bin" );
        return data;
    }

    /** {@inheritDoc} */
    @Override
    public void setReportTitle( final String title )
    {
        reportTitle = title;
    }

    /** {@inheritDoc} */
    @Override
    public String getReportTitle()
    {
        return reportTitle;
    }

    /**
     * Helper method to create just the basic set of properties (required by all
     * post requests).
     *
     * @return basic properties
     */
    private Properties createBaseProperties()
    {
        final Properties props = new Properties();
        // These three values go with every request.
        props.put( "viewer", "java2" );
        props.put( "vgen", String.valueOf( creationTime ) );
        props.put( "timezone", String.valueOf( timeZoneId ) );
        return props;
    }

    /**
     * Private method for creating request properties.
     *
     * @return the report properties.
     */
    private Properties createRequestProperties()
    {
        final Properties props = createBaseProperties();
        // A copy with encoded keys and values, so commands added by the callers never touch the
        // stored parameters.
        if( reportProperties != null )
        {
            final Enumeration<?> en = reportProperties.propertyNames();
            while( en.hasMoreElements() )
            {
                final String n = (String)en.nextElement();
                props.put( ViewerUtils.encode( n ), ViewerUtils.encode( reportProperties.getProperty( n ) ) );
            }
        }
        return props;
    }

    /**
     * Get properties for a page request.
     *
     * @param cmd Command
     * @param pageNumber Page number
     * @return Properties
     */
    private Properties createPageProperties( final String cmd, final int pageNumber )
    {
        final Properties props = createRequestProperties();
        // The flag is sent only for the first page properties built after refreshPageData, since
        // isRefresh is cleared right after.
        if( isRefresh && isPromptOnRefresh() )
        {
            props.put( "promptOnRefresh", "1" );
        }
        else if( isRefresh && !isPromptOnRefresh() )
        {
            props.put( "promptOnRefresh", "0" );
        }
        isRefresh = false;
        props.put( "cmd", cmd );
        props.put( "page", String.valueOf( pageNumber ) );
        return props;
    }

    /**
     * Private method for creating request properties with get_grouptree
     * command.
     *
     * @return the report properties.
     */
    private Properties createGroupTreeProperties()
    {
        final Properties props = createRequestProperties();
        props.put( "cmd", "get_grouptree" );
        return props;
    }

    /**
     * Same as createRequestProperties, but with 'get_pg_count' command.
     *
     * @return the report properties
     */
    private Properties createPageCountProperties()
    {
        final Properties props = createRequestProperties();
        props.put( "cmd", "get_pg_count" );
        return props;
    }

    /**
     * @see com.inet.viewer.RenderData#setReportProperty(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public final void setReportProperty( final String key, final String value )
    {
        // A null value removes the key; keys are lowercased like those parsed from the URL, and a
        // null key is not allowed.
        if( value == null )
        {
            reportProperties.remove( key.toLowerCase() );
        }
        else
        {
            reportProperties.put( key.toLowerCase(), value );
        }
        // Changed parameters make any pending export stale.
        reset();
    }

    @Override
    public final Properties getProperties()
    {
        // The live object is returned, so the pending export is dropped in case the caller changes
        // it.
        reset();
        return reportProperties;
    }

    /**
     * @param key Key
     * @return value for key
     */
    @Override
    public final String getReportProperty( String key )
    {
        // Stored keys are lowercase, so the lowercase form of the key must be passed.
        return reportProperties.getProperty( key );
    }

    /**
     * @see com.inet.viewer.RenderData#setPromptOnRefresh(boolean)
     */
    @Override
    public void setPromptOnRefresh( final boolean promptOnRefresh )
    {
        // A changed prompt setting makes any pending export stale.
        reset();
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * @see com.inet.viewer.RenderData#isPromptOnRefresh()
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    /**
     * @see com.inet.viewer.RenderData#getCopy()
     */
    @Override
    public RenderData getCopy()
    {
        // The copy re-parses the current location and takes over the parameters, GET mode, cookie
        // and SSL settings; export state, connections and the cancel flag start fresh.
        URLRenderData result = new URLRenderData( getReportLocation() );
        result.isRefresh = this.isRefresh;
        result.forceUseGET = this.forceUseGET;
        result.reportProperties.putAll( this.reportProperties );
        result.cookie = this.cookie;
        result.sslSocketFactory = this.sslSocketFactory;
        result.hostnameVerifier = this.hostnameVerifier;
        return result;
    }

    /**
     * @see com.inet.viewer.RenderData#stop()
     */
    @Override
    public void stop()
    {
        // Setting the flag makes running requests stop at their next checkCancelled; building the
        // "stop" properties also uses up a pending refresh flag.
        renderCancelled = true;
        final Properties props = createPageProperties( "stop", 1 );
        sendRequest( props, "bin", false, null );
        WeakHashMap<HttpURLConnection, ?> conns;
        // The map is swapped under the lock so the disconnects run outside it and new connections
        // go to the fresh map.
        synchronized( connectionsLock )
        {
            conns = connections;
            connections = new WeakHashMap<>();
        }
        // A disconnected request fails with an IOException, and the checkCancelled in its error
        // path then reports the cancellation.
        for( URLConnection con : conns.keySet() )
        {
            if( con != null && con instanceof HttpURLConnection )
            {
                ( (HttpURLConnection)con ).disconnect();
            }
        }
    }

    @Override
    public byte[] search( String phrase, int startPage, int options )
    {
        // The phrase is URL-encoded; page and flags are sent as decimal numbers.
        final Properties props = createRequestProperties();
        props.put( "cmd", "search" );
        props.put( "phrase", ViewerUtils.encode( phrase ) );
        props.put( "page", Integer.toString( startPage ) );
        props.put( "flags", Integer.toString( options ) );
        return request( props, "bin" );
    }

    /**
     * @see com.inet.viewer.RenderData#getFontData(int)
     */
    @Override
    public byte[] getFontData( int fontId )
    {
        // Font data uses the page command with export_fmt "font", and the font ID goes in the
        // "page" parameter.
        final Properties props = createRequestProperties();
        props.put( "export_fmt", "font" );
        props.put( "cmd", "get_pg" );
        props.put( "page", Integer.toString( fontId ) );
        return request( props, "bin" );
    }

    /**
     * @see com.inet.viewer.RenderData#resetServerCacheTimeout()
     */
    @Override
    public void resetServerCacheTimeout()
    {
        // The ping answer is parsed by PingTokenReader; sendRequest accepts ping bodies without
        // checksum.
        final Properties props = createRequestProperties();
        props.put( "cmd", "ping" );
        final byte[] data = request( props, "bin" );
        PingTokenReader binTokens = new PingTokenReader();
        binTokens.data = data;
        binTokens.readTokens();
    }

    /**
     * Set if all requests are sent with HTTP GET.
     * @param forceUseGET true to always use GET
     */
    public void setForceUseGET( boolean forceUseGET )
    {
        // Besides choosing GET, true lifts the 1023-character URL limit and stops POST errors from
        // falling back to GET; getCopy carries the setting over.
        this.forceUseGET = forceUseGET;
    }

    /**
     * Returns if all requests are sent with HTTP GET.
     * @return true if GET is always used
     */
    public boolean isForceUseGET()
    {
        return forceUseGET;
    }

    /**
     * Set the cookie which is sent with each request.
     * @param cookie the cookie or null
     */
    public void setCookie( String cookie )
    {
        // fetchResponse may clear this value once the default CookieHandler holds a cookie for the
        // server.
        this.cookie = cookie;
    }

    /**
     * Returns the cookie which is sent with each request.
     * @return the cookie or null
     */
    public String getCookie()
    {
        return cookie;
    }

    void resetCancelled()
    {
        // Clears a cancel request so the next request is not aborted by it.
        renderCancelled = false;
    }

    /**
     * Set the ssl socket factory which will be used at https connections
     * @param sslSocketFactory ssl socket factory
     */
    public void setSslSocketFactory( SSLSocketFactory sslSocketFactory )
    {
        // The same factory object is shared with copies made by getCopy.
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Set the verifier for host names of https connections.
     * @param hostnameVerifier a function to verify the host name
     */
    public void setHostnameVerifier( HostnameVerifier hostnameVerifier )
    {
        // The same verifier object is shared with copies made by getCopy.
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * State of a request: the response stream, its expected length and the connection.
     *
     */
    private static class ResponseState
    {

        /**
         * The response stream, replaced by a GZIPInputStream for compressed answers.
         */
        private InputStream stream;

        /**
         * Bytes still expected; -1 when unknown, and lowered by 4096 for each full export chunk.
         */
        private int contentLength;

        /**
         * Kept so the error handling can read the status code and error stream.
         */
        private URLConnection connection;
    }
}
