package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.interactive.WidgetContext;
import com.inet.shared.utils.MemoryStream;

/**
 * Acroforms represent existing interactive forms inside the document.
 *
 */
public class AcroForm extends WidgetContext {

    /**
     * Set once any signature field is added; it is never reset.
     */
    private boolean hasSignature;

    /**
     * Creates a new AcroForm instance for the specified document.
     *
     * @param document {@link PdfContext}, the document. Not null.
     */
    public AcroForm(PdfContext document) {
        super(document, null, FieldType.Kind.ACROFORM, null, 0, null);
    }

    @Override
    public void addChild(FieldType fieldType) {
        super.addChild(fieldType);
        // The field is still added through super before the type is checked.
        if (fieldType.getType() == FieldType.Kind.SIGNATURE) {
            hasSignature = true;
        }
    }

    /**
     * Write the fields dict body
     *
     * @see com.inet.report.renderer.pdf.interactive.WidgetContext#writeDictBody(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeDictBody(MemoryStream stream1) {
        super.writeDictBody(stream1);
        if (hasSignature) {
            stream1.writeASCII("/SigFlags ");
            // Per the PDF standard, 3 sets SignaturesExist (1) and AppendOnly (2). /SigFlags is
            // written only when a signature field exists.
            stream1.writeIntAsString(3);
            stream1.write('\n');
        }
    }
}
