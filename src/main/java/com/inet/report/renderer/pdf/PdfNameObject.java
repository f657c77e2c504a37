/*
 * Wraps a string so that it is written as a PDF name: a slash, followed by the name as
 * StreamWriter.writeName encodes it.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.PdfWritable;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

public class PdfNameObject implements PdfWritable {

    private String name;

    public PdfNameObject(String pdfName) {
        this.name = pdfName;
    }

    @Override
    public void writeTo(MemoryStream value) {
        value.write('/');
        StreamWriter.writeName(name, value);
    }
}
