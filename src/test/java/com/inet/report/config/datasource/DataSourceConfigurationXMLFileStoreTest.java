package com.inet.report.config.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Writes data source configurations as XML and reads them back.
 */
public class DataSourceConfigurationXMLFileStoreTest {

    private static DataSourceConfiguration[] read( String xml ) throws ReportException {
        return new DataSourceConfigurationXMLFileStore().readDataSourceConfigurationFromXML( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ),
                                                                                             DataSourceConfigurationManager.TEMPORARY_PREFERENCES );
    }

    @Test
    public void roundTripKeepsValuesAndEncryptsThePassword() throws ReportException {
        // The name already holds entity text; it must come back literally, not unescaped a second
        // time.
        DataSourceConfiguration saved = new DataSourceConfiguration( "a&lt;b \"c\"", DataSourceConfigurationManager.NO_STORE );
        saved.setUrl( "jdbc:x?a=1&b=<2>" );
        saved.setPassword( "pa\"ss" );
        saved.setSavePassword( true );
        DataSourceConfiguration unsaved = new DataSourceConfiguration( "second", DataSourceConfigurationManager.NO_STORE );
        unsaved.setPassword( "hidden" );
        unsaved.setSavePassword( false );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The null entry is skipped, so only two configurations come back.
        new DataSourceConfigurationXMLFileStore().saveDataSourceConfigurationToXML( new DataSourceConfiguration[] { saved, null, unsaved }, out );
        String xml = out.toString( StandardCharsets.UTF_8 );
        // The password with a quote isn't found even in escaped form, so it isn't written as plain
        // text.
        assertFalse( xml.contains( "pa&quot;ss" ), xml );
        // A password that isn't marked for saving stays out of the file.
        assertFalse( xml.contains( "hidden" ), xml );

        DataSourceConfiguration[] read = read( xml );
        assertEquals( 2, read.length );
        assertEquals( "a&lt;b \"c\"", read[0].getConfigurationName() );
        assertEquals( "jdbc:x?a=1&b=<2>", read[0].getUrl() );
        assertEquals( "pa\"ss", read[0].getPassword() );
        assertTrue( read[0].isSavePassword() );
        assertEquals( "second", read[1].getConfigurationName() );
        // That unsaved password reads back as the empty string, not null.
        assertEquals( "", read[1].getPassword() );
    }

    @Test
    public void rejectsOtherDocuments() {
        // Wrong root element, wrong child element and an unclosed document must all fail with
        // invalidDataSourceFile, not another code.
        String[] documents = { "<Reports><DataSourceConfiguration name=\"a\"/></Reports>",
            "<DataSourceConfigurations><Other name=\"a\"/></DataSourceConfigurations>", "<DataSourceConfigurations>" };
        for( String xml : documents ) {
            ReportException e = assertThrows( ReportException.class, () -> read( xml ) );
            assertEquals( ReportErrorCode.invalidDataSourceFile.getErrorCodeNumber(), e.getErrorCode(), xml );
        }
    }
}
