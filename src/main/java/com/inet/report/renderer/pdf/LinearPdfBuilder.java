package com.inet.report.renderer.pdf;

import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PageTree;
import com.inet.report.renderer.pdf.model.ViewerPreferences;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.linear.LinearOffsets;
import com.inet.report.renderer.pdf.model.linear.LinearSection;
import com.inet.report.renderer.pdf.model.linear.LinearTrailer;
import com.inet.report.renderer.pdf.model.linear.PageLayout;
import com.inet.report.renderer.pdf.model.linear.XrefTable;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Builds the written data for a linearized PDF document.
 *
 */
public class LinearPdfBuilder
{

    /**
     * Writes the objects of the linearized PDF as pages of the document output and keeps track of the object offsets. Flush the buffer and create a
     * PageDataUpdater to later update object offsets.
     */
    private static class PageStreamWriter
    {
        private DocumentOutput pageOutput;

        /**
         * Output for page content stream objects.
         */
        private MemoryStream stream = new MemoryStream();

        /**
         * Number of bytes that were already flushed to the {@link #pageOutput} when calling {@link #flush()}.
         */
        private int flushedBytes;

        /**
         * Writer for linear parts and objects that tracks object offsets.
         */
        private LinearOffsets linearWriter;

        /**
         * Constructs a linear PDF updater.
         *
         * @param linearWriter The {@link LinearOffsets} tracking and writing linear part offsets.
         */
        public PageStreamWriter( DocumentOutput pageOutput, LinearOffsets linearWriter )
        {
            this.linearWriter = linearWriter;
            this.pageOutput = pageOutput;
        }

        /**
         * Flushes the stream and resets it so new objects can be written.
         */
        public void flush()
        {
            byte[] newData = stream.toByteArray();
            flushedBytes += newData.length;
            pageOutput.addPage( newData );
            stream = new MemoryStream();
        }

        /**
         * Flush this updater's output and create a {@link PageDataUpdater} for the stream that was written.
         *
         * @return The updater to complete the linearized write.
         */
        public PageDataUpdater flushAndCreateUpdater()
        {
            flush();
            return new PageDataUpdater( pageOutput, pageOutput.getPageCount() );
        }

        /**
         * Returns the stream that buffers the written objects until the next {@link #flush()}.
         *
         * @return The current buffer stream.
         */
        public MemoryStream getStream()
        {
            return stream;
        }

        /**
         * Gets the current object offset relative to the start of the final linearized PDF.
         *
         * @return Offset in bytes.
         */
        public int getOffset()
        {
            return flushedBytes + stream.getLength();
        }

        /**
         * Writes an object to the page content stream and keeps track of offsets.
         *
         * @param object The {@link ObjectType} to write.
         * @return number of bytes written or 0 if nothing was written.
         */
        // object can be null.
        public int writeObject( @Nullable ObjectType object )
        {
            if( object == null )
            {
                return 0;
            }
            int startOffset = getOffset();
            // store the page and the flushed offset at which the object is written
            object.setDimensions( pageOutput.getPageCount() + 1, flushedBytes );
            object.writeIndirect( stream );
            int length = getOffset() - startOffset;
            linearWriter.addObject( object, startOffset, length, pageOutput.getPageCount() + 1, flushedBytes );
            return length;
        }

        /**
         * Keeps track of the offset of an object without writing it. Use this method when the object's size in the file will change between
         * writing and the later complete update defined by {@link PageDataUpdater#overwritePageData()}.
         *
         * @param object The {@link ObjectType} to register.
         */
        // object can not be null.
        public void writeUnsizedObject( ObjectType object )
        {
            // only the offset is registered, the object is written later
            linearWriter.addObject( object, getOffset(), 0, pageOutput.getPageCount() + 1, flushedBytes );
        }

        public void writeComment( String comment )
        {
            // debug comments are not written
        }

        /**
         * The section's offset is set before it is written so that entries pointing to the section
         * itself already hold its position.
         */
        public void writeLinearPart( LinearSection linearPart, boolean linearizedObjectStream )
        {
            linearPart.setOffset( getOffset() );

            linearPart.writeSection( stream, linearizedObjectStream );
            linearWriter.addSection( linearPart );
        }
    }

    /**
     * Updates writing a page stream after all objects have their offset and size.
     */
    private static class PageDataUpdater
    {
        private DocumentOutput output;

        private int pageIndex;

        /**
         * Output for page content stream objects.
         */
        private MemoryStream pageBuffer = new MemoryStream();

        /**
         * pageIndex is the page count right after a flush, so it identifies the page just added by
         * that flush.
         */
        private PageDataUpdater( DocumentOutput output, final int pageIndex )
        {
            this.output = output;
            this.pageIndex = pageIndex;
        }

        /**
         * Appends an object to the updater's buffer and keeps track of the object length.
         *
         * @param object The {@link ObjectType} to write.
         * @return number of bytes written or 0 if nothing was written.
         */
        // object can be null.
        private int writeObject( @Nullable ObjectType object )
        {
            if( object == null )
            {
                return 0;
            }
            final int startLenght = pageBuffer.size();
            object.writeIndirect( pageBuffer );
            return pageBuffer.size() - startLenght;
        }

        private void writeComment( String comment )
        {
            // debug comments are not written
        }

        private void writeLinearPart( LinearSection linearPart )
        {
            linearPart.writeSection( pageBuffer, false );
        }

        /**
         * Updates the byte array in target PDF that stores a page content stream. Assumes that the content of the page content stream and the byte array
         * for the update are of equal length.
         */
        private void updatePageData()
        {
            byte[] updatePageData = pageBuffer.toByteArray();
            int writtenPageLength = output.getPageData( pageIndex ).length;
            // all offsets should be correct now, sanity check whether original byte array and update buffer have the same length:
            if( writtenPageLength != updatePageData.length )
            {
                throw new IllegalStateException( "Length changed during update " + writtenPageLength + " != " + updatePageData.length + "\n"
                    + new String( output.getPageData( pageIndex ) ) + "\n***** vs. *****\n" + new String( updatePageData ) );
            }
            output.setPageData( updatePageData, pageIndex );
        }

        /**
         * Rewrite the entire page content stream array. Use this method when the updated bytes may have a different length.
         */
        private void overwritePageData()
        {
            byte[] updatePageData = pageBuffer.toByteArray();
            output.setPageData( updatePageData, pageIndex );
        }
    }

    private List<PageLayout> pageParts = new LinkedList<>();

    private PdfContext model;

    private FormulaNode source;

    private LinearTrailer linearTrailer;

    private XrefTable xrefTable;

    private List<ObjectType> trailingObjects;

    private List<ObjectType> leadingObjects;

    private List<ObjectType> sharedObjects;

    private LinearOffsets offsets;

    private LinearSection headerSection;

    private LinearSection mainSection;

    private PageDataUpdater part2Updater;

    private PageDataUpdater part5Updater;

    private PageDataUpdater part11Updater;

    private ViewerPreferences viewerPrefs;

    private DocumentInfo metadataObject;

    /**
     * @param model the PDF model
     */
    public LinearPdfBuilder( PdfContext model )
    {
        this.model = model;
    }

    /**
     * Adds a page to the document.
     * 
     * @param page The page's data.
     */
    public void addPage( PdfPage page )
    {
        pageParts.add( new PageLayout( page ) );
    }

    /**
     * Render linearized PDF to the output.
     * 
     * @param source The source data for everything beyond the pages.
     * @param output The document output to write to.
     * @return The offset after the last written byte, including the cross reference table.
     */
    public int render( FormulaNode source, DocumentOutput output )
    {
        // identify and re-order parts
        this.source = source;
        linearTrailer = new LinearTrailer( model );
        xrefTable = new XrefTable( model );
        offsets = new LinearOffsets();

        // build lists separated by section
        buildObjectLists();
        numberObjects();

        // create representation of linear PDF
        buildMainSection();

        // start pdf creation
        PageStreamWriter streamUpdater = new PageStreamWriter( output, offsets );
        // Returns the end offset of part 6, the first page part; parts 2 and 11 are written with
        // placeholder offsets here and rewritten in writeTrailer once the final values are known.
        int part6Offset = writeParts( streamUpdater );

        // write xref table and get its length
        int xrefTableLength = writeXref();
        // The xref table is appended to part 5's buffer rather than to the stream, so the end of
        // file is the stream offset plus the table length.
        final int xrefTableOffset = streamUpdater.getOffset() + xrefTableLength;

        // fill in object offsets in linear trailer and write to stream
        writeTrailer( part6Offset + xrefTableLength, xrefTableLength, xrefTableOffset );
        // This is the total file length, not the xref offset: the table is counted in the length
        // but placed before part 6.
        return xrefTableOffset;

    }

    /**
     * Organise the types of objects, sort out duplicates and reorder them.
     */
    private void buildObjectLists()
    {
        leadingObjects = new ArrayList<>();
        trailingObjects = new LinkedList<>();

        // document objects written before the first page
        addIfNotNull( leadingObjects, source.getCatalog() ); // Catalog
        // Outline with its items behind it, the group of objects of the outline hint table; a document that opens with
        // the outline has them in the first page's part behind the objects of the page
        Set<ObjectType> outline = new LinkedHashSet<>();
        ObjectType.collectObjects( outline, source.getOutline() );
        boolean outlineInFirstPage = "bookmarks".equals( source.getCatalog().getPageMode() );
        if( !outlineInFirstPage )
        {
            leadingObjects.addAll( outline );
        }
        xrefTable.setOutline( new ArrayList<>( outline ) );
        if( model.getViewerPreferences() != null )
        {
            viewerPrefs = model.getObjectRegistry().createViewerPreferences( model.getViewerPreferences() );
            leadingObjects.add( viewerPrefs ); // ViewerPreferences
        }
        Set<ObjectType> objectSet = new HashSet<>();
        Set<ObjectType> allSharedObjects = new HashSet<>();
        // add linear trailer and xref table first and make sure they are not found twice
        objectSet.add( linearTrailer );
        objectSet.add( xrefTable );
        objectSet.addAll( leadingObjects );
        objectSet.addAll( outline );
        for( PageLayout pagePart : pageParts )
        {
            pagePart.collectResources();
            if( pagePart.isTagged() )
            {
                // Resources of tagged pages are attached to the catalog's structure root, which
                // assumes the catalog is not null when any page is tagged.
                ObjectType.setParent( pagePart.getResources(), source.getCatalog().getStructureRoot() );
            }
            // prevent page from showing up twice
            objectSet.add( pagePart.getPage() );
            for( ObjectType resource : pagePart.getResources() )
            {
                // objects used more than once are shared
                if( objectSet.contains( resource ) )
                {
                    allSharedObjects.add( resource );
                }
                else
                {
                    objectSet.add( resource );
                }
            }
        }

        if( outlineInFirstPage )
        {
            pageParts.get( 0 ).getResources().addAll( outline );
        }

        // remove shared objects from the page parts
        for( PageLayout page : pageParts )
        {
            // Shared resources are written once in part 8 or with page 1 instead of being written
            // again with each page.
            page.removeShared( allSharedObjects );
        }

        PdfALevel pdfa = model.getConfig().getPdfA();
        // A null level means no PDF/A, so metadata is written; from level 4 it is left out.
        if( pdfa == null || pdfa.getLevel() < 4 )
        {
            // metadata object, not written for PDF/A-4 and later
            metadataObject = model.getObjectRegistry().createDocumentInfo( source.getMetaData() );
            trailingObjects.add( metadataObject );
        }

        // add left-over objects to trailing objects
        for( ObjectType object : model.getObjectRegistry().getPendingObjects() )
        {
            if( !objectSet.contains( object ) )
            {
                trailingObjects.add( object );
            }
        }
        for( ObjectType object : model.getObjectRegistry().getFinalObjects() )
        {
            if( !objectSet.contains( object ) )
            {
                trailingObjects.add( object );
            }
        }

        // make a block of shared objects used by non-first pages that come after the document objects in part 8
        Set<ObjectType> pageResources = pageParts.get( 0 ).getResources();
        sharedObjects = new ArrayList<>();
        for( ObjectType sharedObject : allSharedObjects )
        {
            if( !pageResources.contains( sharedObject ) )
            {
                sharedObjects.add( sharedObject );
            }
        }
    }

    private static <T> void addIfNotNull( List<T> list, T object )
    {
        if( object != null )
        {
            list.add( object );
        }
    }

    private void buildMainSection()
    {
        // page tree of the document
        PageTree documentTree = source.getPageTree();
        // the rest of the objects in part 11
        mainSection = new LinearSection( offsets );
        // the rest of the pages after page 1 from parts 7 to 10
        for( int i = 1; i < pageParts.size(); i++ )
        {
            PageLayout pagePart = pageParts.get( i );
            mainSection.addObject( pagePart.getPage() );
            for( ObjectType object : pageParts.get( i ).getPageObjects() )
            {
                mainSection.addObject( object );
            }
            // register the page in the page tree
            documentTree.setPage( i, pagePart.getPage() );
        }
        // shared section (part 8)
        for( ObjectType object : sharedObjects )
        {
            mainSection.addObject( object );
        }
        // trailing section
        for( ObjectType object : trailingObjects )
        {
            mainSection.addObject( object );
        }

        // add front section to main section in order
        headerSection = new LinearSection( mainSection );
        headerSection.setCatalog( source.getCatalog() );
        headerSection.setMetadata( metadataObject );
        headerSection.setViewerPreferences( viewerPrefs );
        headerSection.setTrailerData( source.getTrailerData() );
        headerSection.addObject( linearTrailer );
        for( ObjectType object : leadingObjects )
        {
            headerSection.addObject( object );
        }
        headerSection.addObject( xrefTable );

        // page1 section
        PageLayout page = pageParts.get( 0 );
        headerSection.addObject( page.getPage() );
        for( ObjectType object : page.getResources() )
        {
            headerSection.addObject( object );
        }
        // add linear entry for page 1 in document tree
        documentTree.setPage( 0, page.getPage() );
    }

    /**
     * Numbers the objects in the order they are written: the objects of the main section (parts 7 to 9) from 1 on, so
     * that the main cross reference table is one subsection from 0 on, then the objects of the first page section
     * (parts 2 to 6). The objects of a page follow its page object, as the page offset hint table counts them.
     */
    private void numberObjects()
    {
        List<ObjectType> order = new ArrayList<>();
        for( int i = 1; i < pageParts.size(); i++ )
        {
            order.add( pageParts.get( i ).getPage() );
            order.addAll( pageParts.get( i ).getPageObjects() );
        }
        order.addAll( sharedObjects );
        order.addAll( trailingObjects );
        order.add( linearTrailer );
        order.addAll( leadingObjects );
        order.add( xrefTable );
        PageLayout page = pageParts.get( 0 );
        order.add( page.getPage() );
        order.addAll( page.getPageObjects() );
        order.addAll( page.getPrivateResources() );
        int number = 0;
        for( ObjectType object : order )
        {
            object.setObjectNumber( ++number );
        }
    }

    private int writeParts( PageStreamWriter streamUpdater )
    {
        // get stream buffered by offsets
        MemoryStream prePartStream = streamUpdater.getStream();
        // page content streams get written directly to the stream
        source.writeContent( prePartStream );
        // write to pdf updater
        streamUpdater.flush();
        // -------- linearized PDF header
        // Pre Part 2
        streamUpdater.writeComment( "====== Part 2 ======" );
        // Written at this point only to reserve space; the trailer values are not known until
        // writeTrailer.
        streamUpdater.writeObject( linearTrailer );
        // Part 3
        streamUpdater.writeComment( "====== Part 3 ======" );
        streamUpdater.writeLinearPart( headerSection, true );
        part2Updater = streamUpdater.flushAndCreateUpdater();
        // Part 4
        streamUpdater.writeComment( "====== Part 4 ======" );
        for( ObjectType resource : leadingObjects )
        {
            streamUpdater.writeObject( resource );
        }
        // Part 5
        streamUpdater.writeComment( "====== Part 5 ======" );
        // The first flush ends part 4; the flush inside flushAndCreateUpdater then adds an empty
        // page, which is the page part 5 overwrites with the xref table.
        streamUpdater.flush();
        part5Updater = streamUpdater.flushAndCreateUpdater();
        // The xref table size depends on offsets that are not known yet, so only its position is
        // recorded now.
        streamUpdater.writeUnsizedObject( xrefTable );
        // Part 6, Page Content Stream #1
        streamUpdater.writeComment( "====== Part 6 ======" );
        PageLayout pagePart = pageParts.get( 0 );
        // write first page object, then resources for first page
        streamUpdater.writeObject( pagePart.getPage() );
        int objectsWritten = 1;
        for( ObjectType object : pagePart.getPageObjects() )
        {
            streamUpdater.writeObject( object );
            objectsWritten++;
        }
        for( ObjectType object : pagePart.getPrivateResources() )
        {
            streamUpdater.writeObject( object );
            objectsWritten++;
        }
        // number of objects in the first page part
        pagePart.setObjectCount( objectsWritten );
        int part6EndOffset = streamUpdater.getOffset();
        // set size of first part in linearized parameters:
        pagePart.setLength( part6EndOffset - offsets.getObjectOffset( pagePart.getPage() ) );
        // Part 7,  page content streams #2 - #n with resources
        streamUpdater.flush();
        streamUpdater.writeComment( "====== Part 7 ======" );
        for( int i = 1; i < pageParts.size(); i++ )
        {
            streamUpdater.writeComment( "=== Page " + i );
            pagePart = pageParts.get( i );
            streamUpdater.writeObject( pagePart.getPage() );
            objectsWritten = 1;
            for( ObjectType object : pagePart.getPageObjects() )
            {
                streamUpdater.writeObject( object );
                objectsWritten++;
            }
            // we need to update the length of these parts once we know how much data
            // has been written
            pagePart.setLength( streamUpdater.getOffset() - offsets.getObjectOffset( pagePart.getPage() ) );
            // set number of objects in page part
            pagePart.setObjectCount( objectsWritten );
            // Each later page is flushed into a page of its own output.
            streamUpdater.flush();
        }
        // Part 8, Shared objects
        streamUpdater.writeComment( "====== Part 8 ======" );
        for( ObjectType object : sharedObjects )
        {
            streamUpdater.writeObject( object );
        }
        // Part 9: Document objects; Part 10: Page representations
        streamUpdater.writeComment( "====== Part 9 ======" );
        for( ObjectType object : trailingObjects )
        {
            streamUpdater.writeObject( object );
        }
        // Part 11
        streamUpdater.flush();
        streamUpdater.writeComment( "====== Part 11 ======" );
        // The previous offset is set before the write and again in writeTrailer, so the rewritten
        // part 11 keeps the same length.
        mainSection.setPreviousOffset( headerSection.getOffset() );
        streamUpdater.writeLinearPart( mainSection, true );
        part11Updater = streamUpdater.flushAndCreateUpdater();
        return part6EndOffset;

    }

    private int writeXref()
    {
        xrefTable.build( pageParts, offsets, sharedObjects );
        int xrefTableLength = part5Updater.writeObject( xrefTable );
        // The recorded length of the xref table is corrected from its placeholder of 0 to the real
        // size.
        offsets.updateLength( xrefTable, xrefTableLength );
        // rewrite entire part 5 data buffer now that xref table is updated
        part5Updater.overwritePageData();
        return xrefTableLength;
    }

    private void writeTrailer( int part6EndOffset, int xrefTableLength, int xrefTableOffset )
    {
        linearTrailer.setFileLength( xrefTableOffset );
        linearTrailer.setPageCount( pageParts.size() );
        // Read back through the object number, which gives the offset registered by
        // writeUnsizedObject.
        linearTrailer.setXrefOffset( offsets.getOffsetByNumber( xrefTable.getObjectNumber() ) );
        linearTrailer.setXrefLength( xrefTableLength );
        linearTrailer.setFirstPageObjectNumber( pageParts.get( 0 ).getPage().getObjectNumber() );
        linearTrailer.setMainXrefOffset( mainSection.getXrefOffset() );
        linearTrailer.setFirstPageEnd( part6EndOffset );

        // update part 2
        part2Updater.writeComment( "====== Part 2 ======" );
        // Parts 2 and 3 are written again in their original order with the final values;
        // updatePageData checks that the length did not change.
        part2Updater.writeObject( linearTrailer );
        part2Updater.writeComment( "====== Part 3 ======" );
        part2Updater.writeLinearPart( headerSection );
        part2Updater.updatePageData();

        // update part 11
        part11Updater.writeComment( "====== Part 11 ======" );
        mainSection.setPreviousOffset( headerSection.getOffset() );
        part11Updater.writeLinearPart( mainSection );
        // rewrite part 11 with the final offsets
        part11Updater.updatePageData();

    }

}
