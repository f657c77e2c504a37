/*
 * Paints a checkbox at a fixed 240-unit size, whatever size is passed in. It fills and outlines
 * the frame, then adds a filled 100-unit square when setChecked(true) was called before paint.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;

import java.awt.Rectangle;

public class CheckboxBackgroundPainter implements Painter {

    private boolean checked;

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                      FontContext fontContext) {

        int frameSize = 240;
        int squareSize = 100;
        // (240 - 100) / 2 = 70, so the square spans 70..170 and is centered in the frame.
        int posSize = (frameSize-squareSize) / 2;
        renderer.getCanvas().fillRect(0, 0, frameSize, frameSize, 12566463);
        renderer.getCanvas().drawRectangle(0, 0, frameSize, frameSize, 0, 1.0);
        if (checked) {
            renderer.getCanvas().fillRect(posSize, posSize, squareSize, squareSize, 0);
        }
    }

}
