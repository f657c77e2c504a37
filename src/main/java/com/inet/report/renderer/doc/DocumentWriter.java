package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Call order: setOutput, setUserProperties, setMetaData, setPageLayout, startDocument, then
 * startPage/endPage per page, endDocument, clean. PDFDocumentWriter.setMetaData reads the user
 * properties, so setting them afterwards loses their effect on encryption and PDF/A.
 */
@InternalApi
public interface DocumentWriter {

    /**
     * Set the output of the writer, any previous output will get flushed and closed
     */
    void setOutput(@Nonnull DocumentOutput output) throws ReportException;

    /**
     * Pass user properties, the result of the writer can vary depending on the properties passed to this method
     */
    void setUserProperties(@Nullable Properties userProperties);

    /**
     * Pass the meta data that should be contained in the document
     */
    void setMetaData(@Nonnull DocumentMetaData metaData);

    /**
     * Set an optional tab/sheet name
     */
    void setSheetName(String name);

    /**
     * Set the layout of the pages.
     * This must be called before {@link #startDocument()} but the actual page size may vary for each page, depending
     * on the previously called {@link #endPage()} method.
     */
    void setPageLayout(int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin)
                                                                                                                                  throws ReportException;

    /**
     * Set the hard column widths for all pages.
     *
     * @param width a list of hard column widths
     */
    void setColumnWidths(int[] width);

    /**
     * Start the document
     */
    void startDocument() throws ReportException;

    /**
     * Start a new page
     */
    void startPage() throws ReportException;

    /**
     * Complete the page
     */
    void endPage() throws ReportException;

    /**
     * Complete the document.<br>
     */
    void endDocument() throws ReportException;

    /**
     * Add an attachment to the document. Attachments are typically used to attach a file to the generated document
     * next to its own content. For example, when a PDF document is exported, any files/data which is added as an
     * attachment will be embedded into the generated PDF file.
     *
     * @param attachmentName - the name of the attachment. Some writers might have restrictions on allowed characters or the length of the name.
     * @param data - the byte data to be included as an attachment. The data should be in a format that is supported by the specific writer.
     */
    void addAttchment(@Nonnull String attachmentName, byte @Nonnull[] data);

    /**
     * Add an attachment with options of the writer. A writer without such options adds it as
     * {@link #addAttchment(String, byte[])} does.
     *
     * @param attachmentName the name of the attachment
     * @param data the data of the attachment
     * @param additionalWriterOptions options for the writer, for example the relationship of a PDF attachment, or null
     */
    default void addAttchment( @Nonnull String attachmentName, byte @Nonnull[] data, @Nullable String additionalWriterOptions ) {
        addAttchment( attachmentName, data );
    }

    /**
     * Returns the writer of the structure of a tagged document.
     *
     * @return the structure writer, or null if the document is not tagged
     */
    @Nullable
    default StructureWriter getStructureWriter() {
        return null;
    }

    /**
     * Never null. The PDF writer returns the same instance for its whole lifetime.
     */
    @Nonnull
    Layout getLayout();

    /**
     * Never null. The engine reads these flags to decide how to feed the layout.
     */
    @Nonnull
    WriterCapabilities getCapabilities();

    /**
     * Clean up any resources, the writer won't be used anymore.
     */
    void clean();
}
