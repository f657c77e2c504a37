package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * An action which submits a form data to the provided URL
 */
public class SubmitFormAction extends Action {
    private String url;

    /**
     * Creates a new action with given url to submit the form data to.
     *
     * @param pdfContext the current PdfContext
     * @param flags the action flags
     * @param url the url to submit the form data to
     */
    public SubmitFormAction(PdfContext pdfContext, int flags, @Nonnull String url) {
        super(pdfContext, flags);
        this.url = url;
    }

    @Override
    protected void writeSubmitAction(MemoryStream stream) {
        // The action dictionary is opened by the superclass; the trailing ">>" below closes it, so
        // the two must stay paired.
        super.writeSubmitAction(stream);
        stream.writeASCII("/S/SubmitForm");
        stream.writeASCII("/F<</F(");
        // The URL is escaped so parentheses or backslashes in it cannot end the literal early,
        // e.g. "a(b" becomes "a\(b".
        stream.writeASCII(escapeLiteral(url));
        stream.write(')');
        stream.writeASCII("/FS/URL>>");
        stream.writeASCII(">>");
        stream.write('\n');
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     *
     * @param text the text to escape
     * @return the escaped text
     */
    private static String escapeLiteral(String text) {
        // The url is required non-null; a null here throws a NullPointerException.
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
