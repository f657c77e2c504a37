package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;

/**
 * A fixed layout where all elements are drawn at an absolute position.
 */
@InternalApi
public interface FixedLayout extends Layout, LineAndTextBoxLayout {

    /**
     *
     * Start a page band at the specified position. The current cursor position is updated to the
     * correct x position depending on the current outer alignment
     *
     * @param y y position
     * @param hardColumnWidths a list of widths of the hard columns or <code>null</code>
     */
    void startBand(int y, int[] hardColumnWidths) throws ReportException;

    /**
     * Start a container at the specified position. The current cursor position and indent are updated to the
     * correct x position depending on the current element alignment.
     *
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @param blockStyle block style if or <code>-1</code>
     * @param inlineContainer <code>true</code> if the container is an inline container and the width is flexible, e.g. the width will never exceed
     *          the page width; <code>false</code> if the width should fit into the whole page at least.
     */
    void startContainer(int x, int y, int width, int height, int blockStyle, boolean inlineContainer) throws ReportException;

    /**
     * End the currently active container.
     */
    void endContainer() throws ReportException;

    /**
     * End the currently active  band
     */
    void endBand() throws ReportException;

    /**
     * Start a subreport at the specified position
     *
     * @param top top position
     * @param left left position
     * @param w width
     * @param h height
     * @param adornment the adornment of the subreport
     * @param subRepTmpl pathname of the report template file
     */
    void startSubreport(int top, int left, int w, int h, Adornment adornment, String subRepTmpl) throws ReportException;

    /**
     * End the subreport
     */
    void endSubreport() throws ReportException;

    /**
     * Start a new group
     *
     * @param level the level of the group
     * @param content group header content of group
     * @param style group header style
     */
    void startGroup(int level, String content, String style) throws ReportException;

    /**
     * End the current group
     */
    void endGroup();

    /**
     * Draw the given chunk at the specified position.
     */
    void drawChunk(Chunk chunk, int left, int baseline_top, int lineGap) throws ReportException;

    /**
     * End the current text box
     */
    void endTextBox() throws ReportException;

    /**
     * Draw a border box. Any drawings should be in absolute positions.
     *
     * @param top top position of the box
     * @param left left position of the box
     * @param width width of the box
     * @param height height of the box
     * @param adornment the adornment of the box
     * @param hyperlink the hyperlink attached to the box
     * @param tooltip the tooltip attached to the box
     * @param borderAsFill Draw the border as fill of a rectangle
     */
    void drawBox(int top,
                 int left,
                 int width,
                 int height,
                 Adornment adornment,
                 String hyperlink,
                 String tooltip,
                 boolean borderAsFill) throws ReportException;

    /**
     * Signature, not supported for every layout. The layout is responsible to check this before using it.
     * @param top top position
     * @param left left position
     * @param w width
     * @param h height
     * @param adornment adornment for alignment
     * @param certificate the certificate
     */
    void startSignature(int top, int left, int w, int h, Adornment adornment, CertificateInfo certificate) throws ReportException;

    /**
     * Signature, not supported for every layout. The layout is responsible to check this before using it.
     */
    void endSignature() throws ReportException;

    /**
     * Form field, not supported for every layout. The layout is responsible to check this before using it.
     *
     * @param top top position
     * @param left left position
     * @param width width
     * @param height height
     * @param adornment adornment for alignment
     * @param formType the type of the form field
     * @param formArgs the arguments of the form field
     * @param fontContext the font context
     * @param title title for Tag
     * @throws ReportException Exception while layout
     */
    void drawFormField(int top,
                       int left,
                       int width,
                       int height,
                       Adornment adornment,
                       int formType,
                       String[] formArgs,
                       FontContext fontContext,
                       String title) throws ReportException;

    /**
     * Sorting field, not supported for every layout. The layout is responsible to check this before using it.
     *
     * @param top top position
     * @param left left position
     * @param width width
     * @param height height
     * @param adornment adornment for alignment
     * @param title title to draw
     * @param style style to sort
     * @param hasLabel flag if label need to be created
     * @param sortTextBox flag if sort textbox or just label
     * @throws ReportException Exception while layout
     */
    void drawSorting(int top,
                     int left,
                     int width,
                     int height,
                     Adornment adornment,
                     String title,
                     String style,
                     boolean hasLabel,
                     boolean sortTextBox) throws ReportException;


}
