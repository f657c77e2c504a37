package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlLayout;

import javax.annotation.Nonnull;

/**
 * Write a HTML field
 */
public class HtmlItem extends HtmlCommand
{

    private final String html;

    private final FontContext fontContext;

    private final int x;

    private final int y;

    private final int width;

    /**
     * Create an instance of this class.
     *
     * @param html The HTML content to render
     * @param fc The font parameters
     * @param xInPageCoords The x position of the element in page units
     * @param yInPageCoords The y position of the element in page units
     * @param width The width of the element in page units
     */
    public HtmlItem( String html, FontContext fc, int xInPageCoords, int yInPageCoords, int width )
    {
        this.html = html;
        this.fontContext = fc;
        // Coordinates and width are in page units and passed unchanged; the layout does any
        // conversion.
        this.x = xInPageCoords;
        this.y = yInPageCoords;
        this.width = width;
    }

    @Override
    void draw( @Nonnull HtmlLayout htmlLayout ) throws ReportException
    {
        // The HTML string reaches the HTML layout exactly as given.
        htmlLayout.drawHtml( html, fontContext, x, y, width );
    }

}
