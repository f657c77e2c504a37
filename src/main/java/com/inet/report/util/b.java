package com.inet.report.util;

import com.inet.lib.util.StringFunctions;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Builds the HTML error answers of the report servlet.
 */
class b {

    /**
     * The error as HTML fragment for the HTML viewer.
     *
     * @param t the error
     * @param parameters the request parameters
     * @return the UTF-8 bytes
     */
    static byte[] b( Throwable t, Properties parameters ) {
        return fragment( t ).getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * The error as complete HTML page.
     *
     * @param t the error
     * @param parameters the request parameters
     * @return the UTF-8 bytes
     */
    static byte[] c( Throwable t, Properties parameters ) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Error</title></head>\n<body>\n"
            + fragment( t ) + "\n</body></html>\n";
        return page.getBytes( StandardCharsets.UTF_8 );
    }

    private static String fragment( Throwable t ) {
        return "<div class=\"error\"><h2>" + StringFunctions.encodeHTML( t.getClass().getSimpleName() ) + "</h2><p>"
            + StringFunctions.encodeHTML( StringFunctions.getUserFriendlyErrorMessage( t ) ) + "</p></div>";
    }
}
