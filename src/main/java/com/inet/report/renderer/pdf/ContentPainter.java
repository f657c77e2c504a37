package com.inet.report.renderer.pdf;

import javax.annotation.Nonnull;

/**
 * Paints the content of a signature appearance, like the name of the signer and the date.
 */
public interface ContentPainter
{
    /**
     * Paints the content.
     *
     * @param renderer the renderer of the appearance
     */
    void paint( @Nonnull PdfRenderer renderer );
}
