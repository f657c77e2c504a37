// Stand-in for the server platform's PrivateCloudLicenseTimerTask: checks that a server URL reaches this server.
package com.inet.config.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks whether a URL that should name this server answers.
 */
public class PrivateCloudLicenseTimerTask {

    /**
     * Checks a URL.
     * @param url the URL
     * @return null if a server answers there, else the reason why not
     */
    @Nullable
    public static String externalUrlAssignable( @Nonnull URL url ) {
        try {
            URLConnection con = url.openConnection();
            con.setConnectTimeout( 2000 );
            con.setReadTimeout( 2000 );
            if( con instanceof HttpURLConnection ) {
                int status = ( (HttpURLConnection)con ).getResponseCode();
                ( (HttpURLConnection)con ).disconnect();
                return status > 0 ? null : "No HTTP answer from " + url;
            }
            con.connect();
            return null;
        } catch( IOException e ) {
            return "The URL " + url + " can't be reached: " + e.getMessage();
        }
    }
}
