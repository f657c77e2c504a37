package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Text;
import com.inet.report.ReportUtils;
import com.inet.report.renderer.doc.layout.LayoutNode;

/**
 * Layout specific for text fields. It bases on {@link LayoutNode} but uses a text component instead of a section offset.
 */
public class TextLayout2 extends LayoutNode {

    private final Text text;

    /**
     * Creates a new layout.
     * 
     * @param parent the parent
     * @param text the text component
     */
    public TextLayout2(LayoutNode parent, Text text) {
        super(parent, true, true);
        this.text = text;
    }

    /**
     * @return the left absolute x position of the text component
     */
    @Override
    public int getX() {
        return text.getX();
    }

    @Override
    public void setX(int value) {
        // The left edge moves while the right edge stays put. With x=100, width=50 and value 80,
        // width grows by 20 to 70, and the right edge stays at 150.
        int growWidth = text.getX() - value;
        // the width must not become negative
        if ((text.getWidth() + growWidth) < 0) {
            // With x=100, width=50 and value 200, growWidth would be -100. It is clamped to -50,
            // leaving width 0 with the right edge at 200.
            growWidth = -text.getWidth();
        }
        ReportUtils.setComponentX(text, value);
        ReportUtils.growComponentWidth(text, growWidth);
    }

    /**
     * @return the starting absolute y position of the text component
     */
    @Override
    public int getY() {
        return text.getY();
    }

    @Override
    public void setY(int value) {
        // The top edge moves while the bottom edge stays at its current position.
        int growHeight = text.getY() - value;
        ReportUtils.setComponentY(text, value);
        ReportUtils.growComponentHeight(text, growHeight);
    }

    /**
     * @return the right absolute x position of the text component
     */
    @Override
    public int getX2() {
        return text.getX() + text.getWidth();
    }

    @Override
    public void setX2(int value) {
        // Only the width changes and the left edge stays, e.g. x=100, width=50 and value 180 grow
        // the width by 30.
        int growWidth = value - text.getX() - text.getWidth();
        ReportUtils.growComponentWidth(text, growWidth);
    }

    /**
     * @return the ending absolute y position of the text component
     */
    @Override
    public int getY2() {
        return text.getY() + text.getHeight();
    }

    @Override
    public void setY2(int value) {
        int growHeight = value - text.getY() - text.getHeight();
        ReportUtils.growComponentHeight(text, growHeight);
    }
}
