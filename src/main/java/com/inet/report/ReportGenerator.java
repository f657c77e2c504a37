package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.output.DocumentOutput;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Creates the pages of a report: it takes the prompts and properties of a request, runs the report and hands out
 * the pages in the export format.
 */
@PublicApi
public interface ReportGenerator {

    /**
     * Sets the output that receives the pages.
     * @param pages the output
     */
    void setDocumentOutput( DocumentOutput pages );

    /**
     * Sets the locale of the client.
     * @param loc the locale
     * @throws ReportException if the report is already running
     */
    void setClientLocale( @Nonnull Locale loc ) throws ReportException;

    /**
     * Sets the properties of the request.
     * @param p the properties
     * @throws ReportException if the report is already running
     */
    void setUserProperties( Properties p ) throws ReportException;

    /**
     * Runs the report.
     * @throws ReportException if the report fails
     */
    void execute() throws ReportException;

    /**
     * Returns a page, waits until the page is rendered.
     * @param p the page number, starting with 1
     * @return the data of the page
     * @throws ReportException if the report fails
     */
    byte[] getPageData( int p ) throws ReportException;

    /**
     * Returns the count of pages, waits until the report is finished.
     * @return the count of pages
     * @throws ReportException if the report fails
     */
    int getPageCount() throws ReportException;

    /**
     * Stops the rendering after the given page.
     * @param maxPageNo the last page to render
     */
    void stopAfterPage( int maxPageNo );

    /**
     * Stops the rendering.
     * @param reason the reason of the stop
     */
    void stop( String reason );

    /**
     * Sets the value of a prompt by its index.
     * @param prompt the value
     * @param No the index of the prompt
     * @throws ReportException if the value is not valid
     */
    void setPrompt( String prompt, int No ) throws ReportException;

    /**
     * Sets the value of a prompt by its name.
     * @param promptName the name of the prompt
     * @param prompt the value
     * @throws ReportException if the value is not valid
     */
    void setPrompt( String promptName, String prompt ) throws ReportException;

    /**
     * Returns a prompt by its name.
     * @param ParamName the name of the prompt
     * @return the prompt or null
     * @throws ReportException if the prompts can not be read
     */
    PromptField getPromptField( String ParamName ) throws ReportException;

    /**
     * Returns the times that the report needed.
     * @return the statistics
     */
    @Nonnull
    EngineStatistics getStatistics();
}
