package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class with the raw data buffer and a cache for the decoded image.
 */
@InternalApi
public abstract class AbstractDecoder implements Decoder {

    /**
     * Buffer with the raw data for decoding.
     */
    protected byte[] buffer;

    /**
     * start offset inside the buffer
     */
    protected int offset;

    /**
     * Length inside the buffer after the offset
     */
    protected int length;

    /**
     * The cache fields are transient, so after readExternal the cache starts empty and the image
     * is decoded again on first use.
     */
    private transient BufferedImage cachedImage;

    private transient int cachedWidth;

    private transient int cachedHeight;

    /**
     * Zero means the hash has not been computed yet. A buffer whose hash really is 0 is rehashed
     * on every call.
     */
    private transient int cachedHash = 0;

    /**
     * Constructor for externalizable interface and Reflection.
     */
    public AbstractDecoder() {
        // constructor for externalizable
    }

    /**
     * @param buffer initial raw data
     * @param offset start offset inside the buffer
     * @param length length inside the buffer after the offset
     */
    AbstractDecoder( byte[] buffer, int offset, int length ) {
        // The array is stored as given, so later changes by the caller to its contents show up in
        // decoding, hashCode and equals.
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Set the current buffer a new raw data buffer.
     * 
     * @param buffer raw data buffer
     * @param offset start offset inside the buffer
     * @param length length inside the buffer after the offset
     */
    public void setBuffer( byte[] buffer, int offset, int length ) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getBuffer()
     */
    @Override
    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Helper method for setting new image
     * 
     * @param width desired image width in pixel
     * @param height desired image height in pixel
     */
    synchronized private void updateImage( int width, int height ) {
        // The next check is here so that if two threads both draw the image simultaneously
        // the second thread does not decode again after the first one has already updated the image
        if( cachedImage == null || width != cachedWidth || height != cachedHeight ) {
            try {
                cachedImage = decodeImage( width, height );
                cachedWidth = width;
                cachedHeight = height;
            } catch( Exception e ) {
                BaseUtils.error( e );
                // cachedWidth and cachedHeight keep their previous values here. A later call
                // decodes again unless the size matches the last successful decode.
                cachedImage = DecoderFactory.getErrorImage( e.getLocalizedMessage(), width, height );
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getResolutionScaleX()
     */
    @Override
    public double getResolutionScaleX() {
        return 1.0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getResolutionScaleY()
     */
    @Override
    public double getResolutionScaleY() {
        return 1.0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getImage(int, int)
     */
    @Override
    public BufferedImage getImage( int width, int height ) {
        // This check runs without the lock, so a cached image of the requested size is returned
        // without entering updateImage. updateImage repeats the check while holding the lock.
        if( cachedImage == null || width != cachedWidth || height != cachedHeight ) {
            updateImage( width, height );
        }
        return cachedImage;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getWidth()
     */
    @Override
    public int getWidth() {
        // Converts pixels to twips, for example 200 pixels wide gives 3000 twips. The 100x100
        // request only matters for subclasses whose decodeImage uses the requested size.
        BufferedImage image = getImage( 100, 100 );
        return image.getWidth( null ) * 15; // 15 twips per pixel
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#getHeight()
     */
    @Override
    public int getHeight() {
        BufferedImage image = getImage( 100, 100 );
        return image.getHeight( null ) * 15; // 15 twips per pixel
    }

    /**
     * Decode single image from raw data
     * 
     * @param width desired image width in pixel
     * @param height desired image height in pixel
     * @return the decoded image
     * @throws Exception different exceptions can be thrown by the used image decoder
     */
    protected abstract BufferedImage decodeImage( int width, int height ) throws Exception;

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        // readExternal reads the fields in this same order: array, offset, length.
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if( cachedHash != 0 ) {
            return cachedHash;
        }

        // The hash covers the whole array, not just offset..offset+length, matching equals. For
        // example {1, 2} gives (0*31+1)*31+2 = 33.
        for( int i = 0; i < buffer.length; i++ ) {
            cachedHash = cachedHash * 31 + buffer[i];
        }
        return cachedHash;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // A null argument throws NullPointerException here, since o is dereferenced before any
        // check.
        if( o.getClass() != getClass() ) {
            return false;
        }
        AbstractDecoder d = (AbstractDecoder)o;
        // Comparing hashes first rejects most unequal buffers before the byte-by-byte loop.
        if( d.hashCode() != hashCode() ) {
            return false;
        }

        if( d.buffer.length != buffer.length ) {
            return false;
        }

        for( int i = 0; i < buffer.length; i++ ) {
            if( d.buffer[i] != buffer[i] ) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#isMultiPage()
     */
    @Override
    public boolean isMultiPage() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#createThumbnail(int, int)
     */
    @Override
    public Image createThumbnail( int width, int height ) {
        return scaleDownKeepAspectRatio( getImage( width, height ), width, height );
    }

    /**
     * Helper for thumbnail images which always are in the original ratio.
     * 
     * @param img image
     * @param width max output width in pixel
     * @param height max output height in pixel
     * @return the scaled image
     */
    protected static Image scaleDownKeepAspectRatio( Image img, int width, int height ) {
        int w = img.getWidth( null );
        int h = img.getHeight( null );
        // Images already inside the bounds are returned unchanged, so this only scales down, never
        // up.
        if( w > width || h > height ) {
            // need to scale
            if( w * height > h * width ) {
                // w/h > width/height
                return img.getScaledInstance( width, -1, Image.SCALE_DEFAULT );
            } else {
                return img.getScaledInstance( -1, height, Image.SCALE_DEFAULT );
            }
        }
        return img;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.encode.Decoder#isAutoScaledAndAligned()
     */
    @Override
    public boolean isAutoScaledAndAligned() {
        return false;
    }

}
