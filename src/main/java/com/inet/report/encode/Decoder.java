package com.inet.report.encode;

import java.awt.image.BufferedImage;
import java.io.Externalizable;

import javax.annotation.Nonnull;

/**
 * Decodes the data of a picture: it knows the format, the size and the resolution of the picture and creates the
 * image in a requested size.
 */
public interface Decoder extends PictureMetaData, Externalizable {

    /**
     * Sets the encoded data of the picture.
     * @param buffer the data
     * @param offset the start of the data in the buffer
     * @param length the length of the data
     */
    void setBuffer( byte[] buffer, int offset, int length );

    /**
     * Returns the encoded data of the picture.
     * @return the data
     */
    byte[] getBuffer();

    /**
     * Returns the name of the picture format. A decoder of image data without a file format, such as raw pixels or
     * an error picture, gives the format in which its image is written: PNG.
     * @return the format, for example "png"
     */
    default String getFormat() {
        // By default the picture is reported as PNG; a decoder with a file format of its own
        // overrides this.
        return "png";
    }

    /**
     * Returns the factor from the pixels of the picture to twips in x direction.
     * @return the factor
     */
    double getResolutionScaleX();

    /**
     * Returns the factor from the pixels of the picture to twips in y direction.
     * @return the factor
     */
    double getResolutionScaleY();

    /**
     * Returns the image in the given size.
     * @param width the width in pixels
     * @param height the height in pixels
     * @return the image
     */
    BufferedImage getImage( int width, int height );

    /**
     * Returns whether an export format can take the encoded data as it is. A decoder whose format an export can
     * embed directly overrides this; other pictures are always decoded and written in a format of the export.
     * @param exportFormat the export format
     * @return true if the original data can be used
     */
    default boolean useOriginal( @Nonnull String exportFormat ) {
        // By default no export takes the data as it is, so the picture is decoded and written
        // again in a format of the export.
        return false;
    }
}
