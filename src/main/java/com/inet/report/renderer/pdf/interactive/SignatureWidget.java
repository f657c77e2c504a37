package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.ContentPainter;
import com.inet.report.renderer.pdf.PdfRenderer;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.StrokeEnums;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.report.renderer.pdf.model.structure.StructureBuilder;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;

/**
 * A signature form field. Its normal appearance combines the layers "n0" and "n2".
 */
public class SignatureWidget extends FormField {

    private TransparencyGroup emptyState;

    private TransparencyGroup checkedState;

    private ContentPainter contentPainter;

    private PdfSignature signatureValue;

    private PdfPage pageRef;

    public SignatureWidget(PdfContext pdfContext, PdfSignature signatureValue, PdfAnnotation annotationDictionary,
            WidgetContext widgetContext, PdfPage pageRef) {
        // No value array and field flags 0; the field name is always the literal "Signature#1", so a
        // second signature widget in one document would share that name.
        super(pdfContext, null, FieldType.Kind.SIGNATURE, "Signature#1", 0, widgetContext);
        setAppearance(annotationDictionary);
        this.signatureValue = signatureValue;
        this.pageRef = pageRef;
        // Registers the field with the structure tree only when the document is tagged; a null
        // root means no tagging.
        StructureBuilder root = getDocument().getStructure();
        if (root != null) {
            root.addFormField(this);
        }
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        // The field type, the name and, for tagged output, the alternate name /TU are written by the
        // super classes.
        super.writeDictBody(stream);
        stream.writeASCII("/V ");
        // The signature value and page reference are written as given; both must be non-null or
        // writing fails.
        signatureValue.write(stream);
        stream.writeASCII(" /P ");
        pageRef.write(stream);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout(double x, double y, double width, double height, Adornment adornment, FontContext fontContext) {

        PdfAnnotation annot =
                getDocument().getObjectRegistry().newShapeAnnotation(x, y - height, width, height, adornment, fontContext);

        Annotation annotationDictionary =
                getDocument().getObjectRegistry().newAction(null, 1, "N");

        // Layer "n0" is the blank background state and "n2" carries the signature content; the
        // combined form draws them in that order.
        emptyState =
                new TransparencyGroup(getDocument(), "n0", width, height, adornment, fontContext);

        checkedState =
                new TransparencyGroup(getDocument(), "n2", width, height, adornment, fontContext);

        emptyState.setPainter(new Painter() {
            @Override
            public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                              FontContext fontContext) {
                // the background layer of a signature appearance is blank
                renderer.getCanvas().getStream().getStream().writeASCII("% DSBlank\n");
            }

            //no values
            @Override
            public void setChecked(boolean checked) {/* empty */}
        });

        checkedState.setPainter(new Painter() {
            @Override
            public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                              FontContext fontContext) {
                // Nothing is drawn into "n2" until setContentPainter has been called before
                // painting.
                if (contentPainter != null) {
                    contentPainter.paint(renderer);
                }
            }

            //no values
            @Override
            public void setChecked(boolean checked) {/* empty */}
        });

        // This group is the normal appearance that holds both layers, despite the local name and
        // the "Off" label.
        TransparencyGroup on =
                getDocument().getObjectRegistry().newTextAnnotation("Off", width, height, adornment, fontContext);

        on.setPainter(new Painter() {

            @Override
            public void paint(PdfRenderer renderer, Rectangle size, Adornment adornment, FieldType fieldType,
                              FontContext fontContext) {
                // Each layer is drawn inside its own q/Q pair with an identity matrix, so state
                // set by "n0" cannot leak into "n2".
                StrokeEnums stream = renderer.getCanvas().getStream();
                stream.getStream().writeASCII("q 1 0 0 1 0 0 cm ");
                stream.drawXObject("n0");
                stream.getStream().writeASCII("Q\nq 1 0 0 1 0 0 cm ");
                stream.drawXObject("n2");
                stream.getStream().writeASCII("Q\n");
            }

            //no values
            @Override
            public void setChecked(boolean checked) {/* empty */}
        });

        // Both layers must be added as children so drawForm can resolve "n0" and "n2" by name.
        on.addChild(emptyState);
        on.addChild(checkedState);

        annotationDictionary.addAnnotation(on);
        annot.addAppearance(annotationDictionary);
        // Replaces the annotation passed to the constructor with the one built here.
        setAppearance(annot);
    }

    /**
     * @return the transparency group for the value set
     */
    public TransparencyGroup getCheckedState() {
        return checkedState;
    }

    /**
     * @param contentPainter which paints on a transparency group
     */
    public void setContentPainter(ContentPainter contentPainter) {
        this.contentPainter = contentPainter;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     *
     * @param text the text to escape
     * @return the escaped text
     */
    private static String escapeLiteral(String text) {
        // A null name yields null, which string concatenation turns into the text "null".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only backslash and parentheses are escaped; other characters, including non-ASCII
            // ones, pass through unchanged.
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

}
