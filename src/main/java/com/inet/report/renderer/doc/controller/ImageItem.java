package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.Adornment;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Draws an image of an element of a band.
 */
public class ImageItem extends DrawImage
{

    /**
     * Creates the item.
     *
     * @param image the image or null if the data is given
     * @param data the encoded image or null
     * @param mimeType the mime type of the data
     * @param bounds the area of the image
     * @param clip the visible area
     * @param adornment the border
     * @param hyperlink the hyperlink or null
     * @param tooltip the tooltip or null
     * @param imageMap the image map of the image or null
     */
    public ImageItem( @Nullable Image image, byte[] data, String mimeType, @Nonnull Rectangle bounds, @Nonnull Rectangle clip,
                      @Nonnull Adornment adornment, String hyperlink, String tooltip, String imageMap )
    {
        // The mime type is no key of equal images, so the image is not shared with other items.
        super( image, data, null, bounds, clip, adornment, hyperlink, tooltip, imageMap );
    }
}
