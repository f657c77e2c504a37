package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Base layout interface
 */
@InternalApi
public interface Layout {

    /**
     * Draw an image into a rectangle. If a flushFlag filed is returned then <code>image</code> will be <code>null</code> and can be retrieved from cache again.
     *
     * @param image the image. Might be <code>null</code> if the flushFlag is true
     * @param imageData binary image data, can be <code>null</code> if image is set
     * @param mimeType the mime type of <code>imageData</code>
     * @param bounds area where the image should be rendered
     * @param clipRect the clip area
     * @param adornment alignment
     * @param hyperlink the hyperlink to attach to the image
     * @param tooltip the tooltip to draw
     * @return a image key if a cached image is requested in a later request again
     */
    byte[] drawImage(Image image, byte[] imageData, String mimeType, Rectangle bounds, Rectangle clipRect, Adornment adornment, String hyperlink, String tooltip) throws ReportException;

    /**
     * Buffer-based drawing of rectangle representation.<br>
     * If <code>null</code> is returned, the layout does not support this method and coordinates must be calculated
     * (<code>cell style</code>). The caller must call {@link #removeGraphics(Graphics2D, Exception)} afterwards to release
     * any resources created in this method. The result of this method is made of absolute coordinates and dimensions!
     *
     * @param r first coordinate of the rectangle which is represented by the returned buffer
     * @param c second coordinate of the rectangle which is represented by the returned buffer
     * @param rb third coordinate of the rectangle which is represented by the returned buffer
     * @param cb fourth coordinate of the rectangle which is represented by the returned buffer
     * @param cellStyle style indexes
     * @param hyperlink the hyperlink to attach to the graphics
     * @param tooltip the tooltip to attach to the graphics
     * @return graphics object where drawing can be done
     * @throws UnsupportedOperationException if 2D graphics is not supported by this layout
     */
    Graphics2D createGraphics(int r, int c, int rb, int cb, Adornment cellStyle, String hyperlink, String tooltip)
                                                                                                                    throws ReportException;

    /**
     * Finalize drawing in graphics. Only called when a graphics instance was previously returned via {@link #createGraphics(int, int, int, int, Adornment, String, String)}.
     *
     * @param g graphics
     * @param e exception which prevented the graphics to be entirely painted, can be <code>null</code>
     */
    void removeGraphics(Graphics2D g, Exception e);

}
