package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.SubmitButtonPainter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

/**
 * A push button form field.
 */
public class ButtonField extends FormField {

    /**
     * This counter is shared by all buttons and numbers the default names, for example
     * "btnfield0", "btnfield1".
     */
    private static int buttonCount = 0;

    /** The action of this button, created from the first option. */
    private Action flagsDictionary;

    /** The flags for the action of this button. */
    private int fieldFlags = FieldFlags.getDefaultFlags();

    /**
     * Layout the button
     * @param pdfContext the current PDF context
     * @param options the options of the button, the first one is used for the action
     * @param parent the widget that this belongs to
     * @param fieldName null or the name of the button's caption.
     */
    public ButtonField(PdfContext pdfContext, String[] options, WidgetContext parent, String fieldName) {
        // The counter only advances when no field name is given.
        super(pdfContext, options, Kind.BUTTON, fieldName != null ? fieldName : Kind.BUTTON.getAlternateName() + buttonCount++, FieldFlags.flagsFor(Kind.BUTTON), parent);

        // if options are empty there is nothing to add.
        if (options == null || options.length == 0) {
            // Without options no action is created, so writeDictBody writes no action entry.
            return;
        }

        // Only the first option is used, together with the default action flags.
        flagsDictionary = getDocument().getObjectRegistry().newFieldAnnotation(fieldFlags, options[0]);
    }

    /** Lays out the button and creates its appearance. */
    @Override
    public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {
        double w = width, h = height;
        // y is the top edge, so the lower-left corner of the box is at y - h.
        PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(x, y - h, w, h, adornments, metrics);
        // There is one normal-state placeholder, so it is written as a plain reference and not as
        // an On/Off dictionary.
        Annotation normalAnnots = getDocument().getObjectRegistry().newAction(null, 1, "N");

        TransparencyGroup an1 = getDocument().getObjectRegistry().newTextAnnotation("Off", w, h, adornments, metrics);
        an1.setPainter(new SubmitButtonPainter());
        normalAnnots.addAnnotation(an1);

        annot.addAppearance(normalAnnots);
        setAppearance(annot);
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);
        // The action entries follow the entries written by FormField.
        if (flagsDictionary != null) {
            flagsDictionary.writeTo(stream);
        }

        // Only tagged buttons get the tooltip name.
        if (getStructParent() != -1) {

            // Add the field name as the alternate (tooltip) name
            stream.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");

            stream.write('\n');
        }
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
