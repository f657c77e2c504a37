/*
 * Writes a report as a docx document into a zip archive that wraps the document output. The calls
 * depend on each other's order: setOutput creates the archive, setUserProperties then builds the
 * layout writer on that archive (editable or styled), and setPageLayout records the page geometry.
 * After that, startDocument, startPage and endDocument forward to the layout writer. Entry times
 * and document properties come from the report metadata when it exists, and IO failures are
 * rethrown as ReportException.
 */
package com.inet.report.renderer.docx;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Document writer for the docx format.
 */
@InternalApi
public class DocxDocumentWriter extends AbstractDocumentWriter {

    /**
     * Kept for the writer's whole lifetime; setUserProperties passes the user properties to it as
     * well.
     */
    private final DocxWriterCapabilities capabilities = new DocxWriterCapabilities();

    /**
     * Created by setOutput and null until then, so setUserProperties and startDocument rely on
     * setOutput having run first.
     */
    private ZipArchiveOutput zipArchive;

    /**
     * Chosen in setUserProperties and returned by getLayout; it is null before that call.
     */
    private DocxWriterBase layoutWriter;

    private PageLayout pageLayout;

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setPageLayout(int, int, boolean, int, int, int, int)
     */
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int top, int left, int bottom, int right ) throws ReportException {
        super.setPageLayout( width, height, landscape, top, left, bottom, right );
        // PageLayout takes the margins in the order left, right, top, bottom, unlike this method's
        // top, left, bottom, right.
        pageLayout = new PageLayout( width, height, landscape, left, right, top, bottom );
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startDocument()
     */
    @Override
    public void startDocument() throws ReportException {
        super.startDocument();

        DocumentMetaData metaData = getMetaData();
        if( metaData != null ) {
            Date printTime = metaData.getPrintTime();
            if( printTime != null ) {
                // Set before startReport so that the archive entries carry the print time of the
                // report.
                zipArchive.setEntryTime( printTime.getTime() );
            }
        }
        try {
            layoutWriter.startReport( pageLayout );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#endDocument()
     */
    @Override
    public void endDocument() throws ReportException {
        super.endDocument();

        String creator = null;
        DocumentProperties properties;
        DocumentMetaData metaData = getMetaData();
        // Falls back to the current time when there is no metadata or the metadata has no print
        // time.
        long time = System.currentTimeMillis();
        if( metaData != null ) {
            if( metaData.getPrintTime() != null ) {
                time = metaData.getPrintTime().getTime();
            }
            properties = new DocumentProperties( metaData.getAuthor(),
                                                 metaData.getKeyWords(),
                                                 metaData.getComments(),
                                                 metaData.getTitle(),
                                                 metaData.getSubject(),
                                                 time );
            creator = metaData.getCreator();
        } else {
            properties = new DocumentProperties( "", "", "", "", "", time );
        }

        // The creator can be null even when metadata exists, so finishReport always receives a
        // non-null string.
        if( creator == null ) {
            creator = "";
        }

        try {
            // The layout writer must finish writing its entries before the archive is closed.
            layoutWriter.finishReport( properties, creator );
            zipArchive.close();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startPage()
     */
    @Override
    public void startPage() throws ReportException {
        super.startPage();
        try {
            layoutWriter.startPage();
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setOutput(com.inet.report.output.DocumentOutput)
     */
    @Override
    public void setOutput( @Nonnull DocumentOutput pages ) throws ReportException {
        super.setOutput( pages );
        // setUserProperties builds the layout writer on this archive, so this call must come
        // before it.
        zipArchive = new ZipArchiveOutput( pages );
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setUserProperties(java.util.Properties)
     */
    @Override
    public void setUserProperties( Properties userProperties ) {
        super.setUserProperties( userProperties );
        capabilities.setUserProperties( userProperties );

        // parseBoolean is true only for "true" in any letter case; a missing value, any other
        // value, or null properties selects the styled layout.
        if( userProperties != null && Boolean.parseBoolean( userProperties.getProperty( "editable" ) ) ) {
            layoutWriter = new DocxLayout( zipArchive );
        } else {
            layoutWriter = new DocxStyledLayout( zipArchive );
        }
    }

    @Override
    public Layout getLayout() {
        // Null until setUserProperties has run.
        return layoutWriter;
    }

    @Override
    public WriterCapabilities getCapabilities() {
        return capabilities;
    }

}
