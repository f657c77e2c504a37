package com.inet.report.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.persistence.Persistence;
import com.inet.plugin.ServerHost;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

/**
 * Starts the host with the reporting plug-in and requests the sample report as PDF. The licence
 * manager stand-in answers with an invalid licence, so the server sends its HTML error page for
 * the licence failure.
 */
public class ReportServerTest {

    @Test
    public void serverAnswersAndNamesTheLicenceFailure( @TempDir Path dir ) throws Exception {
        // the server stores its values (e.g. the copy of the error page) here, not in the working directory
        System.setProperty( Persistence.DIRECTORY_PROPERTY, dir.toString() );
        // the data source "sample" that sample.rpt names: the JSON file beside the report
        File report = new File( ReportServerTest.class.getResource( "/sample.rpt" ).toURI() );
        // The data source is imported into the temporary preferences.
        DataSourceConfigurationManager.importDataSourceConfigurations( DataSourceConfigurationManager.TEMPORARY_PREFERENCES,
                                                                       new File( report.getParentFile(), "sample-datasource.xml" ) );

        // Port 0 lets the system pick a free port, and getPort returns the one in use.
        ServerHost host = ServerHost.start( 0 );
        try {
            String base = "http://127.0.0.1:" + host.getPort();
            HttpClient client = HttpClient.newHttpClient();

            HttpResponse<Void> head = client.send( HttpRequest.newBuilder( URI.create( base + "/report/reportserver" ) )
                                                              .method( "HEAD", HttpRequest.BodyPublishers.noBody() ).build(),
                                                   HttpResponse.BodyHandlers.discarding() );
            // The report server answers HEAD with 204 and no body.
            assertEquals( 204, head.statusCode() );

            // The report is named as a "file:" path, URL-encoded because it holds slashes and may
            // hold spaces.
            String query = "report=" + URLEncoder.encode( "file:" + report.getPath(), StandardCharsets.UTF_8 ) + "&export_fmt=pdf";
            HttpResponse<String> get = client.send( HttpRequest.newBuilder( URI.create( base + "/report?" + query ) ).GET().build(),
                                                    HttpResponse.BodyHandlers.ofString() );
            String body = get.body();
            // The licence failure comes back as an HTML error page with status 500, not as a PDF.
            assertEquals( 500, get.statusCode() );
            assertTrue( get.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/html" ) );
            assertFalse( body.startsWith( "%PDF" ) );
            assertTrue( body.contains( "<h2>Error</h2>" ), body );
            assertTrue( body.contains( "<p class=\"message\">LicenseInvalid" ), body );
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            host.stop();
        }
    }

    @Test
    public void contextPrefixIsStrippedFromTheReport() {
        Properties props = new Properties();
        // The context prefix "/app" is removed. The ".pdf" ending becomes init=pdf, and the report
        // name gets ".rpt".
        props.setProperty( "report", "/app/sales.pdf" );
        props.setProperty( "application_context", "/app" );
        ReportLocator.resolveReportParam( props );
        assertEquals( "sales.rpt", props.getProperty( "report" ) );
        assertEquals( "pdf", props.getProperty( "init" ) );
    }
}
