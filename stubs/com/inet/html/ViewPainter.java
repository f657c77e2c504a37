// Small working replacement for the HTML engine's ViewPainter: decides for a view whether it is painted now, so that
// a view is painted only once when a document is painted in slices (pages).
package com.inet.html;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * Guards the painting of one view.
 */
public interface ViewPainter extends Cloneable {

    /**
     * Returns whether the view is painted now.
     * @param g the graphics with the clip of the current slice
     * @param allocation the allocation of the view
     * @return true to paint the view
     */
    boolean paint( Graphics g, Shape allocation );

    /**
     * Forgets what was painted, e.g. before the document is painted again from the start.
     */
    void reset();

    /**
     * Returns a painter for a copy of the view.
     * @return a new painter
     * @throws CloneNotSupportedException if the painter can not be copied
     */
    Object clone() throws CloneNotSupportedException;
}
