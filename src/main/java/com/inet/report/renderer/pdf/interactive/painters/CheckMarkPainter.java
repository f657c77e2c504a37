/*
 * Paints a checkbox appearance. It draws the field's box with its adornment, then a fixed 320 by
 * 320 frame, and, if setChecked(true) was called before paint, a ZapfDingbats glyph placed inside
 * that frame. The constructor chooses which glyph is used.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.FieldType;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

public class CheckMarkPainter implements Painter {

    private boolean checked;
    private boolean useCross;

    public CheckMarkPainter(boolean useCross) {
        this.useCross = useCross;
    }

    @Override
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
            FontContext fontContext) {
        renderer.getCanvas().drawBox(0, 0, size.width, size.height, adornment, null, null, false, false);

        Adornment emptyFrameAdornment = new Adornment(1, 1, 1, 1, 20, 0/*BLACK*/, 12566463, 0, 0, 0, 0);
        // The inner frame always spans 0..320, regardless of the size passed in.
        renderer.getCanvas().drawBox(0, 0, 320, 320, emptyFrameAdornment, null, null, false, false);
        if (checked) {

            // When useCross is true the string "4" is drawn, otherwise U+2713.
            String value = useCross ? "4" : "\u2713";
            int fontSize = 12;
            Font zapfDingbats = new Font("ZapfDingbats", Font.PLAIN, fontSize);
            FontLayout dingbats = new JavaFontLayout(zapfDingbats, "ZapfDingbats", fontSize * 20);
            // The baseline sits at the ascent plus half of the remaining height, less 20; with an
            // ascent of 200 it lands at 200 + 60 - 20 = 240.
            int y = dingbats.getAscent() + (320 - dingbats.getAscent()) / 2 - 20;
            // The AWT width at 12 pt is truncated to int before it is scaled by 20. With a width
            // of 10 this gives x = (320 - 200 - 80) / 2 = 20.
            int x = (320 - (int) zapfDingbats.getStringBounds(value, new FontRenderContext(null, true, true)).getWidth()*20 - 80)/2;

            FontContext newFontContext = new FontContext(dingbats, 0, Font.PLAIN);
            TextChunk chunk = new TextChunk(value, newFontContext);
            // A drawing failure is only printed, so the frame stays painted without the glyph.
            try {
                renderer.drawChunk(chunk, x, y, 0);
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);
            }

        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
