package com.inet.report.layout;

import com.inet.font.layout.FontLayout;
import com.inet.lib.list.CharIntMapCE;

/**
 * Ensures that every CJK Character is treated as a Fullwidth character.
 *
 */
public final class CjkWidthFontLayout extends FontLayout {

    /**
     * Every width is snapped to one of two values: the space width or twice it.
     */
    private final int spaceWidth;
    private final int wideWidth;
    private final int normalMinWidth;
    private final int normalMaxWidth;
    private final int wideMinWidth;
    private final int wideMaxWidth;
    private final FontLayout delegate;
    /**
     * Cache of widths by character, where -1 means not yet measured.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE(63, -1);

    public CjkWidthFontLayout(FontLayout delegate) {
        super(delegate.getName(), delegate.getStyle(), delegate.getSizeTwips());
        this.delegate = delegate;
        spaceWidth = measureWidth(' ');
        // The tolerance is ±10%, e.g. a space width of 200 gives a normal range of 180–220 and a
        // wide range of 360–440.
        normalMinWidth = Math.round(0.9f * (float) spaceWidth);
        normalMaxWidth = Math.round(1.1f * (float) spaceWidth);
        wideWidth = 2 * spaceWidth;
        wideMinWidth = Math.round(0.9f * (float) wideWidth);
        wideMaxWidth = Math.round(1.1f * (float) wideWidth);
    }

    private int measureWidth(int c) {
        return delegate.charWidth(c);
    }

    @Override
    public final int charWidth(int c) {
        int width = widthCache.get(c);
        if (width == -1) {
            width = measureWidth(c);
            if (width == spaceWidth || width == wideWidth) {
                // original font is correct
            } else
            if (inRange(width, normalMinWidth, normalMaxWidth)) {
                // must be normal
                width = spaceWidth;
            } else if (inRange(width, wideMinWidth, wideMaxWidth)) {
                // must be wide
                width = wideWidth;
            } else {
                // determine width from the code point range
                if (c < 0x1100) {
                    width = spaceWidth;
                } else if (c <= 0x11f9) { // Hangul Jamo
                    width = wideWidth;
                } else if (c < 0x266f) {
                    width = spaceWidth;
                } else if (c <= 0xff60) {
                    width = wideWidth;
                } else if (c <= 0xffdf) { // halfwidth forms
                    width = spaceWidth;
                } else if (c <= 0xffe7) { // fullwidth signs
                    width = wideWidth;
                } else if (c <= 0xffee) {
                    width = spaceWidth;
                } else {
                    width = wideWidth;
                }
            }
        }
        widthCache.put((char) c, width);
        return width;
    }

    /**
     * Compares <code>i</code> is or equal to <code>min</code> or <code>max</code>
     * @param i the value to compare
     * @param min include minimum value
     * @param max include maximum value
     * @return true when <code>i</code> in range of <code>min</code> and <code>max</code>
     */
    private final boolean inRange(int i, int min, int max) {
        return i >= min && i <= max;
    }

    @Override
    public final int getAscent() {
        return delegate.getAscent();
    }

    @Override
    public final int getDescent() {
        return delegate.getDescent();
    }

    @Override
    public final int getLeading() {
        return delegate.getLeading();
    }

    @Override
    public int stringWidthSpecial(String s) {
        // Every character counts as one space width regardless of the wide rule; null gives 0.
        if (s == null) {
            return 0;
        } else {
            return s.length() * spaceWidth;
        }
    }
}
