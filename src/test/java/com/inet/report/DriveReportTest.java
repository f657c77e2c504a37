package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.drive.api.Drive;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerHost;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

/**
 * A report on the drive ("drive:/sample.rpt", the drive is the folder of the setting report.drive) runs like a
 * report file: through the server it reaches the licence check of the engine, behind it the engine reads the report
 * and its JSON data from the drive.
 */
public class DriveReportTest {

    @Test
    public void driveReportRunsLikeAFileReport( @TempDir Path dir ) throws Exception {
        // The persistence directory and the drive folder are set as system properties before the
        // server starts, so both point into the temporary folder of this run.
        System.setProperty( Persistence.DIRECTORY_PROPERTY, dir.toString() );
        Path drive = Files.createDirectories( dir.resolve( "drive" ) );
        System.setProperty( Drive.DIRECTORY_PROPERTY, drive.toString() );
        File report = new File( DriveReportTest.class.getResource( "/sample.rpt" ).toURI() );
        Files.copy( report.toPath(), drive.resolve( "sample.rpt" ) );
        // The data copy on the drive has "Dora" for "Anna", so only a report that reads its JSON
        // from the drive prints "Dora".
        Files.writeString( drive.resolve( "sample.json" ), Files.readString( new File( report.getParentFile(), "sample.json" ).toPath() ).replace( "Anna", "Dora" ) );
        // The report's data source is imported into the temporary preferences, so its connection
        // resolves without stored settings.
        DataSourceConfigurationManager.importDataSourceConfigurations( DataSourceConfigurationManager.TEMPORARY_PREFERENCES,
                                                                       new File( report.getParentFile(), "sample-datasource.xml" ) );

        ServerHost host = ServerHost.start( 0 );
        try {
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + host.getPort() + "/report?export_fmt=pdf&report=drive:/";
            HttpResponse<String> found = client.send( HttpRequest.newBuilder( URI.create( base + "sample.rpt" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            // Without a licence the existing report gets as far as the licence check, which shows
            // that the server found and opened the drive file.
            assertTrue( found.body().contains( "<p class=\"message\">LicenseInvalid" ), found.body() );
            // A drive file that does not exist fails before the licence check, with status 404 and
            // its own message.
            HttpResponse<String> missing = client.send( HttpRequest.newBuilder( URI.create( base + "missing.rpt" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( 404, missing.statusCode() );
            assertTrue( missing.body().contains( "<p class=\"message\">RptNotFound" ), missing.body() );

            Engine engine = new Engine( Engine.EXPORT_TXT );
            engine.setReportFile( "drive:/sample.rpt" );
            // The engine path runs the same drive report behind the licence check, so its page can
            // be read.
            LicensedRun.execute( engine );
            assertEquals( 1, engine.getPageCount() );
            String text = new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 );
            // the data file beside the report is read from the drive too: its copy there has another first name
            assertTrue( text.contains( "Dora" ) && text.contains( "Bob" ) && text.contains( "30.00" ), text );
        } finally {
            host.stop();
        }
    }
}
