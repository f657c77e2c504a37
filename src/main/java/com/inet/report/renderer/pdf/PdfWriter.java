package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.model.DocumentCatalog;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.EncryptionObject;
import com.inet.report.renderer.pdf.model.OutputIntent;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PageTree;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfTokens;
import com.inet.report.renderer.pdf.model.XmpMetadata;
import com.inet.report.renderer.pdf.model.Trailer;
import com.inet.report.renderer.pdf.model.XrefTable;
import com.inet.report.renderer.pdf.model.AcroForm;
import com.inet.report.renderer.pdf.interactive.WidgetContext;
import com.inet.report.renderer.pdf.sec.PdfEncryption;
import com.inet.report.renderer.pdf.sec.PdfSecurityProfile;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the parts of a PDF document: header, content objects and trailer.
 */
public class PdfWriter implements FormulaNode
{
    /**
     * start must run before writeContentObjects and writeTrailer, because both use the xref table
     * that start creates.
     */
    private DocumentCatalog catalog;

    private PageTree pageTree;

    private XrefTable xref;

    private PdfContext pdfModel;

    private String title;

    private byte[] documentId;

    private PageLayout pageLayout = new PageLayout();

    private DocumentMetaData metaData;

    @Nonnull
    private AcroForm interactiveForm;

    /**
     * Creates a PdfWriter with a new PDF context.
     * 
     * @param config
     *            PDF export option
     */
    public PdfWriter( PDFConfig config )
    {

        pdfModel = new PdfContext( config );
    }

    public void start()
    {
        catalog = getCatalog();
        pageTree = pdfModel.getObjectRegistry().createPageTree( pageLayout );
        catalog.setRootPages( pageTree );
        // The title is read only here, so setTitle has to come before start.
        catalog.setPageMode( title );

        // For PDF/A or PDF/UA output, an output intent and XMP metadata are added. metaData must
        // be non-null by now, because the XMP and the generated ID both read it.
        if ( pdfModel.getConfig().getPdfA() != null || pdfModel.getConfig().getPdfUA() != null )
        {
            OutputIntent outputIntent = new OutputIntent( pdfModel );
            XmpMetadata xmp = new XmpMetadata( pdfModel, this.metaData );
            catalog.setOutputIntents( outputIntent );
            catalog.setMetadata( xmp );

            // An ID passed to setEncryption is kept; otherwise one is derived from the print time.
            if ( documentId == null )
            {
                documentId = PdfSecurityProfile.createDocumentId( this.metaData.getPrintTime().getTime() );
            }
        }

        xref = new XrefTable( pdfModel );
    }

    /**
     * Sets geometry of the page
     * 
     * @param width
     *            of the PDF page
     * @param pageHeight
     *            of the PDF page
     * @param marginTop
     *            of the PDF page
     * @param marginLeft
     *            of the PDF page
     */
    public void setPageGeometry( int width, int pageHeight, int marginTop, int marginLeft )
    {
        this.pageLayout.pageHeight = pageHeight;
        this.pageLayout.marginLeft = marginLeft;
        this.pageLayout.marginTop = marginTop;
        this.pageLayout.width = width;
    }

    /**
     * Stores all object to the XrefTable in an own block.
     * 
     * @param stream
     *            destination of the PDF
     * @param width
     *            of the PDF page
     * @param height
     *            of the PDF page
     */
    public void writeContentObjects( MemoryStream stream, int width, int height )
    {
        List<ObjectType> objects = pdfModel.getObjectRegistry().getPendingObjects();
        for ( ObjectType p : objects )
        {
            // Each object's byte length is measured as the growth of the stream and recorded in
            // the xref. The list is cleared afterwards so a later call writes only objects added
            // since.
            int pos = stream.size();
            p.setDimensions( width, height );
            p.writeIndirect( stream );
            xref.addContentObject( stream.size() - pos, p.getObjectNumber() );
        }
        objects.clear();
    }

    /**
     * Writes the header of the PDF document.
     * 
     * @param out
     *            destination of the PDF
     */
    public void writeHeader( MemoryStream out )
    {
        PdfALevel pdfA = pdfModel.getConfig().getPdfA();
        byte[] header;
        // PDF/A level 4 and above gets the 2.0 header; everything else gets the 1.7 header. The
        // binary comment always follows the header directly.
        if ( pdfA != null && pdfA.getLevel() >= 4 )
        {
            header = PdfTokens.header20;
        }
        else
        {
            header = PdfTokens.header17;
        }
        out.write( header );
        out.write( PdfTokens.binaryComment );
    }

    /**
     * Writes the footer of the PDF document, including:
     * <ul>
     * <li>document info dictionary</li>
     * <li>encryption dictionary</li>
     * <li>cross reference table</li>
     * <li>trailer</li>
     * </ul>
     * 
     * @param writer
     *            destination of the PDF
     */
    public void writeTrailer( MemoryStream writer )
    {
        // write last indirect objects to stream

        List<ObjectType> objects = pdfModel.getObjectRegistry().getFinalObjects();
        // Final objects are written after all content objects and before the offsets, so the xref
        // covers them.
        for ( ObjectType p : objects )
        {
            int pos = writer.size();

            p.writeIndirect( writer );
            xref.addContentObject( writer.size() - pos, p.getObjectNumber() );
        }
        xref.writeObjectOffsets();

        DocumentInfo documentInfo;
        PdfALevel pdfA = pdfModel.getConfig().getPdfA();
        // At PDF/A level 4 and above no document info dictionary is written, and the trailer
        // receives null for it.
        if ( pdfA != null && pdfA.getLevel() >= 4 )
        {
            documentInfo = null;
        }
        else
        {
            documentInfo = pdfModel.getObjectRegistry().createDocumentInfo( metaData );
            xref.addObjectOffset( documentInfo.writeIndirect( writer ) );
        }

        EncryptionObject encryptionObject = null;
        // The encryption dictionary is written only when setEncryption supplied an encryptor, and
        // it gets its own xref entry.
        if ( pdfModel.getEncryption() != null )
        {
            encryptionObject = pdfModel.getObjectRegistry().createEncryption( pdfModel.getEncryption() );
            xref.addObjectOffset( encryptionObject.writeIndirect( writer ) );
        }

        // The table is written after every object, and its object count goes into the trailer.
        xref.writeXrefTable( writer );

        Trailer trailer =
            new Trailer( pdfModel, documentInfo, encryptionObject, catalog, xref.getObjectCount(), documentId );

        trailer.writeTrailer( writer );
    }

    /**
     * @return static information
     */
    @Override
    public DocumentMetaData getMetaData()
    {
        return metaData;
    }

    /**
     * sets the meta data
     * 
     * @param metaData
     *            the data fields
     */
    public void setMetaData( DocumentMetaData metaData )
    {
        this.metaData = metaData;
    }

    /**
     * @return the page layout.
     */
    public PageLayout getPageLayout()
    {
        return pageLayout;
    }

    /**
     * @param passwordEncryptor
     *            the encryption module configured with passwords
     * @param documentId
     *            the document ID
     */
    public void setEncryption( PdfEncryption passwordEncryptor, byte[] documentId )
    {
        // An ID given here stops start from generating one.
        this.pdfModel.setEncryption( passwordEncryptor );
        this.documentId = documentId;
    }

    /**
     * @param title
     *            title of the PDF
     */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Returns the documentId.
     * 
     * @return the documentId.
     */
    public byte @Nullable [] getDocumentId()
    {
        return documentId;
    }

    /**
     * @return the current PdfModel with active objects.
     */
    public PdfContext getPdfModel()
    {
        return pdfModel;
    }

    /**
     * @return catalog of the PDF document.
     */
    @Override
    public DocumentCatalog getCatalog()
    {

        // The catalog is created lazily, so a caller before start gets the same catalog that start
        // later uses.
        if ( catalog == null )
        {
            catalog = pdfModel.getObjectRegistry().createCatalog();
        }
        return catalog;
    }

    WidgetContext getInteractiveForm()
    {
        // This reads the catalog field directly, so start or getCatalog must have run first,
        // otherwise setAcroForm throws NullPointerException. The form is created once and linked
        // to the catalog.
        if ( interactiveForm == null )
        {
            interactiveForm = pdfModel.getObjectRegistry().createAcroForm();
            catalog.setAcroForm( interactiveForm );
        }
        return interactiveForm;
    }

    @Override
    public PageTree getPageTree()
    {
        return pageTree;
    }

    @Override
    public @Nullable ObjectType getOutline()
    {
        return getCatalog().getOutlineRoot();
    }

    @Override
    public byte @Nullable [] getTrailerData()
    {
        return documentId;
    }

    @Override
    public void writeContent( MemoryStream out )
    {
        writeHeader( out );
    }

    /**
     * The width of the page, height of the page and margins
     */
    public static class PageLayout
    {
        /**
         * All four values stay 0 until setPageGeometry is called.
         */
        private int width;

        private int pageHeight;

        private int marginTop;

        private int marginLeft;

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return pageHeight;
        }

        public int getMarginTop()
        {
            return marginTop;
        }

        public int getMarginLeft()
        {
            return marginLeft;
        }

    }
}
