package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.BorderPainter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

/**
 * A list box field.
 */
public class ListBoxField extends FormField {

	/**
	 * This counter is shared by all list boxes and numbers the default names, for example "list0".
	 */
	private static int listCount = 0;

	/** The selected value */
	private String value;
	/**
	 * This is set by layout, and writeDictBody dereferences it, so layout has to run before the
	 * field is written.
	 */
	private FontContext fontContext;

	/**
	 * Creates a list box.
	 *
	 * @param pdfContext internal values
	 * @param options the entries of the list
	 * @param parent the Widget that this belongs to
	 * @param fieldName null or the name of this field
	 */
	public ListBoxField(PdfContext pdfContext, String[] options, WidgetContext parent, String fieldName) {
		super(pdfContext, options, Kind.LIST, fieldName != null ? fieldName : Kind.LIST.getAlternateName() + listCount++, FieldFlags.flagsFor(Kind.LIST), parent);
	}

	/** Lays out the list box and creates its appearance */
	@Override
	public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {
		this.fontContext = metrics;
        double w = width, h = height;
        // y is the top edge, so the lower-left corner of the box is at y - h.
        PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(x, y - h, w, h, adornments, metrics);

        // There is one normal-state placeholder, so it is written as a plain reference.
        Annotation normalAnnots = getDocument().getObjectRegistry().newAction(null, 1, "N");

        // The empty state name is not "On". It has no effect here, because a single appearance is
        // written without state keys.
        TransparencyGroup an1 = getDocument().getObjectRegistry().newTextAnnotation("", w, h, adornments, metrics);
        // border graphic for the list box
        an1.setPainter(new BorderPainter());
        normalAnnots.addAnnotation(an1);
        annot.addAppearance(normalAnnots);

        setAppearance(annot);
	}

	@Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);

        // /V is written only when value equals one of the options.
        if (isValueInOptions()) {
            stream.writeASCII("/V(" + escapeLiteral(value));
            stream.write('\n');
        }

        //write the options of the list
        String[] options = getOptions();
        // Each option is an escaped literal string on its own line inside /Opt.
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

    // default appearance and font resources of the field
    String fontName = fontContext.getFontLayout().getName();
        // Unlike the combo box, the list box looks the font up under its plain name, without a
        // suffix.
        byte[] ba = getDocument().getWriterContext().getFont(fontName, 0, 240, "", null).getReferenceBytes();
        // Spaces are removed, so "Times New Roman" is written as "/TimesNewRoman" in both /DA and
        // /DR.
        String name = fontName.replace(" ", "");
        // A font size of 0 in /DA means the text is auto-sized, and "0 g" sets a black fill.
        stream.writeASCII("/DA(/" + name +" 0 Tf 0 g)");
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
	 * Checks to see if the value is one of the options
	 * @return true if the value is one of the options
	 */
	private boolean isValueInOptions() {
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
