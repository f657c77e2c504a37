package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * A picture element of the document.
 */
public interface Element
{
    /**
     * @return the image or null if only the data is given
     */
    @Nullable
    BufferedImage getImage();

    /**
     * @return the encoded image data or null
     */
    byte @Nullable [] getData();

    /**
     * @return the visible area of the picture in twips
     */
    Rectangle getBounds();

    /**
     * @return the area of the whole picture in twips
     */
    Rectangle getSourceBounds();

    /**
     * @return border of the picture
     */
    Adornment getAdornment();

    /**
     * @return hyperlink or null
     */
    @Nullable
    Hyperlink getHyperlink();

    /**
     * @return key of equal images or null
     */
    @Nullable
    String getMediaKey();

    /**
     * @return true, if the picture flows with the text
     */
    boolean isInline();
}
