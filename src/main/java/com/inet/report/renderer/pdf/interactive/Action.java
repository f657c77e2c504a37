package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

/**
 * An action entry for form fields.
 */
public class Action extends ObjectType {

    private int flags;

    /**
     * Creates a new action for form fields.
     * @param pdfContext the context of the PDF
     * @param flags the flags of the action, nothing is written if 0
     */
    public Action(PdfContext pdfContext, int flags) {
        super(pdfContext, StorageType.DIRECT);
        this.flags = flags;
    }

    @Override
    protected void writeBody(MemoryStream stream) {
        writeSubmitAction(stream);
    }

    /**
     * Opens the action entry with the flags of the action; a subclass adds the action and closes it.
     *
     * @param stream the target stream
     */
    protected void writeSubmitAction(MemoryStream stream) {
        // A flag value of 0 leaves the action entry out completely.
        if (flags != 0) {
            stream.writeASCII("/A<</Flags " + flags);
            stream.write('\n');
        }
    }

}
