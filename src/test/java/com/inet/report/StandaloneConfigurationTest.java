package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

/**
 * The command line tool that imports data source configurations into the application scope.
 */
public class StandaloneConfigurationTest {

    private static final String NAME = "standalone-import";

    @TempDir
    static Path persistence;

    @BeforeAll
    public static void persistenceInTempDir() {
        // This is set before Persistence is first used, so every test of the class stores into the
        // same temp directory.
        System.setProperty( Persistence.DIRECTORY_PROPERTY, persistence.toString() );
    }

    @AfterEach
    public void removeImported() {
        // Only configurations named NAME in the application scope are removed, so each test starts
        // without an earlier import.
        for( DataSourceConfiguration dsc : imported() ) {
            DataSourceConfigurationManager.removeDatasourceConfiguration( dsc );
        }
    }

    private static List<DataSourceConfiguration> imported() {
        return Arrays.stream( DataSourceConfigurationManager.getDataSourceConfigurations( DataSourceConfigurationManager.APPLICATION ) )
                     .filter( dsc -> NAME.equals( dsc.getConfigurationName() ) ).collect( Collectors.toList() );
    }

    /** a file as the data source manager exports it, visible for all users */
    private static String file( Path dir, String url ) throws Exception {
        Path file = dir.resolve( "ds.xml" );
        Files.writeString( file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSourceConfigurations>\n"
            + "  <DataSourceConfiguration name=\"" + NAME + "\">\n    <property name=\"url\" value=\"" + url + "\"/>\n"
            + "    <property name=\"allowedUserGroups\" value=\"00000000-0000-0000-0000-000000000001\"/>\n"
            + "  </DataSourceConfiguration>\n</DataSourceConfigurations>\n" );
        return file.toString();
    }

    /** runs the tool and returns what it wrote to the error stream */
    private static String run( String... args ) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream is restored in finally, so a throwing main does not leave System.err
        // redirected for later tests.
        System.setErr( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
        try {
            StandaloneConfiguration.main( args );
        } finally {
            System.setErr( err );
        }
        // An empty string means the tool reported no error.
        return buffer.toString( StandardCharsets.UTF_8 );
    }

    private static boolean persisted( String url ) throws Exception {
        for( PersistenceEntry entry : Persistence.getInstance().resolve( "datasources" ).getChildren() ) {
            try( InputStream in = entry.getInputStream() ) {
                // Entries without content are skipped.
                if( in != null && new String( in.readAllBytes(), StandardCharsets.UTF_8 ).contains( url ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void importDatasourceStoresIntoTheApplicationScope( @TempDir Path dir ) throws Exception {
        // The scope name is matched regardless of case: this test passes "Application" and the
        // next passes "application".
        assertEquals( "", run( "-importDatasource", "Application", file( dir, "jdbc:hsqldb:mem:first" ) ) );
        DataSourceConfiguration dsc = DataSourceConfigurationManager.getDataSource( NAME );
        assertEquals( DataSourceConfigurationManager.APPLICATION, dsc.getScope() );
        assertEquals( "jdbc:hsqldb:mem:first", dsc.getUrl() );
        assertTrue( persisted( "jdbc:hsqldb:mem:first" ) );
    }

    @Test
    public void forceImportReplacesAndWrongArgumentsImportNothing( @TempDir Path dir ) throws Exception {
        run( "-importDatasource", "application", file( dir, "jdbc:hsqldb:mem:old" ) );
        // The forced import replaces the configuration of the same name, leaving one entry with
        // the new url.
        run( "-forceImportDatasource", "application", file( dir, "jdbc:hsqldb:mem:new" ) );
        List<DataSourceConfiguration> list = imported();
        assertEquals( 1, list.size() );
        assertEquals( "jdbc:hsqldb:mem:new", list.get( 0 ).getUrl() );

        // The list is cleared first, so the final check proves that none of the failing runs
        // imported anything.
        removeImported();
        String file = file( dir, "jdbc:hsqldb:mem:other" );
        assertTrue( run( "-importDatasource", "temporary", file ).contains( "Only the import to scope" ) );
        assertTrue( run( "-importDatasource", "application", new File( dir.toFile(), "missing.xml" ).getPath() ).contains( "does not exist" ) );
        assertTrue( run( "-importDatasource", "application" ).contains( "must be specified" ) );
        Files.writeString( dir.resolve( "broken.xml" ), "<broken" );
        assertTrue( run( "-forceImportDatasource", "application", dir.resolve( "broken.xml" ).toString() ).contains( "Error encountered" ) );
        assertTrue( imported().isEmpty() );
    }
}
