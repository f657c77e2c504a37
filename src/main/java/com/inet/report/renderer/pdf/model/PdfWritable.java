package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * An interface that allows writing PDF-Objects directly into a {@link MemoryStream}
 * 
 */
public interface PdfWritable {

    /**
     * Write objects properties to stream
     * 
     * @param s MemoryStream
     */
    public void writeTo(@Nonnull MemoryStream s);

}
