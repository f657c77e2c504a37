package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that is a widget and contains child fields.
 */
public class WidgetContext extends FieldType {

    /** The fields that this object represents such as a RadioButtonGroup contains its radio buttons */
    private List<FieldType> children;

    /**
     * Constructor of the Field wrapper, so all field types know what widget they are in.
     *
     * @param pdfContext the current PdfContext.
     * @param options possible options for the field object, can be null.
     * @param type field type, checkbox, textfield etc
     * @param fieldName null for some fields for some buttons set it as the caption
     * @param flags the field flags
     * @param parent the parent object of the current field, can be null.
     */
    public WidgetContext(PdfContext pdfContext, String[] options, Kind type, String fieldName, int flags, WidgetContext parent) {
        super(pdfContext, options, type, fieldName, flags, parent);
        // The list is never null, so writeDictBody can loop over it without a null check.
        children = new ArrayList<>();
    }

	/**
	 * The list of children of a field
	 * @return the children
	 */
    @Override
	public List<FieldType> getChildren() {
        return children;
    }

    /**
     * Adds a child field to this widget
     * @param child a child field of this widget
     */
    public void addChild(FieldType child) {
        // The order of addition is the order written, and for a radio group it matches the option
        // index.
        children.add(child);
    }

    @Override
	protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);

		// The key already contains the opening bracket, and the ']' below closes it. An overriding
		// key has to keep the bracket.
		stream.writeASCII(getChildrenKey());

		for (int i = 0; i < children.size(); i++) {
			// For example, children 5 and 6 give "/Fields[5 0 R 6 0 R ]".
			stream.writeIntAsString(children.get(i).getObjectNumber());
			stream.writeASCII(" 0 R ");
        }

		// end fields or kids
		stream.write(']');
		stream.write('\n');
    }

    /**
     * Get the key used for the list of children
     * @return the key including the opening bracket
     */
    protected String getChildrenKey() {
        return "/Fields[";
    }
}
