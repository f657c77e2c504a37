package com.inet.report.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The parameters that make up the key of a report in the cache.
 */
public class ReportKeyUtilsTest {

    @Test
    public void keyLeavesOutRequestParametersUntilAllowed() {
        Properties props = new Properties();
        props.setProperty( "report", "file:a b.rpt" );
        props.setProperty( "prompt0", "1" );
        props.setProperty( "page", "3" );
        props.setProperty( "password", "secret" );
        props.setProperty( "vgen", "7" );
        // page and password stay out of the key, and so does vgen until it is allowed; keys come
        // in sorted order and values stay unencoded.
        assertEquals( "prompt0=1&report=file:a b.rpt", ReportKeyUtils.getRelevantParams( props, true, false ) );

        // This is static state shared by all tests, hence the reset in the finally block.
        ReportKeyUtils.addAllowedKeyParameter( "vgen", Boolean.TRUE );
        try {
            // The true last flag encodes ':' as %3A and the space as %20.
            assertEquals( "prompt0=1&report=file%3Aa%20b.rpt&vgen=7", ReportKeyUtils.getRelevantParams( props, true, true ) );
        } finally {
            ReportKeyUtils.addAllowedKeyParameter( "vgen", Boolean.FALSE );
        }
    }
}
