package com.inet.report.layout.richhtml;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * A factory returning painters for HTML layout.
 *
 */
public class HtmlPainterFactory implements PainterFactory {

    public ViewPainter createInstance() {
        // Each call returns a new painter with its own painted flag.
        return new HtmlViewPainter();
    }

}
