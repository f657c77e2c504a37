package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.Adornment;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An image of a flowing text layout; it is placed into its line when the line is written.
 */
public class PlaceholderEvaluable extends DrawImage
{

    /**
     * Creates the item.
     *
     * @param image the image or null if the data is given
     * @param data the encoded image or null
     * @param description the description or null
     * @param bounds the area of the image
     * @param clip the visible area
     * @param adornment the border
     * @param hyperlink the hyperlink or null
     * @param tooltip the tooltip or null
     * @param mimeType the mime type of the data
     */
    public PlaceholderEvaluable( @Nullable Image image, byte[] data, String description, @Nonnull Rectangle bounds, @Nonnull Rectangle clip,
                                 @Nonnull Adornment adornment, String hyperlink, String tooltip, String mimeType )
    {
        // The mime type is no key of equal images, so the image is not shared with other items.
        super( image, data, null, bounds, clip, adornment, hyperlink, tooltip, description );
    }
}
