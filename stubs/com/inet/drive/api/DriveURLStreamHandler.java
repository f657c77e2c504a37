// Stand-in for the server platform's handler of the drive URL protocol: "drive:" URLs read the content of drive entries.
package com.inet.drive.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.annotation.Nonnull;

import com.inet.drive.api.feature.Content;
import com.inet.lib.util.EncodingFunctions;

/**
 * The handler of "drive:" URLs such as "drive:/reports/sales.rpt": the path of the URL is the path of
 * an entry of the {@link Drive}, and the content of the entry is the content of the URL.
 */
public class DriveURLStreamHandler extends URLStreamHandler {

    /** The protocol of the drive. */
    public static final String PROTOCOL   = "drive";

    private static boolean     registered;

    /**
     * Makes "drive:" URLs known to the Java runtime, as the loaded drive plug-in does. A second call
     * does nothing.
     */
    public static synchronized void register() {
        if( !registered ) {
            URL.setURLStreamHandlerFactory( protocol -> PROTOCOL.equals( protocol ) ? new DriveURLStreamHandler() : null );
            registered = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection( @Nonnull URL url ) throws IOException {
        return new URLConnection( url ) {

            private Content content;

            @Override
            public void connect() throws IOException {
                if( content == null ) {
                    DriveEntry entry = Drive.getInstance().resolve( EncodingFunctions.decodeUrlPath( url.getPath() ) );
                    if( entry == null || !entry.hasFeature( Content.class ) ) {
                        throw new FileNotFoundException( url.toString() );
                    }
                    content = entry.getFeature( Content.class );
                    connected = true;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return content.getInputStream();
            }
        };
    }
}
