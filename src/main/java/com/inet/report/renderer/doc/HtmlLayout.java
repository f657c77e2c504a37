package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontContext;

/**
 * A layout that takes HTML content as it is.
 */
@InternalApi
public interface HtmlLayout extends Layout {

    /**
     * Writes HTML content into the current text box.
     * @param html the HTML
     * @param fontContext the default font of the content
     * @param offset the left offset
     * @param height the top offset
     * @param paddingBottom the width of the content
     */
    void drawHtml( String html, FontContext fontContext, int offset, int height, int paddingBottom );
}
