package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The DocumentWriter is used to output a ReportDocument in a specific format.
 * <p>
 * The call order is: 1. setUserProperties 2. startDocument 3. setPageLayout, startPage; elements are added. 4. endPage
 * 5. endDocument
 * <p>
 * There can be several start/endPage pairs.
 */
@InternalApi
public abstract class AbstractDocumentWriter implements DocumentWriter {

    private DocumentOutput output;

    /**
     * Zero until setOutput runs. Zero matches none of the STATE_ constants, so every state-checked
     * call fails before an output is set.
     */
    private int state;

    /** DocumentMetaData to store and retrieve metadata. */
    private DocumentMetaData metaData;

    /** property settings made by a user */
    private Properties properties;

    /** start state of writer */
    protected static final int STATE_BEFORE_PAGE = 1;

    /** in page state of writer */
    protected static final int STATE_IN_PAGE = 2;

    /** document end state of writer */
    protected static final int STATE_DOC_END = 5;

    /**
     * @see DocumentWriter#setOutput(com.inet.report.output.DocumentOutput)
     */
    @Override
    public void setOutput( DocumentOutput pages ) throws ReportException {
        if (pages == null) {
            throw new IllegalArgumentException( "parameter pages is null" );
        }
        if (output != null) {
            // An output can be set only once per writer; a second call fails even with the same
            // object.
            throw new IllegalStateException( "pages already set" );
        }
        this.output = pages;
        state = STATE_BEFORE_PAGE;
    }

    /**
     * @see DocumentWriter#setUserProperties(java.util.Properties)
     */
    @Override
    public void setUserProperties( @Nullable Properties props ) {
        // The properties are stored before the state check, so a call in the wrong state still
        // replaces them and then throws.
        this.properties = props;
        checkState( STATE_BEFORE_PAGE );
    }

    @Override
    public void setMetaData(@Nonnull DocumentMetaData metaData) {
        this.metaData = metaData;
        // Same order as setUserProperties: assigned first, checked second.
        checkState( STATE_BEFORE_PAGE );
    }

    /**
     * Get meta data of the document.
     * @return meta data
     */
    protected DocumentMetaData getMetaData() {
        return metaData;
    }
    /**
     * Get set properties of the document.
     * @return properties
     */
    protected Properties getProperties() {
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSheetName( String sheetName ) {
    }

    /**
     * @see DocumentWriter#setPageLayout(int, int, boolean, int, int, int, int)
     */
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
            throws ReportException {
        checkState( STATE_BEFORE_PAGE );
    }

    @Override
    public void setColumnWidths( int[] colWidths ) {
    }

    /**
     * Setup the state before starting a document.
     *
     * @throws ReportException may be thrown
     */
    @Override
    public void startDocument() throws ReportException {
        checkState( STATE_BEFORE_PAGE );
    }

    @Override
    public void startPage() throws ReportException {
        checkState( STATE_BEFORE_PAGE );
        // Pages cannot nest. startPage needs STATE_BEFORE_PAGE and endPage returns to it, which
        // allows any number of start/end pairs.
        this.state = STATE_IN_PAGE;
    }

    @Override
    public void endPage() throws ReportException {
        checkState( STATE_IN_PAGE );
        this.state = STATE_BEFORE_PAGE;
    }

    @Override
    public void endDocument() throws ReportException {
        checkState( STATE_BEFORE_PAGE );
        // STATE_DOC_END matches no check, so after this every state-checked method throws and the
        // writer cannot begin a second document.
        this.state = STATE_DOC_END;
    }

    /**
     * Saves the attachment {@code data} with the filename {@code fileName}.
     *
     * @param fileName The file name
     * @param data The data
     */
    @Override
    public void addAttchment( @Nonnull String fileName, byte @Nonnull [] data ) {
    }

    /**
     * @param neededState the state the writer must be in
     * @throws IllegalStateException will be thrown, if the current state differs from neededState
     */
    protected void checkState( int neededState ) throws IllegalStateException {
        if (state != neededState) {
            throw new IllegalStateException( "method is called in an invalid state: " + state );
        }
    }

    /**
     * Get a document output.
     *
     * @return the document output
     */
    protected DocumentOutput getPages() {
        return output;
    }

    @Override
    public void clean() {
        // nothing
    }

}
