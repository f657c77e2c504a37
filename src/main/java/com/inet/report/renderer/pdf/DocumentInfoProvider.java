package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentSettings;

import javax.annotation.Nullable;

/**
 * Information about the PDF document that is being written, for the capabilities of the writer.
 */
public interface DocumentInfoProvider
{
    /**
     * Returns why the document can not be signed.
     *
     * @return the reason, or null if the document can be signed
     */
    @Nullable
    String getSignatureRestriction();

    /**
     * Returns the font settings of the document.
     *
     * @return the settings
     */
    DocumentSettings getFontOptions();
}
