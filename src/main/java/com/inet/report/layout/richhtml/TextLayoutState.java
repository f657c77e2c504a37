package com.inet.report.layout.richhtml;

import com.inet.report.PageBreakInfo;

/**
 * The internal state of a text field.
 *
 */
class TextLayoutState extends PageBreakInfo {

    /**
     * If pending a new layout is needed.
     */
    private boolean pending = true;

    /**
     * The resulting width.
     */
    private int width;

    /**
     * The resulting height.
     */
    private int height;

    /**
     * The start page index used during render.
     */
    private int pageIndex;

    /**
     * The view used for rendering.
     */
    private HtmlPageView view;

    /**
     * The number of lines in the view.
     */
    private int lineCount;

    /**
     * The base url of the current html.
     */
    private String baseUrl;

    /**
     * @return the pending
     */
    public boolean isPending() {
        // A new state is pending until clearPending is called. Nothing here sets the flag back, so
        // a new layout needs a new state.
        return pending;
    }

    /**
     * clear the pending flag
     */
    public void clearPending() {
        // The flag cannot be set back to true; getOrCreateState creates a new state for that.
        this.pending = false;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param view the view to set
     */
    public void setView(HtmlPageView view) {
        // The view holds the document that getDocument2 reads. It stays null until it is set.
        this.view = view;
    }

    /**
     * @return the view
     */
    public HtmlPageView getView() {
        return view;
    }

    /**
     * @param pageIndex the pageIndex to set
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * @return the pageIndex
     */
    public int getPageIndex() {
        // Zero until set, which is also the value read by getPageIndex after a fresh state.
        return pageIndex;
    }

    /**
     * @param lineCount the new line Count
     */
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    /**
     * Get the line count.
     *
     * @return the lineCount
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * @param baseUrl the base url of the html.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return the base url of the current html.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

}
