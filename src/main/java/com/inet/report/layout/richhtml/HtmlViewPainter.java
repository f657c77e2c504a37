/*
 * Tracks whether a view has been painted and where a view cut by the clip starts, so each view is
 * painted once in full; paint compares the allocation with the clip, and reset clears both for a
 * new pass.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A HtmlPainter is used for all Views and prevents view from being painted more than once.
 *
 */
public class HtmlViewPainter implements ViewPainter {

    /**
     * Integer.MAX_VALUE means no cut-off view is recorded.
     */
    private int allocationY = Integer.MAX_VALUE;
    private boolean painted;

    public boolean paint(Graphics g, Shape allocation) {
        if (painted) {
            return false;
        } else {
            Rectangle alloc = (Rectangle) allocation;
            if (alloc.width == 0 || alloc.height == 0) {
                return false;
            }
            Rectangle clip = g.getClipBounds();
            // Only the vertical span is tested: with clip y=0, height=100 and allocation y=80,
            // height=40, the allocation is not contained and the clip starts above it, so 80 is
            // stored and false returned.
            if (clip != null && !clip.contains(clip.x, alloc.y, clip.width, alloc.height)) {
                if (clip.y < alloc.y) {
                    allocationY = alloc.y;
                    return false;
                } else {
                    // clip.y >= alloc.y
                    allocationY = Integer.MAX_VALUE;
                    // painted stays false here, so a later call can still return true.
                    return true;
                }
            }
            painted = true;
            allocationY = Integer.MAX_VALUE;
            return true;
        }
    }

    /**
     * @param alloc the allocation whose y position is stored
     */
    public void setAllocation(Rectangle alloc) {
        allocationY = alloc.y;
    }

    public void markAsPainted() {
        painted = true;
    }

    @Override
    public void reset() {
        allocationY = Integer.MAX_VALUE;
        painted = false;
    }

    public int getAllocationY() {
        return allocationY;
    }

    public boolean wasPainted() {
        return painted;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a painter with default state rather than copying this one's.
        return new HtmlViewPainter();
    }
}
