package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.CheckMarkPainter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * A checkbox object, this is a widget that creates the appearances for the on and off state.
 */
public class CheckboxField extends FormField {

    /**
     * This counter is shared by all checkboxes and numbers the default names, for example
     * "checkbox0".
     */
    private static int checkboxCount = 0;

    /**
     * Each checkbox has its own cache, so a repeated layout reuses the same four placeholders
     * instead of creating new ones.
     */
    private AppearanceCache stateAppearances = new AppearanceCache();

    /**
     * A checkbox widget
     * @param pdfContext the current PDF context
     * @param options only one option for a checkbox, the value for which it is set
     * @param parent the widget this belongs to
     * @param fieldName null or the name of the field
     */
    public CheckboxField(PdfContext pdfContext, String[] options, WidgetContext parent, String fieldName) {
        super(pdfContext, options, Kind.CHECKBOX, fieldName != null ? fieldName : Kind.CHECKBOX.getAlternateName() + checkboxCount++, FieldFlags.flagsFor(Kind.CHECKBOX), parent);
    }

    @Override
    public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {
        // The widget box is always 16 by 16, whatever width and height are passed.
        double w = 16, h = 16;
        // The box starts 10 units right of x: 18 in, then back by half of the 16-unit width.
        double centerX = x + 18 - 8.0; // offset by 18 and back by half of the bullet width
        // This centres the box vertically. For example, y=100 and height=20 give a lower edge at
        // 100-10-8=82.
        double centerY = y - height / 2.0 - h / 2.0;
        PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(centerX, centerY, w, h, adornments, metrics);

        String[] opts = getOptions();
        // With no options the on-value is empty, and Annotation then writes it as "Yes".
        String value = opts == null || opts.length == 0 ? "" : opts[0];

        // The boolean annotations are set on the annot box.
        Annotation normalAnnots = getDocument().getObjectRegistry().newAction(value, 2, "N");

        // the appearances for the on and off state
        TransparencyGroup an1 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.NORMAL_ON, () -> createAppearance(true, adornments, metrics, w, h));
        // The on placeholder is added first, but Annotation picks the key from each placeholder's
        // state, not from its position.
        TransparencyGroup an2 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.NORMAL_OFF, () -> createAppearance(false, adornments, metrics, w, h));

        // Adds the boolean on or off to the normal appearance.
        normalAnnots.addAnnotation(an1);
        normalAnnots.addAnnotation(an2);

        annot.addAppearance(normalAnnots);

        // the appearances for the down state
        Annotation downAnnots = getDocument().getObjectRegistry().newAction(value, 2, "D");
        // The down state draws the same pictures as the normal state, but it is cached under its
        // own keys, so it gets separate placeholders.
        an1 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.DOWN_ON, () -> createAppearance(true, adornments, metrics, w, h));
        an2 = stateAppearances.getOrCreate(AppearanceCache.AppearanceState.DOWN_OFF, () -> createAppearance(false, adornments, metrics, w, h));

        downAnnots.addAnnotation(an1);
        downAnnots.addAnnotation(an2);
        annot.addAppearance(downAnnots);


        //bounds for the checkbox
        annot.setBounds(new Rectangle2D.Double(x + 36, y, width - 64, height));
        // The bounds are set before setAppearance, so the stored annotation already carries the
        // wider click area.
        setAppearance(annot);

    }

    /**
     * Creates one appearance. Only the on state looks up the ZapfDingbats font.
     */
    private @Nonnull TransparencyGroup createAppearance(boolean isOn, Adornment adornments, FontContext metrics, double w, double h) {
        TransparencyGroup appearances = getDocument().getObjectRegistry().newTextAnnotation(isOn ? "On" : "Off", w, h, adornments, metrics);
        // registers the ZapfDingbats font descriptor
        boolean zapf = false;
        // zapf is true only when the returned font name contains "Zapf", so a substituted font
        // reaches the painter as false.
        if (isOn && getDocument().getWriterContext().getFont("ZapfDingbats", 0, 240, "", appearances).getFontName().contains("Zapf")) {
            zapf = true;
        }
        appearances.setPainter(new CheckMarkPainter(zapf));
        return appearances;
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);

        WidgetContext parent = getParent();
        if (parent != null && parent.getType() != Kind.ACROFORM) {
            stream.writeASCII("/Parent ");
            stream.writeIntAsString(parent.getObjectNumber());
            stream.writeASCII(" 0 R");
        }

        int structParent = getStructParent();
        if (structParent != -1) {
            stream.writeASCII("/StructParent ");
            stream.writeIntAsString(structParent);
            stream.write('\n');
            stream.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            stream.write('\n');
        }
    }

    @Override
    public boolean hasStates() {
        // A checkbox always has on and off states.
        return true;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral(String text) {
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
