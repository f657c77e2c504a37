// Small working replacement for the HTML engine's PainterFactory: creates the painter of each view.
package com.inet.html;

/**
 * Creates view painters.
 */
public interface PainterFactory {

    /**
     * Creates a painter for a new view.
     * @return the painter
     */
    ViewPainter createInstance();
}
