package com.inet.report.renderer.rtf;

import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.TableLayout;

/**
 * The state that both RTF layouts share: the nesting level of lists, the list table, whether the
 * layout writes into the top level of the page or into a nested container, and the size of the
 * area that a Java2D graphics paints into.
 */
abstract class RtfLayoutBase implements Layout, TableLayout {

    /**
     * One list table per layout; getListTable and getListStorage return this same instance.
     */
    private final RtfListStorage listStorage = new RtfListStorage();

    /** The nesting level of lists, 0 outside of a list. */
    private int listLevel;

    /** Whether the layout writes into the top level of the page, not into a container or subreport. */
    private boolean topLevel = true;

    /** The size of the area of the open graphics in twips, 0 if none is open. */
    private int graphicsWidth, graphicsHeight;

    /** The RTF style written last, null if the next text has to write its style. */
    private Object lastAccessedStyle;

    /**
     * @return the nesting level of lists, 0 outside of a list
     */
    int getListLevel() {
        return listLevel;
    }

    /**
     * @param listLevel the nesting level of lists, 0 outside of a list
     */
    void setListLevel( int listLevel ) {
        this.listLevel = listLevel;
    }

    /**
     * @return the list table of the document
     */
    RtfListStorage getListTable() {
        return listStorage;
    }

    /**
     * @return the list table of the document, written by the body writer at the end
     */
    RtfListStorage getListStorage() {
        return listStorage;
    }

    /**
     * @return whether the layout writes into the top level of the page
     */
    boolean isTopLevel() {
        return topLevel;
    }

    /**
     * @param topLevel whether the layout writes into the top level of the page
     */
    void setTopLevel( boolean topLevel ) {
        this.topLevel = topLevel;
    }

    /**
     * A table starts at the top level of its cells: the list state of text before it does not go on in it.
     */
    void resetForTable() {
        // Only the nesting level is reset; the list table stays, so lists in cells share the
        // document's table.
        listLevel = 0;
    }

    /**
     * Every layout writes a complete RTF document: header, font, color and list tables, and the pages.
     *
     * @return true
     */
    boolean isRtfFile() {
        // Always true for both RTF layouts.
        return true;
    }

    /**
     * Forgets the style written last, so the first text of a page writes its full style.
     */
    void resetLastAccessedStyle() {
        lastAccessedStyle = null;
    }

    /**
     * Opens the area that a graphics paints into.
     *
     * @param width the width in twips
     * @param height the height in twips
     */
    void setGraphicsSize( int width, int height ) {
        // The values are not checked. 0 or a negative value is stored as given, and
        // RtfGraphicsWriter raises the picture size to at least 1.
        graphicsWidth = width;
        graphicsHeight = height;
    }

    /**
     * @return the width of the open graphics area in twips
     */
    int getGraphicsWidth() {
        return graphicsWidth;
    }

    /**
     * @return the height of the open graphics area in twips
     */
    int getGraphicsHeight() {
        return graphicsHeight;
    }

    /**
     * Closes the area of the graphics.
     */
    void releaseGraphics() {
        // After the release, both sizes read 0 until the next graphics area is opened.
        graphicsWidth = 0;
        graphicsHeight = 0;
    }

    /**
     * Opens a graphics area in the flow of the text.
     *
     * @param width the width in twips
     * @param height the height in twips
     */
    void beginGraphics( int width, int height ) {
        // Does the same as setGraphicsSize.
        setGraphicsSize( width, height );
    }

    /**
     * Closes the graphics area in the flow of the text.
     */
    void endGraphics() {
        // Does the same as releaseGraphics.
        releaseGraphics();
    }

    /**
     * @return the x offset of the current container in twips
     */
    protected abstract int getOffsetX();

    /**
     * @return the y offset of the current container in twips
     */
    protected abstract int getOffsetY();

    /**
     * Forgets the list format of the current bullet, at the start of a page.
     */
    protected abstract void resetBullet();

    /**
     * @return the writer of frame positions
     */
    abstract RtfFramePositioner getHeaderWriter();

    /**
     * Forgets the line heights measured on the previous page.
     */
    abstract void resetLineState();
}
