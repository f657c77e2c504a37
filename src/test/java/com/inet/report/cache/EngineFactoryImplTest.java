package com.inet.report.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.util.ReportKeyUtils;

/**
 * The key under which the cache keeps a rendered report.
 */
public class EngineFactoryImplTest {

    private static Properties props( String... pairs ) {
        Properties props = new Properties();
        for( int i = 0; i < pairs.length; i += 2 ) {
            props.setProperty( pairs[i], pairs[i + 1] );
        }
        return props;
    }

    private static ReportCacheKey key( String... pairs ) throws ReportException {
        return new EngineFactoryImpl().getKey( props( pairs ) );
    }

    @Test
    public void keyHoldsReportParametersAndFormat() throws ReportException {
        Properties request = props( "report", "file:a.rpt", "prompt0", "1", "export_fmt", "pdf", "page", "2" );
        ReportCacheKey key = new EngineFactoryImpl().getKey( request );
        assertEquals( "file:a.rpt", key.getReport() );
        assertEquals( "pdf", key.getFormat() );
        assertEquals( "prompt0=1&report=file:a.rpt", key.getParameter() );
        assertEquals( "pdf", request.getProperty( "export_fmt" ) );

        // the page is no part of the key, the format and the prompts are
        assertEquals( key, key( "page", "5", "prompt0", "1", "report", "file:a.rpt", "export_fmt", "pdf" ) );
        assertNotEquals( key, key( "report", "file:a.rpt", "prompt0", "1", "export_fmt", "html" ) );
        assertNotEquals( key, key( "report", "file:a.rpt", "prompt0", "2", "export_fmt", "pdf" ) );
    }

    @Test
    public void reportsNameAndDataVersion() throws ReportException {
        assertEquals( "file:b.rpt", key( "reports", "file:b.rpt" ).getReport() );
        assertEquals( "", key( "export_fmt", "pdf" ).getReport() );

        // the version of the data counts only once it is a key parameter; it is no part of the equality
        assertEquals( 0, key( "report", "a", "vgen", "17" ).getVGen() );
        ReportKeyUtils.addAllowedKeyParameter( "vgen", Boolean.TRUE );
        try {
            assertEquals( 17, key( "report", "a", "vgen", "17" ).getVGen() );
            assertEquals( 0, key( "report", "a", "vgen", "x" ).getVGen() );
            assertEquals( new ReportCacheKey( "a", "p", "pdf", 1 ), new ReportCacheKey( "a", "p", "pdf", 2 ) );
        } finally {
            ReportKeyUtils.addAllowedKeyParameter( "vgen", Boolean.FALSE );
        }
    }

    @Test
    public void keyFactoryFormatWithAndWithoutExportFormat() {
        assertEquals( "", new ReportKeyFactory( props( "report", "file:a.rpt" ) ).getExportFormat() );
        assertEquals( "", new ReportKeyFactory( props( "report", "file:a.rpt" ) ).getOutputFormat() );
        assertEquals( "pdf", new ReportKeyFactory( props( "report", "file:a.rpt", "export_fmt", "pdf:1" ) ).getExportFormat() );
    }
}
