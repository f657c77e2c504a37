package com.inet.report.encode.html;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * The painter factory of the {@link HTMLDecoder}: the HTML is painted in slices (one slice per page). A view is
 * painted in the slice that holds it completely; a view that is cut by the bottom of the slice is left for the next
 * slice, which then starts at the top of that view ({@link #getNextOffset()}). Every view is painted only once.
 */
class SlicePainterFactory implements PainterFactory {

    /** the top of the first view that was cut by the bottom of the current slice */
    private int nextOffset = Integer.MAX_VALUE;

    /**
     * Starts a new slice.
     */
    void reset() {
        nextOffset = Integer.MAX_VALUE;
    }

    /**
     * Returns the position where the next slice starts: the top of the first view that did not fit into the current
     * slice, or {@link Integer#MAX_VALUE} if all visible views were painted.
     *
     * @return the offset of the next slice
     */
    int getNextOffset() {
        return nextOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPainter createInstance() {
        return new SlicePainter();
    }

    /**
     * The painter of one view.
     */
    private class SlicePainter implements ViewPainter {

        private boolean painted;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean paint( Graphics g, Shape allocation ) {
            // A painted view returns false from now on, so it appears in only one slice until
            // reset.
            if( painted ) {
                return false;
            }
            Rectangle clip = g.getClipBounds();
            Rectangle bounds = allocation.getBounds();
            // Without a clip there are no slices: the view is painted and counted as done.
            if( clip == null ) {
                painted = true;
                return true;
            }
            int clipBottom = clip.y + clip.height;
            int bottom = bounds.y + bounds.height;
            // Touching edges count as outside, e.g. bottom equal to clip.y ends exactly at the
            // slice top.
            if( bottom <= clip.y || bounds.y >= clipBottom ) {
                // not in this slice
                return false;
            }
            // A view starting at or above the slice top that still reaches below it can never fit
            // in one slice; it is painted here, otherwise every next slice would start at its top
            // again.
            if( bottom <= clipBottom || bounds.y <= clip.y ) {
                // fits, or is higher than a slice and would never fit
                painted = true;
                return true;
            }
            // cut by the bottom of the slice: continue with this view in the next slice
            nextOffset = Math.min( nextOffset, bounds.y );
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void reset() {
            painted = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            // The clone starts unpainted.
            return new SlicePainter();
        }
    }
}
