/*
 * Records an image draw so that it can be replayed on a document layout later, and shares image
 * bytes and decoded images between commands with the same cache key. The constructor swaps in
 * bytes already stored under the key and the image already decoded for those bytes. The draw
 * method then passes everything to the layout and stores the bytes the layout returns back under
 * the key.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.cache.image.SerializableImage;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;
import com.inet.shared.utils.WeakValueMap;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Draws image
 */
public class DrawImage extends LayoutCommand
{
    /**
     * Keyed by byte array, which compares by identity, so a hit needs the very array instance
     * stored before, as handed out by the attachment buffers.
     */
    private final static WeakValueMap<byte[], Image> imageCache = new WeakValueMap<>( new HashMap<byte[], Image>() );

    private final byte[] data;

    private final Image image;

    @Nonnull
    private final Rectangle bounds;

    @Nonnull
    private final Rectangle targetBounds;

    private final String cacheKey;

    @Nonnull
    private final Adornment adornment;

    private final String url;

    private final String target;

    /**
     * Image layout command
     * 
     * @param image an Image
     * @param data a byte[]
     * @param cacheKey a key for cache
     * @param bounds area for image
     * @param targetBounds area where image should be drawn, which can be larger than bounds
     * @param adornment adornment
     * @param url a url
     * @param target target
     * @param description the image-description
     */
    public DrawImage( @Nullable Image image, byte[] data, String cacheKey, @Nonnull Rectangle bounds,
                      @Nonnull Rectangle targetBounds, @Nonnull Adornment adornment, String url,
                      String target, String description )
    {
        // Without a cache key, neither cache is consulted or filled.
        if( cacheKey != null )
        {
            byte[] cacheData = DocumentReportRenderer.attachmentBuffers.get().get( cacheKey );
            if( cacheData != null )
            {
                // Bytes stored earlier under the same key replace the given ones, so repeated
                // images share one array.
                data = cacheData;
            }
            else if( data != null )
            {
                DocumentReportRenderer.attachmentBuffers.get().put( cacheKey, data );
            }
            if( data != null && image != null )
            {
                // When the array came from the attachment buffers, a second command with the same
                // key finds the image decoded for the first one.
                Image cacheImage = imageCache.get( data );
                if( cacheImage != null )
                {
                    image = cacheImage;
                }
                else
                {
                    imageCache.put( data, image );
                }
            }
        }
        // With neither image nor bytes, the field stays null; otherwise both are wrapped together
        // with the description.
        SerializableImage serializableImage = image == null && data == null ? null : new SerializableImage( image, data, description );
        this.image = serializableImage;
        this.data = data;
        this.cacheKey = cacheKey;
        this.bounds = bounds;
        this.targetBounds = targetBounds;
        this.adornment = adornment;
        this.url = url;
        this.target = target;
    }

    @Override
    void draw( Layout documentLayout ) throws ReportException
    {
        byte[] computedData = data;
        computedData = documentLayout.drawImage( image, computedData, cacheKey, bounds, targetBounds, adornment, url,
                                                 target );
        // Bytes returned by the layout overwrite the entry under the key, so later commands with
        // that key start from them.
        if( computedData != null && cacheKey != null )
        {
            DocumentReportRenderer.attachmentBuffers.get().put( cacheKey, computedData );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String toString()
    {
        return "DrawImage[" + bounds + "]";
    }

    /**
     * Returns the bounds.
     * @return bounds.
     */
    public Rectangle getBounds()
    {
        return bounds;
    }

    /**
     * Returns the targetBounds.
     * @return targetBounds.
     */
    public Rectangle getTargetBounds()
    {
        return targetBounds;
    }

}
