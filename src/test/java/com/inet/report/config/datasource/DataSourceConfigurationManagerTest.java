package com.inet.report.config.datasource;

import static com.inet.report.config.datasource.DataSourceConfigurationManager.TEMPORARY_PREFERENCES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.persistence.Persistence;

/**
 * The export of data source configurations to an XML file and their import into a scope.
 */
public class DataSourceConfigurationManagerTest {

    @TempDir
    static Path persistence;

    @BeforeAll
    public static void persistenceInTempDir() {
        // Set before any test runs, so what Persistence writes goes to the temporary directory.
        System.setProperty( Persistence.DIRECTORY_PROPERTY, persistence.toString() );
    }

    private static File export( Path dir, String name, String password ) throws Exception {
        DataSourceConfiguration dsc = DataSourceConfigurationManager.createDataSourceConfiguration( name, DataSourceConfigurationManager.NO_STORE );
        dsc.setUrl( "jdbc:hsqldb:mem:sales" );
        dsc.setUser( "sa" );
        dsc.setPassword( password );
        // Without this the password doesn't survive export and import; an unsaved password reads
        // back empty.
        dsc.setSavePassword( true );
        // Always the same file name, so a later export into the same directory overwrites the
        // earlier file, which the replace step relies on.
        File file = dir.resolve( "datasources.xml" ).toFile();
        DataSourceConfigurationManager.exportDataSourceConfigurations( new DataSourceConfiguration[] { dsc }, file );
        return file;
    }

    /**
     * Matches by prefix, so "Orders" and "Orders (1)" both count.
     */
    private static long countNamed( String name ) {
        return Arrays.stream( DataSourceConfigurationManager.getDataSourceConfigurationNames( TEMPORARY_PREFERENCES ) )
                     .filter( n -> n.startsWith( name ) ).count();
    }

    @Test
    public void exportedFileImportsIntoTheTemporaryScope( @TempDir Path dir ) throws Exception {
        // Angle brackets, ampersand and quotes make the name pass through XML escaping and back.
        String name = "Sales <EU> & \"Asia\"";
        File file = export( dir, name, "s3cret" );
        String xml = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
        // The password attribute is written, but never its plain text.
        assertTrue( xml.contains( "name=\"password\"" ), xml );
        assertFalse( xml.contains( "s3cret" ), xml );

        DataSourceConfigurationManager.importDataSourceConfigurations( TEMPORARY_PREFERENCES, file );
        try {
            // Looked up by name alone; the import made it reachable without naming the scope.
            DataSourceConfiguration dsc = DataSourceConfigurationManager.getDataSource( name );
            assertNotNull( dsc );
            assertEquals( TEMPORARY_PREFERENCES, dsc.getScope() );
            assertEquals( "jdbc:hsqldb:mem:sales", dsc.getUrl() );
            assertEquals( "sa", dsc.getUser() );
            assertEquals( "s3cret", dsc.getPassword() );
        } finally {
            // The temporary scope is shared by all tests, so a leftover name would collide with
            // the next test.
            DataSourceConfigurationManager.removeDatasourceConfiguration( name, TEMPORARY_PREFERENCES );
        }
    }

    @Test
    public void importRenamesSkipsOrReplacesAnExistingName( @TempDir Path dir ) throws Exception {
        String name = "Orders";
        File file = export( dir, name, "one" );
        try {
            DataSourceConfigurationManager.importDataSourceConfigurations( TEMPORARY_PREFERENCES, file );
            // A second import of an existing name adds a copy under a numbered suffix instead of
            // replacing it.
            DataSourceConfigurationManager.importDataSourceConfigurations( TEMPORARY_PREFERENCES, file );
            assertNotNull( DataSourceConfigurationManager.getDataSourceConfiguration( name + " (1)", TEMPORARY_PREFERENCES ) );
            // With true a duplicate is skipped: no third copy appears, so the count stays at two.
            DataSourceConfigurationManager.importDataSourceConfigurations( TEMPORARY_PREFERENCES, file, true );
            assertEquals( 2, countNamed( name ) );

            // Rewrites the same file with a new password; the returned file is the same one.
            export( dir, name, "two" );
            // A forced import replaces "Orders" in place, so the count stays at two and the
            // password is the new one.
            DataSourceConfigurationManager.forceImportDataSourceConfigurations( TEMPORARY_PREFERENCES, file );
            assertEquals( 2, countNamed( name ) );
            assertEquals( "two", DataSourceConfigurationManager.getDataSourceConfiguration( name, TEMPORARY_PREFERENCES ).getPassword() );
        } finally {
            DataSourceConfigurationManager.removeDatasourceConfiguration( name, TEMPORARY_PREFERENCES );
            DataSourceConfigurationManager.removeDatasourceConfiguration( name + " (1)", TEMPORARY_PREFERENCES );
        }
    }
}
