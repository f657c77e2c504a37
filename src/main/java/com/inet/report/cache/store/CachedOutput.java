package com.inet.report.cache.store;

import com.inet.annotations.PublicApi;
import com.inet.classloader.ObjectStreams;
import com.inet.error.ErrorCode;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import javax.annotation.Nonnull;

/**
 * The object with the rendered pages of a report.
 *
 */
@PublicApi
public class CachedOutput implements DocumentOutput, Comparable<CachedOutput> {

    private final ReportCacheKey key;

    private final long createdTime = System.currentTimeMillis();

    private ReportGenerator engine;

    private int pageCount;

    private int fontCount;

    private int dataSize;

    private byte/*State*/ state;

    private boolean pageLimitExceeded;

    private boolean usingTotalPage;

    private long sortTime;

    private String stopCause;

    /**
     * Creates a new entry to store the cached pages.
     * 
     * @param key for this report to store the pages
     * @param engine the engine that renders the report
     */
    public CachedOutput( ReportCacheKey key, ReportGenerator engine ) {
        this.key = key;
        this.engine = engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Stops the report and clears all pages in the cache.
     * 
     * @param cause an optional short description for the stop reason
     */
    void stopAndClear( String cause ) {
        // stop() takes the same monitor again, which is allowed because monitors are reentrant.
        // Stopping and removing the chunks therefore happen as one step for threads waiting in
        // awaitPage.
        synchronized( ReportStoreCache.store ) {// lock in this order
            stop( cause );
            clearData();
        }
    }

    /**
     * Remove the datapages from the cache.
     */
    private void clearData() {
        // Chunk numbering: font n sits at -1-n, 0 is the group tree, and 1..pageCount are pages.
        // Error data also sits at 1. For example, with 2 fonts and 3 pages this removes keys -2
        // through 3.
        for( int i = -fontCount; i <= pageCount; i++ ) { // -1 is the first font page
            ReportStoreCache.store.remove( new CachePageKey( key, i ) );
        }
        dataSize = 0;
        pageCount = 0;
        fontCount = 0;
        engine = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        clearData();
        state = 0;
        stopCause = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pagenum ) throws ArrayIndexOutOfBoundsException {
        byte[] pageData = ReportStoreCache.store.get( new CachePageKey( key, pagenum ) );
        if( pageData == null ) {
            throwNotAvailable( pagenum, pageCount );
        }
        return pageData;
    }

    /**
     * Throws the stored rendering error, if any, otherwise a PageOutOfRangeException for the missing chunk.
     *
     * @param page page requested
     * @param pages available pages
     */
    private void throwNotAvailable( int page, int pages ) {
        // On state 3 the rendering error is stored as a serialized Throwable in chunk 1. If it
        // cannot be read back, the code falls through to the PageOutOfRangeException.
        if( state == 3 ) { // issue during processing
            final byte[] data = ReportStoreCache.store.get( new CachePageKey( key, 1 ) );
            if( data != null ) {
                Throwable t = null;
                try {
                    ObjectInputStream is = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( data ) );
                    t = (Throwable)is.readObject();
                    is.close();
                } catch( Exception ex ) {
                    // ignore
                }
                if( t != null ) {
                    ErrorCode.throwAny( t );
                }
            }
        }
        ErrorCode.throwAny( new PageOutOfRangeException( page, pages, stopCause ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return ReportStoreCache.store.get( new CachePageKey( key, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage( byte[] pageData ) throws IllegalStateException {
        if( store( "addPage()", pageCount + 1, pageData, 0 ) ) {
            pageCount++;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "addPage:" + pageCount );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( byte[] pageData, int pageNo ) throws IllegalStateException {
        store( "setPageData()", pageNo, pageData, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree( byte[] groupData ) throws IllegalStateException {
        store( "setGroupTree()", 0, groupData, 2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData( byte[] error ) throws IllegalStateException {
        store( "setErrorData()", 1, error, 3 );
        // Raising the count makes chunk 1 reachable for clearData and for page requests, even when
        // no page was rendered.
        if( pageCount == 0 ) { // process can be stopped before the 1st page
            pageCount = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop( String cause ) {
        synchronized( ReportStoreCache.store ) {
            stopCause = cause;
            state = 1;
            engine = null;
            ReportStoreCache.store.notifyAll(); // report is stopped. Wake all waiting threads with exception
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData( byte[] fontData ) throws IllegalStateException {
        // Font numbers map to negative keys: font 0 is key -1 and font 2 is key -3.
        if( store( "addFontData()", -1 - fontCount, fontData, 0 ) ) {
            fontCount++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData( byte[] fontData, int fontNo ) throws IllegalStateException {
        store( "setFontData()", -1 - fontNo, fontData, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int fontNo ) throws ArrayIndexOutOfBoundsException {
        byte[] pageData = ReportStoreCache.store.get( new CachePageKey( key, -1 - fontNo ) );
        if( pageData == null ) {
            throwNotAvailable( fontNo, fontCount );
        }
        return pageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount() {
        return fontCount;
    }

    /**
     * Set a flag if the max number of pages was exceeded.
     */
    @Override
    public void setPageLimitExceeded() {
        pageLimitExceeded = true;
    }

    /**
     * If the max number of pages was exceeded.
     */
    @Override
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

    /**
     * The engine render more than specific number of pages. Now only for GroupTree available and awaitPage uses this flag to decide how wait for the page.
     */
    @Override
    public void setUsingTotalPage() {
        // lock on pages because await use this lock
        synchronized( ReportStoreCache.store ) {
            usingTotalPage = true;
        }
    }

    /**
     * Stores the data chunk if the cache entry is still open.
     *
     * @param action a issue short description, reported in case the cache entry was already closed
     * @param pagenum the number of the page
     * @param pageData the page content
     * @param newState the state after the store, when storing was successful
     * @return if the page is added, false when the cache entry was already closed
     */
    private boolean store( String action, int pagenum, final byte @Nonnull [] pageData, int newState ) {
        CachePageKey pageKey = new CachePageKey( key, pagenum );
        String reason;
        synchronized( ReportStoreCache.store ) {
            // Any state other than 0 closes the entry. After stop, finish or error, every later
            // store is rejected and returns false.
            switch( state ) {
                case 1: // stopped
                    reason = ": Rendering stopped: " + stopCause;
                    break;

                case 2: // finished
                    reason = ": Rendering finished";
                    break;

                case 3: // error
                    reason = ": Rendering error";
                    break;

                default:
                    // The group tree at key 0 is not counted in dataSize. When a chunk is
                    // replaced, only the difference is added. For example, a 500-byte page
                    // replaced by 300 bytes changes dataSize by -200.
                    if( pagenum != 0 ) {
                        // maintain the data size
                        byte[] oldPage = ReportStoreCache.store.get( pageKey );
                        dataSize += pageData.length;
                        if( oldPage != null ) { // page is override
                            dataSize -= oldPage.length;
                        }
                    }
                    ReportStoreCache.store.put( pageKey, pageData );
                    state = (byte)newState;
                    // A final state releases the engine reference, so getEngine returns null once
                    // rendering has ended.
                    if( newState != 0 ) {
                        engine = null;
                    }
                    // This wakes the threads blocked in awaitPage so they can check for the new
                    // chunk or the changed state.
                    ReportStoreCache.store.notifyAll();
                    return true;
            }
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Report Cache] Cache already closed: " + action + reason );
        }
        return false;
    }

    /**
     * Waits until the cache entry has data for this page.
     * 
     * @param pagenum the page index to retrieve
     * @param timeout the maximum time to wait for the page or state change in milliseconds, a value of 0 means to wait forever
     * @return the page data
     * @throws ReportException if the timeout was reached
     * @throws PageOutOfRangeException if the render have rendered but the page does not exists or processing was stopped and no data available
     * @throws IllegalArgumentException if the timeout is negative
     */
    byte[] awaitPage( int pagenum, int timeout ) throws ReportException, PageOutOfRangeException, IllegalArgumentException {
        if( timeout < 0 ) {
            throw new IllegalArgumentException( "Illegal timeout value: " + timeout );
        }
        CachePageKey pageKey = new CachePageKey( key, pagenum );
        // A timeout of 0 becomes Long.MAX_VALUE, so the timeout check further down can never fire.
        long endtime = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        int info = 5;
        long lastPost = 0;
        for( ;; ) {
            synchronized( ReportStoreCache.store ) {
                // While usingTotalPage is set and rendering still runs, stored chunks are not
                // returned. The caller waits until the state leaves 0.
                if( !usingTotalPage || state != 0 ) {
                    byte[] data = ReportStoreCache.store.get( pageKey );
                    if( data != null ) {
                        return data;
                    }
                    if( state != 0 ) { // rendering ended
                        // On error, any missing page is answered with the serialized error in
                        // chunk 1, so the caller receives the failure rather than an out-of-range
                        // page.
                        if( state == 3 && pagenum != 1 ) { // return the error data instead of the missing page
                            data = ReportStoreCache.store.get( new CachePageKey( key, 1 ) );
                            if( data != null ) {
                                return data;
                            }
                        }
                        throw new PageOutOfRangeException( pagenum, pageCount, stopCause );
                    }
                }
                // no page available, check continue wait
                long curtime = System.currentTimeMillis();
                if( endtime < curtime ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.Timeout, key );
                }

                long seconds = (curtime - createdTime) / 1000;
                // The threshold grows by one after each message, so the gaps widen. The first
                // message comes at 6 s, the next at 13 s, then at 21 s.
                if( BaseUtils.isDebug() && seconds - lastPost > info ) {
                    BaseUtils.debug( "[Report Cache] Rendering worker is running or queued since " + seconds
                        + " seconds. Waiting for available of chunk " + pagenum + " of report: " + key );
                    lastPost = seconds;
                    info++;
                }

                try {
                    // The wait is bounded to one second so that the timeout is rechecked even if
                    // no notifyAll arrives.
                    ReportStoreCache.store.wait( 1000 ); // woken by notifyAll() on every state change
                } catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
            }
        }
    }

    /**
     * Size of stored data.
     * 
     * @return size in bytes
     */
    int getDataSize() {
        return dataSize;
    }

    /**
     * The state of processing.
     * 
     * @return state: 0 running, 1 stopped, 2 finished, 3 error
     */
    int getState() {
        return state;
    }

    /**
     * The cache key.
     * 
     * @return key
     */
    public ReportCacheKey getKey() {
        return key;
    }

    /**
     * The engine that renders the report.
     *
     * @return the engine or null when finished
     */
    public ReportGenerator getEngine() {
        return engine;
    }

    /**
     * Sets the sort time, the remaining time of the entry in the cache.
     * 
     * @param sortTime the value for sorting
     */
    void setTimeout( long sortTime ) {
        this.sortTime = sortTime;
    }

    /**
     * For sorting.
     * 
     * @param o a other CachedOutput
     * @return -1, 0, +1
     */
    @Override
    public int compareTo( CachedOutput o ) {
        // Entries are ordered by ascending sortTime only. Entries with the same sortTime compare
        // as 0.
        return Long.compare( sortTime, o.sortTime );
    }

}
