package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.SectionItem;
import com.inet.report.renderer.doc.layout.LayoutElement;

/**
 * A LayoutElement for an SectionItem
 */
public class SectionOperation extends LayoutElement {

    private final SectionItem section;

    /**
     * Create a new LayoutElement wrapping an SectionItem
     *
     * @param parent the parent LayoutElement
     * @param section the SectionItem to wrap
     */
    public SectionOperation(LayoutElement parent, SectionItem section) {
        // Sections can be resized in both directions. The builder also splits them on line breaks,
        // adding sibling SectionOperations under the same parent.
        super(parent, true, true);
        this.section = section;
    }

    /**
     * @return element.x
     */
    @Override
    public int getLeft() {
        return section.getX();
    }

    /**
     * Change the x value of the wrapped element
     *
     * @param left the new x value
     */
    @Override
    public void setLeft(int left) {
        // The right edge stays fixed: moving x from 50 to 40 widens the section by 10.
        int delta = section.getX() - left;
        section.setX(left);
        section.setWidth(section.getWidth() + delta);
    }

    /**
     * @return element.y
     */
    @Override
    public int getTop() {
        return section.getY();
    }

    /**
     * Change the y value of the wrapped element
     *
     * @param top the new y value
     */
    @Override
    public void setTop(int top) {
        // The bottom edge stays fixed; the height changes by the same amount the top moves, in the
        // other direction.
        int delta = section.getY() - top;
        section.setY(top);
        section.setHeight(section.getHeight() + delta);
    }

    /**
     * @return element.x + width
     */
    @Override
    public int getX2() {
        return section.getX() + section.getWidth();
    }

    /**
     * Change element.width
     *
     * @param x2 the new x + width value
     */
    @Override
    public void setX2(int x2) {
        // The net effect is width = x2 - x; the left edge does not move.
        int delta = section.getX() + section.getWidth() - x2;
        section.setWidth(section.getWidth() - delta);
    }

    /**
     * @return element.y + height
     */
    @Override
    public int getY2() {
        return section.getY() + section.getHeight();
    }

    /**
     * Change element.height
     *
     * @param y2 the new y + height value
     */
    @Override
    public void setY2(int y2) {
        // The net effect is height = y2 - y; the top does not move.
        int delta = section.getY() + section.getHeight() - y2;
        section.setHeight(section.getHeight() - delta);
    }

    /**
     * @return the wrapped SectionItem
     */
    public SectionItem getSection() {
        return section;
    }
}
