package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.renderer.pdf.model.ObjectType;

/**
 * Appearance entry of a form widget for one state, controls the visual appearance of form widgets.
 */
public class Annotation extends PdfStructure {
    /** The name to be used for the state, for example "N" for the normal state or "D" for the down state. */
    private String stateName = "N";

    /** The appearances for this state. A single appearance is written as a reference, several appearances are written as a dictionary with "On" and "Off" entries. */
    private List<TransparencyGroup> annotations;

    /** Used for two-state buttons, radio buttons and check boxes, this is the name of the "On" state. **/
    private String onValueName;

    /**
     * @param pdfContext the context of the PDF
     * @param onValueName the name to give the "ON" value when there is a two state button, radio button or check box.
     * @param stateName for example "N" for normal or "D" for when the mouse is down
     */
    public Annotation(PdfContext pdfContext, String onValueName, String stateName) {
        // The entries are written straight into the surrounding annotation through write2, so this
        // state never needs an object number of its own.
        super(pdfContext, ObjectType.StorageType.DIRECT);
        this.onValueName = onValueName;
        this.stateName = stateName;
    }

    @Override
    protected void writeDictBody(MemoryStream stream) {
        // An empty or never-filled state writes nothing at all, not even its state key.
        if (annotations == null || annotations.size() == 0) {
            return;
        }
            stream.writeASCII("/" + stateName);
            // A single appearance becomes a plain reference. For example, state "N" and object 12
            // give "/N 12 0 R".
            if (annotations.size() == 1) {
                stream.write(' ');
                stream.writeIntAsString(annotations.get(0).getObjectNumber());
                stream.writeASCII(" 0 R");
            } else {
                // Several appearances become a sub-dictionary keyed by state name. For example,
                // on-value "A b" gives "/N<</Ab 12 0 R/Off 13 0 R>>".
                stream.writeASCII("<<");
                for (int i = 0; i < annotations.size(); i++) {
                    stream.write('/');
                    // Only a placeholder whose state is exactly "On" gets the on-value name, and
                    // every other state is written as Off.
                    if (annotations.get(i).getState().equals("On")) {
                        stream.writeASCII(stripWhitespace(onValueName));
                    } else {
                        stream.writeASCII("Off");
                    }
                    stream.write(' ');
                    stream.writeIntAsString(annotations.get(i).getObjectNumber());
                    stream.writeASCII(" 0 R");
                }
                stream.writeASCII(">>");
            }
    }

    /**
     * Add an annotation to this object, this allows more than one state for the object.
     * 
     * @param placeholder an object whose appearance should be added to the button or form that this object will go to.
     */
    public void addAnnotation(TransparencyGroup placeholder) {
        if (annotations == null) {
            // The list is created on the first add, so until then writeDictBody treats the state
            // as empty.
            annotations = new ArrayList<>();
        }
        annotations.add(placeholder);
    }

    /**
     * Used for naming an object without whitespace, this method removes the whitespace.
     * 
     * @param text the name to be used for the value to display when toggling the button.
     * @return the name stripped of whitespace with delimiters written as #xx codes, or "Yes" if the name is null or blank.
     */
    private String stripWhitespace(String text) {
        // A null or blank name falls back to "Yes", so the on key is never empty.
        if (text == null || text.trim().length() == 0) {
            return "Yes";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                // PDF delimiters and '#' are written as #xx hex codes. For example, "a/b c"
                // becomes "a#2Fbc".
                if ("()<>[]{}/%#".indexOf(c) >= 0) {
                    sb.append('#').append(String.format("%02X", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the annotation for the state
     * @return TransparencyGroup a list of placeholders
     */
    public List<TransparencyGroup> getAnnotations() {
        // This is the live list, and it is null until addAnnotation has been called once.
        return annotations;
    }

    /**
     * Writes the dictionary entries of this object to the stream.
     * @param stream describes the current position in the stream we are writing to
     */
    public void write2(MemoryStream stream) {
        // Writes only the entries, so the caller supplies the surrounding dictionary.
        writeDictBody(stream);
    }

    /**
     * Returns the name of the "On" value.
     */
    public String getOnValue() {
        return onValueName;
    }
}
