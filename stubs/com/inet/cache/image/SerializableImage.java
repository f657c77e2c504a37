// Stand-in for the platform's SerializableImage: an image that keeps its encoded data and can be serialized.
package com.inet.cache.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.http.utils.MimeTypes;

/**
 * A buffered image that also keeps the encoded data it came from and a description. It is
 * serialized as its encoded data.
 */
public class SerializableImage extends BufferedImage implements Serializable {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final byte[]      data;

    @Nullable
    private final String      description;

    /**
     * Creates the image.
     * @param image the image, or null to decode the data
     * @param data the encoded data, or null
     * @param description the description, or null
     */
    public SerializableImage( @Nullable Image image, @Nullable byte[] data, @Nullable String description ) {
        this( image != null ? toBuffered( image ) : decode( data ), data, description );
    }

    private SerializableImage( @Nonnull BufferedImage source, @Nullable byte[] data, @Nullable String description ) {
        super( source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = createGraphics();
        g.drawImage( source, 0, 0, null );
        g.dispose();
        this.data = data;
        this.description = description;
    }

    private static BufferedImage toBuffered( Image image ) {
        if( image instanceof BufferedImage ) {
            return (BufferedImage)image;
        }
        int w = Math.max( 1, image.getWidth( null ) );
        int h = Math.max( 1, image.getHeight( null ) );
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.drawImage( image, 0, 0, null );
        g.dispose();
        return img;
    }

    private static BufferedImage decode( byte[] data ) {
        if( data == null ) {
            throw new IllegalArgumentException( "Neither image nor data" );
        }
        try {
            BufferedImage img = ImageIO.read( new ByteArrayInputStream( data ) );
            if( img == null ) {
                throw new IOException( "Unknown image format" );
            }
            return img;
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Returns the format of the encoded data.
     * @return "png", "jpeg", "gif", "bmp" and so on, null if there is no data or its format is unknown
     */
    @Nullable
    public String getOriginalFormat() {
        if( data == null ) {
            return null;
        }
        String mime = MimeTypes.getMimeTypeFromData( data );
        return mime.startsWith( "image/" ) ? mime.substring( 6 ).replace( "x-", "" ).replace( "+xml", "" ) : null;
    }

    /**
     * Returns the description.
     * @return the description, may be null
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Writes the image as its encoded data, PNG if there was none.
     * @return the serialized form
     */
    private Object writeReplace() {
        return new Serialized( data, description, this );
    }

    /**
     * The serialized form of an image.
     */
    private static class Serialized implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[]      encoded;

        private final boolean     original;

        private final String      desc;

        Serialized( byte[] data, String description, BufferedImage image ) {
            desc = description;
            original = data != null;
            if( data != null ) {
                encoded = data;
            } else {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                try {
                    ImageIO.write( image, "png", out );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
                encoded = out.toByteArray();
            }
        }

        private Object readResolve() {
            return new SerializableImage( null, encoded, desc ).withoutData( original );
        }
    }

    private SerializableImage withoutData( boolean keepData ) {
        return keepData ? this : new SerializableImage( this, null, description );
    }
}
