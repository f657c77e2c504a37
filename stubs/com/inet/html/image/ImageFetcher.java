// Small working replacement for the HTML engine's ImageFetcher: opens URL connections for images with timeouts.
package com.inet.html.image;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import com.inet.html.InetHtmlConfiguration;

/**
 * Opens the connections of images.
 */
public class ImageFetcher {

    private ImageFetcher() {
    }

    /**
     * Opens a connection.
     * @param url the URL
     * @param timeout the connect and read timeout in milliseconds, a negative value for the default of the browser
     *            configuration
     * @return the connection, connected
     * @throws IOException if the connection fails
     */
    public static URLConnection openConnection( URL url, int timeout ) throws IOException {
        int t = timeout >= 0 ? timeout : InetHtmlConfiguration.getBrowserConfig().getDefaultTimeout();
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout( t );
        connection.setReadTimeout( t );
        connection.setUseCaches( true );
        connection.connect();
        return connection;
    }
}
