package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.EncodingFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Decides which request parameters make up the key of a report in the cache: the parameters that
 * change the rendered report. Parameters of the request itself (command, page, viewer, server
 * address) are left out, and so are the parameters that the configuration has not enabled for the
 * key (vgen, locale, timezone).
 */
@InternalApi
public class ReportKeyUtils {

    /**
     * Synchronized because addAllowedKeyParameter can change the set while other threads build
     * keys with isNotInKeys.
     */
    private static final Set<String> NOT_IN_KEYS = Collections.synchronizedSet( new HashSet<>() );

    static {
        // This is the default. vgen, locale and timezone stay out of the key until the
        // configuration allows them through addAllowedKeyParameter.
        Collections.addAll( NOT_IN_KEYS, UrlConstants.CMD, "page", "init", UrlConstants.VIEWER, UrlConstants.PROMPT_ON_REFRESH,
                            "context", "application_context", "http_server", "http_server_port", "PropertyChecker",
                            "vgen", UrlConstants.LOCALE, "timezone" );
    }

    /**
     * Sets whether a parameter is part of the report key.
     *
     * @param key the name of the parameter
     * @param allowed true if the parameter changes the report and is part of the key
     */
    public static void addAllowedKeyParameter( String key, Boolean allowed ) {
        // A null value counts as false, so the parameter is left out of the key.
        if( Boolean.TRUE.equals( allowed ) ) {
            NOT_IN_KEYS.remove( key );
        } else {
            NOT_IN_KEYS.add( key );
        }
    }

    /**
     * Checks whether a parameter is left out of the report key.
     *
     * @param key the name of the parameter
     * @return true if the parameter is not part of the key
     */
    public static boolean isNotInKeys( String key ) {
        return NOT_IN_KEYS.contains( key );
    }

    /**
     * Returns the parameters of the report key as query, e.g. <code>prompt0=1&amp;report=a.rpt</code>.
     *
     * @param props the decoded parameters
     * @param sort true to sort the parameters by name
     * @param hash true to encode the names and values for a URL, false for the plain text of the key
     * @return the query
     */
    public static String getRelevantParams( Properties props, boolean sort, boolean hash ) {
        List<String> keys = new ArrayList<>();
        for( String key : props.stringPropertyNames() ) {
            // "password" is never part of the key, whatever addAllowedKeyParameter was called
            // with.
            if( "password".equals( key ) || isNotInKeys( key ) ) {
                continue;
            }
            keys.add( key );
        }
        // Without sorting, the names come in the order of the property set, so equal parameters
        // can give different key strings.
        if( sort ) {
            Collections.sort( keys );
        }
        // {report=a.rpt, prompt0=1, page=2} sorted gives "prompt0=1&report=a.rpt". Empty or fully
        // excluded props give "".
        StringBuilder query = new StringBuilder();
        for( String key : keys ) {
            if( query.length() > 0 ) {
                query.append( '&' );
            }
            String value = props.getProperty( key );
            query.append( hash ? EncodingFunctions.encodeUrlParameter( key ) : key ).append( '=' )
                 .append( hash ? EncodingFunctions.encodeUrlParameter( value ) : value );
        }
        return query.toString();
    }
}
