package com.inet.report.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.persistence.Persistence;
import com.inet.plugin.ServerHost;

/**
 * What the host serves besides the report servlet: the HTML viewer page and its frames, the web API and the htmzip
 * viewer that the reporting plug-in registers for the platform plug-ins, and the plug-in's error pages for the errors
 * of the served servlets. Render requests end at the licence check of the engine.
 */
public class ServerPlatformTest {

    @TempDir
    static Path               dir;

    private static ServerHost host;

    private static String     base;

    private static String     report;

    @BeforeAll
    static void start() throws Exception {
        // Set before the host starts, so its stored values go to the temporary directory.
        System.setProperty( Persistence.DIRECTORY_PROPERTY, dir.toString() );
        host = ServerHost.start( 0 );
        base = "http://127.0.0.1:" + host.getPort();
        // The report parameter is encoded once and shared by the tests.
        report = "report=" + URLEncoder.encode( "file:" + new File( ServerPlatformTest.class.getResource( "/sample.rpt" ).toURI() ).getPath(), StandardCharsets.UTF_8 );
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * A plain GET with the body read as a string.
     */
    private static HttpResponse<String> get( String path ) throws Exception {
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    public void htmlViewerPageAndItsFrames() throws Exception {
        HttpResponse<String> viewer = get( "/report?" + report );
        assertEquals( 200, viewer.statusCode() );
        // The viewer page builds each frame URL in script from the page number.
        assertTrue( viewer.body().contains( "'page='+n+'.html'" ), viewer.body() );
        // a frame names its page; the request reaches the engine, which stops at the licence check
        HttpResponse<String> frame = get( "/report?" + report + "&export_fmt=html&page=1.html" );
        // A frame request gets the licence failure as JSON, not as the HTML error page.
        assertEquals( 500, frame.statusCode() );
        assertTrue( frame.body().contains( "\"message\":\"LicenseInvalid" ), frame.body() );
    }

    @Test
    public void webApiListsFormatsAndRenders() throws Exception {
        HttpResponse<String> formats = get( "/api/reporting/formats" );
        assertEquals( 200, formats.statusCode() );
        assertTrue( formats.body().contains( "\"html\":\"HTML\"" ) && formats.body().contains( "\"pdf\":\"PDF\"" ), formats.body() );
        // every format of the export dialog has its name, the invoice formats each their own
        assertTrue( formats.body().contains( "\"xlsx\":\"Excel workbook (XLSX)\"" ) && !formats.body().contains( "renderer.format." ), formats.body() );
        assertTrue( formats.body().contains( "\"facturx\":\"Factur-X\"" ) && formats.body().contains( "\"peppol\":\"PEPPOL\"" ), formats.body() );
        HttpResponse<String> render = get( "/api/reporting/render?" + report + "&export_fmt=pdf" );
        // Only the error text is checked here, not the status.
        assertTrue( render.body().contains( "<p class=\"message\">LicenseInvalid" ), render.body() );
    }

    @Test
    public void htmZipViewerServesEntries() throws Exception {
        Path zip = dir.resolve( "report.zip" );
        // Closing the stream writes the zip's central directory before the viewer reads the file.
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( zip ) ) ) {
            out.putNextEntry( new ZipEntry( "images/a.png" ) );
            out.write( "picture".getBytes( StandardCharsets.UTF_8 ) );
        }
        // The zip's file URI in URL-safe Base64 forms one path segment, since it holds no "/" or
        // "+". The entry path follows it.
        String zipPath = "/htmzipviewer/" + Base64.getUrlEncoder().encodeToString( zip.toUri().toString().getBytes( StandardCharsets.UTF_8 ) );
        HttpResponse<String> entry = get( zipPath + "/images/a.png" );
        assertEquals( 200, entry.statusCode() );
        assertEquals( "image/png", entry.headers().firstValue( "Content-Type" ).orElse( "" ) );
        assertEquals( "picture", entry.body() );

        // a missing entry is an error of the servlet: the plug-in's error page
        HttpResponse<String> missing = get( zipPath + "/images/b.png" );
        // A missing entry is 404 with the plug-in's error page naming the entry.
        assertEquals( 404, missing.statusCode() );
        assertTrue( missing.body().contains( "<h2>Error</h2>" ) && missing.body().contains( "images/b.png" ), missing.body() );
    }

    @Test
    public void errorAnswersGetThePluginErrorPage() throws Exception {
        // An unknown JSON-RPC method is answered with 404.
        HttpResponse<String> rpc = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( base + "/jsonrpc" ) )
                                                                               .POST( HttpRequest.BodyPublishers.ofString( "{\"method\":\"nothing\",\"params\":[]}" ) ).build(),
                                                                    HttpResponse.BodyHandlers.ofString() );
        assertEquals( 404, rpc.statusCode() );
        assertTrue( rpc.body().contains( "<p class=\"message\">Unknown JSON-RPC method: nothing" ), rpc.body() );
        HttpResponse<String> api = get( "/api/none/formats" );
        assertEquals( 404, api.statusCode() );
        assertTrue( api.body().contains( "<p class=\"message\">No web API at /api/none/formats" ), api.body() );
        // a report file that does not exist is the engine's own error with the file
        HttpResponse<String> missing = get( "/report?report=file:nosuch.rpt&export_fmt=pdf" );
        // A relative report path that does not exist gives 404 and names the file.
        assertEquals( 404, missing.statusCode() );
        assertTrue( missing.body().contains( "<p class=\"message\">RptNotFound" ) && missing.body().contains( "FileNotFoundException: nosuch.rpt" ), missing.body() );
    }
}
