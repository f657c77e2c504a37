package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;

import java.awt.Rectangle;

/**
 * The painter which paints on a normal appearance state
 */
public interface Painter {


    /**
     * Paints the used widget in its size or provided size;
     *
     * @param renderer the used renderer for painting
     * @param size the size of the annotation to paint on
     * @param adornment the adornment for the annotation
     * @param fieldType the {@link FieldType} of the field to paint
     * @param fontContext the {@link FontContext}
     */
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                      FontContext fontContext);

    /**
     * Sets the value for a field to be drawn
     *
     * @param b the value to set
     */
    public void setChecked(boolean b);

}
