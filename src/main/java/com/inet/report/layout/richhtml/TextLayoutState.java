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
     * The position in twips where the next paint starts.
     */
    private int startPaintPos;

    /**
     * The height in twips of the next paint.
     */
    private int paintHeight;

    /**
     * The end in twips of the whole content.
     */
    private int overflowCount;

    /**
     * The text returned for further pages, if set.
     */
    private String cachedText;

    /**
     * The end in twips of the content of the last pass, -1 if none was recorded.
     */
    private int contentEnd = -1;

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
    public void setPageView(HtmlPageView view) {
        // The view holds the document that getHtmlDocument reads. It stays null until it is set.
        this.view = view;
    }

    /**
     * @return the view
     */
    public HtmlPageView getPageView() {
        return view;
    }

    /**
     * @param startPaintPos the position in twips where the next paint starts
     */
    public void setStartPaintPos(int startPaintPos) {
        this.startPaintPos = startPaintPos;
    }

    /**
     * @return the position in twips where the next paint starts
     */
    public int getStartPaintPos() {
        return startPaintPos;
    }

    /**
     * @param paintHeight the height in twips of the next paint
     */
    public void setPaintHeight(int paintHeight) {
        this.paintHeight = paintHeight;
    }

    /**
     * @return the height in twips of the next paint
     */
    public int getPaintHeight() {
        return paintHeight;
    }

    /**
     * @param overflowCount the end in twips of the whole content
     */
    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    /**
     * @return the end in twips of the whole content
     */
    public int getOverflowCount() {
        return overflowCount;
    }

    /**
     * @param cachedText the text to return for further pages
     */
    public void setCachedText(String cachedText) {
        this.cachedText = cachedText;
    }

    /**
     * @return the text to return for further pages, or null
     */
    public String getCachedText() {
        return cachedText;
    }

    /**
     * Records the end of the content written by the current pass.
     *
     * @param contentEnd the end in twips
     */
    public void setContentEnd(int contentEnd) {
        this.contentEnd = contentEnd;
    }

    /**
     * Check if the last pass ended before the end of the whole content, so that its content was clipped.
     *
     * @return true if the last pass clipped content
     */
    public boolean hadClipping() {
        return contentEnd >= 0 && contentEnd < overflowCount;
    }

    /**
     * Forgets the end of the content of the last pass.
     */
    public void resetClipping() {
        contentEnd = -1;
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
