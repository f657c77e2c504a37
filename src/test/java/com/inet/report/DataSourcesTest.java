package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.persistence.Persistence;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.prompt.DefaultValuesQuery;
import com.inet.report.prompt.PromptManager;

/**
 * Reports that read their data through data source configurations: the sample (JSON), JDBC (HSQLDB in-process) with
 * tables, SQL commands, stored procedures and joins, CSV files and W3C web logs, recorded core data, and LDAP.
 */
public class DataSourcesTest {

    /**
     * Names of the configurations that setUp creates in the temporary preferences and tearDown
     * removes again.
     */
    private static final String JDBC = "hsqldb-test", WEBLOG = "weblog-test", LDAP = "ldap-test";

    @TempDir
    static Path                 dir;

    @BeforeAll
    public static void setUp() throws Exception {
        // Set once for the whole run, so that what the tests persist lands below the temporary
        // directory.
        System.setProperty( Persistence.DIRECTORY_PROPERTY, dir.resolve( "persistence" ).toString() );
        // The JDBC configuration opens this same in-memory database later, so the tables must
        // outlive this connection; an HSQLDB in-memory database keeps them until it is shut down.
        String url = "jdbc:hsqldb:mem:datasources";
        try( Connection con = DriverManager.getConnection( url, "SA", "" ); Statement st = con.createStatement() ) {
            st.execute( "CREATE TABLE CUSTOMERS( ID INT PRIMARY KEY, NAME VARCHAR(20), CITY VARCHAR(20) )" );
            // Orders link to customers by CUSTOMER = ID: order 10 is Bob's 7.25, 11 is Carla's 30
            // and 12 is Anna's 12.5.
            st.execute( "INSERT INTO CUSTOMERS VALUES( 1, 'Anna', 'Berlin' ), ( 2, 'Bob', 'Paris' ), ( 3, 'Carla', 'Rome' )" );
            st.execute( "CREATE TABLE ORDERS( NR INT PRIMARY KEY, CUSTOMER INT, AMOUNT DECIMAL(8,2) )" );
            st.execute( "INSERT INTO ORDERS VALUES( 10, 2, 7.25 ), ( 11, 3, 30 ), ( 12, 1, 12.5 )" );
            // Each procedure returns one result set, and its IN parameter becomes a prompt of the
            // report.
            st.execute( "CREATE PROCEDURE BYCITY( IN PCITY VARCHAR(20) ) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
                + "DECLARE R CURSOR WITH RETURN FOR SELECT NAME FROM CUSTOMERS WHERE CITY = PCITY; OPEN R; END" );
            // The quoted names keep their mixed case, which the cascading prompt test reads back.
            st.execute( "CREATE TABLE \"Cities\"( \"Country\" VARCHAR(5), \"City\" VARCHAR(20), \"Note\" VARCHAR(20) )" );
            st.execute( "INSERT INTO \"Cities\" VALUES( 'IT', 'Rome', 'Capital' ), ( 'IT', 'Milan', 'Fashion' ), ( 'FR', 'Paris', 'Arts' ), ( 'DE', 'Bonn', 'Beethoven' )" );
            st.execute( "CREATE PROCEDURE FROMID( IN PMIN INTEGER ) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
                + "DECLARE R CURSOR WITH RETURN FOR SELECT NAME FROM CUSTOMERS WHERE ID >= PMIN ORDER BY ID; OPEN R; END" );
            // Bob and Dora share priority 3, so only DUE decides the order between them.
            st.execute( "CREATE TABLE TASKS( NAME VARCHAR(20), PRIO INT, DUE INT )" );
            st.execute( "INSERT INTO TASKS VALUES( 'Anna', 1, 1 ), ( 'Bob', 3, 2 ), ( 'Carla', 2, 3 ), ( 'Dora', 3, 1 )" );
        }
        DataSourceConfiguration jdbc = DataSourceConfigurationManager.createDataSourceConfiguration( JDBC, DataSourceConfigurationManager.TEMPORARY_PREFERENCES );
        jdbc.setDriverClassname( "org.hsqldb.jdbc.JDBCDriver" );
        jdbc.setUrl( url );
        jdbc.setUser( "SA" );
        DataSourceConfiguration weblog = DataSourceConfigurationManager.createDataSourceConfiguration( WEBLOG, DataSourceConfigurationManager.TEMPORARY_PREFERENCES );
        // CSV and log files are read from the temporary directory, where the tests write them.
        weblog.setDatabaseClassname( "com.inet.report.database.weblog.DatabaseWeblog" );
        weblog.addProperty( "path", dir.toString() );
        DataSourceConfiguration ldap = DataSourceConfigurationManager.createDataSourceConfiguration( LDAP, DataSourceConfigurationManager.TEMPORARY_PREFERENCES );
        ldap.setDatabaseClassname( "com.inet.report.database.LdapDataFactory" );
        // Nothing is expected to listen on port 1, so the LDAP test ends at the connection.
        ldap.addProperty( "ldapurl", "ldap://127.0.0.1:1" );
    }

    @AfterAll
    public static void tearDown() {
        for( String name : new String[] { JDBC, WEBLOG, LDAP } ) {
            DataSourceConfigurationManager.removeDatasourceConfiguration( name, DataSourceConfigurationManager.TEMPORARY_PREFERENCES );
        }
        // Samples are imported into the application scope rather than the temporary preferences,
        // so they are removed one by one.
        for( DataSourceConfiguration dsc : samples() ) {
            DataSourceConfigurationManager.removeDatasourceConfiguration( dsc );
        }
    }

    private static List<DataSourceConfiguration> samples() {
        // Every configuration named "sample"; more than one means an import added a copy instead
        // of replacing it.
        return Arrays.stream( DataSourceConfigurationManager.getDataSourceConfigurations( DataSourceConfigurationManager.APPLICATION ) )
                     .filter( dsc -> "sample".equals( dsc.getConfigurationName() ) ).collect( Collectors.toList() );
    }

    /** renders the engine behind the licence check and returns the text of all pages */
    private static String render( Engine engine ) throws Exception {
        LicensedRun.execute( engine );
        StringBuilder text = new StringBuilder();
        // Pages count from 1, so the loop runs up to getPageCount() inclusive.
        for( int i = 1; i <= engine.getPageCount(); i++ ) {
            text.append( new String( engine.getPageData( i ), StandardCharsets.UTF_8 ) );
        }
        return text.toString();
    }

    /** the non-empty lines of the detail rows: the lines that hold one of the given texts */
    private static List<String> lines( String text, String... words ) {
        // Any line holding one of the words is kept, header lines too; runs of spaces shrink to
        // one, so "Anna    12.50" compares as "Anna 12.50".
        return Arrays.stream( text.split( "\r?\n" ) ).map( String::trim ).filter( line -> Arrays.stream( words ).anyMatch( line::contains ) )
                     .map( line -> line.replaceAll( "\\s+", " " ) ).collect( Collectors.toList() );
    }

    private static Engine engine( String configuration ) throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        // The new data source is the engine's first, index 0, which the tests read back.
        engine.getDatabaseTables().createDatasource( configuration );
        return engine;
    }

    private static void show( Engine engine, TableSource ts, String... columns ) throws ReportException {
        Section detail = engine.getArea( "D" ).getSection( 0 );
        for( String column : columns ) {
            // Each element goes 2000 to the right of the last element in the section and is 1900
            // wide, so elements added earlier shift the next one: a third element lands at 4000.
            detail.addFieldElement( ts.getDatabaseField( column ), detail.getReportElementsCount() * 2000, 0, 1900, 250 );
        }
    }

    private static void importSample() throws Exception {
        // Several tests import the sample; the forced second import replaces a configuration of
        // the same name, so one "sample" remains however often this runs.
        StandaloneConfiguration.main( new String[] { "-importDatasource", "application", "src/test/resources/sample-datasource.xml" } );
        StandaloneConfiguration.main( new String[] { "-forceImportDatasource", "application", "src/test/resources/sample-datasource.xml" } );
    }

    @Test
    public void sampleReportReadsItsJsonThroughTheImportedConfiguration() throws Exception {
        importSample();
        // the forced import replaces the configuration of the same name
        assertEquals( 1, samples().size() );
        Engine engine = new Engine( Engine.EXPORT_TXT );
        engine.setReportFile( new File( "src/test/resources/sample.rpt" ).toURI().toURL() );
        String text = render( engine );
        assertTrue( text.contains( "Sample Report" ), text );
        assertEquals( List.of( "Anna 12.50", "Bob 7.25", "Carla 30.00" ), lines( text, "Anna", "Bob", "Carla" ) );
    }

    @Test
    public void coreDataRecordedAndReplayed() throws Exception {
        importSample();
        Path coreDir = Files.createDirectories( dir.resolve( "core" ) );
        // With saveData set, the run records its core data into this directory, one file per run.
        ConfigurationManager.getInstance().getCurrent().put( "coreFile", coreDir.toString() );
        Engine engine = new Engine( Engine.EXPORT_TXT );
        engine.setReportFile( new File( "src/test/resources/sample.rpt" ).toURI().toURL() );
        Properties props = new Properties();
        props.setProperty( "saveData", "true" );
        engine.setUserProperties( props );
        String recorded = render( engine );
        File[] cores = coreDir.toFile().listFiles();
        assertEquals( 1, cores.length );
        // core data replays where the data source configuration is not at hand
        samples().forEach( DataSourceConfigurationManager::removeDatasourceConfiguration );
        Engine replay = new Engine( Engine.EXPORT_TXT );
        // The recorded core file is loaded just like a report file.
        replay.setReportFile( cores[0].toURI().toURL() );
        String replayed = render( replay );
        assertEquals( List.of( "Anna 12.50", "Bob 7.25", "Carla 30.00" ), lines( recorded, "Anna", "Bob", "Carla" ) );
        assertEquals( lines( recorded, "Anna", "Bob", "Carla" ), lines( replayed, "Anna", "Bob", "Carla" ) );
    }

    @Test
    public void jdbcTableCommandAndProcedureWithPrompt() throws Exception {
        Engine engine = engine( JDBC );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        TableSource customers = ds.createTablesource( "CUSTOMERS", "CUSTOMERS" );
        // refresh reads the columns from the database; getDatabaseField needs them.
        customers.refresh();
        show( engine, customers, "NAME", "CITY" );
        // an SQL expression field, with a field reference and with the column's SQL name
        engine.getArea( "D" ).getSection( 0 ).addFieldElement( engine.getFields().addSQLField( "Code", "LOWER({CUSTOMERS.CITY}) || \"CUSTOMERS\".\"ID\"" ), 4000, 0, 1900, 250 );
        // a prompt whose default values come from a column
        PromptField city = engine.getFields().addPromptField( "City", "", Field.STRING );
        city.setDefaultValueProvider( new FieldValueProvider( customers.getDatabaseField( "CITY" ), null, FieldValueProvider.SORT_VALUE_ASCENDING ) );
        // One entry per city, in ascending order of value.
        assertArrayEquals( new Object[] { "Berlin", "Paris", "Rome" }, Arrays.stream( city.getDefaultValues() ).map( DefaultValue::getValue ).toArray() );
        assertEquals( List.of( "Anna Berlin berlin1", "Bob Paris paris2", "Carla Rome rome3" ), lines( render( engine ), "Anna", "Bob", "Carla" ) );

        engine = engine( JDBC );
        ds = engine.getDatabaseTables().getDatasource( 0 );
        // Only Anna has ID 1, so the command drops her row.
        engine.getDatabaseTables().addSqlQuery( "SELECT NAME, CITY FROM CUSTOMERS WHERE ID > 1", "CMD", ds, true );
        show( engine, engine.getDatabaseTables().getTablesource( "CMD" ), "NAME", "CITY" );
        assertEquals( List.of( "Bob Paris", "Carla Rome" ), lines( render( engine ), "Anna", "Bob", "Carla" ) );

        // the IN parameter of the procedure becomes a prompt, and the call takes its value
        engine = engine( JDBC );
        ds = engine.getDatabaseTables().getDatasource( 0 );
        TableSource procedure = ds.createTablesource( "BYCITY", "BYCITY" );
        assertEquals( TableSource.TYPE_PROCEDURE, procedure.getType() );
        // This refresh creates the prompt PCITY from the procedure's IN parameter; the prompt can
        // be looked up only after it.
        procedure.refresh();
        PromptField prompt = engine.getFields().getPromptField( "PCITY" );
        assertNotNull( prompt );
        prompt.setPromptValue( "Paris" );
        procedure.refresh();
        show( engine, procedure, "NAME" );
        assertEquals( List.of( "Bob" ), lines( render( engine ), "Anna", "Bob", "Carla" ) );
    }

    @Test
    public void joinOfTwoJdbcTablesInAReportFile() throws Exception {
        Engine engine = engine( JDBC );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        TableSource orders = ds.createTablesource( "ORDERS", "Orders" );
        orders.refresh();
        TableSource customers = ds.createTablesource( "CUSTOMERS", "Cust" );
        customers.refresh();
        Join join = new Join( engine.renderer, DatabaseTables.JOINTYPE_INNER, "Orders", "Cust" );
        // Orders.CUSTOMER = Cust.ID, so order 10 joins Bob of Paris.
        join.addCondition( "CUSTOMER", "ID", 1 );
        engine.getDatabaseTables().getJoins().add( join );
        show( engine, orders, "NR", "AMOUNT" );
        show( engine, customers, "CITY" );
        File file = dir.resolve( "join.rpt" ).toFile();
        // The engine is saved and loaded again, so the join must survive the report file.
        RDC.saveEngine( file, engine );
        Engine loaded = new Engine( Engine.EXPORT_TXT );
        loaded.setReportFile( file.toURI().toURL() );
        // Filtering by city keeps one line per order; NR prints with two decimals, 10 as 10.00.
        assertEquals( List.of( "10.00 7.25 Paris", "11.00 30.00 Rome", "12.00 12.50 Berlin" ), lines( render( loaded ), "Berlin", "Paris", "Rome" ) );
    }

    @Test
    public void removedJoinConditionTakesOnlyItsOwnColumns() throws Exception {
        Engine engine = engine( JDBC );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.createTablesource( "ORDERS", "Orders" ).refresh();
        ds.createTablesource( "CUSTOMERS", "Cust" ).refresh();
        Join join = new Join( engine.renderer, DatabaseTables.JOINTYPE_INNER, "Orders", "Cust" );
        join.addCondition( "CUSTOMER", "ID", 1 );
        join.addCondition( "NR", "NAME", 2 );
        join.addCondition( "CUSTOMER", "CITY", 3 );
        // Index 2 is the third condition, CUSTOMER to CITY. The first condition shares its source
        // column CUSTOMER and must stay; only the removed pair may go.
        join.removeCondition( 2 );
        assertEquals( List.of( "CUSTOMER", "NR" ), List.of( join.getConditionSourceColumns() ) );
        assertEquals( List.of( "ID", "NAME" ), List.of( join.getConditionTargetColumns() ) );
    }

    @Test
    public void csvWithHeaderRowAndW3cWebLog() throws Exception {
        // The header row names the columns, and amount must come out as a number, so 12.5 prints
        // as 12.50.
        Files.writeString( dir.resolve( "orders.csv" ), "name,amount,day\nAnna,12.5,2024-01-02\nBob,7.25,2024-02-03\n" );
        // The #Fields line names the columns; the table is addressed as "access", without ".log".
        Files.writeString( dir.resolve( "access.log" ), "#Software: test\n#Fields: cs-method cs-uri-stem\nGET /index.html\nPOST /missing.html\n" );
        Engine engine = engine( WEBLOG );
        TableSource csv = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "orders.csv", "orders" );
        csv.refresh();
        assertEquals( Field.NUMBER, csv.getDatabaseField( "amount" ).getValueType() );
        show( engine, csv, "name", "amount" );
        // "name" would catch the header row if it were read as data.
        assertEquals( List.of( "Anna 12.50", "Bob 7.25" ), lines( render( engine ), "Anna", "Bob", "name" ) );

        engine = engine( WEBLOG );
        TableSource log = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "access", "access" );
        log.refresh();
        show( engine, log, "cs-method", "cs-uri-stem" );
        assertEquals( List.of( "GET /index.html", "POST /missing.html" ), lines( render( engine ), ".html" ) );
    }

    @Test
    public void ldapStopsAtItsConnection() throws Exception {
        Engine engine = engine( LDAP );
        TableSource people = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "people", "people" );
        people.addColumn( "cn", Field.STRING );
        show( engine, people, "cn" );
        Throwable e = assertThrows( ReportException.class, () -> render( engine ) );
        // The connect error arrives wrapped, so the loop walks down to the innermost cause.
        while( e.getCause() != null ) {
            e = e.getCause();
        }
        assertEquals( ConnectException.class, e.getClass() );
    }

    /** a driver object that gives the answers by method name, false or null to every other call */
    private static InvocationHandler answers( Map<String, Object> answers ) {
        // Boolean methods answer false because a proxy must not return null for a primitive
        // result.
        return ( proxy, method, args ) -> answers.containsKey( method.getName() ) ? answers.get( method.getName() ) : method.getReturnType() == boolean.class ? false : null;
    }

    /** the identifiers as the database class of a connection writes them whose driver gives the metadata answers */
    private static String quoted( Map<String, Object> metaData, String... identifiers ) throws Exception {
        ClassLoader loader = DataSourcesTest.class.getClassLoader();
        // A connection proxy hands out this metadata proxy, so the quoting rules are tested
        // without a real database.
        Object md = Proxy.newProxyInstance( loader, new Class[] { DatabaseMetaData.class }, answers( metaData ) );
        Datasource ds = engine( "driver-metadata" ).getDatabaseTables().getDatasource( 0 );
        ds.setConnection( (Connection)Proxy.newProxyInstance( loader, new Class[] { Connection.class }, answers( Map.of( "getMetaData", md ) ) ) );
        Database db = (Database)ds.getDataFactory();
        // Each identifier is converted on its own, and the results are joined with one space.
        return Arrays.stream( identifiers ).map( id -> db.convertIdentifier( ds, id ) ).collect( Collectors.joining( " " ) );
    }

    @Test
    public void identifiersQuotedAsTheDriverTells() throws Exception {
        // Only the name with a space is quoted, with MariaDB's backtick; the table prefix stays as
        // it is.
        assertEquals( "orders.nr orders.`Note Text`", quoted( Map.of( "getDatabaseProductName", "MariaDB", "getIdentifierQuoteString", "`" ),
                                                              "orders.nr", "orders.Note Text" ) );
        // names that the server would fold to the other case are quoted
        assertEquals( "mx.\"Id\" mx.label", quoted( Map.of( "getDatabaseProductName", "PostgreSQL", "getIdentifierQuoteString", "\"",
                                                            "storesLowerCaseIdentifiers", true ), "mx.Id", "mx.label" ) );
        // HSQL stores upper case: "city" is quoted, "NAME" is not.
        assertEquals( "C.NAME C.\"city\"", quoted( Map.of( "getDatabaseProductName", "HSQL Database Engine", "getIdentifierQuoteString", "\"",
                                                           "storesUpperCaseIdentifiers", true ), "C.NAME", "C.city" ) );
    }

    @Test
    public void sqlExpressionFieldsOfBothTablesOfAJoin() throws Exception {
        Engine engine = engine( JDBC );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        TableSource customers = ds.createTablesource( "CUSTOMERS", "cUst" );
        customers.refresh();
        ds.createTablesource( "ORDERS", "oRds" ).refresh();
        Join join = new Join( engine.renderer, DatabaseTables.JOINTYPE_INNER, "cUst", "oRds" );
        join.addCondition( "ID", "CUSTOMER", 1 );
        engine.getDatabaseTables().getJoins().add( join );
        show( engine, customers, "NAME" );
        // each SQL expression field is selected by the query of the table whose columns it names
        Section detail = engine.getArea( "D" ).getSection( 0 );
        // Anna's order 12 gives 12.5 * 2 + 12 = 37.00, Bob's order 10 gives 7.25 * 2 + 10 = 24.50,
        // and Carla's order 11 gives 30 * 2 + 11 = 71.00.
        detail.addFieldElement( engine.getFields().addSQLField( "Total", "{oRds.AMOUNT} * 2 + {oRds.NR}" ), 2000, 0, 1900, 250 );
        detail.addFieldElement( engine.getFields().addSQLField( "Town", "LOWER({cUst.CITY})" ), 4000, 0, 1900, 250 );
        assertEquals( List.of( "Anna 37.00 berlin", "Bob 24.50 paris", "Carla 71.00 rome" ), lines( render( engine ), "Anna", "Bob", "Carla" ) );
    }

    @Test
    public void promptValueProvidersKeptInTheReportFile() throws Exception {
        Engine engine = engine( JDBC );
        TableSource customers = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "CUSTOMERS", "Cust" );
        customers.refresh();
        // the child comes first; the file puts its cascading parent before it
        PromptField name = engine.getFields().addPromptField( "Name", "", Field.STRING );
        PromptField city = engine.getFields().addPromptField( "City", "", Field.STRING );
        // NAME serves as the description and sets the order, descending: Carla, Bob, Anna, each
        // shown as "city - name".
        city.setDefaultValueProvider( new FieldValueProvider( customers.getDatabaseField( "CITY" ), customers.getDatabaseField( "NAME" ), FieldValueProvider.SORT_DESCRIPTION_DESCENDING ) );
        // The names are filtered by CITY equal to the City prompt's value and sorted descending.
        name.setDefaultValueProvider( new CascadingValueProvider( customers.getDatabaseField( "NAME" ), null, FieldValueProvider.SORT_VALUE_DESCENDING, city, customers.getDatabaseField( "CITY" ) ) );
        File file = dir.resolve( "providers.rpt" ).toFile();
        RDC.saveEngine( file, engine );

        // the web viewer's path loads the report from its file
        DefaultValuesQuery query = new DefaultValuesQuery();
        query.reportProps = Map.of( "report", file.toURI().toString() );
        query.promptName = "City";
        assertEquals( "[Rome - Carla, Paris - Bob, Berlin - Anna]", PromptManager.getInstance().getDefaultValues( query ).toString() );
        query.promptName = "Name";
        // Without a City value the child lists all three names.
        assertEquals( "[Carla, Bob, Anna]", PromptManager.getInstance().getDefaultValues( query ).toString() );
        query.promptValues = Map.of( "City", "Paris" );
        assertEquals( "[Bob]", PromptManager.getInstance().getDefaultValues( query ).toString() );
    }

    @Test
    public void dateDefaultValuesFilteredByTheirParts() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        PromptField day = engine.getFields().addPromptField( "Day", "", Field.DATE );
        day.setDefaultValues( new DefaultValue[] { new DefaultValue( java.sql.Date.valueOf( "2021-02-05" ), "early" ),
                                                   new DefaultValue( java.sql.Date.valueOf( "2021-03-15" ), "late" ) } );
        File file = dir.resolve( "dates.rpt" ).toFile();
        RDC.saveEngine( file, engine );

        // the filter of the web viewer's prompt dialog, typed as a date: its parts are padded, so are the value's
        DefaultValuesQuery query = new DefaultValuesQuery();
        query.reportProps = Map.of( "report", file.toURI().toString() );
        query.promptName = "Day";
        // Only the first value matches the whole date; the second differs in month and day.
        query.filter = "2021-02-05";
        List<LocalizedKey> found = PromptManager.getInstance().getDefaultValues( query );
        assertEquals( 1, found.size(), found.toString() );
        assertTrue( found.get( 0 ).toString().contains( "early" ), found.toString() );
    }

    @Test
    public void promptValuesOfARequestDoNotStayOnTheCachedReport() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        engine.getFields().addPromptField( "Name", "", Field.STRING );
        File file = dir.resolve( "prompted.rpt" ).toFile();
        RDC.saveEngine( file, engine );

        String report = file.toURI().toString();
        assertTrue( PromptManager.getInstance().createSerializablePrompts( Map.of( "report", report, "promptName", "Bob" ) )[0].isValueSet() );
        // the next request without a value shares the cached report, but not the value of the one before
        assertFalse( PromptManager.getInstance().createSerializablePrompts( Map.of( "report", report ) )[0].isValueSet() );
    }

    /** the default values of a prompt, each with its description */
    private static List<String> defaults( PromptField prompt ) {
        return Arrays.stream( prompt.getDefaultValues() ).map( v -> v.getValue() + " " + v.getDescription() ).collect( Collectors.toList() );
    }

    @Test
    public void cascadingPromptOfAMixedCaseTableAfterItsParentIsResetAndRemoved() throws Exception {
        Engine engine = engine( JDBC );
        TableSource cities = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "Cities", "Cities" );
        cities.refresh();
        PromptField country = engine.getFields().addPromptField( "Country", "", Field.STRING );
        country.setDefaultValueProvider( new FieldValueProvider( cities.getDatabaseField( "Country" ), null, FieldValueProvider.SORT_VALUE_DESCENDING ) );
        PromptField city = engine.getFields().addPromptField( "City", "", Field.STRING );
        city.setDefaultValueProvider( new CascadingValueProvider( cities.getDatabaseField( "City" ), cities.getDatabaseField( "Note" ),
                                                                  FieldValueProvider.SORT_DESCRIPTION_ASCENDING, country, cities.getDatabaseField( "Country" ) ) );
        // IT occurs twice in the table but only once here; without a description column the
        // description is null.
        assertEquals( List.of( "IT null", "FR null", "DE null" ), defaults( country ) );
        // All four cities, ordered by Note ascending.
        List<String> all = List.of( "Paris Arts", "Bonn Beethoven", "Rome Capital", "Milan Fashion" );
        engine.setPrompt( "Country", "IT" );
        assertEquals( List.of( "Rome Capital", "Milan Fashion" ), defaults( city ) );
        // the reset after a request for default values leaves the parent without a value
        ParameterApplier.resetPromptValue( country );
        assertEquals( all, defaults( city ) );
        engine.setPrompt( "Country", "IT" );
        // Index 0 is Country, the first prompt added; without its parent, the child lists every
        // city again.
        engine.getFields().removePromptField( 0 );
        assertEquals( all, defaults( city ) );
    }

    @Test
    public void sampleLoadedFromItsFile() throws Exception {
        importSample();
        String text = render( RDC.loadEngine( new File( "src/test/resources/sample.rpt" ), Engine.EXPORT_TXT ) );
        assertEquals( List.of( "Anna 12.50", "Bob 7.25", "Carla 30.00" ), lines( text, "Anna", "Bob", "Carla" ) );
    }

    @Test
    public void numberPromptGivenAsTextReachesProcedureAndCascadingChild() throws Exception {
        Engine engine = engine( JDBC );
        TableSource procedure = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "FROMID", "FROMID" );
        procedure.refresh();
        // as the URL, the command line and the viewer give it
        engine.setPrompt( "PMIN", "2" );
        // "2" meets ID >= 2, so Bob and Carla.
        procedure.refresh();
        show( engine, procedure, "NAME" );
        assertEquals( List.of( "Bob", "Carla" ), lines( render( engine ), "Anna", "Bob", "Carla" ) );

        engine = engine( JDBC );
        TableSource customers = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "CUSTOMERS", "CUSTOMERS" );
        customers.refresh();
        PromptField id = engine.getFields().addPromptField( "Id", "", Field.NUMBER );
        PromptField name = engine.getFields().addPromptField( "Name", "", Field.STRING );
        name.setDefaultValueProvider( new CascadingValueProvider( customers.getDatabaseField( "NAME" ), null, FieldValueProvider.SORT_VALUE_ASCENDING, id, customers.getDatabaseField( "ID" ) ) );
        engine.setPrompt( "Id", "2" );
        // The number prompt set from the text "2" matches ID 2, Bob, who has no description.
        assertEquals( List.of( "Bob null" ), defaults( name ) );
    }

    @Test
    public void sortedByAColumnThatNoElementShows() throws Exception {
        Engine engine = engine( JDBC );
        TableSource tasks = engine.getDatabaseTables().getDatasource( 0 ).createTablesource( "TASKS", "TASKS" );
        tasks.refresh();
        show( engine, tasks, "NAME" );
        // The first sort field is the primary one; the formula sort only breaks ties in PRIO.
        engine.getFields().addSortField( tasks.getDatabaseField( "PRIO" ), SortField.DESCENDING_ORDER );
        // and by a formula over a column that no element shows either
        engine.getFields().addSortField( engine.getFields().addFormulaField( "due", "{TASKS.DUE}", FormulaField.FORMULA_USER ), SortField.ASCENDING_ORDER );
        File file = dir.resolve( "sorted.rpt" ).toFile();
        RDC.saveEngine( file, engine );
        // Saving and loading checks that the file keeps sorts on columns that no element shows.
        String text = render( RDC.loadEngine( file, Engine.EXPORT_TXT ) );
        // PRIO descending, then DUE ascending: Dora (3, 1), Bob (3, 2), Carla (2, 3), Anna (1, 1).
        assertEquals( List.of( "Dora", "Bob", "Carla", "Anna" ), lines( text, "Anna", "Bob", "Carla", "Dora" ) );
    }
}
