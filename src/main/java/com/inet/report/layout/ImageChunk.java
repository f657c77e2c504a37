package com.inet.report.layout;

import com.inet.annotations.InternalApi;

import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * An image in a text. Width and height are in pixels.
 */
@InternalApi
public class ImageChunk extends Chunk
{
    /**
     * Transient, so getImage returns null after deserialization.
     */
    private final transient BufferedImage image;

    private final int height;

    /**
     * Constructor
     *
     * @param image the image
     * @param width the width in pixels
     * @param height the height in pixels
     */
    public ImageChunk( @Nonnull BufferedImage image, int width, int height )
    {
        chunkType = IMAGE_CHUNK;
        this.image = image;
        // width is inherited from Chunk. Here it is in pixels, whereas IndentChunk stores twips in
        // it.
        this.width = width;
        this.height = height;
    }

    /**
     * @return the image
     */
    public BufferedImage getImage()
    {
        return image;
    }

    /**
     * @return the height in pixels
     */
    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        return "<img " + width + "x" + height + ">";
    }
}
