/*
 * Builds a PDF text form field. The constructor picks the field name and keeps the first value.
 * layout builds the widget annotation, whose normal appearance is painted by GraphicsStatePainter,
 * and stores the font context. writeDictBody then writes the value, the optional structure parent
 * and alternate name, and a default appearance with a matching font resource. layout must run
 * before writeDictBody, because writeDictBody reads the stored font context.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.GraphicsStatePainter;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

public class TextFieldWidget extends FormField {

    /**
     * Shared by all instances and never reset, so unnamed text fields get increasing suffixes
     * ("0", then "1", and so on) across every document built in the same JVM.
     */
    private static int nameCounter = 0;
    private String value;

    private FontContext fontContext;

    public TextFieldWidget(PdfContext pdfContext, String[] value, WidgetContext widgetContext, String fieldName) {
        // An explicit fieldName wins; the counter only advances when fieldName is null.
        super(pdfContext, value, FieldType.Kind.TEXT, fieldName != null ? fieldName
                : FieldType.Kind.TEXT.getAlternateName() + (nameCounter++), FieldFlags.flagsFor(FieldType.Kind.TEXT), widgetContext);
        // Only the first entry is kept; a null or empty array leaves value null, so no /V entry is
        // written.
        if (value != null && value.length != 0) {
            this.value = value[0];
        }
    }

    @Override
    public void layout(double x, double y, double width, double height, Adornment adornment, FontContext fontContext) {
        // Kept for writeDictBody, so layout must run before the body is written or fontContext
        // is null.
        this.fontContext = fontContext;

        // The annotation is placed at y - height, so y is taken as the top edge of the field.
        PdfAnnotation annot = getDocument().getObjectRegistry().newShapeAnnotation(x, y-height, width, height, adornment, fontContext);
        // The empty-text appearance group goes into the dictionary created with key "N", which is
        // attached to the annotation that becomes this field's appearance.
        Annotation annotationDictionary = getDocument().getObjectRegistry().newAction(null, 1, "N");
        TransparencyGroup lastBlock = getDocument().getObjectRegistry().newTextAnnotation("", width, height, adornment, fontContext);

        lastBlock.setPainter(new GraphicsStatePainter());
        annotationDictionary.addAnnotation(lastBlock);
        annot.addAppearance(annotationDictionary);
        setAppearance(annot);
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        super.writeDictBody(stream);
        // The /V entry is written only when the constructor received a value; for example, a(b is
        // written as /V(a\(b).
        if (value != null) {
            stream.writeASCII("/V(" + escapeLiteral(value));
            stream.write(')');
            stream.write('\n');
        }
        int structParentId = getStructParent();
        // A structure parent of -1 means the field is not tagged, so the structure link and the
        // /TU alternate name are both skipped.
        if (structParentId != -1) {
            stream.writeASCII("/StructParent ");
            stream.writeIntAsString(structParentId);
            stream.write('\n');
            stream.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            stream.write('\n');
        }

        // Throws if layout has not run yet. The font registered under the layout name plus
        // "_NOT_EMB_" provides the reference bytes written into /DR.
        String fontName = fontContext.getFontLayout().getName();
        String fontEmbeddedName = fontName + "_NOT_EMB_";
        byte[] fontArray = getDocument().getWriterContext()
                .getFont(fontEmbeddedName, 0, 240, "", null).getReferenceBytes();

        // Spaces are stripped so that the font name is one PDF name token. /DA and /DR use the
        // same stripped name so that the lookup matches, e.g. "Times New Roman" becomes
        // /TimesNewRoman.
        String noSpaceFontName = fontName.replace(" ", "");
        stream.writeASCII("/DA(/"+ noSpaceFontName + " ");
        // The size is written in whole points, and "0 g" sets the text fill to black.
        stream.writeIntAsString(fontContext.getFontLayout().getSizePoints());
        stream.writeASCII(" Tf 0 g)");

        stream.writeASCII("/DR<</Font<</" + noSpaceFontName + " ");
        stream.write(fontArray);
        stream.writeASCII(">>>>");
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     *
     * @param text the text to escape
     * @return the escaped text
     */
    private static String escapeLiteral(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

}
