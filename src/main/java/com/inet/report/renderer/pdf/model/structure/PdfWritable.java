package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

/**
 * Anything that can appear as a child entry in a structure element's /K value.
 */
public interface PdfWritable
{

    /**
     * Writes object reference or inline content.
     *
     * @param memoryStream to write to
     */
    void writeTo3(MemoryStream memoryStream);
}
