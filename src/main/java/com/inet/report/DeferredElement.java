package com.inet.report;

import com.inet.report.renderer.doc.controller.ElementIndexItem;

/**
 * An element of a document export whose value is written after the report is finished. The document renderer
 * marks the place of the element on its page with an index item.
 */
public abstract class DeferredElement extends ElementEntry {

    private static final long serialVersionUID = 1L;

    /** the marker of the place of the element */
    private transient ElementIndexItem indexItem;

    /** the index of the page in the page store */
    private int storePageIndex;

    /**
     * Creates the deferred element.
     * @param message the message of the exception
     */
    protected DeferredElement( String message ) {
        super( message );
    }

    /**
     * Sets the marker of the place of the element on its page.
     * @param indexItem the marker
     */
    public void setIndexItem( ElementIndexItem indexItem ) {
        // The marker is transient, so it is not serialized and is null after deserialization,
        // while the store page index is kept.
        this.indexItem = indexItem;
    }

    /**
     * Returns the marker of the place of the element on its page.
     * @return the marker or null if not registered
     */
    public ElementIndexItem getTag() {
        // Returns the marker that setIndexItem stored; it is null until one is set.
        return indexItem;
    }

    /**
     * Returns the index of the page in the page store.
     * @return the index
     */
    public int getStorePageIndex() {
        // Zero until setStorePageIndex is called.
        return storePageIndex;
    }

    /**
     * Sets the index of the page in the page store.
     * @param storePageIndex the index
     */
    public void setStorePageIndex( int storePageIndex ) {
        this.storePageIndex = storePageIndex;
    }
}
