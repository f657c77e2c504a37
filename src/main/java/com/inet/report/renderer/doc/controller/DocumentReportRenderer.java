package com.inet.report.renderer.doc.controller;

import com.inet.cache.CacheStrategy;
import com.inet.cache.StoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.graphics.buffered.PaintTransformingBufferedGraphics;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.DeferredElement;
import com.inet.report.Element;
import com.inet.report.ElementList;
import com.inet.report.FieldElement;
import com.inet.report.FieldValueException;
import com.inet.report.ElementHelper;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.Field;
import com.inet.report.FormFieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Group;
import com.inet.report.GroupTreeNode;
import com.inet.report.ImageUtils;
import com.inet.report.InteractiveSorting;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportProperties;
import com.inet.report.ReportRenderer;
import com.inet.report.Section;
import com.inet.report.SignatureElements;
import com.inet.report.SignatureForm;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TransactionList;
import com.inet.report.ParameterApplier;
import com.inet.report.cache.store.ReportStoreCache;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.SVGDecoder;
import com.inet.report.formula.FormulaState;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.FontUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.CrosstabElement;
import com.inet.report.renderer.base.ElementRenderInfo;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.InteractiveSortKey;
import com.inet.report.renderer.base.LineElementPlacement;
import com.inet.report.renderer.base.LineRenderState;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.crosstab.CrosstabDocumentHandler;
import com.inet.report.renderer.crosstab.CrosstabHandler;
import com.inet.report.renderer.crosstab.CrosstabHost;
import com.inet.report.renderer.crosstab.CrosstabLayoutHandler;
import com.inet.report.renderer.crosstab.CrosstabRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.ComponentLayout;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.doc.layout.report.ReportLayout;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.InvoiceProvider;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.shared.utils.MemoryStream;
import com.inet.thread.SessionLocal;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclass of {@link ReportRenderer} to render reports in document formats. It
 * separates the abstract handling of the reports from the concrete rendering
 * output. The rendered data is collected as items of a page in an {@link ItemList}
 * and passed with the {@link PageWriter} to the {@link DocumentWriter}.
 */
public class DocumentReportRenderer extends ReportRenderer<DocumentReportRenderer>
        implements CrosstabHost, DocumentSettings.Provider
{
    @Nonnull
    private final DocumentFactory documentFactory;

    private transient DocumentWriter documentWriter;
    private transient WriterCapabilities writerCapabilities;
    private transient PageWriter pageWriter;
    private transient ElementRenderer elementRenderer;
    private transient boolean hasStructureWriter;
    private transient boolean componentLayoutEnabled;

    /**
     * List of all items of the current page.
     */
    @Nonnull
    private transient ItemList pageItems;

    /**
     * A store map for the saved pages when total pages are used.
     */
    private transient StoreMap<Integer, ItemList> cachedPages;

    /**
     * Count of the elements seen; used as number of the element index items.
     */
    private transient int elementCounter;

    private transient GraphicsItem pendingGraphics;
    static final SessionLocal<HashMap<String, byte[]>> attachmentBuffers = new SessionLocal<HashMap<String, byte[]>>();
    private transient CellDistribution cellDistribution;
    private transient boolean groupPending;
    private transient String baseUrl2;

    /**
     * Configuration value for grid distribution method of the rendered cells.
     */
    private static final ConfigValue<CellDistribution> cellDistributionConfig = new ConfigValue<CellDistribution>( ConfigKey.XLS_CELLDISTRIBUTION )
    {
        // An unknown name is logged and replaced by the configured default rather than failing.
        @Override
        protected CellDistribution convert( @Nonnull String s ) throws IllegalArgumentException
        {
            try
            {
                return CellDistribution.valueOf( s );
            }
            catch( Exception e )
            {
                BaseUtils.error( e );
                return CellDistribution.valueOf( ConfigKey.XLS_CELLDISTRIBUTION.getDefault() );
            }
        }
    };
    private transient boolean outputDisabled;

    /**
     * The y position where the current row of sections starts; the band writer passes it to the component layout.
     */
    transient int rowStartY;
    private transient boolean finalizeDisabled;

    /**
     * New instance with given special renderer
     *
     * @param format the output format
     */
    public DocumentReportRenderer( String format )
    {
        this( new DocumentFactory( format ), null );
    }

    /**
     * @param documentFactory the factory for this renderer
     * @param formulaState the formula state
     */
    public DocumentReportRenderer( @Nonnull DocumentFactory documentFactory, FormulaState formulaState )
    {
        super( formulaState );
        this.documentFactory = documentFactory;
    }

    private DocumentReportRenderer( @Nonnull DocumentReportRenderer parent )
    {
        super( parent );
        this.documentFactory = parent.documentFactory;
    }

    @Override
    protected @Nonnull
    ReportRenderer<DocumentReportRenderer> createChildEngine()
    {
        return new DocumentReportRenderer( this );
    }

    /**
     * Get the factory that created this renderer.
     *
     * @return the factory
     */
    public @Nonnull
    DocumentFactory getDocumentFactory()
    {
        return documentFactory;
    }

    @Override
    public synchronized void run()
    {
        super.run();
        // The writer is cleaned only by the main report after the whole run and only when
        // finalizing is on, since subreports share the main writer.
        if( isMainReport() && documentWriter != null && !finalizeDisabled )
        {
            documentWriter.clean();
        }
    }

    /**
     * Gets the document renderer that was lately set. This is valid only if this
     * class is currently running a report. Otherwise the result is undefined.
     *
     * @return the renderer
     */
    public DocumentSettings getDocumentRenderer()
    {
        return elementRenderer.getDocumentSettings();
    }

    @Override
    protected void initRenderer() throws ReportException
    {
        // Only the main report creates the writer, page writer and page list; subreports reuse the
        // main renderer's objects, so everything renders into one document.
        if( isMainReport() )
        {
            Engine engine = getEngine();
            documentWriter = documentFactory.createDocumentWriter();
            if( !outputDisabled )
            {
                documentWriter.setOutput( getPages() );
                documentWriter.setUserProperties( engine.getUserProperties() );
            }
            writerCapabilities = documentWriter.getCapabilities();
            pageWriter = documentFactory.createPageWriter( documentWriter );
            elementRenderer = documentFactory.createElementRenderer( this, documentWriter, null, pageItems = new ItemList() );
            attachmentBuffers.set( new HashMap<String, byte[]>() );
            Properties userProperties = engine.getUserProperties();
            if (userProperties != null) {
                try
                {
                    String property = userProperties.getProperty( "celldistribution" );
                    if (property != null) {
                        // The user property "celldistribution" takes priority over the configured
                        // value; an unknown name is ignored and the configuration is used instead.
                        cellDistribution = CellDistribution.valueOf( property );
                    }
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
            if( cellDistribution == null )
            {
                cellDistribution = cellDistributionConfig.get();
            }

            if( writerCapabilities.supportsAttachments() )
            {
                FacturXSettings facturXSettings = getFacturXSettings();
                if( facturXSettings != null && !facturXSettings.getFields().isEmpty() )
                {
                    FieldManager fieldManager = new FieldManager()
                    {

                        @Override
                        public Object getFieldValueByField( boolean throwException, @Nonnull Field data ) throws ReportException
                        {
                            return getDataHandler().getFieldValueByField( throwException, data );
                        }

                        @Override
                        public Object getFieldText( @Nonnull Field field ) throws ReportException
                        {
                            return getDataHandler().getFieldText( field );
                        }

                        @Override
                        public int getFieldIndex( @Nonnull Field field ) throws ReportException
                        {
                            return getFieldIndex2( false, field );
                        }

                    };
                    // Boolean.valueOf returns false for a missing property, so warnings are latent
                    // only when "facturerror" is "true".
                    boolean latentWarnings = Boolean.valueOf( engine.getMetaProperties().getProperty( "facturerror" ) );
                    InvoiceProvider facturRenderer = ServerPluginManager.getInstance().getOptionalInstanceByName( InvoiceProvider.class, documentFactory.getFormat() );
                    if( facturRenderer != null )
                    {
                        facturWriter = facturRenderer.createInstance( facturXSettings, fieldManager, latentWarnings );
                    }
                }
            }
            componentLayoutEnabled = pageWriter.supports( ComponentLayout.class );
        }
        else
        {
            DocumentReportRenderer main = getParentRenderer();
            documentWriter = main.documentWriter;
            pageWriter = main.pageWriter;
            pageItems = main.pageItems;
            cellDistribution = main.cellDistribution;
            writerCapabilities = main.writerCapabilities;
            componentLayoutEnabled = main.componentLayoutEnabled;
            elementRenderer = documentFactory.createElementRenderer( this, documentWriter, main.elementRenderer, pageItems );
        }

        // Single page writers force across-then-down order.
        if( writerCapabilities.isSinglePage() )
        {
            getReportProperties().setAcrossThenDown( true );
        }
        switch( writerCapabilities.getReportNormalizeType() )
        {
            case Pixel:
                ReportNormalizer.normalize( this );
                break;
            case ResetGroupIndentation:
                com.inet.report.renderer.xlsx.XlsxNormalizer normalizer = new com.inet.report.renderer.xlsx.XlsxNormalizer();
                normalizer.normalize( getSections() );
                Group[] groups = getGroups();
                if( groups != null )
                {
                    for( int i = 0; i < groups.length; i++ )
                    {
                        groups[i].setIndentation( 0 );
                    }
                }
                break;
            case Text:
                new com.inet.report.renderer.txt.TextRenderer( documentWriter ).prepare( getSections() );
                break;
            case Image:
                ReportProperties properties = getReportProperties();
                properties.setPrintingEnabled( true );
                for( Section section : getSections() )
                {
                    // Elements are removed from the back so that removal does not shift the
                    // indexes still to be visited.
                    for( int i = section.getReportElementsCount() - 1; i >= 0; i-- )
                    {
                        Element element = section.getReportElement( i );
                        if( element.getType() == 72 )
                        {
                            section.remove( element );
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void initializeOutput() throws ReportException
    {
        if( isMainReport() ) 
        {
            if( writerCapabilities.needsColumnWidths() )
            {
                // calculate the column width
                ReportLayout reportLayout = new ReportLayout( cellDistribution, writerCapabilities.gridWithImages() );
                documentWriter.setColumnWidths( reportLayout.computeColumnWidths( this ) );
            }
            if( !outputDisabled )
            {
                documentWriter.setMetaData( new DocumentMetaData2( this, documentFactory.getFormat() ) );
                // Structure tags are built only when the writer offers a structure writer;
                // crosstab handling later depends on this flag.
                hasStructureWriter = documentWriter.getStructureWriter() != null;
                if( hasStructureWriter )
                {
                    new StructureBuilder( getAreas(), getReportProperties() ).build();
                }
            }
            documentWriter.setSheetName( getSummaryInfo().getReportTitle() );
            ReportProperties properties = getReportProperties();
            documentWriter.setPageLayout( properties.getPaperWidth(), properties.getPaperHeight(), properties.getPaperOrient() == 2, properties.getMarginTop(), properties.getMarginLeft(), properties.getMarginBottom(), properties.getMarginRight() );
            if( !outputDisabled )
            {
                documentWriter.startDocument();
            }
        }
    }

    @Override
    protected boolean isSubreport()
    {
        return writerCapabilities.isSinglePage();
    }

    @Override
    protected void onPageStart() throws ReportException
    {
        if( isMainReport() )
        {
            // The section start marker opens each page; subreports instead attach to the
            // parent's current page list.
            pageItems.add( SectionStartMarker.INSTANCE );
        }
        else
        {
            pageItems = getParentRenderer().pageItems;
            elementRenderer.setItemList( pageItems );
        }
    }

    @Override
    protected void writePage( boolean old ) throws ReportException
    {
        elementRenderer.finishPage();
        if( isMainReport() )
        {
            pageItems.add( RowEndMarker.INSTANCE );
            if( !isUsingTotalPages() )
            {
                pageWriter.writePage( pageItems );
            }
            else
            {
                // Without a store for cached pages the page items are not written at all, and the
                // same list is also not reset for the next page.
                if( !ensureCacheStore() )
                {
                    // no cache store available => stop here now
                    return;
                }
                // Pages are keyed from 0, so page n of the report is stored under n - 1;
                // mergeCachedPages reads them back in that order starting with key 0.
                cachedPages.put( (zoomFactor - 1), pageItems );
            }
            // Each page gets a fresh list because the old one is now owned by the page writer or
            // the page cache.
            pageItems = new ItemList();
            elementRenderer.setItemList( pageItems );
        }
        else
        {
            // A subreport adds no items of its own here; it only registers a page break at the
            // current y position with an empty buffer.
            addPage2( EMPTY_BYTES, getCurrentY() );
        }
    }

    /**
     * Creates the page cache lazily on first use. Returns false when the cache is disabled (cache
     * type 0), in which case total-page rendering cannot hold pages back.
     */
    private boolean ensureCacheStore()
    {
        if( cachedPages != null )
        {
            return true;
        }
        if( ReportStoreCache.getCacheType() != 0 )
        {
            cachedPages = ReportStoreCache.createStore( CacheStrategy.FrequentlyChanged );
            return true;
        }
        return false;
    }

    @Override
    protected void finishOutput( boolean closeStream )
    {
        super.finishOutput( !finalizeDisabled );
    }

    @Override
    protected void renderBody() throws ReportException
    {
        if( pageItems != null )
        {
            if( isMainReport() )
            {
                // Trailing items of an unfinished row are removed before the report end marker is
                // added, so the marker always follows a complete row.
                trimPendingItems();
                if( !finalizeDisabled )
                {
                    if( facturWriter != null && !getFacturXSettings().getFields().isEmpty() )
                    {
                        byte[] facturXData = facturWriter.build();
                        // The attachment name depends on the output format: "peppol" gets
                        // peppol.xml, every other format factur-x.xml.
                        String filename = "peppol".equals( documentFactory.getFormat() ) ? "peppol.xml" : "factur-x.xml";
                        documentWriter.addAttchment( filename, facturXData, getFacturXSettings().getProfile().name() );
                    }
                    pageItems.add( ReportEndMarker.INSTANCE );
                }
                // Deferred elements and cached pages must be merged before the final page is
                // written, because merging may still write earlier cached pages first.
                mergeCachedPages();
                try
                {
                    pageWriter.writePage( pageItems );
                }
                finally
                {
                    // Cleared in finally so a failing write cannot leave this renderer holding the
                    // page list or element renderer; any later call that needs them fails instead
                    // of writing twice.
                    pageItems = null;
                    elementRenderer = null;
                }
                checkErrorLimit();
                // These session-local buffers live only for one main report run and are released
                // here, after the last page is written.
                attachmentBuffers.set( null );
                ImageDownloader.RESOLVE_MAP_REFERENCE.set( null );
                ImageDownloader.ATTACHMENT_BUFFER.set( null );
            }
            else
            {
                mergeCachedPages();
            }
        }
    }

    private void trimPendingItems()
    {
        // Items after the last row end belong to an unfinished row and are dropped; if no row was
        // ever finished, the whole list is cleared.
        int end = pageItems.lastIndexOf( RowEndMarker.INSTANCE );
        if( end < 0 )
        {
            pageItems.clear();
            return;
        }
        for( int i = pageItems.size() - 1; i > end; i-- )
        {
            pageItems.remove( i );
        }
    }

    /**
     * Resolves deferred elements (such as total page numbers) by writing their final content in
     * place of the index item recorded earlier. While merging, new items go to a temporary list
     * whose content is then spliced into the page that holds the matching tag. Cached pages are
     * written in order as the merge passes them, and any pages left over are written at the end.
     */
    private void mergeCachedPages() throws ReportException
    {
        List<? extends DeferredElement> elements = getDrillDownItems();
        // Nothing to merge: no deferred elements and no pages were cached.
        if( elements == null && cachedPages == null )
        {
            return;
        }
        setDataReady( true );
        // Example: with zoomFactor 12 and printOffset 2, deferred elements are written with the
        // page value 10.
        int currentPage = zoomFactor - printOffset;
        ItemList mainPage = pageItems;
        pageItems = new ItemList();
        elementRenderer.setItemList( pageItems );
        int currentStorePage = 0;
        ItemList storePage = null;
        int sr = 0;
        int itemCount = elements == null ? 0 : elements.size();
        try
        {
            for( int i = 0; i < itemCount; i++ )
            {
                DeferredElement deferred = elements.get( i );
                if( deferred.getElement() == null )
                {
                    continue;
                }
                // move to correct store page
                while( cachedPages != null && deferred.getStorePageIndex() > currentStorePage )
                {
                    if( storePage != null )
                    {
                        pageWriter.writePage( storePage );
                    }
                    storePage = cachedPages.get( currentStorePage++ );
                    sr = 0;
                    cachedPages.remove( currentStorePage - 1 );
                }

                // find item in stored page with the drill down tag
                ItemList currentPage2 = storePage == null ? mainPage : storePage;
                // The search starts at the last hit, sr, because the deferred elements are
                // expected in page order; sr is reset to 0 each time a new store page is loaded.
                int index = currentPage2.indexOfFrom( deferred.getTag(), sr );
                if( index < 0 )
                {
                    if( isMainReport() )
                    {
                        continue;
                    }
                    // this is a sub report and the drilldown on the parent report?
                    // then try to lookup the drill down data from the parent
                    StoreMap<Integer, ItemList> parentCachedPages = getParentRenderer().cachedPages;
                    if( parentCachedPages == null )
                    {
                        // no parent
                        continue;
                    }
                    currentPage2 = parentCachedPages.get( deferred.getPageNumber() - 1 );
                    index = currentPage2.indexOfFrom( deferred.getTag(), 0 );
                    if( index < 0 )
                    {
                        // drill down data not found on this page
                        continue;
                    }
                }
                else
                {
                    sr = index;
                }
                // The deferred element writes its content into pageItems, which at this point is
                // the temporary list.
                deferred.write( currentPage );
                // The index item is replaced by the items just written, and the temporary list is
                // cleared for the next deferred element.
                currentPage2.remove( index );
                // insert the current page at this location
                currentPage2.addAll( index, pageItems );
                pageItems.clear();
                if( writerCapabilities.needRowHeights() )
                {
                    // remove last min row height
                    l: while( index >= 0 )
                    {
                        LayoutItem prev = currentPage2.get( index-- );
                        if( prev instanceof RowHeightItem )
                        {
                            ((RowHeightItem)prev).reset();
                            break l;
                        }
                    }
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            // ignored
        }

        // Writes the remaining cached pages in key order; each is removed from the store once it
        // has been taken out.
        while( storePage != null || (cachedPages != null && !cachedPages.isEmpty()) )
        {
            if( storePage != null )
            {
                pageWriter.writePage( storePage );
            }
            storePage = cachedPages.get( currentStorePage++ );
            cachedPages.remove( currentStorePage - 1 );
        }
        // The main page list and the element renderer's target are restored so rendering continues
        // on the real current page.
        pageItems = mainPage;
        elementRenderer.setItemList( pageItems );
        setDataReady( false );
    }

    @Override
    protected Object evaluateElement( Element element, FieldValueException deferredElement ) throws ReportException
    {
        int elementNumber;
        if( isMainReport() )
        {
            // Element numbers are shared across the whole report: subreports take them from the
            // main renderer's counter, so index items stay unique.
            elementNumber = elementCounter++;
        }
        else
        {
            DocumentReportRenderer main = getParentRenderer();
            elementNumber = main.elementCounter++;
        }
        ElementIndexItem elementIndex = new ElementIndexItem( elementNumber );
        pageItems.add( elementIndex );
        deferredElement.setIndexItem( elementIndex );
        // No handle is returned; the deferred element finds its place later through the index item
        // it was given.
        return null;
    }

    @Override
    protected RenderState createTransaction()
    {
        return new PaintState();
    }

    @Override
    protected boolean canRestore()
    {
        return true;
    }

    @Override
    protected void restoreState( RenderState state )
    {
        // Only PaintState instances are handled, which is what createTransaction produces.
        PaintState paintState = (PaintState)state;
        paintState.restoreItems( pageItems );
        elementRenderer.restoreState( paintState );
    }

    @Override
    protected void saveTransaction( RenderState state )
    {
        PaintState paintState = (PaintState)state;
        paintState.saveItems( pageItems );
        elementRenderer.saveState( paintState );
    }

    @Override
    protected void onSectionUndone( SectionRenderer sectionRenderer, boolean subreportOnlyPages, GroupTreeNode groupTreeNode ) throws ReportException
    {
        super.onSectionUndone( sectionRenderer, subreportOnlyPages, groupTreeNode );
        afterSection( sectionRenderer, groupTreeNode );
    }

    /**
     * Closes what a section left open, after it was drawn or undone.
     *
     * @param sectionRenderer the section
     * @param groupTreeNode the first group tree node that was taken back, or null
     */
    private void afterSection( SectionRenderer sectionRenderer, GroupTreeNode groupTreeNode )
    {
        // Runs only once per onSectionStart, because groupPending is set there and cleared here and
        // in onSectionEnd.
        if( groupPending )
        {
            elementRenderer.closePendingSection();

            groupPending = false;
            ElementTag st = sectionRenderer.getStructType();
            if( st != null )
            {
                pageItems.closeTag( st );
            }
            if( componentLayoutEnabled )
            {
                // A row position item left as the very last item marks a row with no content after
                // it, so it is removed.
                int i = pageItems.size() - 1;
                LayoutItem crr = pageItems.get( i );
                if( crr.getClass() == RowPositionItem.class )
                {
                    pageItems.remove( i );
                }
            }
            if( groupTreeNode != null )
            {
                //remove extra group items from the page
                int nextIdx = pageItems.indexOfType( GroupItem.class );
                while( nextIdx >= 0 )
                {
                    GroupItem groupItem = (GroupItem)pageItems.get( nextIdx );
                    if( groupItem.getGroupNumber() >= groupTreeNode.getGroupNumber() )
                    {
                        pageItems.remove( nextIdx );
                    }
                    if( groupItem.getGroupNumber() <= groupTreeNode.getGroupNumber() )
                    {
                        return;
                    }
                    nextIdx = pageItems.nextIndexOfType( GroupItem.class, nextIdx );
                }
            }
        }
    }

    @Override
    protected void onSectionEnd( Section section )
    {
        super.onSectionEnd( section );
        groupPending = false;
    }

    @Override
    protected void drawSectionImage( SectionRenderer sectionRenderer, int sectionHeight )
    {
        elementRenderer.finishSection();
        afterSection( sectionRenderer, null );
    }

    @Override
    protected void onSectionStart( SectionRenderer sectionRenderer, int maxHeight ) throws AccessDeniedException, ReportException
    {
        super.onSectionStart( sectionRenderer, maxHeight );
        rowStartY = getCurrentY();
        if( componentLayoutEnabled )
        {
            // The row position is recorded before the section's structure tag and elements, so the
            // component layout can place what follows.
            pageItems.add( new RowPositionItem( sectionRenderer.getSection(), getDataHandler().getRowPosition(), zoomFactor ) );
        }
        ElementTag st = sectionRenderer.getStructType();
        if( st != null )
        {
            pageItems.add( st );
            // A table structure also needs a row opened right away; the row is not closed here.
            if( st == HtmlTag.Table )
            {
                pageItems.add( HtmlTag.TR );
            }
        }
        elementRenderer.beginSection( sectionRenderer, maxHeight );
        // Tells afterSection that this section still has work to close.
        groupPending = true;
    }

    @Override
    protected void drawSection( SectionRenderer sectionRenderer, int width, int height ) throws ReportException
    {
        elementRenderer.drawSectionPart( sectionRenderer, height, width );
    }

    protected void fillBackground( int top, int bottom, int backColor )
    {
        elementRenderer.fillBackground( top, bottom, backColor );
    }

    @Override
    protected void onSectionSkipped()
    {
        elementRenderer.finishRow();
    }

    protected void setSectionOffset( SectionRenderer sectionRenderer, int x )
    {
        elementRenderer.setSectionOffset( sectionRenderer, x );
    }

    @Override
    protected void drawChunk( Chunk chunk, int x, int y, int alignment )
    {
        elementRenderer.drawChunk( chunk, x, y, alignment );
    }

    public void handleTextChunk( @Nonnull TextChunk textChunk, int x, int y, int alignment )
    {
        pageItems.add( new TextChunkItem( textChunk, x, y, alignment ) );
    }

    @Override
    protected void drawLine( int x, int y, int width, int height, AbstractLineElement element, boolean reverse ) throws ReportException
    {
        elementRenderer.drawLineElement( x, y, width, height, element, reverse, componentLayoutEnabled ? new RowPositionItem( element, getDataHandler().getRowPosition(), zoomFactor ) : null );
    }

    protected void drawLineSegment( @Nonnull LineRenderState node, int areaType, int id, int areaWidth, int width, @Nonnull AbstractLineElement lastElement ) throws ReportException
    {
        elementRenderer.drawLineSegment( node, areaType, id, areaWidth, width, lastElement );
    }

    /**
     * "Draw" a chart
     *
     * @param element the chart
     * @return the y position after the chart including the border
     */
    @Override
    protected int drawChart( Chart2 element )
    {
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( element, getDataHandler().getRowPosition(), zoomFactor ) );
        }
        Adornment adornment = createBorderAdornment( element );
        String imageUrl = RendererUtils.getHyperlink( element );
        String key = RendererUtils.getToolTip( element );

        // render the chart into buffered graphics
        try
        {
            // The chart is first painted into vector buffered graphics; if that fails, it is
            // painted into a bitmap instead.
            BufferedGraphics2D g2d = new BufferedGraphics2D( writerCapabilities );

            ParameterApplier.paintChart( element, g2d );
            elementRenderer.drawGraphics( element.getX(), element.getY(), element.getWidth(), element.getHeight(), adornment, g2d, imageUrl, key );

        }
        catch( Throwable e1 )
        {
            // Set error message
            getEngine().setErrorMsg( e1.getMessage() );

            // catch exceptions an print error.
            BaseUtils.printStackTrace( e1 );
            // fall back to rendering into an image
            try
            {
                // Element sizes are in twips, 15 per pixel; for example a width of 1500 gives a
                // 100-pixel-wide image. Sizes under 15 give a zero dimension, and BufferedImage
                // rejects that.
                BufferedImage img = new BufferedImage( element.getWidth() / 15, element.getHeight() / 15, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g1 = img.createGraphics();
                ParameterApplier.paintChart( element, g1 );
                g1.dispose();
                Rectangle rectangle = new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
                String formatName = "png";
                elementRenderer.drawImage( img, null, null, rectangle, rectangle, adornment, imageUrl, key, formatName );
            }
            catch( ReportException e2 )
            {
                BaseUtils.printStackTrace( e2 );
            }
        }

        return computeBorderedEnd( element );
    }

    protected int drawCrosstab( CrosstabElement crosstab, int prevY ) throws ReportException
    {
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( crosstab.getElement(), getDataHandler().getRowPosition(), zoomFactor ) );
        }
        int back = crosstab.getElement().getBackColor();
        // Only the main report sets the crosstab background color.
        if( isMainReport() && back != -1 )
        {
            elementRenderer.setBackColor( back );
        }
        // The item count before the crosstab is kept, so items it added can be found and removed
        // afterwards.
        int l = pageItems.size();
        elementRenderer.startCrosstab();
        if( writerCapabilities.isSinglePage() )
        {
            // Single page writers always wrap crosstab content.
            crosstab.getElement().getOptions().setWrapEnabled( true );
        }
        CrosstabRenderer crosstabRenderer = new CrosstabRenderer();
        crosstab.setIgnoreGridLineWidth( writerCapabilities.ignoreCrosstabGridLineWidth() );
        crosstab.setUseLayoutSink( pageWriter.supports( LayoutSink.class ) );
        crosstab.setBorderThicknessProvider( ( width, horizontal ) -> writerCapabilities.getBorderThickness( width, horizontal ) );
        int prevY2 = crosstabRenderer.render( crosstab, prevY, this, this );
        elementRenderer.endCrosstab();
        // With no background color of its own (-1), the crosstab's items are removed from the page
        // when none of them is a background item; when a background item exists, everything is
        // kept.
        if( back == -1 )
        {
            int i = pageItems.size() - 1;
            for( ; i >= l; i-- )
            {
                LayoutItem item = pageItems.get( i );
                if( item instanceof BackgroundItem )
                {
                    break;
                }
            }
            if( i < l )
            {
                // remove this background
                pageItems.removeFrom( l );
            }
        }
        return prevY2;
    }

    /**
     * @return a crosstab handler depending on the active page writer.
     */
    @Override
    public CrosstabHandler createCrosstabHandler( CrosstabElement fe )
    {
        // Writers that accept a layout sink get the data handler; all others get the layout
        // handler, which also uses structure tags when a structure writer exists.
        if( pageWriter.supports( LayoutSink.class ) )
        {
            return new CrosstabDocumentHandler( fe.getElement(), new CrosstabDataSink( this, fe, pageItems ) );
        }
        return new CrosstabLayoutHandler( fe.getElement(), new CrosstabListSink( this, pageItems ), hasStructureWriter );
    }

    /**
     * Renders a signature form if the writer supports signatures.
     *
     * @param element the signature form to render
     * @return the y position after the signature form or 0 if nothing was rendered
     */
    @Override
    protected int drawRendererElement( com.inet.report.renderer.base.ElementRenderer element ) throws IllegalStateException, ReportException
    {
        if( writerCapabilities.isSupportsSignature() )
        {
            SignatureForm form = (SignatureForm)element.getElement();
            Adornment adornment = createBorderAdornment( form );

            CertificateInfoFactory factory = RDC.getCertificateFactory();
            // Without a certificate factory nothing is added for the signature form, and 0 is
            // returned as for unsupported writers.
            if( factory == null )
            {
                BaseUtils
                        .error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }
            SignatureItem item = new SignatureItem( form.getX(), form.getY(), form.getWidth(), form.getHeight(),
                    adornment, factory.getCertificateInfo( getEngine() ) );
            pageItems.add( item );
            for( TextElementRenderer te : SignatureElements.buildSignatureElements( form, this ) )
            {
                Element copy = te.getElement();
                SignatureElements.scaleTextFonts( copy, this );
                elementRenderer.renderElement( te, copy.getHeight(), null );
            }
            // adding a marker to detect the end of signature text elements
            pageItems.add( SignatureEndMarker.INSTANCE );

            return form.getY() + form.getHeight();
        }
        return 0;
    }

    /**
     * Handles the form field if the writer supports form fields.
     *
     * @param element the form field element
     * @return returns the y position for the next element or 0 if nothing was rendered.
     */
    @Override
    protected int drawAssistElement( com.inet.report.renderer.base.ElementRenderer element ) throws ReportException
    {
        if( writerCapabilities.isSupportsFormField() )
        {
            FormFieldElement formFieldElement = (FormFieldElement)element.getElement();
            Adornment adornment = createBorderAdornment( formFieldElement );
            String[] items2;
            List<?> itemlabels = formFieldElement.getItemLabels();
            items2 = itemlabels == null ? null : itemlabels.toArray( new String[itemlabels.size()] );

            // The item label formula, when set, replaces the static labels; its result may be
            // null, a String array, any other object array (converted element by element), or a
            // single value that becomes a one-element list.
            Object value = FormulaEvaluator.evalObjectProperty( formFieldElement.getItemLabelsFormula(), items2, null );

            if( (value == null) || (value instanceof String[]) )
            {
                items2 = (String[])value;
            }
            else if( value.getClass().isArray() )
            {
                Object[] objects = (Object[])value;
                int count = objects.length;
                items2 = new String[count];
                for( int i = 0; i < count; i++ )
                {
                    items2[i] = toStringOrNull( objects[i] );
                }
            }
            else
            {
                items2 = new String[] { toStringOrNull( value ) };
            }

            boolean autoheight = RendererUtils.canGrow( formFieldElement );
            int height = formFieldElement.getHeight();
            int ffType = formFieldElement.getFormFieldType();
            FontContext fontContext = resolveFontContext( element, "" );
            // Writers compute the height for growing form fields from the type, the items and the
            // font.
            if( autoheight )
            {
                height = writerCapabilities.getHeight( height, ffType, items2, fontContext );
            }
            pageItems.add( new FormFieldItem( formFieldElement.getX(), formFieldElement.getY(),
                    formFieldElement.getWidth(), height, adornment, ffType, items2, fontContext, formFieldElement.getName() ) );
            return formFieldElement.getY() + height;
        }
        return 0;
    }

    private @Nullable
    String toStringOrNull( Object value )
    {
        return value == null ? null : value.toString();
    }

    /**
     * Creates an element to allow interactively change sorting.
     */
    @Override
    protected int drawSortKey( InteractiveSortKey element ) throws ReportException
    {
        initBaseUrl();
        // The marker is compared by reference; this works only because initBaseUrl assigns this
        // same literal, so a value built at runtime with equal text would not match.
        if( baseUrl2 == "no_base_url" )
        {
            return 0;
        }
        String link = baseUrl2 + "&reorder=" + element.getSortParameter( this );
        InteractiveSorting sorting = element.getElement();
        Adornment adornment = createBorderAdornment( sorting );
        String key = RendererUtils.getToolTip( sorting );
        InteractiveSortItem item = new InteractiveSortItem( sorting.getX(), sorting.getY(), sorting.getWidth(), sorting.getHeight(), adornment, link, key, element.getSortColumn(), element.getSortDirection() );
        pageItems.add( item );

        return sorting.getY() + sorting.getHeight();
    }

    private int computeBorderedEnd( Element element )
    {
        return computeBorderThickEnd( (BorderProperties)element, element.getY(), element.getHeight() );
    }

    /**
     * Returns the bottom of the element plus the thickness the writer reports for its top border
     * type.
     */
    int computeBorderThickEnd( BorderProperties border, int y, int height )
    {
        return y + height + writerCapabilities.getBorderThickness(
                BorderUtils.getBottomLineStyle( border ), BorderUtils.hasDropShadow( border ) );
    }

    /**
     * Prepare an adornment for an element that may have a border.
     *
     * @param element the element containing the attributes
     * @return returns the adornment.
     */
    @Nonnull
    Adornment createBorderAdornment( @Nonnull BorderProperties element )
    {
        return createAdornment( element, true, true );
    }

    /**
     * Builds the adornment (background, borders and corner curves) for an element. The shadow code
     * is 1 for a full shadow; for boxes, 5 means top without bottom, 6 neither and 7 bottom only.
     */
    @Nonnull
    Adornment createAdornment( @Nonnull BorderProperties element, boolean renderTopBorder, boolean supportsBottomBorder )
    {
        // create adornment items for the given element
        int topStyle = renderTopBorder ? BorderUtils.getTopLineStyle( element ) : 0;
        int bottomStyle = supportsBottomBorder ? BorderUtils.getBottomLineStyle( element ) : 0;

        int leftStyle = BorderUtils.getLeftLineStyle( element );
        int rightStyle = BorderUtils.getRightLineStyle( element );

        int lineWidth = BorderUtils.getLineWidth( element );
        int borderColor = BorderUtils.getForeColor( element );
        int backColor = BorderUtils.getBackColor( element );

        int border = BorderUtils.hasDropShadow( element ) ? 1 : 0;
        int curveX = 0;
        int curveY = 0;
        int frameType = 0;

        if( element instanceof Box )
        {
            Box box = (Box)element;
            curveX = box.getCornerEllipseWidth();
            curveY = box.getCornerEllipseHeight();
            // Frame type is a bit set: 1 when the top part is rendered, 2 when the bottom part is.
            frameType = (renderTopBorder ? 1 : 0) + (supportsBottomBorder ? 2 : 0);
            if( border == 1 )
            {
                if( renderTopBorder )
                {
                    if( !supportsBottomBorder )
                    {
                        border = 5;
                    }
                }
                else
                {
                    if( supportsBottomBorder )
                    {
                        border = 7;
                    }
                    else
                    {
                        border = 6;
                    }
                }
            }
        }
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor, border, curveX, curveY, frameType );
    }

    /**
     * Draw an element, enclosed by its structure tag if it has one.
     * 
     * @param textInfo the element to draw.
     * @param prevY the y position to start
     * @param elementFilter the filter or null
     * @return the position of the next y.
     * @throws ReportException
     */
    int renderFormattedElement( ElementRenderInfo<? extends Element> textInfo, int prevY, ElementFilter elementFilter ) throws ReportException
    {
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( textInfo.getElement(), getDataHandler().getRowPosition(), zoomFactor ) );
        }
        ElementTag st = textInfo.getStructType();
        if( st != null )
        {
            pageItems.add( st );
        }
        int nextY = elementRenderer.renderElement( textInfo, prevY, elementFilter );
        if( st != null )
        {
            pageItems.add( ElementEndMarker.INSTANCE );
        }
        return nextY;
    }

    @Override
    protected int drawField( FieldFormatRenderer renderInfo, int y ) throws ReportException
    {
        ElementTag st = renderInfo.getStructType();
        if( st != null )
        {
            pageItems.add( st );
        }
        int nextY = renderHeaderElement( renderInfo, y, null );
        if( st != null )
        {
            pageItems.add( ElementEndMarker.INSTANCE );
        }
        return nextY;
    }

    /**
     * Draws a field element again whose value was not known before, with the render state of the element.
     */
    @Override
    protected int drawField( FieldElement field, int y ) throws ReportException
    {
        return drawField( (FieldFormatRenderer)getSession().getElementState( field ), y );
    }

    /**
     * Draws a text element again whose value was not known before, with the render state of the element.
     */
    @Override
    protected int drawText( Text text, int y ) throws ReportException
    {
        return drawText( (TextElementRenderer)getSession().getElementState( text ), y );
    }

    int renderHeaderElement( FieldFormatRenderer renderInfo, int y, ElementFilter elementFilter ) throws ReportException
    {
        // The row position item is inserted in front of the element's items, since it is only
        // added after the element has been rendered.
        int insertIndex = pageItems.size();
        int nextY = elementRenderer.renderFieldElement( renderInfo, y, elementFilter );
        if( componentLayoutEnabled )
        {
            pageItems.add( insertIndex, new RowPositionItem( renderInfo.getElement(), getDataHandler().getRowPosition(), zoomFactor ) );
        }
        return nextY;
    }

    /**
     * Adds a run of text to the current page.
     * 
     * @param x location to render
     * @param y location to render
     * @param elementWidth the width of the whole element.
     * @param zoom the zoom
     * @param data the content with font data.
     * @param alignment the general alignment of the element.
     */
    @Override
    public void addRun( int x, int y, int elementWidth, int zoom, String data, String alignment )
    {
        elementRenderer.addRun( x, y, elementWidth, zoom, RendererUtils.parseRuns( data ), alignment );
    }

    /**
     * Gets a font context. This font context can be reused for the current report run.
     *
     * @param element the element of the font. This must be a {@link AbstractFontElement} or subclass.
     * @param alignment the alignment as string
     * @return the font context.
     */
    @Nonnull
    FontContext resolveFontContext( ElementRenderInfo element, String alignment ) throws ReportException
    {
        // The font context is cached on the render info, so it is built only once per element.
        FontContext fontContext = element.getFontContext();
        if( fontContext == null )
        {
            AbstractFontElement lfe = (AbstractFontElement)element.getElement();
            int pdfTextRenderingMode = FontUtils.getFontStyle( lfe );
            SerializableFontLayout fl = writerCapabilities.getFontLayout( FontUtils.getFontName( lfe ), pdfTextRenderingMode, FontUtils.getFontSize( lfe ), alignment );
            fontContext = new FontContext( fl, FontUtils.getFontColor( lfe ), pdfTextRenderingMode );
            element.setFontContext( fontContext );
        }
        return fontContext;
    }

    @Override
    protected int drawText( TextElementRenderer textElementRenderer, int prevY ) throws ReportException
    {
        return renderFormattedElement( textElementRenderer, prevY, null );
    }

    @Override
    protected void drawLine( int x, int y, int id, int y2, Line element, boolean rtl )
    {
        elementRenderer.drawLine( x, y, id, y2, element, rtl, componentLayoutEnabled ? new RowPositionItem( element, getDataHandler().getRowPosition(), zoomFactor ) : null );
    }

    @Override
    protected int drawOlePicture( PictureRenderInfo pictureRenderInfo, int prevY ) throws ReportException
    {
        AbstractPictureElement element = pictureRenderInfo.getElement();
        Decoder decoder = pictureRenderInfo.getDecoder();
        // Without a decoder yet, one is created from the field value; a failing value lookup
        // counts as null, and a value with no decoder renders nothing (returns 0).
        if( decoder == null )
        {
            Object value = null;
            try
            {
                value = getDataHandler().getFieldValueByField( false, element.getField() );
            }
            catch( ReportException e )
            {
                // value is null
            }
            decoder = DecoderFactory.getDecoder( value );
            if( decoder == null )
            {
                return 0;
            }
        }
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( pictureRenderInfo.getElement(), getDataHandler().getRowPosition(), zoomFactor ) );
        }

        if( decoder instanceof Decoder2 )
        {
            return drawPaginatedDecoder( pictureRenderInfo, prevY, element, (Decoder2)decoder );
        }
        // request image in correct size (compensate unit)
        int w = element.getWidth() / 15;
        int h = element.getHeight() / 15;
        BufferedImage image = decoder.getImage( w, h );
        // Unknown blob data is replaced by an error image of the same size rather than skipped.
        if( image == null )
        {
            String string = Msg.getMsg( ReportErrorCode.UnknownBlobData.name() );
            image = DecoderFactory.getErrorImage( string, w, h );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( string );
            }
        }
        return drawImage( pictureRenderInfo, image, decoder, false );
    }

    /**
     * Draws a decoder that can split its output over several parts. Each pass draws what fits in
     * the remaining height "end" and moves y down. The loop stops when the decoder is finished,
     * when a pass draws nothing, or when the height drawn reaches the height still available. An
     * unfinished decoder is stored on the render info so it continues on the next call.
     */
    private int drawPaginatedDecoder( PictureRenderInfo pictureRenderInfo, int prevY2, AbstractPictureElement element, Decoder2 decoder )
    {
        int end = prevY2;
        Adornment adornment = createBorderAdornment( element );
        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();
        int height = element.getHeight();
        String imageUrl = RendererUtils.getHyperlink( element );
        String key = RendererUtils.getToolTip( element );
        boolean last;
        int h = -1;
        do
        {
            BufferedGraphics2D g2d = createGraphics2();
            g2d.setDeviceClip( new Rectangle( width, height ) );
            Section section = (Section)element.getParent();
            int sectionWidth = section.getWidth();
            // The available width is the section width minus the element's x position.
            int w = sectionWidth - x;
            Point p = decoder.draw( g2d, element, w, end );
            int drawnWidth = p.x;
            h = p.y;
            // A pass that is empty in either direction produces no graphics item.
            if( drawnWidth > 0 && h > 0 )
            {
                g2d.dispose();
                elementRenderer.drawGraphics( x, y, drawnWidth, h, adornment, g2d, imageUrl, key );
            }
            y += h;
            end -= h;
            last = decoder.isFinished();
        }
        while( !last && (h > 0) && (h < end) );
        // The element stays hidden until the decoder has produced its last part.
        ElementHelper.setElementVisible( element, last );
        if( last )
        {
            pictureRenderInfo.setDecoder( (Decoder)null );
            decoder.reset();
        }
        else
        {
            pictureRenderInfo.setDecoder( decoder );
        }
        return y;
    }

    /**
     * Draws SVG instances directly into the PDF.
     * 
     * @param pictureRenderInfo the image to draw
     * @param end the low boundary of the next element drawn
     * @param pictureElement the element to draw
     * @param svgDecoder decoder containing the svg model
     * @return the new prev position drawn
     */
    private int drawSvg( PictureRenderInfo pictureRenderInfo, int end, AbstractPictureElement pictureElement, SVGDecoder svgDecoder )
    {
        Adornment adornment = createBorderAdornment( pictureElement );
        int x = pictureElement.getX();
        int y = pictureElement.getY();
        int width = pictureElement.getWidth();
        int height = pictureElement.getHeight();
        String imageUrl = RendererUtils.getHyperlink( pictureElement );
        String key = RendererUtils.getToolTip( pictureElement );

        int svgWidth = svgDecoder.getWidth();
        int svgHeight = svgDecoder.getHeight();

        // Sizes are turned from twips to pixels; example: 3000 x 1500 twips is 200 x 100 px.
        int containerWidth = width / 15;
        int containerHeight = height / 15;
        int origSvgWidth = svgDecoder.getWidth() / 15;
        int origSvgHeight = svgDecoder.getHeight() / 15;

        Point2D.Double scale;
        // Check for invalid dimensions -> this is possible for
        // e.g. vector graphics that do not have an explicitly defined Dimension
        if( origSvgWidth > 0 && origSvgHeight > 0 )
        {
            // use the aspect ratio of the image size estimated by the decoder
            float aspectRatio = (float)origSvgWidth / origSvgHeight;
            int forcedImageWidth = -1;
            int forcedImageHeight = -1;
            // The smaller container side is held fixed and the other follows the SVG aspect ratio.
            // Example: a 200 x 100 container with a 4:1 SVG fixes the height at 100 and gives a
            // width of 400.
            if( containerWidth < containerHeight )
            {
                // forcing width
                forcedImageWidth = containerWidth;
                forcedImageHeight = (int)(forcedImageWidth / aspectRatio);
            }
            else
            {
                // forcing height
                forcedImageHeight = containerHeight;
                forcedImageWidth = (int)(forcedImageHeight * aspectRatio);
            }
            // Compute the scaled image size if the SVG has to resize to the container's size
            if( forcedImageWidth > 0 && forcedImageHeight > 0 )
            {
                scale = computeScaleForSize( pictureElement, forcedImageWidth, forcedImageHeight, containerWidth, containerHeight, origSvgWidth, origSvgHeight );
                // The scaled size is turned back into twips, so the alignment offset below works
                // in the same unit as width and height.
                svgWidth = (int)(forcedImageWidth * scale.x * 15);
                svgHeight = (int)(forcedImageHeight * scale.y * 15);
            }
            else
            {
                scale = computeFitScale( pictureRenderInfo, svgDecoder.getWidth(), svgDecoder.getHeight(), width, height );
            }
        }
        else
        {
            scale = computeFitScale( pictureRenderInfo, svgDecoder.getWidth(), svgDecoder.getHeight(), width, height );
        }
        Point2D.Double offsets = computeAlignmentOffset( pictureRenderInfo, svgWidth, svgHeight, width, height );

        BufferedGraphics2D g2d = createGraphics2();

        // apply horizontal and vertical offsets for paint
        AffineTransform affineTransform = new AffineTransform();
        // The translation is applied before the scale, so the offsets are in unscaled pixels.
        affineTransform.translate( offsets.x, offsets.y );
        affineTransform.scale( scale.x, scale.y );
        g2d.transform( affineTransform );
        g2d.getGraphicsProvider().addToTransformMap( affineTransform );
        svgDecoder.getImage( g2d, width / 15, height / 15 );

        if( width > 0 && height > 0 )
        {
            g2d.dispose();
            elementRenderer.drawGraphics( x, y, width, height, adornment, g2d, imageUrl, key );
        }

        y += height;

        ElementHelper.setElementVisible( pictureElement, true );

        return y;
    }

    /**
     * Computes the required scale for the configured scaling option of the element.
     *
     * @param pictureElement the element to check for the scaling option
     * @param usedImageWidth the width the image will be the element
     * @param usedImageHeight the height the image will be the element
     * @param containerWidth the container's width
     * @param containerHeight the container's height
     * @param actualWidth the width of the image without scaling
     * @param actualHeight the height of the image without scaling
     * @return the required image scale
     */
    public static Point2D.Double computeScaleForSize( AbstractPictureElement pictureElement, int usedImageWidth, int usedImageHeight, int containerWidth, int containerHeight, int actualWidth, int actualHeight )
    {
        // Scaling options 0 to 6: 0 stretch both, 1 rendering factors, 2 and 3 mixed, 4 fit width,
        // 5 fit height, 6 uniform fit by the smaller factor. Any other value leaves the scale at
        // 1.
        double scaleX = 1, scaleY = 1;
        int scalingOption = pictureElement.getScalingOption();
        switch( scalingOption )
        {
            case 0:
                scaleX = containerWidth / (double)usedImageWidth;
                scaleY = containerHeight / (double)usedImageHeight;
                break;
            case 1:
                scaleX = (actualWidth * pictureElement.getWidthRenderingFactor()) / usedImageWidth;
                scaleY = (actualHeight * pictureElement.getHeightRenderingFactor()) / usedImageHeight;
                break;
            case 2:
                scaleX = containerWidth / (double)usedImageWidth;
                scaleY = (actualHeight * pictureElement.getHeightRenderingFactor()) / usedImageHeight;
                break;
            case 3:
                scaleX = (actualWidth * pictureElement.getWidthRenderingFactor()) / usedImageWidth;
                scaleY = containerHeight / (double)usedImageHeight;
                break;
            case 4:
                scaleX = containerWidth / (double)usedImageWidth;
                scaleY = scaleX;
                break;
            case 5:
                scaleY = containerHeight / (double)usedImageHeight;
                scaleX = scaleY;
                break;
            case 6:
                scaleX = containerWidth / (double)usedImageWidth;
                scaleY = containerHeight / (double)usedImageHeight;
                scaleY = scaleX = Math.min( scaleX, scaleY );
                break;
            default:
                break;
        }
        return new Point2D.Double( scaleX, scaleY );
    }

    /**
     * Computes the required offset for aligning a picture if the picture size is smaller than the container
     *
     * @param pictureRenderInfo the element to align
     * @param usedImageWidth the width the image will be the element
     * @param usedImageHeight the height the image will be the element
     * @param width the container's width
     * @param height the container's height
     * @return the horizontal and vertical offset
     */
    private Point2D.Double computeAlignmentOffset( PictureRenderInfo pictureRenderInfo, int usedImageWidth, int usedImageHeight, int width, int height )
    {
        Point2D.Double offsets = new Point2D.Double();

        AbstractPictureElement pictureElement = pictureRenderInfo.getElement();
        // Horizontal alignment applies unless the element can shrink and the image is at least as
        // wide as the container; vertical alignment always applies.
        if( !(pictureElement.isCanShrink() || FormulaEvaluator.evalBooleanProperty( pictureElement.getCanShrinkFormula(), false, null )) || width > usedImageWidth )
        {
            if( pictureElement.getHorAlign() == 2 )
            {
                // Centre alignment (2) uses half the free space in pixels; example: container
                // 3000, image 1500 twips gives (200 - 100) / 2 = 50.
                offsets.x = ((width / 15) - (usedImageWidth / 15)) / 2;
            }
            else if( pictureElement.getHorAlign() == 3 )
            {
                offsets.x = (width / 15 - usedImageWidth / 15);
            }
        }
        if( pictureElement.getVerAlign() == 2 )
        {
            offsets.y = ((height / 15) - (usedImageHeight / 15)) / 2;
        }
        else if( pictureElement.getVerAlign() == 3 )
        {
            offsets.y = (height / 15 - usedImageHeight / 15);
        }

        return offsets;
    }

    /**
     * Computes the required scale from the size of the image and the container.
     *
     * @param pictureRenderInfo the element to check for the scaling option
     * @param decoderWidth the width of the image
     * @param decoderHeight the height of the image
     * @param width the container's width
     * @param height the container's height
     * @return the required image scale
     */
    private Point2D.Double computeFitScale( PictureRenderInfo pictureRenderInfo, int decoderWidth, int decoderHeight, int width, int height )
    {
        double scaleX = 1, scaleY = 1;
        AbstractPictureElement svgPicture = pictureRenderInfo.getElement();
        int scalingOption = svgPicture.getScalingOption();
        switch( scalingOption )
        {
            case 0:
                // A zero decoderHeight, or a zero forced size, gives an infinite or NaN scale,
                // since this is floating-point division.
                float aspectRatio = (float)decoderWidth / decoderHeight;
                int forcedImageWidth = -1;
                int forcedImageHeight = -1;
                if( width < height )
                {
                    // forcing width
                    forcedImageWidth = width;
                    forcedImageHeight = (int)(forcedImageWidth / aspectRatio);
                }
                else
                {
                    // forcing height
                    forcedImageHeight = height;
                    forcedImageWidth = (int)(forcedImageHeight * aspectRatio);
                }
                scaleX = width / (double)forcedImageWidth;
                scaleY = height / (double)forcedImageHeight;
                break;
            case 1:
                scaleX = svgPicture.getWidthRenderingFactor();
                scaleY = svgPicture.getHeightRenderingFactor();
                break;
            case 2:
                scaleX = decoderWidth / (double)width;
                scaleY = svgPicture.getHeightRenderingFactor();
                break;
            case 3:
                scaleX = svgPicture.getWidthRenderingFactor();
                scaleY = decoderHeight / (double)height;
                break;
            case 4:
                scaleX = decoderWidth / (double)width;
                scaleY = scaleX;
                break;
            case 5:
                scaleY = decoderHeight / (double)height;
                scaleX = scaleY;
                break;
            case 6:
                scaleX = decoderWidth / (double)width;
                scaleY = decoderHeight / (double)height;
                // Option 6 keeps the smaller of the two ratios for both axes.
                if( scaleX < scaleY )
                {
                    scaleY = scaleX;
                    break;
                }
                scaleX = scaleY;
                break;
            default:
                break;
        }
        return new Point2D.Double( scaleX, scaleY );
    }

    /**
     * Draw the underlying decoder.
     */
    @Override
    protected int drawPicture( PictureRenderInfo pictureRenderInfo, int prevY ) throws ReportException
    {
        AbstractPictureElement element = pictureRenderInfo.getElement();
        Decoder decoder = pictureRenderInfo.getDecoder();
        if( decoder == null )
        {
            decoder = pictureRenderInfo.createDecoder();
        }
        if( decoder == null )
        {
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( "Could not create decoder for picture " + pictureRenderInfo.getElement() );
            }
            // A picture with no decoder still renders as an error image instead of being skipped.
            decoder = new ErrDecoder( null, 0, 0, ReportErrorCode.UnknownImage, "" );
        }
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( pictureRenderInfo.getElement(), getDataHandler().getRowPosition(), zoomFactor ) );
        }
        if( decoder instanceof Decoder2 )
        {
            // special decoder
            return drawPaginatedDecoder( pictureRenderInfo, prevY, element, (Decoder2)decoder );
        }
        // SVG is drawn as vector graphics only for the PDF writer; all other writers receive a
        // raster image.
        if( decoder instanceof SVGDecoder && documentWriter instanceof PDFDocumentWriter )
        {
            // directly draw svg into the PDF
            return drawSvg( pictureRenderInfo, prevY, element, (SVGDecoder)decoder );
        }

        Image image = ImageUtils.getImage( decoder, element.getWidth(), element.getHeight() );

        return drawImage( pictureRenderInfo, image, decoder, pictureRenderInfo.isStretchedIntoRectCache() );
    }

    /**
     * Draws the image of a picture element.
     *
     * @param pictureRenderInfo the picture to draw
     * @param image the image
     * @param decoder the decoder of the image
     * @param stretchedIntoRectCache true, if the original buffer of the decoder should not be used
     * @return the y position after the image or 0 if the element is too small
     * @throws ReportException
     */
    private int drawImage( PictureRenderInfo pictureRenderInfo, Image image, Decoder decoder, boolean stretchedIntoRectCache ) throws ReportException
    {
        AbstractPictureElement element = pictureRenderInfo.getElement();
        pictureRenderInfo.setDecoder( decoder );
        // destination rectangle without scaling in matching unit compared to image
        Rectangle destRect = new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
        Image scaledImage = ImageUtils.transformImage( image, element );
        // The original SVG bytes are used only when no stretched image is cached and the decoder
        // allows its original data for this format; the source rectangle is then not clipped to
        // the destination.
        boolean svgOriginal = !stretchedIntoRectCache && decoder instanceof SVGDecoder && decoder.useOriginal( documentFactory.getFormat() );
        Rectangle srcRect = ImageUtils.computeSourceRect( pictureRenderInfo, scaledImage, destRect );
        if( !svgOriginal )
        {
            srcRect.x = Math.max( srcRect.x, destRect.x );
            srcRect.y = Math.max( srcRect.y, destRect.y );
            srcRect.width = Math.min( srcRect.width, destRect.width );
            srcRect.height = Math.min( srcRect.height, destRect.height );
        }

        // re-scale the image if necessary
        Image scaledImage2 = scaledImage == null ? null : rescaleImage( scaledImage, destRect, srcRect );

        final Adornment adornment = createBorderAdornment( element );
        final String imageUrl = RendererUtils.getHyperlink( element );
        String key = RendererUtils.getToolTip( element );

        // Elements smaller than one pixel (15 twips) in either direction draw nothing and return
        // 0.
        if( (destRect.width >= 15) && (destRect.height >= 15) )
        {
            if( scaledImage2 != null )
            {
                // Fixed scaling options (anything other than 0 and 6), on an element that cannot
                // grow, need the bitmap scaled to the pixel size of the destination divided by the
                // rendering factors.
                boolean checkImageScale = element.getScalingOption() != 0 && element.getScalingOption() != 6 && !RendererUtils.canGrow( element );
                if( !svgOriginal && checkImageScale )
                {
                    int w = (int)Math.round( destRect.width / pictureRenderInfo.getWidthRenderingFactor() / 15 );
                    int h = (int)Math.round( destRect.height / pictureRenderInfo.getHeightRenderingFactor() / 15 );
                    scaledImage2 = ImageUtils.scaleImage( scaledImage2, w, h, RendererUtils.getHorizontalScaling( element ), RendererUtils.getVerticalScaling( element ) );
                }
                byte[] imageBuffer;
                if( svgOriginal )
                {
                    imageBuffer = decoder.getBuffer();
                }
                else if( scaledImage2 == image && !stretchedIntoRectCache && decoder.useOriginal( documentFactory.getFormat() ) )
                {
                    // use the original buffer of the decoder
                    imageBuffer = decoder.getBuffer();
                }
                else
                {
                    imageBuffer = null;
                }
                String mimetype = decoder.getFormat();
                String fail = ImageUtils.getFallbackText( element );
                elementRenderer.drawImage( scaledImage2, imageBuffer, fail, destRect, srcRect, adornment, imageUrl, key, mimetype );
            }
            else if( adornment.getBackColor() != -1 && adornment.getBorderColor() != -1 )
            {
                elementRenderer.drawImage( null, null, null, destRect, srcRect, adornment, imageUrl, key, null );
            }
            // The decoder is released once the image is consumed, so the next row creates a new
            // one.
            pictureRenderInfo.setDecoder( (Decoder)null );
            return computeBorderThickEnd( element, element.getY(), srcRect.height );
        }
        pictureRenderInfo.setDecoder( (Decoder)null );
        return 0;
    }

    /**
     * Creates buffered graphics and adds them as pending graphics item to the page items.
     *
     * @return the requested graphics or null if the writer does not support Graphics2D.
     */
    @Override
    protected Graphics2D createGraphics()
    {
        if( !supportsGraphics2D() )
        {
            return null;
        }
        BufferedGraphics2D g12 = createGraphics2();
        // Position and size are unknown here; paintBean supplies them through drawBean and then
        // clears pendingGraphics.
        pendingGraphics = new GraphicsItem( -1, -1, -1, -1, null, g12, null, null );
        pageItems.add( pendingGraphics );
        return g12;
    }

    private BufferedGraphics2D createGraphics2()
    {
        Set supported = writerCapabilities.supportedPaints();
        return new PaintTransformingBufferedGraphics( writerCapabilities, supported );
    }

    @Override
    public Graphics2D getGraphics( Element a_element, int a_prevY )
    {
        return createGraphics();
    }

    @Override
    protected boolean supportsGraphics2D()
    {
        return writerCapabilities.supportsGraphics2D();
    }

    protected void renderSubreport( DocumentReportRenderer subEngine, Subreport srep )
    {
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( srep, getDataHandler().getRowPosition(), zoomFactor ) );
        }
        super.configureSubreport( subEngine, srep );
        // add the sub-report
        elementRenderer.addSubreport( srep );
    }

    @Override
    protected void drawSubreport( ReportRenderer rrSubEngine, Subreport srep, int y, boolean data, byte[] image ) throws ReportException
    {
        // on demand subreport
        if( srep.isOnDemand() )
        {
            // direct output text
            Text text = createSubreportText( srep );

            String onDemandLink = "";

            initBaseUrl();
            // The marker is compared by reference against the literal assigned in initBaseUrl;
            // when it matches, the on-demand text gets no hyperlink and shows an explanatory
            // tooltip instead.
            if( baseUrl2 == "no_base_url" )
            {
                // no baseurl -> no link
                text.setHyperlinkUrl( null );
                String info = Msg.getMsg( "NoSubReportLink" );
                text.setToolTipsText( info );
            }
            else
            {
                if( srep.getOnDemandTabLabel() != null )
                {
                    String evalStringProperty = srep.getOnDemandTabLabel();
                    if( (evalStringProperty != null) && !evalStringProperty.isEmpty() )
                    {
                        onDemandLink = "&tabname=" + evalStringProperty;
                    }
                }
                text.setHyperlinkUrl( baseUrl2 + "&subreport_ondemand=" + srep.getHyperlinkUrl() + onDemandLink );
                text.setToolTipsText( RendererUtils.getToolTip( srep ) );
            }
            TextElementRenderer teRedner = new TextElementRenderer( null, text );
            drawText( teRedner, srep.getHeight() );
        }
        else
        {
            elementRenderer.placeSubreport( y );
        }
    }

    private void initBaseUrl() throws ReportException
    {
        // The base URL is resolved once per renderer and cached; later calls reuse it, so changes
        // to the user properties after the first call are not picked up.
        if( baseUrl2 == null )
        {
            Engine engine = getEngine();
            Properties props = engine.getUserProperties();
            if( props != null )
            {
                String baseUrl = props.getProperty( "http_server_port" );
                // An export request never produces links back to the server, whatever the writer
                // needs.
                if( "export".equals( props.get( "cmd" ) ) )
                {
                    // -> no link
                    baseUrl2 = "no_base_url";
                    return;
                }
                if( writerCapabilities.needAbsoluteHyperlink() )
                {
                    if( baseUrl == null )
                    {
                        // -> no link
                        baseUrl2 = "no_base_url";
                        return;
                    }
                    String context_path = props.getProperty( "application_context", "" );
                    context_path += props.getProperty( "context", "/" );
                    baseUrl2 = baseUrl + context_path;
                }
                else
                {
                    baseUrl2 = "";
                }
                // The properties are cloned so that removing the format and reorder keys does not
                // change the engine's own user properties.
                props = (Properties)props.clone();
                props.remove( "export_fmt" );
                props.remove( "reorder" );
                // Example: with a server port value "host:80", no application context and the
                // default context "/", the URL becomes "host:80/?init=<format>&<params>"; writers
                // that do not need absolute links start from "?init=...".
                baseUrl2 += "?init=" + documentFactory.getFormat() + "&" + ReportKeyFactory.getRelevantParamsNoSort( props );
            }
            else
            {
                baseUrl2 = "no_base_url";
            }
        }
    }

    @Override
    protected void onSubreportSkipped( ReportRenderer rrSubEngine, Subreport srep )
    {
        elementRenderer.skipSubreport();
    }

    @Override
    protected void paintBean( JavaBean bean )
    {
        if( !supportsGraphics2D() )
        {
            return;
        }
        if( componentLayoutEnabled )
        {
            pageItems.add( new RowPositionItem( bean, getDataHandler().getRowPosition(), zoomFactor ) );
        }
        // The bean paints through createGraphics, which sets pendingGraphics before drawBean uses
        // it.
        super.paintBean( bean );
        elementRenderer.drawBean( pendingGraphics, bean, bean.getHeight() );
        pendingGraphics = null;
    }

    @Override
    public boolean isSupportsGroupTree()
    {
        return writerCapabilities.isSupportsGroupTree();
    }

    @Override
    protected void onGroupTreeNodeAdded( GroupTreeNode node )
    {
        pageItems.add( new GroupItem( node ) );
    }

    @Override
    protected void onGroupInstanceEnd()
    {
        int idx = pageItems.size();
        // The section end marker goes in front of a trailing row end marker, so the row end stays
        // the last item on the page.
        if( idx > 0 && pageItems.get( idx - 1 ) == RowEndMarker.INSTANCE )
        {
            idx--;
        }
        pageItems.add( idx, SectionEndMarker.INSTANCE );
    }

    public @Nullable
    CellDistribution getCellDistribution()
    {
        return cellDistribution;
    }

    void addItem( LayoutItem item )
    {
        pageItems.add( item );
    }

    @Override
    protected void prepareWaterMark( MemoryStream bs ) throws ReportException
    {
        if( writerCapabilities.writeLicenseWaterMarkBeforePage() )
        {
            super.drawWaterMark( bs );
        }
    }

    @Override
    protected void drawWaterMark( MemoryStream bs ) throws ReportException
    {
        if( !writerCapabilities.writeLicenseWaterMarkBeforePage() )
        {
            super.drawWaterMark( bs );
        }
    }

    @Override
    public FontLayout getFontLayoutByName( String fontName, int modifiers, int fontSize, String lineSpace )
    {
        try
        {
            return writerCapabilities.getFontLayout( fontName, modifiers, fontSize, lineSpace );
        }
        catch( ReportException e )
        {
            // the layouts that ask for fonts can not handle a checked exception
            throw new IllegalStateException( e );
        }
    }

    @Override
    public boolean usesFractionalMetricsForHTML()
    {
        return writerCapabilities.usesFractionalMetricsForHTML();
    }

    WriterCapabilities getCapabilities()
    {
        return writerCapabilities;
    }

    @Override
    protected void repeatGroupHeaders( int startRow, int endRow, boolean rtl ) throws ReportException
    {
        super.repeatGroupHeaders( startRow, endRow, rtl );
        if( pageWriter.supports( StyledLayout.class ) )
        {
            pageItems.add( new StyledLayoutItem() );
        }
    }

    @Override
    protected int getCurrentX()
    {
        return super.getCurrentX();
    }

    @Override
    protected int getCurrentY()
    {
        return super.getCurrentY();
    }

    @Override
    protected void setCurrentY( int custProps )
    {
        super.setCurrentY( custProps );
    }

    @Override
    protected TransactionList getTransactionList()
    {
        return super.getTransactionList();
    }

    protected void drawDefaultLineSegment( @Nonnull LineRenderState node, int areaType, int id, int areaWidth, int width, @Nonnull AbstractLineElement lastElement ) throws ReportException
    {
        super.drawPlacement( node, areaType, id, areaWidth, width, lastElement );
    }

    /**
     * Disabling output skips setting the output stream, metadata and the document start; disabling
     * finalize skips writing the end marker and attachments, cleaning the writer and closing the
     * stream.
     */
    public void setOutputFlags( boolean outputOn, boolean finalizeOn )
    {
        this.outputDisabled = !outputOn;
        this.finalizeDisabled = !finalizeOn;
    }

    @Override
    public void addResource( @Nonnull String name, byte @Nonnull [] resource )
    {
        // Resources added before initRenderer has created the writer are dropped.
        if( documentWriter != null )
        {
            documentWriter.addAttchment( name, resource, null );
        }
    }

    @Override
    protected void configureSubreport( DocumentReportRenderer subEngine, Subreport srep )
    {
        renderSubreport( subEngine, srep );
    }

    /**
     * @return the top of the current band
     */
    int getBandY()
    {
        return getCurrentY();
    }

    /**
     * @return the left position of the content of the current column
     */
    int getContentX()
    {
        return getCurrentX();
    }

    /**
     * Moves the bottom of the current band down, so that the following content starts below it.
     *
     * @param bottom the new bottom
     */
    void extendBandBottom( int bottom )
    {
        if( bottom > getCurrentY() )
        {
            setCurrentY( bottom );
        }
    }

    /**
     * @return true if the elements are placed into the cells of a table
     */
    boolean isTableMode()
    {
        return cellDistribution != null;
    }

    /**
     * @return the render session of the current thread
     */
    RenderSession getSession()
    {
        return RenderSession.getCurrent();
    }

    /**
     * @return the placements of the line and box elements that span sections
     */
    ElementList getElementList()
    {
        return getTransactionList().getElementList();
    }

    /**
     * Records a field value that is not known yet, so that the element is evaluated again when it is.
     *
     * @param element the field element
     * @param e the exception of the value
     * @throws ReportException if the element can not be evaluated
     */
    void recordFieldError( FieldElement element, FieldValueException e ) throws ReportException
    {
        evaluateElement( element, e );
    }

    /**
     * Returns the bottom of the table of a cross tab whose cells are laid out: its end plus the thickness of the bottom
     * border.
     *
     * @param ct the cross tab
     * @param y the top position of the table
     * @param height the height of the table
     * @return the bottom of the cross tab
     */
    int layoutCrossTab( CrossTab ct, int y, int height )
    {
        return computeBorderThickEnd( ct, y, height );
    }

    /**
     * Renders a bean of a cross tab cell.
     *
     * @param bean the bean
     */
    void renderJavaBean( JavaBean bean )
    {
        paintBean( bean );
    }

    /**
     * Renders a text of a cross tab cell.
     *
     * @param text the render state of the text
     * @param y the top position
     * @return the bottom of the text
     * @throws ReportException if rendering fails
     */
    int renderText( TextElementRenderer text, int y ) throws ReportException
    {
        return drawText( text, y );
    }

    /**
     * Renders a field of a cross tab cell.
     *
     * @param field the render state of the field
     * @param y the top position
     * @return the bottom of the field
     * @throws ReportException if rendering fails
     */
    int renderField( FieldFormatRenderer field, int y ) throws ReportException
    {
        return drawField( field, y );
    }

    /**
     * Renders a field into a table cell.
     *
     * @param field the render state of the field
     * @param y the top position
     * @param cell the table cell
     * @return the bottom of the field
     * @throws ReportException if rendering fails
     */
    int renderFormattedField( FieldFormatRenderer field, int y, ElementFilter cell ) throws ReportException
    {
        return renderHeaderElement( field, y, cell );
    }

    /**
     * Renders a picture of a cross tab cell.
     *
     * @param picture the render state of the picture
     * @param y the top position
     * @return the bottom of the picture
     * @throws ReportException if rendering fails
     */
    int renderPicture( PictureRenderInfo picture, int y ) throws ReportException
    {
        return drawPicture( picture, y );
    }

    /**
     * Renders a database picture of a cross tab cell.
     *
     * @param picture the render state of the picture
     * @param y the top position
     * @return the bottom of the picture
     * @throws ReportException if rendering fails
     */
    int renderDatabasePicture( PictureRenderInfo picture, int y ) throws ReportException
    {
        return drawOlePicture( picture, y );
    }

    /**
     * Draws a box of a cross tab cell.
     *
     * @param x the left position
     * @param y the top position
     * @param x2 the right position
     * @param y2 the bottom position
     * @param box the box
     * @param reverse true to draw from right to left
     * @throws ReportException if drawing fails
     */
    void drawBox( int x, int y, int x2, int y2, Box box, boolean reverse ) throws ReportException
    {
        drawLine( x, y, x2, y2, box, reverse );
    }

    /**
     * Returns the font layout of the document writer.
     *
     * @param name the font name
     * @param style the font style
     * @param size the size in twips
     * @param text the text to draw
     * @return the font layout
     */
    FontLayout createFontLayout( String name, int style, int size, String text )
    {
        return getFontLayoutByName( name, style, size, text );
    }

    /**
     * Scales the part of an image that is visible in the target area to the size of that area.
     *
     * @param image the image
     * @param destRect the target area in twips
     * @param srcRect the visible part of the image in twips
     * @return the scaled image
     */
    Image rescaleImage( Image image, Rectangle destRect, Rectangle srcRect )
    {
        int width = Math.max( 1, destRect.width / 15 );
        int height = Math.max( 1, destRect.height / 15 );
        int imageWidth = image.getWidth( null );
        int imageHeight = image.getHeight( null );
        if( imageWidth <= 0 || imageHeight <= 0 || srcRect.width <= 0 || srcRect.height <= 0 )
        {
            return image;
        }
        // The visible part is given in twips of the drawn image; it is mapped onto the pixels of the image.
        double scaleX = imageWidth / (double)srcRect.width;
        double scaleY = imageHeight / (double)srcRect.height;
        int sx = (int)Math.round( ( destRect.x - srcRect.x ) * scaleX );
        int sy = (int)Math.round( ( destRect.y - srcRect.y ) * scaleY );
        int sw = (int)Math.round( destRect.width * scaleX );
        int sh = (int)Math.round( destRect.height * scaleY );
        BufferedImage scaled = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = scaled.createGraphics();
        try
        {
            g.drawImage( image, 0, 0, width, height, sx, sy, sx + sw, sy + sh, null );
        }
        finally
        {
            g.dispose();
        }
        return scaled;
    }

    /**
     * Draws a cross tab element of a section.
     *
     * @param crossTabRenderer the render state of the cross tab
     * @param height the available height
     * @return the rendered height
     * @throws ReportException if the rendering fails
     */
    @Override
    protected int drawCrossTab( CrossTabRenderer crossTabRenderer, int height ) throws ReportException
    {
        return drawCrosstab( crossTabRenderer, height );
    }

    /**
     * Draws the part of a line or box element that spans sections directly, without band adornments.
     *
     * @param placement the placement of the element
     * @param x the left position
     * @param y the top position
     * @param x2 the right position
     * @param y2 the bottom position
     * @param element the element
     * @throws ReportException if drawing fails
     */
    void drawLineElement( LineElementPlacement placement, int x, int y, int x2, int y2, AbstractLineElement element ) throws ReportException
    {
        drawLine( x, y, x2, y2, element, false );
    }
}
