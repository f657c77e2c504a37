package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

/**
 * A checkbox widget annotation.
 */
public class CheckboxWidget extends PdfAnnotation {

    private FontContext fontContext;

    private float backgroundGray = 1;
    private float borderGray = 0;
    private boolean useColors = true;

    /**
     * Creates a new checkbox in the size of the specified arguments.
     *
     * @param pdfContext the current PdfContext
     * @param x the x coord of the widget
     * @param y the y coord of the widget
     * @param width the width of the widget
     * @param height the height of the widget
     * @param adornment the adornment for the checkbox widget
     * @param fontContext the used font context
     * @param count the count of checkbox subwidgets, not used
     */
    public CheckboxWidget(PdfContext pdfContext, double x, double y, double width, double height, Adornment adornment,
                          FontContext fontContext, int count) {
        super(pdfContext, ObjectType.StorageType.DIRECT, x, y, width, height);
        this.fontContext = fontContext;
        // annotation flags Print (4) and Locked (128)
        setFlags(132);
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);
        // With colors, the border is black (0) and the background white (1) in gray values.
        if (useColors) {
            stream.writeASCII("/Subtype/Widget/MK<</BC["); // set border color
            stream.writeDoubleAsString(borderGray, 1, true);
            stream.writeASCII("]/BG[");
            stream.writeDoubleAsString(backgroundGray, 1, true); // set background color
            stream.writeASCII("]>>\n");
        }
        else {
            stream.writeASCII("/Subtype/Widget/MK<<>>"); // do not set any colors and use the view default
            stream.writeASCII("\n");
        }
    }

    /**
     * @return the font context for the field
     */
    public FontContext getFontContext() {
        return fontContext;
    }

}
