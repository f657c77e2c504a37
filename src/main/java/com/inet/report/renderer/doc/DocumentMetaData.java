package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Meta data for a document.
 */
@InternalApi
public interface DocumentMetaData {

    /**
     * Fixed generator name shared by all implementations.
     */
    static final String GENERATOR = "i-net Clear Reports";

    /**
     * Key for the custom property for the FacturX level.
     */
    static final String PROPERTY_KEY_FACTURX = "facturx-level";

    /**
     * Thumbnail for preview
     */
    byte[] getThumbnailData();

    String getTitle();

    /**
     * PDFDocumentWriter.startDocument calls toString() on this without a null check when a
     * structure tree is built, so it must return a value in that case.
     */
    Locale getResourceLocale();

    Currency getCurrency();

    String getAuthor();

    String getKeyWords();

    String getSubject();

    String getTemplate();

    String getComments();

    /**
     * PDFDocumentWriter derives the encryption id and attachment dates from this value, so an
     * implementation must never return null.
     */
    @Nonnull
    Date getPrintTime();

    int getGroupLevelsCount();

    /**
     * May be null; callers must check before use.
     */
    @Nullable
    CertificateInfo getCertificateInfo();

    /**
     * <p>
     * Allows to enable the viewer scripts to copy data to the clipboard.
     * </p>
     *
     * <p>
     * If the <code>document-writer</code> argument is <code>interactive</code> this value is used by the PDF writer to
     * enable the copy to clipboard feature in the export dialog.
     * </p>
     *
     * @see com.inet.report.BaseUtils#isInteractive()
     */
    boolean isClipboardEnabled();

    /**
     * <p>
     * Allows to enable the viewer script to show the group tree
     * </p>
     *
     * <p>
     * If the <code>document-writer</code> argument is <code>interactive</code> this value is used by the PDF writer.
     * </p>
     *
     * @see com.inet.report.BaseUtils#isInteractive()
     */
    boolean isGroupTreeVisible();

    /**
     * <p>
     * Allows to enable printing of the document.
     * </p>
     *
     * <p>
     * If the <code>document-writer</code> argument is <code>interactive</code> this value is used by the PDF writer.
     * </p>
     *
     * @see com.inet.report.BaseUtils#isInteractive()
     */
    boolean isPrintingEnabled();

    String getCreator();

    /**
     * The enabled format id's as defined in ClrLicenseManager.ID_FORMAT_*
     *
     * @return the id's of the file formats which are enabled for export
     */
    String[] getEnabledFormats();

    URL getReportURL();

    /**
     * @return true if the report shall be printed always in <code>GRAPHICS2D</code> mode.
     */
    boolean isFormPrint();

    /**
     * Gets the property value for the specified property key.
     *
     * @param key the key of the property to get
     * @return the value for the given property, or {@code null} if the key doesn't exist.
     */
    @Nullable
    String getProperty(@Nonnull String key);

}
