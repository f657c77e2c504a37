package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;

/**
 * The render state of an image element for renderers that draw images with their own code.
 */
public class RenderImage extends PictureRenderInfo
{

    /**
     * @param parentRenderer the section of the element
     * @param element the picture element
     */
    public RenderImage( SectionRenderer parentRenderer, AbstractPictureElement element )
    {
        super( parentRenderer, element );
    }
}
