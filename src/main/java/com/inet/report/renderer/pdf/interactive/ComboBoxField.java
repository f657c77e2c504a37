package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

/**
 * A field that displays several options when it is clicked.
 */
public class ComboBoxField extends FormField {

	/**
	 * This counter is shared by all combo boxes and numbers the default names, for example
	 * "cbox0".
	 */
	private static int comboBoxCount = 0;

	/** The selected value */
	private String value;
	/**
	 * This is set by layout, and writeDictBody dereferences it, so layout has to run before the
	 * field is written.
	 */
	private FontContext fontContext;

	/**
	 * Creates a combo or drop down box
	 * @param pdfContext context of the current PDF
	 * @param options the options for this widget.
	 * @param parent a widget
	 * @param fieldName null or the name of the field.
	 */
	public ComboBoxField(PdfContext pdfContext, String[] options, WidgetContext parent, String fieldName) {
		super(pdfContext, options, Kind.COMBOBOX, fieldName != null ? fieldName : Kind.COMBOBOX.getAlternateName() + comboBoxCount++, FieldFlags.flagsFor(Kind.COMBOBOX), parent);
	}

	/** layout this combo box and remember the font context */
	@Override
	public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {
		this.fontContext = metrics;
		double w = width, h = height;
		// y is the top edge, so the lower-left corner of the box is at y - h.
		PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(x, y - h, w, h, adornments, metrics);
		setAppearance(annot);
	}

	@Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);

        // /V is written only when value equals one of the options. A null value or null options
        // write no /V.
        if (isValueInOptions()) {
            stream.writeASCII("/V(" + escapeLiteral(value));
            stream.write('\n');
        }

        //write options for dropdown
        String[] options = getOptions();
        // Each option is an escaped literal string on its own line. For example, "(Red)\n(Blue)\n"
        // inside "/Opt[...]".
        if (options != null) {
            stream.writeASCII("/Opt[");
            stream.write('\n');
            for (int i = 0; i < options.length; i++) {
                stream.write('(');
                stream.writeASCII(escapeLiteral(options[i]));
                stream.write(')');
                stream.write('\n');
            }
            stream.write(']');
            stream.write('\n');
        }

        if (getStructParent() != -1) {
            // Add the Hover over text
            stream.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            stream.write('\n');

        }

    // default appearance and font resources of the field
    String fontName = fontContext.getFontLayout().getName();
        // The font is looked up under its name with this suffix added, while /DA and /DR use the
        // plain name.
        String suffix = "_NOT_EMB_";
        String combined = fontName + suffix;
        byte[] ba = getDocument().getWriterContext().getFont(combined, 0, 240, "", null).getReferenceBytes();
        // Spaces are removed for the resource name. For example, "Times New Roman" becomes
        // "/TimesNewRoman".
        String name = fontName.replace(" ", "");
        // A font size of 0 in /DA means the text is auto-sized, and "0 g" sets a black fill.
        stream.writeASCII("/DA(/" + name +" 0 Tf 0 g)");
        // /DR binds the same resource name to the font reference, so the name used in /DA can be
        // resolved.
        stream.writeASCII("/DR<</Font<</" + name + " ");
        stream.write(ba);
        stream.writeASCII(">>>>");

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

	/**
	 * Checks if the value is in options
	 * @return true if the value is one of the options
	 */
	private boolean isValueInOptions() {
        // A null value or null options always give false.
        String[] op = getOptions();
        if (value != null && op != null) {
            for (int i = 0; i < op.length; i++) {
                if (value.equals(op[i])) {
                    return true;
                }
            }
        }
        return false;
	}

}
