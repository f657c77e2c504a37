package com.inet.report.renderer.pdf.writers;

/**
 * The frame values of a JPEG image, as read by {@link JpegParser}.
 */
public class DctInfo
{
    /**
     * Values are stored as read from the frame header; JpegParser has already compared them with
     * the expected size.
     */
    private final int width;

    private final int height;

    /**
     * Always 1 or 3, because JpegParser returns null for any other count.
     */
    private final int componentCount;

    /**
     * Creates the info.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @param componentCount the number of color components, 1 for gray and 3 for YCbCr/RGB
     */
    DctInfo( int width, int height, int componentCount )
    {
        this.width = width;
        this.height = height;
        this.componentCount = componentCount;
    }

    /**
     * @return the width in pixels
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the height in pixels
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return the number of color components
     */
    public int getComponentCount()
    {
        return componentCount;
    }
}
