package com.inet.report.output;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface describing an output document. Apart from the pages the following data can be
 * part of the document as well:<br>
 * <li>the group tree to be able to do group drill down by mentioning how many pages each group or detail section occupies
 * <li> the error data if the report engine raised an error either during generation or transformation of
 * the document
 *
 */
@PublicApi
public interface DocumentOutput
{
    /**
     * Returns the number of pages currently stored.
     *
     * @return the number of pages in the document.
     */
    int getPageCount();

    /**
     * Clears the document. All pages, the error and the group tree will be cleared. After calling this method the
     * document is fresh as new.
     */
    void clear();

    /**
     * Retrieve the data that has been produced for the page with the given number.
     *
     * @param number the number of the page. Must be a valid page number, i.e. it must be between (inclusive) the first
     *            page number and the last page number returned by {@link #getPageCount()}.
     * @return the data that was produced for the page with the given number
     * @throws ArrayIndexOutOfBoundsException if the page number is invalid.
     */
    byte @Nonnull [] getPageData( int number ) throws ArrayIndexOutOfBoundsException;

    /**
     * Retrieve the data that represents the group tree that allows to display a summary table of contents
     *
     * @return the data that represents the group tree or <code>null</code> if no group tree was generated
     */
    byte[] getGroupTree();

    /**
     * Add a page to the output of the document.
     *
     * @param data the data that will be stored as page representation for the next page.
     * @throws IllegalStateException if the document is frozen
     */
    void addPage( byte @Nonnull[] data ) throws IllegalStateException;

    /**
     * Change the data for the page with the given number.
     *
     * @param data the data that will be stored as page representation instead of the previously stored data.
     * @param index the page number whose data shall be replaced
     * @throws IllegalStateException if the document is frozen
     */
    void setPageData( byte @Nonnull[] data, int index ) throws IllegalStateException;

    /**
     * Stores the group tree representation for the document that allows to create a drilldown table of content.
     *
     * @param data the data that represents the group tree
     * @throws IllegalStateException if the document is frozen
     */
    void setGroupTree( byte @Nonnull[] data ) throws IllegalStateException;

    /**
     * Stores the error data produced for the document.
     *
     * @param data the data that represents the error data or <code>null</code>.
     * @throws IllegalStateException if the document is frozen
     */
    void setErrorData( byte[] data ) throws IllegalStateException;

    /**
     * Stop the generation of the report pages.
     *
     * @param message an optional message that explains the stop.
     */
    void stop( @Nullable String message );

    /**
     * Stores the given font data for the document.
     *
     * @param data the data that represents the font data.
     * @throws IllegalStateException if the document is frozen
     */
    void addFontData( byte[] data ) throws IllegalStateException;

    /**
     * Change the data for font at the given index.
     *
     * @param data the data that will be stored instead of the previously stored data.
     * @param index the font index whose data shall be replaced
     * @throws IllegalStateException if the document is frozen
     */
    void setFontData( byte[] data, int index ) throws IllegalStateException;

    /**
     * Retrieve the font data at the given index
     *
     * @param index the font index whose data shall be retrieved
     * @return the data in bytes
     */
    byte @Nonnull [] getFontData( int index ) throws ArrayIndexOutOfBoundsException;

    /**
     * @return the number of font streams
     */
    int getFontCount();

    /**
     * Set that the page limit is exceeded.
     */
    void setPageLimitExceeded();

    /**
     * @return true if the page limit is exceeded
     */
    boolean isPageLimitExceeded();
    
   /**
    * Set that the total page count is used.
    */
   void setUsingTotalPage();
}
