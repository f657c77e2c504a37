package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.Layout;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Encapsulates rendering logic for a certain document format.
 */
public class DocumentFactory implements Serializable
{

    private final String format;

    private DocumentWriter documentWriter;

    /**
     * Constructor
     *
     * @param format the output format of the document
     */
    DocumentFactory( String format )
    {
        this.format = format;
    }

    DocumentWriter getDocumentWriter()
    {
        // The writer is created lazily on first access and then reused for every later call on
        // this factory.
        if( documentWriter == null )
        {
            documentWriter = createDocumentWriter();
        }
        return documentWriter;
    }

    DocumentWriter createDocumentWriter()
    {
        if( format == null )
        {
            // A null format fails here with an explicit message, before any renderer lookup.
            throw new NullPointerException( "Format is null" );
        }

        RendererFactoryManager factory = RendererFactoryManager.getInstance();
        DocumentWriter documentWriter = factory.getDocumentRenderer( format ).getDocumentWriter( format );
        if( documentWriter == null )
        {
            // A renderer without a writer for this format is reported as an unknown format.
            throw new IllegalStateException( "Unknown format: " + format );
        }
        return documentWriter;
    }

    /**
     * Adapts the API of the {@link DocumentWriter}
     * 
     * @param documentWriter the document writer
     * @return the page writer
     */
    @Nonnull
    PageWriter createPageWriter( DocumentWriter documentWriter )
    {
        return new PageWriterImpl( documentWriter );
    }

    /**
     * Creates the element renderer for the layout of the document writer
     *
     * @param renderer the report renderer
     * @param docWriter the document writer
     * @param prevElementRenderer the previous element renderer
     * @param itemList the command queue used to draw the element
     * @return the element renderer
     */
    @Nonnull
    ElementRenderer createElementRenderer( DocumentReportRenderer renderer, DocumentWriter docWriter,
                                           ElementRenderer prevElementRenderer, @Nonnull ItemList itemList)
    {
        Layout documentLayout = docWriter.getLayout();
        // A fixed layout gets a new BandElementWriter on every call, chained to the previous one.
        // The previous renderer must then be null or a BandElementWriter; any other type causes a
        // ClassCastException.
        if( documentLayout instanceof FixedLayout )
        {
            return new BandElementWriter(renderer, docWriter.getCapabilities(), (BandElementWriter) prevElementRenderer,
                                         documentLayout, itemList );
        }
        // For non-fixed layouts, the first renderer created is reused for every later call.
        if( prevElementRenderer != null )
        {
            return prevElementRenderer;
        }
        return new ChunkLayouter(renderer, itemList);
    }

    /**
     * Returns the format rendered by this {@link DocumentFactory}.
     *
     * @return the format
     */
    public @Nonnull String getFormat()
    {
        return format;
    }
}
