package com.inet.report.renderer.pdf.writers;

/**
 * The header values and the compressed pixel data of a PNG image, as read by {@link PngParser}.
 */
public class ImageData
{
    private final int width;

    private final int height;

    private final int bitDepth;

    private final int colorType;

    private final int filterMethod;

    /**
     * Not final, so setData can replace the pixel stream; the header values stay as parsed, so new
     * data must still fit width, height, bit depth and color type.
     */
    private byte[] data;

    /**
     * Null unless a PLTE chunk was read; PngParser returns no instance for color type 3 without
     * it.
     */
    private byte[] palette;

    /**
     * Creates the image data.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @param bitDepth the bits per sample
     * @param colorType the PNG color type: 0 gray, 2 true color, 3 indexed, 4 gray with alpha, 6 true color with alpha
     * @param filterMethod the PNG filter method
     * @param data the zlib compressed pixel data of all IDAT chunks
     * @param palette the RGB triplets of the PLTE chunk or null
     */
    ImageData( int width, int height, int bitDepth, int colorType, int filterMethod, byte[] data, byte[] palette )
    {
        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        this.colorType = colorType;
        this.filterMethod = filterMethod;
        // The arrays are stored, not copied, so the caller and this instance share them.
        this.data = data;
        this.palette = palette;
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
     * @return the bits per sample
     */
    public int getBitDepth()
    {
        return bitDepth;
    }

    /**
     * @return the PNG color type
     */
    public int getColorType()
    {
        return colorType;
    }

    /**
     * @return the PNG filter method, 0 for adaptive filtering with a filter byte per row
     */
    public int getFilterMethod()
    {
        return filterMethod;
    }

    /**
     * @return the zlib compressed pixel data
     */
    public byte[] getData()
    {
        // Returns the stored array itself; changes to it change this image.
        return data;
    }

    /**
     * Replaces the compressed pixel data.
     *
     * @param data the new data
     */
    public void setData( byte[] data )
    {
        this.data = data;
    }

    /**
     * @return the RGB triplets of the palette, or null if the image has none
     */
    public byte[] getPalette()
    {
        return palette;
    }
}
