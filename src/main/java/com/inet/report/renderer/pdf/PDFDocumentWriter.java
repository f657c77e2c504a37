package com.inet.report.renderer.pdf;

import com.inet.error.ErrorCode;
import com.inet.http.utils.MimeTypes;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.pdf.model.EmbeddedFileStream;
import com.inet.report.renderer.pdf.model.FileSpecification;
import com.inet.report.renderer.pdf.model.NameTree;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.structure.StructureBuilder;
import com.inet.shared.utils.MemoryStream;

import java.util.Date;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The PDF writer that creates a PDF document.
 *
 */
public class PDFDocumentWriter extends AbstractDocumentWriter {


    /**
     * Open the "Bookmark" panel to show the document outline, also known as bookmarks
     */
    public static final String NAVIGATION_OUTLINES = "bookmarks";

    /**
     * Open the "Page" panel to display page thumbnails
     */
    public static final String NAVIGATION_THUMBNAILS = "pages";

    /**
     * Report Property to set encryption mode, data will be encrypted with this algorithm
     */
    public static final String ALG_TYPE = "algtype";

    /**
     * Report Property to set encrypt meta data property
     */
    public static final String ENCRYPT_METADATA = "encryptmeta";

    /**
     * Factur-X invoices are supported: a Factur-X level in the metadata makes the document PDF/A-3b.
     */
    private static final boolean FACTUR_X = true;

    /**
     * {@code true} if encryption is used inside of the PDF
     */
    private boolean encrypted = false;

    /**
     * true if clipboard is enabled, false if disabled
     */
    private boolean clipboardEnabled;

    /**
     * true if printing is allowed, false if disallowed
     */
    private boolean printingEnabled;

    /**
     * time of printing
     */
    private Date printTime;
    /**
     * Reflect if the group tree is visible
     */
    private boolean groupTreeVisible;

    /**
     * Indicates that page objects are being buffered.
     */
    private MemoryStream pageBuffer = null;

    private PdfWriter pdfWriter;

    /**
     * The {@link PdfContext} for this Document.
     */
    private PdfContext pdfDocument;

    @Nonnull
    private PdfLayout layout;

    @Nonnull
    private PdfWriterCapabilities capabilities;

    /**
     * The total size of pages previously written in the pageBuffer.
     */
    private int pageOffset;

    /**
     * If not null all content is collected instead of being writen to the pageBuffer. When endDocument is called this
     * will be used to write the final document.
     */
    private LinearPdfBuilder fastWebViewWriter;
    private PdfPage currentPage;

    /**
     * Create a new instance of the pdf document writer.
     *
     * @param config the configuration
     */
    public PDFDocumentWriter(PDFConfig config) {
        // The model comes from the writer, and layout and capabilities both need the model, so
        // this order is fixed.
        pdfWriter = new PdfWriter(config);
        pdfDocument = pdfWriter.getPdfModel();
        layout = new PdfLayout(pdfWriter, pdfDocument);
        capabilities = new PdfWriterCapabilities(pdfDocument.getWriterContext(),
                layout,
                pdfDocument.getConfig().isReplaceMissingChars());
    }


    @Override
    public @Nonnull Layout getLayout() {
        return layout;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void setUserProperties(@Nullable Properties props) {
        // A null argument becomes an empty Properties, so the lookups below need no null check.
        super.setUserProperties(props = props != null ? props : new Properties());
        applyNavigationView(props);
        // Only "true", in any case, turns fast web view on. A later call never turns it off again.
        boolean fastWebView = Boolean.parseBoolean(props.getProperty("fastwebview"));
        if (fastWebView) {
            pdfDocument.getConfig().setLinear(fastWebView);
            fastWebViewWriter = new LinearPdfBuilder(pdfDocument);
        }
    }

    @Override
    public void setMetaData(@Nonnull DocumentMetaData metaData) {
        super.setMetaData(metaData);
        pdfWriter.setMetaData(metaData);

        // These fields must be set before initEncryption, which reads clipboard, printing and
        // print time.
        clipboardEnabled = metaData.isClipboardEnabled();
        groupTreeVisible = metaData.isGroupTreeVisible();
        printingEnabled = metaData.isPrintingEnabled();
        printTime = metaData.getPrintTime();

        // ----------------------------------------------------------------------------------- Encryption
        initEncryption();
        PdfContext document = pdfDocument;
        PDFConfig config = document.getConfig();
        Properties properties = getProperties();

        // encrypted is already known here. PDF/A and PDF/UA are refused for encrypted or
        // restricted documents, and each level is stored only after its check.
        PdfALevel pdfa = null;
        // A Factur-X level in the metadata forces PDF/A-3b, which permits embedded files such as
        // the invoice XML. The "pdfa" property is then ignored.
        if (FACTUR_X && metaData.getProperty("facturx-level") != null) {
            pdfa = PdfALevel.A_3B;
        } else {
            pdfa = PdfALevel.fromLabel(properties.getProperty("pdfa"));
        }
        if (pdfa != null && encrypted) {
            ErrorCode.throwAny( new ReportException(
                    "Documents that are encrypted or restrict access to their content (e.g., printing or copying to the clipboard) cannot "
                    + "be exported in PDF/A format.", ReportErrorCode.InvalidArgument.getErrorCodeNumber()));
        }
        config.setPdfA(pdfa);

        PdfUALevel pdfua = PdfUALevel.fromString(properties.getProperty("pdfua"));
        if (pdfua != null && encrypted) {
            ErrorCode.throwAny(new ReportException("Documents that are encrypted or restrict access to their content (e.g., printing or copying to the clipboard) cannot " +
                    "be exported in PDF/UA format.", ReportErrorCode.InvalidArgument.getErrorCodeNumber()));
        }
        config.setPdfUA(pdfua);

        // tagged PDF structure
        boolean isCreateStructure = config.isCreateStructure();
        // An explicit "pdftags" of true or false wins over the configured or PDF/UA-forced value,
        // and other values keep it. The result is not written back to config, so
        // pdfDocument.getStructure() decides whether tags are created.
        String tagged = properties.getProperty("pdftags");
        if ("true".equalsIgnoreCase(tagged)) {
            isCreateStructure = true;
        } else if ("false".equalsIgnoreCase(tagged)) {
            isCreateStructure = false;
        }
        if (isCreateStructure) {
            // create StructureBuilder
            StructureBuilder structureBuilder = new StructureBuilder(document);
            pdfDocument.setStructure(structureBuilder);
            layout.setStructureBuilder(structureBuilder);
        }
        document.getWriterContext().prepareOutput();
    }

    @Override
    public void setPageLayout(int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin) throws ReportException {
        super.setPageLayout(width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin);
        pdfWriter.setPageGeometry(width, height, topMargin, leftMargin);
    }

    @Override
    public void startDocument() throws ReportException {
        super.startDocument();
        pdfWriter.start();
        // pageOffset counts bytes from the start of the file, so it restarts at zero for each
        // document.
        pageOffset = 0;
        // root container of tagged structure tree
        StructureBuilder structureBuilder = pdfDocument.getStructure();
        // The struct tree root and language are set only when tagging was enabled in setMetaData.
        if (structureBuilder != null) {
            pdfWriter.getCatalog().setStructTreeRoot(structureBuilder.getTreeRoot());

            DocumentMetaData metaData = getMetaData();
            if (metaData != null) {
                String language = metaData.getResourceLocale().toLanguageTag();
                pdfWriter.getCatalog().setLanguage(language);
            }
        }
    }

    @Override
    public void startPage() throws ReportException {
        super.startPage();
        // A null pageBuffer means no page is open, because finishPage clears it. The previous page
        // is finished without finishLayout; only the last page gets that, in endDocument.
        boolean firstPage = pageBuffer == null;
        if (!firstPage) {
            finishPage(false); // Use the actual page before pageBuffer will be destroyed
        }
        currentPage = layout.createPage();
        pageBuffer = new MemoryStream();
        if (fastWebViewWriter != null) {
            fastWebViewWriter.addPage(currentPage);
        } else if (firstPage) {
            // Without fast web view the header goes into the first page's buffer, so its bytes
            // count toward pageOffset.
            pdfWriter.writeHeader(pageBuffer);
        }
    }

    @Override
    public void endPage() throws ReportException {
        super.endPage();
    }

    /**
     * Finishes the current page and, without fast web view, writes it to the pages.
     *
     * @param finalise if {@code true} call {@link PdfLayout#finishLayout()} to
     *            fit all content to the document.
     * @throws ReportException if writing the page fails
     */
    private void finishPage(boolean finalise) throws ReportException {
        if (finalise) {
            layout.finishLayout();
        }
        layout.endPage();

        if (fastWebViewWriter == null) {
            // pageOffset is the total size of earlier pages, so offsets continue across buffers.
            // After pages of 1200 and 800 bytes, the next page starts at byte 2000.
            pdfWriter.writeContentObjects(pageBuffer, getPages().getPageCount() + 1, pageOffset);
            byte[] page = pageBuffer.toByteArray();
            getPages().addPage(page);
            pageOffset += page.length;
            // Only disposed here. In fast web view the builder received the page in startPage and
            // still holds it for render.
            currentPage.dispose();
        }
        pageBuffer = null;
    }

    @Override
    public void endDocument() throws ReportException {
        super.endDocument();
        // finish last page that still has its content in the pageBuffer
        if (pageBuffer != null) {
            finishPage(true); // finishLayout to write the last unfinished objects into the page
        }

        final int total;
        if (fastWebViewWriter != null) {
            total = fastWebViewWriter.render(pdfWriter, getPages());
        } else {
            MemoryStream trailerBuffer = new MemoryStream();
            pdfWriter.writeTrailer(trailerBuffer);
            byte[] trailer = trailerBuffer.toByteArray();
            getPages().addPage(trailer);
            // Document size for the signature: pages of 2000 bytes plus a 300-byte trailer give
            // 2300.
            total = pageOffset + trailer.length;
        }

        // write signature after all the other stuff is done
        PdfSignature signature = layout.getSignature();
        if (signature != null) {
            signature.writeSignedPages(getPages(), total);
        }
    }

    /**
     * Initialize encryption for the PDF document if it is requested or access is restricted.
     */
    private void initEncryption() {
        boolean encryptMetadata = true;
        // get properties to manage different encryption algorithms
        Properties properties = getProperties();
        if (properties != null) {
            String s = properties.getProperty(ENCRYPT_METADATA, "true");
            // Only "false", in any case, disables metadata encryption. A missing property keeps it
            // on.
            if (s != null && s.equalsIgnoreCase("false")) {
                encryptMetadata = false;
            }
        }

        int permissions = com.inet.report.renderer.pdf.sec.PdfSecurityProfile.permissionFlags(clipboardEnabled, printingEnabled);

        String[] params = com.inet.report.renderer.pdf.sec.PdfSecurityProfile.securityParams(properties);

        // Without a first parameter, a restricted clipboard or printing still forces encryption
        // with "DEFAULT_ALG", because PDF permission flags take effect only in an encrypted file.
        if (params[0] == null) {
            if (!clipboardEnabled || !printingEnabled) {
                encrypted = true;
                params[0] = "DEFAULT_ALG";
            }
        } else {
            encrypted = true;
        }
        if (encrypted) {
            // printTime must be non-null here. setMetaData assigns it before calling this method.
            long time = printTime.getTime();
            byte[] fileId = com.inet.report.renderer.pdf.sec.PdfSecurityProfile.seedFromTime(time);
            com.inet.report.renderer.pdf.sec.PdfEncryption encryption = com.inet.report.renderer.pdf.sec.PdfEncryptionFactory
                    .create(params[0], params[1], params[2], permissions, encryptMetadata, printTime, fileId);
            pdfWriter.setEncryption(encryption, fileId);
        }
    }

    private void applyNavigationView(@Nonnull Properties properties) {
        // Only the exact values "bookmarks" and "pages" are accepted. Anything else is ignored.
        String navigationType = properties.getProperty("navview", "");
        if (NAVIGATION_OUTLINES.equals(navigationType) || NAVIGATION_THUMBNAILS.equals(navigationType)) {
            BaseUtils.info("PDF Export navigation type: " + navigationType);
            pdfWriter.setTitle(navigationType);
        }
    }

    @Override
    public void addAttchment(@Nonnull String fileName, byte @Nonnull [] data, @Nullable String additionalWriterOptions) {
        PDFConfig config = pdfWriter.getPdfModel().getConfig();
        PdfALevel pdfA = config.getPdfA();
        // skip attachment for PdfA/1
        if (pdfA == null || pdfA.getLevel() > 1) {
            NameTree embeddedFiles = pdfWriter.getCatalog().getNameTree();
            String mimeType = MimeTypes.getMimeType(fileName).split(";")[0]; // without parameters like charset
            EmbeddedFileStream embedded = new EmbeddedFileStream(pdfDocument, data, mimeType, printTime);

            FileSpecification.AFRelationship relationship = null;
            String description = "factur-x.xml".equals(fileName) ? "Structured electronic invoice data in Factur-X format" : null;
            if (additionalWriterOptions != null) {
                // MINIMUM and BASIC_WL mark the file as Data, and any other option marks it as
                // Alternative. With no option, no relationship is set.
                if (additionalWriterOptions.equalsIgnoreCase("MINIMUM") || additionalWriterOptions.equalsIgnoreCase("BASIC_WL")) {
                    relationship = FileSpecification.AFRelationship.Data;
                } else {
                    relationship = FileSpecification.AFRelationship.Alternative;
                }
            }
            FileSpecification specification = new FileSpecification(pdfDocument,
                                                                    embedded,
                                                                    fileName,
                                                                    description,
                                                                    relationship);
            embeddedFiles.addEmbeddedFile(specification);
        }
    }

    @Override
    public com.inet.report.renderer.doc.@Nullable StructureWriter getStructureWriter() {
        return pdfDocument.getStructure();
    }

}
