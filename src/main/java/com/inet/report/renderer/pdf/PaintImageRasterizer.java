/*
 * Draws any Paint into an ARGB bitmap over a target rectangle, or over a clip, and registers the
 * bitmap as an image pattern on a PDF page. rasterize derives the device scale from the transform,
 * caps the pixel count, fills the area, and builds a pattern transform that maps the pixels back
 * into user space.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.ImagePattern;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Rasterizer that produces a {@link ImagePattern} from an arbitrary {@link Paint}.
 */
public class PaintImageRasterizer
{
    private Paint paint;

    private PdfPage page;

    private PdfContext PDFContext;

    public PaintImageRasterizer(Paint paint, PdfPage page, PdfContext PDFContext)
    {
        this.paint = paint;
        this.page = page;
        this.PDFContext = PDFContext;
    }

    /**
     * Returns the pattern name from the page, or null for a null or empty rect or an area smaller
     * than one pixel in either direction.
     */
    public String rasterize(Rectangle2D rect, AffineTransform transform, Shape clip)
    {
        if (rect != null && !rect.isEmpty())
        {
            // The scales are the lengths of the transformed unit vectors, so rotation and shear
            // are dropped; a transform scaling by 2 gives xScale and yScale of 2.
            Point2D p1 = transform.transform(new Point2D.Double(0, 0), null);
            Point2D p2 = transform.transform(new Point2D.Double(1, 0), null);
            double yScale = p1.distance(transform.transform(new Point2D.Double(0, 1), null));
            double xScale = p1.distance(p2);
            AffineTransform scaled = new AffineTransform(xScale, 0, 0, yScale, 0, 0);
            Shape rectShape = scaled.createTransformedShape(rect);
            Rectangle2D bounds = rectShape.getBounds2D();
            double w = bounds.getWidth();
            double h = bounds.getHeight();

            // Caps the image at about 250000 pixels: 1000 by 1000 gives a factor of 0.5 and a 500
            // by 500 image, and both scales shrink to match.
            if ((w * h) > 250000)
            {
                double fkt = Math.sqrt(250000 / w / h);
                scaled.scale(fkt, fkt);
                rectShape = scaled.createTransformedShape(rect);
                bounds = rectShape.getBounds2D();
                w = bounds.getWidth();
                h = bounds.getHeight();
                xScale *= fkt;
                yScale *= fkt;
            }

            if ((int)w <= 0 || (int)h <= 0)
            {
                return null;
            }
            BufferedImage img = new BufferedImage((int)w, (int)h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(paint);
            double yf = Math.max(Math.max(1, 1 / w), Math.max(1, 1 / h));
            scaled.scale(yf, yf);
            g.transform(scaled);
            // Moves the rectangle origin to pixel 0,0 so the fill lands inside the image.
            g.translate(-rect.getX(), -rect.getY());
            fillArea(rect, clip, g);
            g.dispose();
            PdfImage pdfimage = new PdfImage(PDFContext, img);
            page.addXObject(pdfimage);
            // Starts from the full transform at the rectangle origin and shrinks each pixel back
            // to one user unit; the negative y scale flips the image vertically.
            AffineTransform imageTransform = new AffineTransform(transform);
            imageTransform.translate(rect.getX(), rect.getY());
            imageTransform.scale(1.0 / xScale, -1.0 / yScale); // 1.0 for one pixel
            ImagePattern pdfPattern = new ImagePattern(PDFContext, pdfimage, w, h, imageTransform);
            return page.addPattern(pdfPattern);
        }
        return null;
    }

    /**
     * Fills the clip when one is given, otherwise the whole rectangle; pixels outside stay
     * transparent.
     */
    private void fillArea(Rectangle2D rect, Shape clip, Graphics2D g)
    {
        if (clip != null)
        {
            g.fill(clip);
        }
        else
        {
            g.fill(rect);
        }
    }

}
