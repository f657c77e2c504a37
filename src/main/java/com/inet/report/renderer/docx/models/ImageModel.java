package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * An image of the report, given as image or encoded data (PNG, JPEG, GIF, BMP or EMF).
 */
public class ImageModel implements Element
{
    private final BufferedImage image;

    private final byte[] data;

    private final Rectangle bounds;

    private final Rectangle sourceBounds;

    private final Adornment adornment;

    private final Hyperlink hyperlink;

    private final String mediaKey;

    private final boolean inline;

    /**
     * new instance
     * 
     * @param image the image or null
     * @param data the encoded image or null
     * @param bounds the visible area
     * @param sourceBounds the area of the whole image
     * @param adornment the border
     * @param hyperlink the hyperlink or null
     * @param mediaKey key of equal images or null
     * @param inline true, if the picture flows with the text
     */
    public ImageModel( @Nullable BufferedImage image, byte @Nullable [] data, Rectangle bounds, Rectangle sourceBounds, Adornment adornment,
                       @Nullable Hyperlink hyperlink, @Nullable String mediaKey, boolean inline )
    {
        // Nothing here checks that image or data is set, so both may be null. The array and the
        // rectangles are kept by reference, so later changes by the caller show through.
        this.image = image;
        this.data = data;
        this.bounds = bounds;
        // bounds is the visible part and sourceBounds the whole image; where they differ, only
        // part of the image is shown.
        this.sourceBounds = sourceBounds;
        this.adornment = adornment;
        this.hyperlink = hyperlink;
        this.mediaKey = mediaKey;
        this.inline = inline;
    }

    @Override
    public BufferedImage getImage()
    {
        return image;
    }

    @Override
    public byte[] getData()
    {
        // Returns the stored array itself, not a copy.
        return data;
    }

    @Override
    public Rectangle getBounds()
    {
        return bounds;
    }

    @Override
    public Rectangle getSourceBounds()
    {
        return sourceBounds;
    }

    @Override
    public Adornment getAdornment()
    {
        return adornment;
    }

    @Override
    public Hyperlink getHyperlink()
    {
        return hyperlink;
    }

    @Override
    public String getMediaKey()
    {
        return mediaKey;
    }

    @Override
    public boolean isInline()
    {
        return inline;
    }
}
