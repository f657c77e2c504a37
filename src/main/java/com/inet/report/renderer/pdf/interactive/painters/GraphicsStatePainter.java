/*
 * Paints the appearance used by TextFieldWidget. It fills the optional background, draws the
 * border with the full adornment, and then resets the stroke parameters.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.model.StrokeEnums;

import java.awt.Rectangle;

public class GraphicsStatePainter implements Painter {

    @Override
    public void setChecked(boolean checked) {
        // not used here
    }

    @Override
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                      FontContext fontContext) {
        // A color of -1 means no color, and that step is skipped.
        if (adornment.getBackColor() != -1) {
            renderer.getCanvas().fillRect(0, 0, size.width, size.height, adornment.getBackColor());
        }
        if (adornment.getBorderColor() != -1) {
            renderer.getCanvas().drawBox(0, 0, size.width, size.height,
                    adornment, null, null, false, false);
        }
        // The reset comes after the border so that anything later drawn into this appearance
        // starts from the default cap, join, miter limit, dash, width and flatness rather than the
        // values the border left.
        StrokeEnums stroke = renderer.getCanvas().getStream();
        stroke.setDefaultCap();
        stroke.setDefaultJoin();
        stroke.setDefaultMiterLimit();
        stroke.setDefaultDash();
        stroke.setDefaultWidth();
        stroke.setDefaultFlatness();
    }

}
