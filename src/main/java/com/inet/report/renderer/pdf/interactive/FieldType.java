package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

/**
 * Common base class for all field types.
 * Each enum contains the field type as a string and an alternate name for if a value isn't set for a field, as is often the case with buttons.
 * 
 */
public abstract class FieldType extends PdfStructure {

    /**
     * Each kind pairs the /FT code with the prefix used for default field names.
     */
    public enum Kind {
        SUBFIELD("", ""),           // a field without its own field type
        ACROFORM("", ""),           // the AcroForm object
        TEXT("Tx", "textfield"),    // text field
        CHECKBOX("Btn","checkbox"), // Button Checkbox.
        BUTTON("Btn", "btnfield"),  // push button
        SIGNATURE("Sig", ""),       // signature field
        LIST("Ch", "list"),         // list box
        COMBOBOX("Ch", "cbox"),
        RADIOBUTTONS("Btn", "radiobut"),;

        private String typeCode;

        private String alternateName;

        /**
         * @param typeCode the field type written as /FT
         * @param alternateName the name used if no field name is set
         */
        Kind(String typeCode, String alternateName) {
            this.typeCode = typeCode;
            this.alternateName = alternateName;
        }

        public String getTypeAsString() {
            return typeCode;
        }

        public String getAlternateName() {
            return alternateName;
        }
    }

    /** The parent widget */
    private WidgetContext parent;

    /** type as a constant */
    private Kind type;

    /** name of the field, can be null */
    private String fieldName;

    /** various flags like readonly */
    private int flags;

    /** The options that used when selecting a value */
    private String[] options;

    /** The objectNumber used for grouping the tagged objects to the appropriate widget */
    private int structParent;

    /**
     * Constructor
     * @param pdfContext context of the current PDF
     * @param options array of Strings or null
     * @param type a Kind
     * @param fieldName the name of the field
     * @param flags the field flags
     * @param parent the widget that this belongs to
     */
    protected FieldType(PdfContext pdfContext, String[] options, Kind type, String fieldName, int flags, WidgetContext parent) {
        // Fields are indirect objects, so /Fields, /Kids and /Parent can point to them by object
        // number.
        super(pdfContext, ObjectType.StorageType.INDIRECT);

        this.options = options;
        this.type = type;
        this.fieldName = fieldName;
        this.flags = flags;
        this.parent = parent;
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        // subfields and the AcroForm have no field type
        if (type != Kind.SUBFIELD && type != Kind.ACROFORM) {
            // For example, TEXT writes "/FT/Tx" and COMBOBOX writes "/FT/Ch".
            stream.writeASCII("/FT/" + type.getTypeAsString());
        }
        // This newline is written even when no /FT precedes it.
        stream.write('\n');

        // Zero flags leave out /Ff. For example, COMBOBOX writes "/Ff 2490368" and CHECKBOX writes
        // nothing.
        if (flags != 0) {
            stream.writeASCII("/Ff " + flags);
            stream.write('\n');
        }
        // A null name leaves out /T. The subclasses that take a name replace null with a default
        // name, so /T is always written for them.
        if (fieldName != null) {
            stream.writeASCII("/T");
            PdfStringWriter.writeString(PdfStringWriter.toTextBytes(fieldName), stream, getObjectNumber(), getDocument());
            stream.write('\n');
        }
    }

    /**
     * Return the field type
     * @return Kind
     */
    public Kind getType() {
        return type;
    }

    /**
     * Return the widget this belongs to
     * @return the parent widget or null
     */
    public WidgetContext getParent() {
        return parent;
    }

    /**
     * The Widget class returns a list of fields, for interacting with the children.
     * For other objects this method returns null.
     * @return the children or null
     */
    public List<FieldType> getChildren() {
        // This returns null rather than an empty list, so callers have to check for null.
        return null;
    }

    /**
     * Sets the size and position for a field
     *
     * @param x    Leftmost (or least coordinate system) value
     * @param y    Top (or largest coordinate system) value
     * @param width width of the field
     * @param height height of the field
     * @param adornments the borders of the object
     * @param metrics the font context
     */
    public void layout(double x, double y, double width, double height, Adornment adornments, FontContext metrics) {
        //NOOP
    }

    /**
     * Fields can have appearances, this is the Annotation dictionary for the object.
     In the case of Widget it returns null see code
     * @return null
     */
    //Widgets do not have appearances
    public PdfAnnotation getAppearance() {
        // The base class returns null and setAppearance discards its argument, so only FormField
        // keeps an appearance.
        return null;
    }

    /**
     * For setting the Annotation Dictionary of the form field.
     * @param app the appearance annotation
     */
    //Widgets do not have appearances
    public void setAppearance(PdfAnnotation app) {
    }

    /**
     * A boolean to determine if this object has states (N, D and R);
     * @return true if the object has states
     */
    public boolean hasStates() {
        // Only checkboxes and radio groups override this to report on and off states.
        return false;
    }

    /**
     * Options for the object, for example the entries of a list box.
     * This can hold any sort of data associated with an object.
     * @return String[] can be null
     */
    public String[] getOptions() {
        return options;
    }

    /**
     * Sets the value written as /StructParent; -1 means that no value is written.
     * @param pageObjectNumber the struct parent value
     */
    public void setStructParent(int pageObjectNumber) {
        // The value starts at 0, and only -1 suppresses the /StructParent output, so a field that
        // was never set writes 0.
        this.structParent = pageObjectNumber;
    }

    /**
     * Return the struct parent
     * @return int
     */
    int getStructParent() {
        return structParent;
    }

    /** Get the field's name. */
    String getFieldName() {
        return fieldName;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral(String text) {
        // For example, "a(b)\" becomes "a\(b\)\\", and null becomes "null".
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
