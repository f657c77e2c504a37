/*
 * Paints a plain field appearance. It fills the whole area with the background color and then
 * frames it in the border color; a color of -1 skips that step. setChecked has no effect.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;

import java.awt.Rectangle;

public class BorderPainter implements Painter {

    @Override
    public void setChecked(boolean checked) {
        // not used here
    }

    @Override
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType, FontContext fontContext) {
        if (adornment.getBackColor() != -1) {
            renderer.getCanvas().fillRect(0, 0, size.width, size.height, adornment.getBackColor());
        }
        int borderColor = 0;
        if (adornment.getBorderColor() != -1) {
            borderColor = adornment.getBorderColor();
        }

        if (adornment.getBorderColor() != -1) {
            // Only the line width and the border color come from the given adornment. All other
            // arguments are fixed, so the adornment's own side styles never reach this frame.
            Adornment emptyFrameAdornment = new Adornment(1, 1, 1, 1, adornment.getLineWidth(),  borderColor, -1, 0, 0, 0, 0);
            renderer.getCanvas().drawBox(0, 0, size.width, size.height, emptyFrameAdornment, null, null, false, false);
        }
    }

}
