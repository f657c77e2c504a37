// Stand-in for the server platform's PreviewGenerator: makes preview images of a given size.
package com.inet.plugin.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Makes preview images: an image is scaled to fit a square of a given size.
 */
public class PreviewGenerator {

    /**
     * A preview image as PNG data.
     */
    public static class ImagePreview {

        private final byte[] data;

        private final int    width;

        private final int    height;

        ImagePreview( @Nonnull byte[] data, int width, int height ) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the PNG data.
         * @return the data
         */
        @Nonnull
        public byte[] getData() {
            return data;
        }

        /**
         * Returns the width.
         * @return pixels
         */
        public int getWidth() {
            return width;
        }

        /**
         * Returns the height.
         * @return pixels
         */
        public int getHeight() {
            return height;
        }
    }

    /**
     * Makes a preview from image data.
     * @param source gives the image data, or null if there is none
     * @param format the format of the data, e.g. "png"
     * @param size the size of the square the preview fits into
     * @param keepSmaller true to keep an image that is already smaller unscaled
     * @return the preview, null if the source gives no image
     * @throws IOException if the data can't be read
     */
    @Nullable
    public static ImagePreview generatePreviewImage( @Nonnull Callable<InputStream> source, @Nonnull String format, int size, boolean keepSmaller ) throws IOException {
        BufferedImage image;
        try( InputStream in = source.call() ) {
            if( in == null ) {
                return null;
            }
            image = ImageIO.read( in );
        } catch( IOException e ) {
            throw e;
        } catch( Exception e ) {
            throw new IOException( e );
        }
        if( image == null ) {
            throw new IOException( "The " + format + " data is no readable image" );
        }
        double scale = Math.min( (double)size / image.getWidth(), (double)size / image.getHeight() );
        if( keepSmaller && scale > 1 ) {
            scale = 1;
        }
        int w = Math.max( 1, (int)Math.round( image.getWidth() * scale ) );
        int h = Math.max( 1, (int)Math.round( image.getHeight() * scale ) );
        BufferedImage preview = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = preview.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g.drawImage( image, 0, 0, w, h, null );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( preview, "png", out );
        return new ImagePreview( out.toByteArray(), w, h );
    }
}
