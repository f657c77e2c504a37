package com.inet.report.database.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.LicensedRun;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.TableSourceInfo;

/**
 * Reading the JSON file of a data source (src/test/resources/sample.json, as sample-datasource.xml names it):
 * tables, columns and rows.
 */
public class JsonDataFactoryTest {

    /**
     * Points datasource 0 of the engine at the file; the class name in the configuration selects
     * JsonDataFactory.
     */
    private static Datasource sampleDatasource( Engine engine, String file ) throws ReportException {
        DataSourceConfiguration config = new DataSourceConfiguration( "sample" );
        config.setDatabaseClassname( JsonDataFactory.class.getName() );
        config.addProperty( "file", file );
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.setDataSourceConfiguration( config );
        return ds;
    }

    @Test
    public void readsTablesColumnsAndRows() throws Exception {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        // The relative path resolves against the working directory, which must be the project
        // root.
        Datasource ds = sampleDatasource( engine, new File( "src/test/resources/sample.json" ).getAbsolutePath() );
        DataFactory factory = ds.getDataFactory();
        assertTrue( factory instanceof JsonDataFactory );

        Map<String, TableSourceInfo> tables = factory.getTableSourceInfos( ds, null );
        assertEquals( 1, tables.size() );
        String table = tables.keySet().iterator().next();
        // The alias "sample" is what the formulas below reference as {sample.amount} and
        // {sample.name}.
        TableSource ts = ds.createTablesource( table, "sample" );
        List<ColumnInfo> columns = factory.getColumns( ts );
        assertEquals( 2, columns.size() );
        assertEquals( "name", columns.get( 0 ).getName() );
        assertEquals( Field.STRING, columns.get( 0 ).getDataType() );
        assertEquals( "amount", columns.get( 1 ).getName() );
        assertEquals( Field.NUMBER, columns.get( 1 ).getDataType() );
        // Columns are added to the table source before its data is read.
        for( ColumnInfo column : columns ) {
            ts.addColumn( column.getName(), column.getDataType() );
        }

        // only the columns the report uses are read
        engine.getFields().addFormulaField( "doubled", "{sample.amount} * 2", 0 );
        engine.getFields().addFormulaField( "who", "{sample.name}", 0 );
        ResultSet rs = factory.getTableSourceData( ts ).getData();
        StringBuilder rows = new StringBuilder();
        while( rs.next() ) {
            rows.append( rs.getString( "name" ) ).append( '=' ).append( rs.getDouble( "amount" ) ).append( ';' );
        }
        // The amount goes through getDouble, so 30 shows as 30.0.
        assertEquals( "Anna=12.5;Bob=7.25;Carla=30.0;", rows.toString() );
    }

    @Test
    public void missingFileOrTableIsAnError() throws ReportException {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Datasource ds = sampleDatasource( engine, new File( "src/test/resources/missing.json" ).getAbsolutePath() );
        // A missing file already fails when the tables are listed.
        assertThrows( ReportException.class, () -> ds.getDataFactory().getTableSourceInfos( ds, null ) );

        Engine engine2 = RDC.createEmptyEngine( Engine.NO_EXPORT );
        Datasource ds2 = sampleDatasource( engine2, new File( "src/test/resources/sample.json" ).getAbsolutePath() );
        // A table the file doesn't contain makes getColumns fail and never shows in the table
        // listing.
        TableSource unknown = ds2.createTablesource( "root.nothing", "nothing" );
        assertThrows( ReportException.class, () -> ds2.getDataFactory().getColumns( unknown ) );
        assertFalse( ds2.getDataFactory().getTableSourceInfos( ds2, null ).containsKey( "root.nothing" ) );
    }

    @Test
    public void mixedColumnIsStringWithItsNumbersAsText( @TempDir Path dir ) throws Exception {
        // zip holds strings with leading zeros and one plain number, 75001.
        Path json = Files.writeString( dir.resolve( "people.json" ),
                                       "{\"people\":[{\"name\":\"Anna\",\"zip\":\"10115\"},{\"name\":\"Bob\",\"zip\":75001},{\"name\":\"Cleo\",\"zip\":\"04109\"}]}" );
        // EXPORT_TXT makes the page data plain text that a pattern can match.
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_TXT );
        Datasource ds = sampleDatasource( engine, json.toString() );
        TableSource ts = ds.createTablesource( ds.getDataFactory().getTableSourceInfos( ds, null ).keySet().iterator().next(), "people" );
        for( ColumnInfo column : ds.getDataFactory().getColumns( ts ) ) {
            ts.addColumn( column.getName(), column.getDataType() );
        }
        // A column that mixes strings and numbers becomes STRING.
        assertEquals( Field.STRING, ts.getDatabaseField( "zip" ).getValueType() );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        // x 0 and x 2000 with width 1900 keep the two fields apart, name before zip on one line.
        detail.addFieldElement( ts.getDatabaseField( "name" ), 0, 0, 1900, 250 );
        detail.addFieldElement( ts.getDatabaseField( "zip" ), 2000, 0, 1900, 250 );
        LicensedRun.execute( engine );
        // Runs of spaces and tabs collapse to one space, so the exact layout widths don't matter.
        String text = new String( engine.getPageData( 1 ), StandardCharsets.UTF_8 ).replaceAll( "[ \\t]+", " " );
        // 04109 keeps its leading zero and 75001 prints without decimals, since both are text.
        assertTrue( text.matches( "(?s).*Anna 10115\\s+Bob 75001\\s+Cleo 04109\\s.*" ), text );
    }
}
