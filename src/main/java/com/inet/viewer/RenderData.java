package com.inet.viewer;

import java.util.Properties;

/**
 * The source of a report for the viewer: it hands out the rendered pages, the group tree, the
 * fonts and the exported chunks of one report and its request properties.
 */
public interface RenderData {

    /**
     * @param location the location of the report
     */
    void setReportLocation( String location );

    /**
     * @return the location of the report
     */
    String getReportLocation();

    /**
     * @param pageNumber the page, from 1
     * @return the data of the page
     * @throws ViewerException if the page can't be had
     */
    byte[] getPageData( int pageNumber ) throws ViewerException;

    /**
     * Renders the report again and returns a page of it.
     *
     * @param pageNumber the page, from 1
     * @return the data of the page
     * @throws ViewerException if the page can't be had
     */
    byte[] refreshPageData( int pageNumber ) throws ViewerException;

    /**
     * @return the count of pages, after the rendering is finished
     * @throws ViewerException if the report fails
     */
    int getPageCount() throws ViewerException;

    /**
     * @return true if the rendering stopped at the page limit
     * @throws ViewerException if the report fails
     */
    boolean isPageLimitExceeded() throws ViewerException;

    /**
     * @return the next chunk of the export started by {@link #getExportChunkCount(Properties)}, null at the end
     * @throws ViewerException if the export fails
     */
    byte[] getNextExportChunk() throws ViewerException;

    /**
     * Starts an export.
     *
     * @param exportProperties the properties of the export, e.g. the format
     * @return the count of chunks
     * @throws ViewerException if the export fails
     */
    int getExportChunkCount( Properties exportProperties ) throws ViewerException;

    /**
     * @return the group tree of the report
     * @throws ViewerException if the report fails
     */
    byte[] getGroupTree() throws ViewerException;

    /**
     * @param title the title of the report
     */
    void setReportTitle( String title );

    /**
     * @return the title of the report
     */
    String getReportTitle();

    /**
     * @param key the name of a request property
     * @param value the value
     */
    void setReportProperty( String key, String value );

    /**
     * @return the request properties
     */
    Properties getProperties();

    /**
     * @param key the name of a request property
     * @return the value
     */
    String getReportProperty( String key );

    /**
     * @param promptOnRefresh true if the prompts are asked again on a refresh
     */
    void setPromptOnRefresh( boolean promptOnRefresh );

    /**
     * @return true if the prompts are asked again on a refresh
     */
    boolean isPromptOnRefresh();

    /**
     * @return a copy for another view of the same report
     */
    RenderData getCopy();

    /**
     * Stops the rendering.
     */
    void stop();

    /**
     * Searches the pages.
     *
     * @param phrase the text
     * @param startPage the page to start at
     * @param options the search options
     * @return the search result
     * @throws ViewerException if the search fails
     */
    byte[] search( String phrase, int startPage, int options ) throws ViewerException;

    /**
     * @param fontId the font, from 1
     * @return the data of the font, null if the report has no font with this id
     * @throws ViewerException if the font can't be had
     */
    byte[] getFontData( int fontId ) throws ViewerException;

    /**
     * Keeps the report in the cache of the server.
     */
    void resetServerCacheTimeout();
}
