package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.StreamWritable;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * Represents a terminal form field
 */
public class FormField extends FieldType implements StreamWritable {

	/** The appearance annotation of this field. */
	private PdfAnnotation appearance;

	/**
	 * Simple form field that appears on the page
	 * @param pdfContext context of the pdf
	 * @param options the options for this object, maybe null
	 * @param type a Kind
	 * @param fieldName name of the field
	 * @param flags the field flags
	 * @param parent the Widget that this belongs to or this may be a widget itself.
	 */
	public FormField(PdfContext pdfContext, String[] options, Kind type, String fieldName, int flags, WidgetContext parent) {
		super(pdfContext, options, type, fieldName, flags, parent);
	}

	@Override
	protected void writeDictBody(MemoryStream stream) {
		super.writeDictBody(stream);
		WidgetContext parent = getParent();
		// The AcroForm root is never written as /Parent, so top-level fields carry no parent
		// reference.
		if (parent != null && parent.getType() != Kind.ACROFORM) {
			stream.writeASCII("/Parent ");
			stream.writeIntAsString(parent.getObjectNumber());
			stream.writeASCII(" 0 R");
		}

		int structParent = getStructParent();
		// -1 means untagged, and then /StructParent, /TU and /Contents are all left out. A field
		// that was never set writes 0.
		if (structParent != -1) {
			stream.writeASCII("/StructParent ");
			stream.writeIntAsString(structParent);
			stream.write('\n');
			// The field name is a string of this object, encrypted if the document is, and a null name
			// is written as "null".
			byte[] name = PdfStringWriter.toTextBytes(String.valueOf(getFieldName()));
			stream.writeASCII("/TU");
			PdfStringWriter.writeString(name, stream, getObjectNumber(), getDocument());
			stream.writeASCII("/Contents");
			PdfStringWriter.writeString(name, stream, getObjectNumber(), getDocument());

			stream.write('\n');
		}

		// The appearance is only set by layout, so a field that was never laid out writes no
		// widget entries.
		if (appearance != null) {
			appearance.writeAnnotation(stream);
		}
	}

	@Override
	public void write(MemoryStream stream) {
		writeTo(stream);
	}

	@Override
	public PdfAnnotation getAppearance() {
		return appearance;
	}

	@Override
	public void setAppearance(PdfAnnotation app) {
		appearance = app;
	}

	/**
	 * Escapes backslashes and parentheses for use inside a PDF literal string.
	 * @param text the text
	 * @return the escaped text
	 */
	private static String escapeLiteral(String text) {
		// String.valueOf turns null into the text "null" instead of throwing.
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
