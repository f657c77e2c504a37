// Small working replacement for the HTML engine's ImageCache: the images of HTML documents by their URL, loaded in
// the background or at once, including images embedded as data URIs.
package com.inet.html.image;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;
import com.inet.html.utils.Base64;

/**
 * A cache of images.
 */
public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();

    private final Map<String, SoftReference<Image>> images = new ConcurrentHashMap<>();

    private final Map<String, RemoteImage> remoteImages = new ConcurrentHashMap<>();

    /**
     * Returns the cache shared by all documents.
     * @return the cache
     */
    public static ImageCache getStaticInstance() {
        return INSTANCE;
    }

    /**
     * Returns an image, loading it at once if it is not cached. Data URIs are decoded.
     * @param uri the URI
     * @param base the base to resolve a relative URI against, or null
     * @return the image or null if it can not be loaded
     */
    @Nullable
    public Image getCachedImage( @Nonnull String uri, @Nullable URL base ) {
        String key = base != null ? base + "\0" + uri : uri;
        SoftReference<Image> ref = images.get( key );
        Image image = ref != null ? ref.get() : null;
        if( image != null ) {
            return image;
        }
        try( InputStream in = open( uri, base ) ) {
            image = in != null ? ImageIO.read( in ) : null;
        } catch( IOException | RuntimeException e ) {
            com.inet.html.utils.Logger.warning( "Image " + uri + " could not be loaded: " + e );
            image = null;
        }
        if( image != null ) {
            images.put( key, new SoftReference<>( image ) );
        }
        return image;
    }

    /**
     * Opens a URI: a data URI is decoded, other URIs are resolved against the base.
     */
    @Nullable
    private static InputStream open( String uri, @Nullable URL base ) throws IOException {
        String trimmed = uri.trim();
        if( trimmed.toLowerCase( Locale.ROOT ).startsWith( "data:" ) ) {
            int comma = trimmed.indexOf( ',' );
            if( comma < 0 ) {
                return null;
            }
            String header = trimmed.substring( 5, comma ).toLowerCase( Locale.ROOT );
            String payload = trimmed.substring( comma + 1 );
            byte[] bytes = header.endsWith( ";base64" ) ? Base64.decode( payload ) : java.net.URLDecoder.decode( payload, "ISO-8859-1" ).getBytes( "ISO-8859-1" );
            return new ByteArrayInputStream( bytes );
        }
        try {
            return new URLResolver( trimmed, base ).getContent( null );
        } catch( MalformedURLException e ) {
            return null;
        }
    }

    /**
     * Returns the image of a resolver and starts loading it if it is not loaded yet.
     * @param resolver the resolver
     * @param timeoutProvider the timeouts of the document
     * @param synchronous true to load before returning, false to load in the background
     * @param observer informed when loading ended, may be null
     * @return the image
     * @throws MalformedURLException if the URI of the resolver is no URL
     */
    public RemoteImage getImage( @Nonnull URLResolver resolver, @Nullable InetHtmlDocument.TimeoutProvider timeoutProvider, boolean synchronous,
                                 @Nullable AnimationObserver observer ) throws MalformedURLException {
        String key = resolver.getFullURL().toString();
        RemoteImage image = remoteImages.get( key );
        if( image != null && image.isDone() && image.getImage() != null ) {
            if( observer != null ) {
                Image img = image.getImage();
                observer.imageUpdate( img, java.awt.image.ImageObserver.ALLBITS, 0, 0, img.getWidth( null ), img.getHeight( null ) );
            }
            return image;
        }
        RemoteImage created = new RemoteImage( resolver );
        remoteImages.put( key, created );
        if( synchronous ) {
            created.load( timeoutProvider, observer );
        } else {
            Thread loader = new Thread( () -> created.load( timeoutProvider, observer ), "HTML image loader" );
            loader.setDaemon( true );
            loader.start();
        }
        return created;
    }
}
