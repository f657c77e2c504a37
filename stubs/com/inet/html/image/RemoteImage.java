// Small working replacement for the HTML engine's RemoteImage: an image that is loaded from a URL, with its raw data.
package com.inet.html.image;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;

/**
 * An image loaded from a resolver.
 */
public class RemoteImage {

    private final URLResolver resolver;

    private volatile byte[] data;

    private volatile Image image;

    private volatile boolean done;

    /**
     * Creates the image; it is loaded with load.
     * @param resolver the resolver of the image
     */
    RemoteImage( URLResolver resolver ) {
        this.resolver = resolver;
    }

    /**
     * Loads the data and decodes the image, then informs the observer.
     * @param timeoutProvider the timeouts of the document
     * @param observer the observer or null
     */
    void load( @Nullable InetHtmlDocument.TimeoutProvider timeoutProvider, @Nullable ImageObserver observer ) {
        int flags = ImageObserver.ERROR;
        try( InputStream in = resolver.getContent( timeoutProvider ) ) {
            if( in != null ) {
                byte[] bytes = in.readAllBytes();
                data = bytes;
                image = ImageIO.read( new ByteArrayInputStream( bytes ) );
                if( image != null ) {
                    flags = ImageObserver.ALLBITS | ImageObserver.WIDTH | ImageObserver.HEIGHT;
                }
            }
        } catch( IOException | RuntimeException e ) {
            com.inet.html.utils.Logger.warning( "Image " + resolver.getOriginalURI() + " could not be loaded: " + e );
        } finally {
            done = true;
        }
        if( observer != null ) {
            Image img = image;
            observer.imageUpdate( img, flags, 0, 0, img != null ? img.getWidth( null ) : -1, img != null ? img.getHeight( null ) : -1 );
        }
    }

    /**
     * Returns the loaded data.
     * @return the bytes or null if loading failed or is not done
     */
    @Nullable
    public byte[] getImageData() {
        return data;
    }

    /**
     * Returns the decoded image.
     * @return the image or null if loading failed or is not done
     */
    @Nullable
    public Image getImage() {
        return image;
    }

    /**
     * Returns whether loading has ended.
     * @return true if done, with or without success
     */
    public boolean isDone() {
        return done;
    }
}
