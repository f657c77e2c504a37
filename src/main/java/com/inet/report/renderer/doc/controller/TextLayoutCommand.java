package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;

/**
 * Writes the HTML text of a field element into its text box of an HTML layout.
 */
public class TextLayoutCommand extends HtmlItem
{

    /**
     * @param html the HTML text
     * @param fontContext the default font
     * @param x the left position
     * @param y the top position
     * @param width the width
     */
    public TextLayoutCommand( String html, FontContext fontContext, int x, int y, int width )
    {
        // All state is held by HtmlItem; this type only marks the HTML text of a field element.
        super( html, fontContext, x, y, width );
    }
}
