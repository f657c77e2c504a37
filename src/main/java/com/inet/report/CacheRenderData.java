package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.html.HtmlSearchHandler;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;

import java.util.Enumeration;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link RenderData} that reads a report from the report cache of this server: the pages, the page count, the
 * group tree, the page limit and the fonts of the report that the request properties address. The cache renders
 * the report when it does not hold it yet.
 */
public class CacheRenderData implements RenderData {

    /**
     * The request properties this object owns. setReportProperty changes them in place and
     * getProperties hands out the live object, so every change must also reset the cached key.
     */
    @Nonnull
    private final Properties props;

    @Nullable
    private final PropertiesChecker checker;

    @Nullable
    private final Object request;

    /**
     * Cached key of the current properties. It is created lazily by getKey() and reset to null
     * whenever the properties change or the entry is deleted.
     */
    private ReportCacheKey key;

    private String reportTitle;

    private boolean promptOnRefresh;

    /**
     * The export state: the key of the export entry, the chunk count, and the number of chunks
     * already returned (0 to exportChunkCount). All of it is guarded by this object's lock.
     */
    private ReportCacheKey exportKey;

    private int exportChunkCount;

    private int exportChunk;

    /**
     * Creates the render data for the report of the request properties.
     *
     * @param props the request properties, e.g. report and export_fmt
     * @param checker the checker for the properties, or null
     * @param request the request, or null
     */
    public CacheRenderData( @Nonnull Properties props, @Nullable PropertiesChecker checker, @Nullable Object request ) {
        this.props = props;
        this.checker = checker;
        this.request = request;
    }

    /**
     * Returns the key of the report in the cache for the given properties. The cache starts the rendering if it
     * does not hold the report yet.
     *
     * @param props the properties, a copy that may be changed
     * @return the key
     * @throws ReportException if the key can't be created
     */
    protected ReportCacheKey getKey( Properties props ) throws ReportException {
        return getCache().getKey( props, checker, request );
    }

    /**
     * @return the cache
     * @throws ViewerException if the caches are disabled
     */
    @Nonnull
    private static Cache getCache() {
        Cache cache = Cache.getCache();
        if( cache == null ) {
            throw new ViewerException( "The report cache is disabled." );
        }
        return cache;
    }

    /**
     * @return the key of the report of the current properties
     */
    @Nonnull
    private synchronized ReportCacheKey getKey() {
        // The method is synchronized so that concurrent callers share one key and the cache is
        // asked only once per property state.
        if( key == null ) {
            try {
                // getKey(Properties) may change the properties it gets, so it receives a copy and
                // the request properties stay as they were.
                key = getKey( (Properties)props.clone() );
            } catch( ReportException e ) {
                throw ViewerException.createViewerException( e );
            }
        }
        return key;
    }

    /**
     * Throws the failure of the report, if the rendering failed.
     *
     * @param reportKey the key of the report
     * @throws ReportException if the failure can't be read
     */
    private static void checkFailure( ReportCacheKey reportKey ) throws ReportException {
        Throwable cause = getCache().getFailureCause( reportKey );
        if( cause != null ) {
            throw ViewerException.createViewerException( cause );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportLocation( String location ) {
        setReportProperty( "report", location );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportLocation() {
        return props.getProperty( "report" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pageNumber ) throws ViewerException {
        // Pages count from 1. Chunk numbers below 1 hold fonts (see getFontData), so rejecting
        // them keeps font data out of the page path.
        if( pageNumber < 1 ) {
            throw new ViewerException( "Page out of allowed range: " + pageNumber );
        }
        ReportCacheKey reportKey = getKey();
        try {
            byte[] data = getCache().getPageAndWait( reportKey, pageNumber );
            // The failure is checked after the wait, so a failed rendering surfaces as its cause
            // instead of being returned as page data.
            checkFailure( reportKey );
            return data;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] refreshPageData( int pageNumber ) throws ViewerException {
        ReportCacheKey reportKey = getKey();
        try {
            // The entry is deleted first and the key forgotten after. getPageData then builds a
            // new key, and the cache renders the report again.
            getCache().delete( reportKey );
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
        // The key is reset under the same lock that getKey() uses.
        synchronized( this ) {
            key = null;
        }
        return getPageData( pageNumber );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ViewerException {
        ReportCacheKey reportKey = getKey();
        try {
            int count = getCache().getPageCountAndWait( reportKey );
            checkFailure( reportKey );
            return count;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException {
        ReportCacheKey reportKey = getKey();
        try {
            // the limit is known when the rendering is finished
            getCache().getPageCountAndWait( reportKey );
            return getCache().isPageLimitExceeded( reportKey );
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized byte[] getNextExportChunk() throws ViewerException {
        if( exportKey == null ) {
            throw new ViewerException( "getExportChunkCount must be called before getNextExportChunk." );
        }
        // After the last chunk, null is returned and the export key is dropped. A further call
        // throws until getExportChunkCount runs again. Example: with 3 chunks the calls return
        // chunks 1, 2 and 3, then null.
        if( exportChunk >= exportChunkCount ) {
            exportKey = null;
            return null;
        }
        // Chunks count from 1 like pages, so the counter is raised before the read.
        exportChunk++;
        try {
            return getCache().getPageAndWait( exportKey, exportChunk );
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getExportChunkCount( Properties exportProperties ) throws ViewerException {
        if( exportProperties == null ) {
            throw new IllegalArgumentException( "Null is not supported as argument for getExportChunkCount." );
        }
        // The export properties override the request properties on a copy. Example: export_fmt=pdf
        // replaces the viewer's format only for the export key, and the viewer key stays valid.
        Properties exportProps = (Properties)props.clone();
        Enumeration<?> names = exportProperties.propertyNames();
        while( names.hasMoreElements() ) {
            String name = (String)names.nextElement();
            exportProps.put( name, exportProperties.getProperty( name ) );
        }
        try {
            exportKey = getKey( exportProps );
            exportChunkCount = getCache().getPageCountAndWait( exportKey );
            checkFailure( exportKey );
        } catch( ReportException e ) {
            // The export key is dropped so getNextExportChunk throws rather than reading from a
            // failed export.
            exportKey = null;
            throw ViewerException.createViewerException( e );
        }
        exportChunk = 0;
        return exportChunkCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() throws ViewerException {
        ReportCacheKey reportKey = getKey();
        try {
            byte[] data = getCache().getGroupTreeAndWait( reportKey, 0, 0 );
            checkFailure( reportKey );
            return data;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportTitle( String title ) {
        reportTitle = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setReportProperty( String key, String value ) {
        if( value == null ) {
            props.remove( key );
        } else {
            props.put( key, value );
        }
        // other properties address another entry of the cache
        this.key = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Properties getProperties() {
        // the caller may change the properties
        key = null;
        return props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportProperty( String key ) {
        return props.getProperty( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh ) {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getCopy() {
        // The copy gets its own clone of the properties, so changes on either side stay separate.
        // checker and request are shared. The key is not copied, so the copy resolves its own key.
        CacheRenderData copy = new CacheRenderData( (Properties)props.clone(), checker, request );
        copy.reportTitle = reportTitle;
        copy.promptOnRefresh = promptOnRefresh;
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Stopping only has an effect while the cache holds an engine for the key; otherwise
        // nothing happens.
        ReportGenerator engine = getCache().getEngine( getKey() );
        if( engine != null ) {
            engine.stop( "Stopped by the viewer." );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] search( String phrase, int startPage, int options ) throws ViewerException {
        // HTML output gets its own search handler; every other format uses the generic one.
        SearchHandler handler = "html".equals( props.getProperty( "export_fmt" ) ) ? new HtmlSearchHandler( this ) : new SearchHandler( this );
        return handler.search( phrase, startPage, options );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int fontId ) throws ViewerException {
        ReportCacheKey reportKey = getKey();
        try {
            // the fonts are stored before the group tree: font 1 as chunk -1, font 2 as chunk -2
            byte[] data = getCache().getPageAndWait( reportKey, -fontId );
            checkFailure( reportKey );
            return data;
        } catch( PageOutOfRangeException e ) {
            // the report has no font with this id
            return null;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetServerCacheTimeout() {
        getCache().resetCacheTimeout( getKey() );
    }
}
