/*
 * Paints a submit button. The caption is the field type's second option, or "SUBMIT" when that is
 * missing or blank. Background and border are drawn only when their colors are not -1. If the
 * caption plus 40 units of padding does not fit, the font is shrunk in proportion, and the caption
 * is then centered.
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

/**
 * Painter for a submit button. Paints background, border and a centered caption.
 */
public class SubmitButtonPainter implements Painter {

    @Override
    public void setChecked(boolean checked) {
        // not used here
    }

    @Override
    public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                      FontContext fontContext) {

        String[] values = fieldType.getOptions();
        // The caption is read from index 1; with fewer than two options it falls back to the
        // default.
        String value = values.length > 1 ? values[1] : null;
        // default caption
        if (value == null || value.trim().length() == 0) {
            value = "SUBMIT";
        }
        int backgroundColor = adornment.getBackColor();
        if (backgroundColor != -1) {
            renderer.getCanvas().fillRect(0, 0, size.width, size.height, backgroundColor);
        }
        if (adornment.getBorderColor() != -1) {
            renderer.getCanvas().drawBox(0, 0, size.width, size.height, adornment, null, null, false, false);
        }

        FontLayout currentLayout = fontContext.getFontLayout();

        // calculation if the text fits into the annotation area, with a padding of 40 twips
        int widthText = 40 + currentLayout.stringWidth(value);
        int heightText = 40 + currentLayout.getAscent() + currentLayout.getDescent();
        // Example: for an area of 1000 by 300, a text width of 1240 and a text height of 340 give
        // factors of 0.806 and 0.882. The smaller one shrinks 12 pt to about 9.68 pt.
        if (widthText > size.width || heightText > size.height) {
            // calculation of the factor for the font to fit in
            float factorW = (float) size.width / (float) widthText;
            float factorH = (float) size.height / (float) heightText;
            float factor = Math.min(factorW, factorH);
            float newFontSizeDouble = currentLayout.getSizePoints() * factor;
            // construct a new fontContext with the new size
            Font newJavaFont = currentLayout.getJavaFont().deriveFont(newFontSizeDouble);
            // The cast truncates before the multiplication, so 9.68 pt becomes 9 * 20 = 180.
            currentLayout = new JavaFontLayout(newJavaFont, currentLayout.getName(), (int) newFontSizeDouble * 20);
            // The text is measured again so that centering uses the shrunken metrics.
            widthText = 40 + currentLayout.stringWidth(value);
            heightText = 40 + currentLayout.getAscent() + currentLayout.getDescent();
            // The color comes from the old context and the style from the new layout.
            fontContext = new FontContext(currentLayout, fontContext.getColor(), currentLayout.getStyle());
        }

        // Only the horizontal position is clamped at zero.
        int xPos = (size.width - widthText) / 2;
        // The baseline is the ascent plus half of the leftover height; with a height of 300, a
        // text height of 240 and an ascent of 150 it is 150 + 30 = 180.
        int yPos = currentLayout.getAscent() + (size.height - heightText) / 2;
        if (xPos < 0) {
            xPos = 0;
        }

        TextChunk chunk = new TextChunk(value, fontContext);
        // A drawing failure is printed and the background and border stay painted.
        try {
            renderer.drawChunk(chunk, xPos, yPos, 0);
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

}
