package com.inet.report.encode;

import java.awt.Image;

/**
 * Meta information for a picture, which is used for example by a report server.
 */
public interface PictureMetaData
{

    /**
     * Get width of the picture.
     */
    int getWidth();

    /**
     * Get height of the picture.
     */
    int getHeight();

    /**
     * Tells whether the image is a multi-page image (like a Tiff-file) or a single page
     * image (like a jpg-file).
     * 
     * @return true if the image is multi-page, else false.
     */
    boolean isMultiPage();

    /**
     * Returns true if the image is scaled and aligned by the client renderer. When true
     * the server will send the original image dpi and size without resizing (this will
     * reduce the bandwidth and is the best quality). When false then the image is already
     * aligned and scaled to avoid unneeded transferred pixels (will reduce bandwidth) and
     * the client has to scale and align the image (no quality loss).
     * 
     * @return <code>true</code> if the image is scaled and aligned by the client.
     */
    public boolean isAutoScaledAndAligned();

    /**
     * Creates a thumbnail for this image with the defined dimensions. The dimensions must
     * fit into this image. For multipage images only the first page will be used.
     * 
     * @param width the width of the image (must not be larger than this width)
     * @param height the height of the image (must not be larger than this height)
     * @return a thumbnail with the dimensions width and height or null if not big enough
     */
    public abstract Image createThumbnail( int width, int height );
}
