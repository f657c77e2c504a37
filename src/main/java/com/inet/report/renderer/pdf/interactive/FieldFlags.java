package com.inet.report.renderer.pdf.interactive;

/**
 * Field flags for the different field types.
 */
public class FieldFlags {

    /**
     * When a value is added to the /Ff in the PDF it has to correspond to the widget type. So a calculation happens here.
     * @param type the type of the field
     * @return the total from the flags for setting the /Ff in the pdf.
     */
    public static int flagsFor(FieldType.Kind type) {
        // The shifts count bits from 0, so 1 << 12 is bit 13 in the PDF's 1-based numbering of
        // field flags.
        switch (type) {
            case TEXT:
                /* MULTILINE */
                return 1 << 12;
            case BUTTON:
                /* PUSHBUTTON NO_EXPORT */
                return (1 << 16) | (1 << 2);
            case COMBOBOX:
                /* choice field flags */
                return (1 << 21) | (1 << 18) | (1 << 17);
            case RADIOBUTTONS:
                /* RADIO NO_TOGGLE_TO_OFF */
                return (1 << 15) | (1 << 14);
            case CHECKBOX:
                /* NO FLAGS */
                return 0;
            // LIST, SIGNATURE, SUBFIELD and ACROFORM get 0, so no /Ff is written for them.
            default:
                return 0;
        }
    }

    /**
     * The value equals the NO_EXPORT bit and is passed to createAction for buttons.
     */
    public static int getDefaultFlags() {
        // flags for the action of a button
        return 1 << 2;
    }

}
